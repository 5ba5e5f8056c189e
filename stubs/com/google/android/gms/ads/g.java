// Stand-in for the ad network's full-screen ad under its short name: a() asks whether an ad is
// loaded (never, as the ad service is not rebuilt here) and b() would show it.
package com.google.android.gms.ads;

public class g {
    public boolean a() {
        return false;
    }

    public void b() {
    }
}
