/*
 * Lets the user choose the background for either the call screen or the PIN screen. onCreate reads
 * the "theme_type" extra to decide which preference key ("call_theme" or "pwd_theme") is read and
 * written. It then builds a strip of thumbnails from CallController.backgrounds and shows the
 * stored choice. Each thumbnail's tag, its position in scrollLayout and its array index are the
 * same number, so a stored index can both pick the image and find the thumbnail to dim. The custom
 * button hands off to CropUtils, and onActivityResult shows the cropped file and stores 20. The
 * image loader is created on demand and released in onStop.
 */
package com.tornero.call.confirm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.tornero.crop.CropUtils;
import com.tornero.image.ImageLoader;
import com.tornero.image.core.ImageOptions;
import com.tornero.image.core.download.uri.Scheme;
import com.tornero.util.AppUtils;
import com.tornero.util.LogUtil;
import com.tornero.util.PrefsStore;

import java.io.File;

public class ChangeBg extends Activity implements OnClickListener {
    /**
     * Alpha that marks the chosen thumbnail; every other thumbnail is put back to 1.0 before a new
     * one is dimmed.
     */
    private final float selectedAlpha = 0.4f;
    ImageView bgImage;
    Button customButton;
    ImageView customImage;
    /**
     * False means the PIN-screen keys are used; only a "type_call" extra in onCreate sets it.
     */
    private boolean isCallTheme = false;
    ImageLoader imageLoader;
    /**
     * Shared by the preview and the thumbnails; onCreate builds it, and getDisplayOptions builds
     * the same settings if it is still null.
     */
    ImageOptions imageOptions;
    PrefsStore settings;
    LinearLayout scrollLayout;
    ImageView themeImage1;
    ImageView themeImage2;
    ImageView themeImage3;
    ImageView themeImage4;
    ImageView pwdImage;
    OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof ImageView) {
                // Clearing every thumbnail first leaves only the tapped one dimmed.
                resetThumbnailAlpha();
                // The tag is the array index set in populateThumbnails, so the stored value can
                // later be used both as an index into backgrounds and as a child position.
                int theme = (int) view.getTag();
                getImageLoader().displayImage(Scheme.DRAWABLE.wrap(CallController.backgrounds[theme] + ""), bgImage, imageOptions);
                if (isCallTheme) {
                    settings.putInt("call_theme", theme);
                } else {
                    settings.putInt("pwd_theme", theme);
                }
                view.setAlpha(selectedAlpha);
            }
        }
    };

    /**
     * Adds one thumbnail per entry of CallController.backgrounds, in array order, so child i shows
     * backgrounds[i]. It must run before loadCurrentBackground, which looks up the selected child
     * by index.
     */
    private void populateThumbnails() {
        scrollLayout = findViewById(R.id.ll_scroll);
        // Each thumbnail is 72dp wide with a 4dp gap on its left; the params are applied by
        // addView because the view is inflated without a parent.
        LayoutParams params = new LayoutParams(AppUtils.dpToPx(72.0f, getResources()), LayoutParams.WRAP_CONTENT);
        params.setMargins(AppUtils.dpToPx(4.0f, getResources()), 0, 0, 0);
        for (int i = 0; i < CallController.backgrounds.length; i++) {
            LogUtil.log("id == " + i);
            ImageView ivImage = (ImageView) LayoutInflater.from(ChangeBg.this).inflate(R.layout.item_image, null);
            ivImage.setTag(i);
            ivImage.setOnClickListener(itemClickListener);
            getImageLoader().displayImage(Scheme.DRAWABLE.wrap(CallController.backgrounds[i] + ""), ivImage, getDisplayOptions());
            scrollLayout.addView(ivImage, params);
        }
    }

    private void resetThumbnailAlpha() {
        if (scrollLayout != null) {
            for (int i = 0; i < scrollLayout.getChildCount(); i++) {
                View child = scrollLayout.getChildAt(i);
                if (child != null) {
                    child.setAlpha(1.0f);
                }
            }
        }
    }

    /**
     * Shows the stored choice: either the saved custom file or a built-in background. For a
     * built-in one it also dims the matching thumbnail.
     */
    private void loadCurrentBackground() {
        int theme;
        if (isCallTheme) {
            // The call screen falls back to index 2 when nothing is stored.
            theme = settings.getInt("call_theme", 2);
        } else {
            theme = settings.getInt("pwd_theme");
        }
        // 20 marks a user-cropped custom background
        if(theme == 20){
            File f;
            if (this.isCallTheme) {
                f = AppUtils.getCallBgFile(this);
            } else {
                f = AppUtils.getPwdBgFile(this);
            }
            // If the custom file is gone, the method goes on to the index checks below with theme
            // still 20.
            if (f.exists()) {
                this.customImage.setVisibility(View.VISIBLE);
                // If the full-size decode throws or runs out of memory, retry with a downsampled
                // copy of about 200x200.
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    this.customImage.setImageBitmap(bitmap);
                    this.bgImage.setImageBitmap(bitmap);
                }
                catch (Exception | OutOfMemoryError ex) {
                    Bitmap b = this.decodeSampledBitmap(f.getAbsolutePath(), 200, 200);
                    this.customImage.setImageBitmap(b);
                    this.bgImage.setImageBitmap(b);
                }
                return;
            }
        }
        // A stored index at or past the array length shows backgrounds[0] instead of failing.
        if (theme < CallController.backgrounds.length) {
            getImageLoader().displayImage(Scheme.DRAWABLE.wrap(CallController.backgrounds[theme] + ""), bgImage, imageOptions);
        } else {
            getImageLoader().displayImage(Scheme.DRAWABLE.wrap(CallController.backgrounds[0] + ""), bgImage, imageOptions);
        }
        // The thumbnail is dimmed only when the index names an existing child; otherwise no
        // thumbnail is marked and only the log line runs.
        if (scrollLayout != null && theme < scrollLayout.getChildCount()) {
            View child = scrollLayout.getChildAt(theme);
            if (child != null) {
                child.setAlpha(selectedAlpha);
                return;
            }
        }
        AppUtils.logDebug("default image");
    }
    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds, reads only the size. The
     * second decodes with inSampleSize set to the larger of the two ceiling ratios. For example,
     * 1080x1920 against 200x200 gives a width ratio of ceil(5.4)=6 and a height ratio of
     * ceil(9.6)=10, so inSampleSize is 10. If neither side is larger than requested, inSampleSize
     * keeps its default and the image decodes at full size.
     */
    Bitmap decodeSampledBitmap(String src, int reqWidth, int reqHeight) {
        int heightRatio;
        int widthRatio;
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight) {
            heightRatio = (int) Math.ceil((float) height / reqHeight);
        } else {
            heightRatio = 1;
        }
        if (width > reqWidth) {
            widthRatio = (int) Math.ceil((float) width / reqWidth);
        } else {
            widthRatio = 1;
        }
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }
        // Must be reset, or the second decode would also return only the bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(src, options);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_custom:
                // Passes which screen is being themed, so the crop flow is tied to the call or the
                // PIN background.
                CropUtils.start(this, this.isCallTheme);
                break;
        }
    }
    public ImageOptions getDisplayOptions() {
        if (this.imageOptions == null) {
            this.imageOptions = new ImageOptions.Builder().loadingImage(R.drawable.bg0).emptyImage(R.drawable.bg0).failImage(R.drawable.bg0).cacheInMemory(true).cacheOnDisk(true).build();
        }
        return this.imageOptions;
    }
    /**
     * Builds the loader again on demand after onStop has released and cleared it.
     */
    public ImageLoader getImageLoader() {
        if (this.imageLoader == null) {
            this.imageLoader = ImageLoader.getInstance(this);
        }
        return this.imageLoader;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Only crop results are handled. On success the cropped file is shown and 20 is stored; a
        // crop error shows its message; any other result code is ignored.
        if (requestCode == CropUtils.CROP_REQUEST_CODE) {
            CropUtils.CropResult cropResult = CropUtils.getActivityResult(result);
            if (resultCode == RESULT_OK) {
                Uri resultUri = cropResult.getUri();
                AppUtils.showToast(this, "path " + resultUri.getPath());
                if (this.customImage != null) {
                    this.customImage.setVisibility(View.VISIBLE);
                    // Clears the old bitmap before the new decode, so the previous image is not
                    // shown if both decodes fail.
                    this.customImage.setImageBitmap(null);
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(resultUri.getPath());
                        this.customImage.setImageBitmap(bitmap);
                        this.bgImage.setImageBitmap(bitmap);
                    } catch (Exception | OutOfMemoryError ex) {
                        Bitmap b = this.decodeSampledBitmap(resultUri.getPath(), 200, 200);
                        this.customImage.setImageBitmap(b);
                        this.bgImage.setImageBitmap(b);
                    }
                    // The custom marker is stored only when customImage exists, so the stored
                    // choice and the visible preview stay in step.
                    if (this.isCallTheme) {
                        this.settings.putInt("call_theme", 20);
                    } else {
                        this.settings.putInt("pwd_theme", 20);
                    }
                }
            } else if (resultCode == CropUtils.CROP_ERROR_RESULT_CODE) {
                AppUtils.showToast(this, "error: " + cropResult.getError().getMessage());
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pwd_bg);
        this.bgImage = findViewById(R.id.image_bg);
        this.pwdImage = findViewById(R.id.image_pwd);
        this.themeImage1 = findViewById(R.id.image_1);
        this.themeImage2 = findViewById(R.id.image_2);
        this.themeImage3 = findViewById(R.id.image_3);
        this.themeImage4 = findViewById(R.id.image_4);
        this.customImage = findViewById(R.id.image_custom);
        this.customButton = findViewById(R.id.btn_custom);
        // Settings must exist before loadCurrentBackground reads the stored theme.
        this.settings = new PrefsStore(this);
        Bundle bundle = getIntent().getExtras();
        // Missing extras or any value other than "type_call" keep the PIN-screen mode.
        if (bundle != null && bundle.getString("theme_type", "type_pwd").equals("type_call")) {
            this.isCallTheme = true;
            this.pwdImage.setImageResource(R.drawable.call_bg);
        }
        this.customButton.setOnClickListener(this);
        // Kept hidden until a custom background is actually loaded.
        this.customImage.setVisibility(View.INVISIBLE);
        this.imageOptions = new ImageOptions.Builder().loadingImage(R.drawable.bg0).emptyImage(R.drawable.bg0).failImage(R.drawable.bg0).cacheInMemory(true).cacheOnDisk(true).build();
        populateThumbnails();
        loadCurrentBackground();
        // Runs once, logging the measured size of pwdImage. It removes itself on the first pass,
        // and returning false cancels that one drawing pass.
        this.pwdImage.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ChangeBg.this.pwdImage.getViewTreeObserver().removeOnPreDrawListener(this);
                AppUtils.logDebug("width " + pwdImage.getMeasuredWidth() + ", height+" + pwdImage.getMeasuredHeight());
                return false;
            }
        });
    }

    @Override
    protected void onStop() {
        // Releasing and clearing the loader makes getImageLoader create a new one if the activity
        // is shown again.
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }
        super.onStop();
    }
}
