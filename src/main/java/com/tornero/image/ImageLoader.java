package com.tornero.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tornero.image.core.ImageOptions;
import com.tornero.image.core.download.uri.Scheme;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the image that a uri names in an ImageView. Images loaded with cacheInMemory stay in
 * memory until release().
 */
public class ImageLoader {
    private static ImageLoader instance;
    private final Resources resources;
    private final Map<String, Bitmap> memoryCache = new HashMap<>();

    private ImageLoader(Context context) {
        resources = context.getApplicationContext().getResources();
    }

    /**
     * Later calls ignore their Context and always return the first instance.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * An empty uri shows the options' emptyImage, one that can't be loaded their failImage.
     */
    public void displayImage(String uri, ImageView imageView, ImageOptions options) {
        if (TextUtils.isEmpty(uri)) {
            imageView.setImageResource(options.getEmptyImage());
            return;
        }
        // A cached bitmap is reused whatever the current options say. A uri cached once therefore
        // stays cached even when later calls pass cacheInMemory false.
        Bitmap bitmap = memoryCache.get(uri);
        if (bitmap == null) {
            bitmap = load(uri);
            if (bitmap == null) {
                imageView.setImageResource(options.getFailImage());
                return;
            }
            // Without this flag the resource is decoded again on every display.
            if (options.isCacheInMemory()) {
                memoryCache.put(uri, bitmap);
            }
        }
        imageView.setImageBitmap(bitmap);
    }

    private Bitmap load(String uri) {
        // Any uri that does not start with the drawable prefix gives null here, and the view then
        // shows the fail image.
        String id = Scheme.DRAWABLE.crop(uri);
        try {
            // A non-numeric id makes parseInt throw, and the catch below turns that into null. An
            // id that decodes to nothing also gives null, so both cases end in the fail image.
            return id == null ? null : BitmapFactory.decodeResource(resources, Integer.parseInt(id));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Drops the cached bitmaps. The singleton itself stays, and later loads fill the map again.
     */
    public void release() {
        memoryCache.clear();
    }
}
