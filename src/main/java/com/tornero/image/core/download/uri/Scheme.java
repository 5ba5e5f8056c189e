package com.tornero.image.core.download.uri;

/**
 * The kinds of image uri that ImageLoader reads.
 */
public enum Scheme {
    DRAWABLE("drawable");

    private final String prefix;

    Scheme(String scheme) {
        prefix = scheme + "://";
    }

    /**
     * DRAWABLE.wrap("2130837504") gives "drawable://2130837504".
     */
    public String wrap(String path) {
        return prefix + path;
    }

    /**
     * The part after the prefix, or null when the uri is of another scheme.
     */
    public String crop(String uri) {
        return uri.startsWith(prefix) ? uri.substring(prefix.length()) : null;
    }
}
