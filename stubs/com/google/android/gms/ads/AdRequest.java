// Plain stand-in for the Google mobile ads SDK, which the registries here do not serve.
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * A request for an ad; nothing is sent anywhere.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
