// Stand-in for the ad network's AdSize: SMART_BANNER is the full-width banner size that the
// settings screen asks for.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
