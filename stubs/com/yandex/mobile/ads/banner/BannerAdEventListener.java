// Stand-in for the ad SDK's banner events (the SDK is not served).
package com.yandex.mobile.ads.banner;

public interface BannerAdEventListener {

    void onAdLoaded();

    void onAdFailedToLoad();
}
