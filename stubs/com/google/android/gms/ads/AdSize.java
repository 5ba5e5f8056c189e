// Stand-in for the ad network's AdSize: g is the banner size that the settings screen asks for.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize g = new AdSize();
}
