/*
 * Exercises MainActivity's settings rows: each tap is expected to write a PrefsStore key that a
 * freshly built MainActivity shows again in its checkboxes. The phone switches wait for runtime
 * permissions, the main switch chains a warning dialog and the overlay-permission screen, and the
 * other rows start outside intents or dialogs. grantPhonePermissions is shared with
 * OutgoingCallTest.
 */
package com.tornero.call.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.tornero.permission.PermissionActivity;
import com.tornero.util.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PrefsStore prefs;

    @Before
    public void setUp() {
        prefs = new PrefsStore(RuntimeEnvironment.getApplication());
    }

    static void grantPhonePermissions() {
        // PHONE_PERMISSIONS is an instance field, so a PermissionActivity is constructed only to
        // read it; no lifecycle runs on it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new PermissionActivity().PHONE_PERMISSIONS);
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean checked(MainActivity main, int id) {
        return ((Checkable) main.findViewById(id)).isChecked();
    }

    @Test
    public void eachRowWritesItsSettingAndShowsItWhenOpenedAgain() {
        MainActivity main = open();
        // Pairs of a row to tap and the checkbox that shows its setting.
        int[][] rows = {{R.id.ripple_bt, R.id.bt_check}, {R.id.ripple_ussd, R.id.cb_ussd},
                {R.id.ripple_statics, R.id.cb_statics}, {R.id.ripple_crash_report, R.id.cb_crash}};
        for (int[] row : rows) {
            main.findViewById(row[0]).performClick();
        }
        // Bluetooth and USSD start off and turn on; statics and privacy are read with a default of
        // true and turn off, and the crash-report row writes "privacy".
        assertTrue(prefs.getBooleanOrFalse("isbluetooth"));
        assertTrue(prefs.getBooleanOrFalse("isussd"));
        assertFalse(prefs.getBoolean("statics", true));
        assertFalse(prefs.getBoolean("privacy", true));

        // A second instance must read the stored values back into its checkboxes.
        MainActivity again = open();
        assertTrue(checked(again, R.id.bt_check));
        assertTrue(checked(again, R.id.cb_ussd));
        assertFalse(checked(again, R.id.cb_statics));
        assertFalse(checked(again, R.id.cb_crash));
    }

    @Test
    public void phoneSwitchesWaitForThePermissions() {
        MainActivity main = open();
        // Without the phone permissions the tap leaves outgoing off and requests them instead.
        main.findViewById(R.id.ripple_out).performClick();
        assertFalse(prefs.getBooleanOrFalse("enable_outgoing"));
        assertNotNull(shadowOf(main).getLastRequestedPermission());

        grantPhonePermissions();
        // Once they are granted, the same tap turns outgoing on and the main switch with it.
        main.findViewById(R.id.ripple_out).performClick();
        assertTrue(prefs.getBooleanOrFalse("enable_outgoing"));
        assertTrue(prefs.getBooleanOrFalse("enable_main"));
        assertTrue(checked(main, R.id.checkbox));
    }

    @Test
    public void mainSwitchTurnsOnOutgoingThenIncomingThroughWarningAndOverlayPermission() {
        grantPhonePermissions();
        MainActivity main = open();
        // With permissions in place, the main switch turns main and outgoing on and shows the
        // incoming warning dialog.
        main.findViewById(R.id.ripple_main).performClick();
        assertTrue(prefs.getBooleanOrFalse("enable_main"));
        assertTrue(prefs.getBooleanOrFalse("enable_outgoing"));

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // The positive button closes the dialog, records dialog_incoming and opens the
        // overlay-permission settings for a result; incoming stays off until that returns.
        warning.findViewById(R.id.btn_p).performClick();
        assertFalse(warning.isShowing());
        assertTrue(prefs.getBooleanOrFalse("dialog_incoming"));
        Intent overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertFalse(prefs.getBooleanOrFalse("enable_incoming"));

        // The result code is not what counts: on return, incoming turns on only if overlays can be
        // drawn by then.
        shadowOf(main).receiveResult(overlay, MainActivity.RESULT_CANCELED, null);
        assertFalse(prefs.getBooleanOrFalse("enable_incoming"));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(overlay, MainActivity.RESULT_CANCELED, null);
        assertTrue(prefs.getBooleanOrFalse("enable_incoming"));
        assertTrue(checked(main, R.id.switch_in));

        // The incoming row alone turns incoming back off.
        main.findViewById(R.id.ripple_in).performClick();
        assertFalse(prefs.getBooleanOrFalse("enable_incoming"));
    }

    @Test
    public void darkThemeRowRecreatesTheScreenDark() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.ripple_theme).performClick();
        assertTrue(prefs.getBooleanOrFalse("isdarktheme"));
        // The screen is read again from the controller after the looper runs, and its textColor
        // attribute is checked against the dark value 0xFFEEEEEE.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity dark = controller.get();
        assertTrue(checked(dark, R.id.theme_switch));
        TypedValue textColor = new TypedValue();
        dark.getTheme().resolveAttribute(R.attr.textColor, textColor, true);
        assertEquals(0xFFEEEEEE, textColor.data);
    }

    @Test
    public void otherRowsStartTheirIntentsAndTheAboutDialog() {
        MainActivity main = open();
        // The store path shared by the rate and share rows.
        String store = "details?id=" + main.getPackageName();
        main.findViewById(R.id.ripple_rate).performClick();
        assertEquals("market://" + store, shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.ripple_share).performClick();
        // Share goes through a chooser, whose EXTRA_INTENT holds the actual share intent.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(store));

        main.findViewById(R.id.ripple_feedback).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.subject_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Feedback is a mail with the feedback subject and a body that includes the device model.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device Model"));

        main.findViewById(R.id.ripple_fb).performClick();
        assertEquals("fb://page/examplepage", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.ripple_more).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://search"));

        main.findViewById(R.id.ripple_about).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bannerIsShownAndBackLeavesWhenNoInterstitialLoaded() {
        MainActivity main = open();
        LinearLayout ads = main.findViewById(R.id.Ads1);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // The banner is added as the first child of the Ads1 row; with no interstitial loaded,
        // back is expected to finish the screen at once.
        assertTrue(ads.getChildAt(0) instanceof AdView);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anyDeniedPermissionReportsDenied() {
        MainActivity main = open();
        String[] asked = new PermissionActivity().ALL_PERMISSIONS;
        // The request code is 200; one granted result counts as granted even though
        // ALL_PERMISSIONS names more permissions.
        main.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(main.permissionGranted);
        main.onRequestPermissionsResult(200, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(main.permissionGranted);
        // Set to true first so the empty-results call is seen to reset it: no results count as
        // denied.
        main.permissionGranted = true;
        main.onRequestPermissionsResult(200, asked, new int[0]);
        assertFalse(main.permissionGranted);
    }
}
