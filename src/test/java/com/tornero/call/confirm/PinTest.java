/*
 * Checks PasswordActivity's set, confirm and change flows, both alone and as a result screen
 * opened from MainActivity's lock rows. Digits go in through StartTest.enterPin, and results are
 * handed back to MainActivity by hand, because Robolectric does not deliver them itself.
 */
package com.tornero.call.confirm;

import static com.tornero.call.confirm.StartTest.enterPin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Checkable;
import android.widget.TextView;

import com.tornero.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /**
     * Taps the row, enters the keys on the PIN screen that it opens and hands its result back.
     */
    private PasswordActivity usePinScreen(MainActivity main, int row, String... entries) {
        // Each entry is one whole PIN in order: new then confirm when setting, old then new then
        // confirm when changing.
        main.findViewById(row).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        PasswordActivity pinScreen = Robolectric.buildActivity(PasswordActivity.class, request).setup().get();
        for (String entry : entries) {
            enterPin(pinScreen, entry);
        }
        // No data is returned, so MainActivity sees only the result code, which is RESULT_CANCELED
        // (0) if the PIN screen set none.
        shadowOf(main).receiveResult(request, shadowOf(pinScreen).getResultCode(), null);
        return pinScreen;
    }

    @Test
    public void settingAPinTurnsTheLockOnAndTheRowTurnsItOffAndOn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PasswordActivity pinScreen = usePinScreen(main, R.id.ripple_pwd, "1234", "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(pinScreen).getResultCode());
        PrefsStore prefs = new PrefsStore(main);
        assertEquals("1234", prefs.getString("lock_key"));
        assertTrue(prefs.getBooleanOrFalse("islock"));
        assertTrue(((Checkable) main.findViewById(R.id.cb_pwd_enable)).isChecked());
        // Once a PIN exists, the change row is enabled.
        assertTrue(main.findViewById(R.id.pwd_changed).isEnabled());

        // With a PIN stored, the row toggles islock directly, without opening the PIN screen
        // again.
        main.findViewById(R.id.ripple_pwd).performClick();
        assertFalse(prefs.getBooleanOrFalse("islock"));
        main.findViewById(R.id.ripple_pwd).performClick();
        assertTrue(prefs.getBooleanOrFalse("islock"));
    }

    @Test
    public void confirmationMismatchStartsTheNewPinAgain() {
        // Built without extras, the screen starts in new-PIN mode.
        PasswordActivity pinScreen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        TextView info = pinScreen.findViewById(R.id.textView1_pass_info);
        enterPin(pinScreen, "1234");
        // The first entry moves the prompt to confirmation.
        assertEquals(pinScreen.getString(R.string.enter_confirm_pin), info.getText().toString());
        enterPin(pinScreen, "4321");
        assertEquals(pinScreen.getString(R.string.confirm_pin_not_match), ShadowToast.getTextOfLatestToast());
        // A mismatch shows a toast and returns to the new-PIN prompt with the screen still open.
        assertEquals(pinScreen.getString(R.string.new_pin), info.getText().toString());
        assertFalse(pinScreen.isFinishing());
    }

    @Test
    public void changingThePinNeedsTheCurrentOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        usePinScreen(main, R.id.ripple_pwd, "1234", "1234");

        // A wrong current PIN is refused with a toast and the screen stays open.
        PasswordActivity wrong = usePinScreen(main, R.id.ripple_pwd_change, "9999");
        assertEquals(main.getString(R.string.old_pin_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());

        // The right current PIN, then a new one twice, replaces the stored PIN and leaves the lock
        // on.
        usePinScreen(main, R.id.ripple_pwd_change, "1234", "5678", "5678");
        PrefsStore prefs = new PrefsStore(main);
        assertEquals("5678", prefs.getString("lock_key"));
        assertTrue(prefs.getBooleanOrFalse("islock"));
    }
}
