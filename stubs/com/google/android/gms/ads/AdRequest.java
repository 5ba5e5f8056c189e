// Stand-in for the ad network's AdRequest: the ad service is not rebuilt here, so a request
// carries nothing and no ad is ever fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * Ignores the id; the real builder records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
