// Stand-in for the ad SDK's banner size (the SDK is not served): a width and a height in dp.
package com.yandex.mobile.ads.banner;

public class AdSize {

    public static final AdSize FULL_SCREEN = new AdSize(360, 640);

    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static AdSize stickySize(int width) {
        return new AdSize(width, 50);
    }

    public static AdSize flexibleSize(int width, int height) {
        return new AdSize(width, height);
    }

    public int getWidth() {
        return mWidth;
    }
}
