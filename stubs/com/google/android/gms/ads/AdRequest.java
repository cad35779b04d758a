/*
 * Stand-in for the ad service's AdRequest: only the members Main calls. No ad SDK is used and
 * there is no ad server, so a request carries nothing that is sent anywhere.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
