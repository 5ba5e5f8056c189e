/*
 * Robolectric tests that walk through the background choosers opened from the main screen. They
 * cover picking a ready-made background, cropping a picked picture for the PIN screen, a picture
 * too large to decode whole, and one that cannot be decoded at all, then check what the call
 * overlay and the PIN screen show. Robolectric starts no activity by itself, so the crop flow is
 * driven by hand: each started Intent is built into an activity, and its result is fed back.
 */
package com.tornero.call.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tornero.crop.CropActivity;
import com.tornero.permission.PermissionActivity;
import com.tornero.util.AppUtils;
import com.tornero.util.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // Granted before any activity is built, so every flow starts with the storage permissions
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new PermissionActivity().STORAGE_PERMISSIONS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ChangeBg openChooser(int row) {
        main.findViewById(row).performClick();
        // Builds the screen that the click started from that same Intent, so it receives the same
        // extras.
        return Robolectric.buildActivity(ChangeBg.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static Bitmap shown(ImageView view) {
        // Fails with ClassCastException if the view shows a drawable that is not a bitmap.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void pickedThumbnailBecomesTheCallBackground() {
        ChangeBg chooser = openChooser(R.id.ripple_call_bg);
        LinearLayout thumbnails = chooser.findViewById(R.id.ll_scroll);
        assertEquals(CallController.backgrounds.length, thumbnails.getChildCount());
        thumbnails.getChildAt(3).performClick();
        // The position of the tapped thumbnail is stored as the call theme number.
        assertEquals(3, new PrefsStore(chooser).getInt("call_theme"));
        for (int i = 0; i < thumbnails.getChildCount(); i++) {
            // The chosen thumbnail is dimmed to 0.4, and every other thumbnail stays fully opaque.
            assertEquals(i == 3 ? 0.4f : 1f, thumbnails.getChildAt(i).getAlpha(), 0.001f);
        }
        // The colour expected at the top-left pixel of the preview for background 3.
        int bg3 = Color.rgb(0xB7, 0x1C, 0x1C);
        assertEquals(bg3, shown(chooser.findViewById(R.id.image_bg)).getPixel(0, 0));

        // Turned on so that the service shows its overlay for the incoming number.
        new PrefsStore(chooser).putBoolean("enable_main", true);
        CallConfirmService service = Robolectric.buildService(CallConfirmService.class,
                new Intent().putExtra("number", "5551234567")).create().startCommand(0, 1).get();
        ImageView callBg = IncomingCallTest.overlay(service).findViewById(R.id.image_bg);
        // The overlay reads the same stored theme, so the choice carries through to the call
        // screen.
        assertEquals(bg3, shown(callBg).getPixel(0, 0));
        // The service was only created and started here, so the test destroys it explicitly.
        service.onDestroy();
    }

    /**
     * Opens the crop screen from the PIN-screen chooser, hands it the picture and returns its
     * result to the chooser.
     */
    private ChangeBg cropForPinScreen(Uri picture) {
        ChangeBg chooser = openChooser(R.id.ripple_pwd_bg);
        chooser.findViewById(R.id.btn_custom).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(chooser).getNextStartedActivityForResult();
        // 203 is CropUtils.CROP_REQUEST_CODE.
        assertEquals(203, crop.requestCode);
        CropActivity cropScreen = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        // CropActivity starts its picker from onCreate, so once setup has run the picker is the
        // next started activity.
        Intent pick = shadowOf(cropScreen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns the picture's Uri as the picker's result. CropActivity then crops, saves and
        // finishes within this same call.
        shadowOf(cropScreen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(cropScreen.isFinishing());
        // Passes the crop screen's result code and Intent to the chooser as Android would deliver
        // them.
        shadowOf(chooser).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(),
                shadowOf(cropScreen).getResultIntent());
        // Runs any work the chooser posted while handling the result, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    private Uri widePicture() throws Exception {
        // A 3:1 picture is wider than a portrait screen, so the crop trims the width and keeps all
        // 300 rows.
        Bitmap wide = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.rgb(0x20, 0x60, 0xA0));
        File picture = new File(main.getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(picture);
    }

    @Test
    public void croppedPictureBecomesThePinScreenBackground() throws Exception {
        ChangeBg chooser = cropForPinScreen(widePicture());
        // pwd_theme 20 means the PIN screen uses the cropped file.
        assertEquals(20, new PrefsStore(chooser).getInt("pwd_theme"));

        PasswordActivity pinScreen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        Bitmap background = shown(pinScreen.findViewById(R.id.image));
        int screenWidth = main.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = main.getResources().getDisplayMetrics().heightPixels;
        assertEquals(300, background.getHeight());
        // The same integer division as CropActivity; for example, this gives 168 on a 1080x1920
        // screen.
        assertEquals(300 * screenWidth / screenHeight, background.getWidth());
        // Checks the green channel of the fill colour, with a tolerance of 4 for JPEG loss.
        assertEquals(0x60, Color.green(background.getPixel(10, 10)), 4);
        assertTrue(AppUtils.getPwdBgFile(main).exists());
    }

    /**
     * Pictures too large to decode whole: decoding a file without options runs out of memory.
     */
    @Implements(value = BitmapFactory.class, callNativeMethodsByDefault = true)
    public static class LargePictures extends ShadowNativeBitmapFactory {
        /**
         * Only the decodeFile overload without options is replaced. Every other BitmapFactory
         * method, including decodes with options, still runs natively.
         */
        @Implementation
        protected static Bitmap decodeFile(String path) {
            throw new OutOfMemoryError(path);
        }
    }

    @Test
    @Config(shadows = LargePictures.class)
    public void aPictureTooLargeToDecodeWholeIsShownDownsampled() throws Exception {
        ChangeBg chooser = cropForPinScreen(widePicture());
        assertEquals(20, new PrefsStore(chooser).getInt("pwd_theme"));
        // 150 is half of the 300 rows, so the chooser still showed the picture by decoding it at
        // half size.
        assertEquals(150, shown(chooser.findViewById(R.id.image_custom)).getHeight());
        // A newly opened chooser shows the stored picture at the same reduced height.
        assertEquals(150, shown(openChooser(R.id.ripple_pwd_bg).findViewById(R.id.image_bg)).getHeight());

        // Sets the call screen to theme 20 but leaves its file empty, to check the other fallback.
        new PrefsStore(chooser).putInt("call_theme", 20);
        // Creates the file with no bytes, so it cannot be decoded.
        new FileOutputStream(AppUtils.getCallBgFile(chooser)).close();
        CallConfirmService service = Robolectric.buildService(CallConfirmService.class,
                new Intent().putExtra("number", "5551234567")).create().startCommand(0, 1).get();
        ImageView callBg = IncomingCallTest.overlay(service).findViewById(R.id.image_bg);
        // When the call file cannot be decoded, the overlay shows the bg0 drawable instead.
        assertEquals(R.drawable.bg0, shadowOf(callBg.getDrawable()).getCreatedFromResId());
        service.onDestroy();
    }

    @Test
    public void unreadablePictureComesBackAsAnError() throws Exception {
        File picture = new File(main.getCacheDir(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // These bytes are not an image, so decodeStream in CropActivity returns null.
            out.write("not a picture".getBytes());
        }
        ChangeBg chooser = cropForPinScreen(Uri.fromFile(picture));
        // The theme stays 0, so a failed crop does not switch the PIN screen to the custom
        // background.
        assertEquals(0, new PrefsStore(chooser).getInt("pwd_theme"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The toast carries CropActivity's IOException message after an "error: " prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("error: The picture can't be read"));
    }
}
