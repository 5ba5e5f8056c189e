/*
 * Drives the outgoing-call path: an ordered NEW_OUTGOING_CALL broadcast carries the number as its
 * starting result data, and a final receiver reads back what the app left. Null means the app held
 * the call and started ConfirmActivity, which dial() then builds from that intent and tests work
 * with swipes, the yes button and the keypad. setUp clears ConfirmActivity's static active flag,
 * grants phone permissions and turns on the outgoing switch; tests that dial twice clear the flag
 * again between dials.
 */
package com.tornero.call.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tornero.util.BlockContactDao;
import com.tornero.util.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    /**
     * Indexed by digit value, so KEYS['7' - '0'] is R.id.seven.
     */
    static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine};
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefsStore prefs = new PrefsStore(app);
    /**
     * Written by the final receiver in broadcast(); a field because the anonymous receiver cannot
     * assign a local.
     */
    private String resultData;

    /**
     * Also used by IncomingCallTest on its overlay; any character other than 0 to 9 gives an index
     * outside KEYS and throws.
     */
    static void pressKeys(View root, String digits) {
        for (char digit : digits.toCharArray()) {
            root.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    @Before
    public void setUp() {
        ConfirmActivity.setActive(false);
        SettingsTest.grantPhonePermissions();
        FakeContacts.install();
        prefs.putBoolean("enable_main", true);
        prefs.putBoolean("enable_outgoing", true);
    }

    /**
     * Dials the number as the phone does and returns what the app left of the broadcast's
     * number: null when it cancelled the call.
     */
    private String broadcast(String number) {
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // The final receiver runs after every other receiver, so getResultData there is what the
        // app left of the number passed as initial data with RESULT_OK.
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resultData = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return resultData;
    }

    /**
     * Dials the number, checks that the call was held back, and opens the screen started for it.
     */
    private ConfirmActivity dial(String number) {
        // A null result means the app cancelled the call and is asking first.
        assertNull(broadcast(number));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), started.getComponent().getClassName());
        // The number must reach the screen under the "PhoneNumber" extra.
        assertEquals(number, started.getStringExtra("PhoneNumber"));
        return Robolectric.buildActivity(ConfirmActivity.class, started).setup().get();
    }

    /**
     * Presses at the view's centre, moves in four equal steps 10 ms apart and lifts at 50 ms; for
     * a width of 400 and fraction 0.45 the moves reach centre+45, +90, +135 and +180, and a
     * negative fraction swipes left.
     */
    private void swipe(ConfirmActivity screen, float fraction) {
        View swipe = screen.findViewById(R.id.swipe);
        float y = swipe.getHeight() / 2f;
        float from = swipe.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 4; step++) {
            float x = from + swipe.getWidth() * fraction * step / 4;
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP,
                from + swipe.getWidth() * fraction, y, 0));
    }

    private static String called(Activity screen) {
        // Pops the next started activity; a screen that started none gives null here and a
        // NullPointerException below.
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getDataString();
    }

    @Test
    public void swipeRightCallsAndSwipeLeftDrops() {
        FakeContacts.names.put("5551234567", "Ann");
        ConfirmActivity screen = dial("5551234567");
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        // A fifth of the width is too short: no call and the screen stays.
        swipe(screen, 0.2f);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        // Nearly half the width to the right places the call and closes the screen.
        swipe(screen, 0.45f);
        assertEquals("tel:5551234567", called(screen));
        assertTrue(screen.isFinishing());

        // Cleared again before the second dial, as setUp does before the first.
        ConfirmActivity.setActive(false);
        ConfirmActivity other = dial("5550000000");
        assertEquals("5550000000", ((TextView) other.findViewById(R.id.name)).getText().toString());
        // The same distance to the left closes the screen without calling.
        swipe(other, -0.45f);
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void yesCallsAndTheCallItPlacesGoesThrough() {
        ConfirmActivity screen = dial("5551234567");
        screen.findViewById(R.id.yes).performClick();
        assertEquals("tel:5551234567", called(screen));
        // The call placed by yes comes back through the broadcast with its number kept, yet the
        // next dial of the same number is held again, so the pass holds for one call only.
        assertEquals("5551234567", broadcast("5551234567"));
        dial("5551234567");
    }

    @Test
    public void exceptionListModesDecideWhichNumbersAreAskedAbout() {
        // Stored with formatting different from the dialled form, so the match must ignore
        // formatting.
        new BlockContactDao(app).insertContact("+1 (555) 123-4567", "Ann");
        // In the default mode a listed number is called at once without asking, and the tel URI
        // keeps the dialled formatting.
        assertEquals("tel:+1 555-123-4567", called(dial("+1 555-123-4567")));
        ConfirmActivity.setActive(false);
        // An unlisted number is asked about: the screen starts no call by itself.
        assertNull(shadowOf(dial("5550000000")).getNextStartedActivity());

        // Include mode turns the rule round: listed numbers are asked about and others called at
        // once.
        prefs.putBoolean("exclude", false);
        prefs.putBoolean("include", true);
        assertNull(shadowOf(dial("+1 555-123-4567")).getNextStartedActivity());
        assertEquals("tel:5550000000", called(dial("5550000000")));
    }

    @Test
    public void ussdCodesAreDialledAtOnceWhenSet() {
        prefs.putBoolean("isussd", true);
        // With isussd set, a code such as *123# is called at once; the # is encoded as %23 in the
        // tel URI.
        assertEquals("tel:*123%23", called(dial("*123#")));
    }

    @Test
    public void withTheLockOnlyTheRightPinCalls() {
        prefs.putBoolean("islock", true);
        prefs.putString("lock_key", "2580");
        ConfirmActivity screen = dial("5551234567");
        // With the lock on, neither the yes button nor the swipe calls.
        screen.findViewById(R.id.yes).performClick();
        swipe(screen, 0.45f);
        assertNull(shadowOf(screen).getNextStartedActivity());
        pressKeys(screen.getWindow().getDecorView(), "1111");
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A wrong PIN marks the first circle with the thumb_red drawable.
        assertEquals(R.drawable.thumb_red,
                shadowOf(screen.findViewById(R.id.circle1).getBackground()).getCreatedFromResId());
        pressKeys(screen.getWindow().getDecorView(), "2580");
        assertEquals("tel:5551234567", called(screen));
    }
}
