/*
 * Drives the incoming-call path: a phone-state broadcast is sent and the main looper idled, the
 * service the app asks for is then built by hand from the recorded intent, and its overlay is
 * found through the shadow window manager. setUp turns on the main and incoming switches, grants
 * the overlay permission and clears the fake contacts. Tests end with an IDLE broadcast, which
 * returns the phone state to idle.
 */
package com.tornero.call.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tornero.util.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefsStore prefs = new PrefsStore(app);

    @Before
    public void setUp() {
        prefs.putBoolean("enable_main", true);
        prefs.putBoolean("enable_incoming", true);
        // Without this, ringing starts no service, as nothingIsShownWithoutTheOverlayPermission
        // shows.
        ShadowSettings.setCanDrawOverlays(true);
        FakeContacts.install();
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // The broadcast is delivered only when the main looper runs, so assertions after this call
        // see the receiver's work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rings with the number and starts the service that the app asked for.
     */
    private CallConfirmService ring(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        // Robolectric only records startService, so the intent is popped here and the service is
        // created and started from it with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallConfirmService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(CallConfirmService.class, started).create().startCommand(0, 1).get();
    }

    static List<View> windows(Context service) {
        // Lists the views added through the service's window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * The window that the service added last.
     */
    static View overlay(Context service) {
        List<View> windows = windows(service);
        // Fails with IndexOutOfBoundsException when the service has added no window.
        return windows.get(windows.size() - 1);
    }

    private static String text(View overlay, int id) {
        // Fails with a NullPointerException if the id is not in the view, or ClassCastException if
        // it is not a TextView.
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    @Test
    public void ringingShowsTheCallerAndRejectRemovesTheScreen() {
        FakeContacts.names.put("5551234567", "Ann");
        CallConfirmService service = ring("5551234567");
        View overlay = overlay(service);
        assertEquals("Ann", text(overlay, R.id.tv_call_name));
        assertEquals("5551234567", text(overlay, R.id.tv_call_number));
        // The cancel button is expected to remove the overlay and have the service call stopSelf.
        overlay.findViewById(R.id.iv_call_cancel).performClick();
        assertFalse(windows(service).contains(overlay));
        assertTrue(shadowOf(service).isStoppedBySelf());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void anUnknownCallerShowsTheNumberAndTheEndOfTheCallStopsTheService() {
        // No name is stored, so the name field is expected to fall back to the number.
        CallConfirmService service = ring("5550000000");
        assertEquals("5550000000", text(overlay(service), R.id.tv_call_name));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Going idle after ringing is expected to stop the service.
        assertEquals(CallConfirmService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // An off-hook state that follows idle must not be taken as answering the finished call.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNull("an outgoing call after it is not an answer", shadowOf(app).getNextStoppedService());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void nothingIsShownWithoutTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567");
        // Nothing is started at all, not even a service without a window.
        assertNull(shadowOf(app).getNextStartedService());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void withTheLockTheRightPinAnswersAndExitMutesTheRinger() {
        // Turns the lock on with PIN 2580, so the overlay waits for that PIN.
        prefs.putBoolean("islock", true);
        prefs.putString("lock_key", "2580");
        CallConfirmService service = ring("5551234567");
        View overlay = overlay(service);
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The exit button is expected to mute the ring stream while the overlay stays up.
        overlay.findViewById(R.id.exit).performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));

        // The overlay uses the same keypad ids as ConfirmActivity, so OutgoingCallTest's helper
        // works here; a wrong PIN keeps the overlay.
        OutgoingCallTest.pressKeys(overlay, "1111");
        assertTrue(windows(service).contains(overlay));
        // The right PIN removes the overlay, restores the ringer and answers the call.
        OutgoingCallTest.pressKeys(overlay, "2580");
        assertFalse(windows(service).contains(overlay));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        // The answer is a HEADSETHOOK media key sent through the AudioManager of CallController's
        // application, not the service's own.
        AudioManager answering = (AudioManager) CallController.getInstance().getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK,
                shadowOf(answering).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void incomingCallActivityShowsTheCallerFromItsExtras() {
        // The screen reads the caller from the "call_name" and "call_number" extras.
        Intent intent = new Intent(app, IncomingCallActivity.class)
                .putExtra("call_name", "Ann").putExtra("call_number", "5551234567");
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        View root = screen.getWindow().getDecorView();
        assertEquals("Ann", text(root, R.id.tv_call_name));
        assertEquals("5551234567", text(root, R.id.tv_call_number));
    }
}
