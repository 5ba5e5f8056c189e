/*
 * Immutable display settings that are built through the nested Builder. Each setter records a
 * value and returns the builder, and build() copies those values into a new ImageOptions, so
 * changing the builder afterwards leaves options already built unchanged.
 */
package com.tornero.image.core;

/**
 * How ImageLoader shows an image: the drawables for an empty uri and for one that can't be
 * loaded, and whether loaded images stay in memory.
 */
public class ImageOptions {
    /**
     * Both are drawable resource ids. Left at 0 when the builder never set them, and ImageLoader
     * passes them to setImageResource as they are.
     */
    private final int emptyImage;
    private final int failImage;
    /**
     * Off unless set, in which case ImageLoader decodes the resource again on every display.
     */
    private final boolean cacheInMemory;

    private ImageOptions(Builder builder) {
        emptyImage = builder.emptyImage;
        failImage = builder.failImage;
        cacheInMemory = builder.cacheInMemory;
    }

    public int getEmptyImage() {
        return emptyImage;
    }

    public int getFailImage() {
        return failImage;
    }

    public boolean isCacheInMemory() {
        return cacheInMemory;
    }

    /**
     * Images load at once from the app's own resources, so there is no loading image to show and
     * nothing to keep on disk: loadingImage and cacheOnDisk change nothing.
     */
    public static class Builder {
        private int emptyImage;
        private int failImage;
        private boolean cacheInMemory;

        public Builder loadingImage(int resId) {
            return this;
        }

        public Builder emptyImage(int resId) {
            emptyImage = resId;
            return this;
        }

        public Builder failImage(int resId) {
            failImage = resId;
            return this;
        }

        public Builder cacheInMemory(boolean cache) {
            cacheInMemory = cache;
            return this;
        }

        public Builder cacheOnDisk(boolean cache) {
            return this;
        }

        /**
         * Can be called more than once. Each call gives a separate ImageOptions holding the
         * builder's current values.
         */
        public ImageOptions build() {
            return new ImageOptions(this);
        }
    }
}
