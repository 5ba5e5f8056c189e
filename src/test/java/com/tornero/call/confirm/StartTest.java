/*
 * Checks where Splash sends the user: straight to MainActivity without a lock, or to
 * PasswordActivity in verify mode when a lock is set, which opens MainActivity only after the
 * stored PIN. PIN_KEYS and enterPin are shared with PinTest.
 */
package com.tornero.call.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tornero.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Indexed by digit value; zero's id is button_0 while the others end in _new.
     */
    static final int[] PIN_KEYS = {R.id.button_0, R.id.button_1_new, R.id.button_2_new, R.id.button_3_new,
            R.id.button_4_new, R.id.button_5_new, R.id.button_6_new, R.id.button_7_new, R.id.button_8_new,
            R.id.button_9_new};

    /**
     * Each digit taps its key; a character outside 0 to 9 gives an index outside PIN_KEYS and
     * throws.
     */
    static void enterPin(Activity pinScreen, String digits) {
        for (char digit : digits.toCharArray()) {
            pinScreen.findViewById(PIN_KEYS[digit - '0']).performClick();
        }
    }

    private Intent startedBySplash() {
        // Pops the first activity Splash started during setup.
        return shadowOf(Robolectric.buildActivity(Splash.class).setup().get()).getNextStartedActivity();
    }

    @Test
    public void splashOpensTheSettingsWhenThereIsNoLock() {
        assertEquals(MainActivity.class.getName(), startedBySplash().getComponent().getClassName());
    }

    @Test
    public void lockedAppOpensOnlyWithTheRightPin() {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        prefs.putBoolean("islock", true);
        prefs.putString("lock_key", "2580");
        Intent intent = startedBySplash();
        assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
        // The PIN screen is opened with 897 under "verify".
        assertEquals(897, intent.getIntExtra("verify", 0));

        PasswordActivity pinScreen = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        // The PIN screen shows its ad view in this mode.
        assertEquals(View.VISIBLE, pinScreen.findViewById(R.id.adView).getVisibility());
        // A wrong PIN shows the pin_wrong toast and opens nothing.
        enterPin(pinScreen, "1111");
        assertEquals(pinScreen.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pinScreen).getNextStartedActivity());
        // The stored PIN opens MainActivity.
        enterPin(pinScreen, "2580");
        assertEquals(MainActivity.class.getName(),
                shadowOf(pinScreen).getNextStartedActivity().getComponent().getClassName());
    }
}
