// Stand-in for the ad SDK's request (the SDK is not served): it carries nothing.
package com.yandex.mobile.ads.common;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
