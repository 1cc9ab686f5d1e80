/*
 * Manages one screen's banner. showOrHideAdsIfNeed hides the container when offline. Otherwise it
 * builds the banner once, adds it hidden to the container and loads an ad. The load callbacks then
 * show or hide the container and report to the optional IAdsListener. Later calls with a banner
 * already built only report its visibility. onPause, onResume and onDestroy pass the host's
 * lifecycle on to the banner and do nothing before one exists. showYandexBanner is a separate
 * static path for a banner that the caller has already placed in a layout.
 */
package ru.pelvaFen.helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.ui.utils.NetworkUtils;

/**
 * The banner of one screen: it loads one into the given ViewGroup and shows the ViewGroup only
 * while a banner is wanted and has an ad.
 */
public class AdsController {

    public interface IAdsListener {
        void adsShow(int height);

        void changeState(boolean isShow);

        void failLoad();

        void loaded(int height);
    }

    private final Activity mActivity;
    private final ViewGroup mAdsLayout;
    private final int mType;
    private IAdsListener mListener;
    private BannerAdView mBanner;

    public AdsController(Activity activity, ViewGroup adsLayout, int type) {
        mActivity = activity;
        mAdsLayout = adsLayout;
        mType = type;
    }

    public void setIAdsListener(IAdsListener listener) {
        mListener = listener;
    }

    // A banner is wanted while there is a connection to fetch one over.
    public boolean isNeedShowBannerAdv() {
        return NetworkUtils.isInternetConnection(mActivity);
    }

    public void showOrHideAdsIfNeed() {
        if (!isNeedShowBannerAdv()) {
            mAdsLayout.setVisibility(View.GONE);
            if (mListener != null) mListener.changeState(false);
            return;
        }
        // Only ad provider 0 is handled here; any other configured value leaves the layout and
        // listener as they are, and no banner is made.
        if (ConfigHelper.getAds() != 0) return;

        // The banner is built once per controller. Repeat calls do not reload; they only report
        // whether the earlier load made it visible.
        if (mBanner != null) {
            if (mListener != null) mListener.changeState(mBanner.getVisibility() == View.VISIBLE);
            return;
        }
        mBanner = new BannerAdView(mActivity);
        // The unit id is the shared prefix plus the screen type, e.g. type 2 gives
        // "preview-banner-2".
        mBanner.setAdUnitId(FonApplication.BANNER_CODE_PREVIEW_ADS_ID + "-" + mType);
        mBanner.setAdSize(AdSize.stickySize(AdSize.FULL_SCREEN.getWidth()));
        // Hidden until onAdLoaded, so an empty banner takes no space. The height is read from the
        // view after loading, not fixed here.
        mBanner.setVisibility(View.GONE);
        mBanner.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                mBanner.setVisibility(View.VISIBLE);
                mAdsLayout.setVisibility(View.VISIBLE);
                if (mListener != null) {
                    // Both listener calls get the same height, read once the ad has loaded.
                    mListener.adsShow(mBanner.getHeight());
                    mListener.loaded(mBanner.getHeight());
                }
            }

            @Override
            public void onAdFailedToLoad() {
                mAdsLayout.setVisibility(View.GONE);
                if (mListener != null) mListener.failLoad();
            }
        });
        mAdsLayout.addView(mBanner);
        mBanner.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads the banner; once it has an ad, shows it and keeps llInterface above it. Safe to call
     * from any thread.
     */
    public static void showYandexBanner(BannerAdView banner, AdRequest request, LinearLayout llInterface) {
        // The listener is set and loadAd is called inside the same posted block, so the listener
        // is in place before the load starts.
        banner.post(() -> {
            banner.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {
                    ((View) banner.getParent()).setVisibility(View.VISIBLE);
                    // The interface's bottom margin becomes the banner's height so the banner does
                    // not cover it; llInterface must have margin layout params or the cast fails.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) llInterface.getLayoutParams();
                    params.bottomMargin = banner.getHeight();
                    llInterface.setLayoutParams(params);
                }

                // A failed load leaves the parent's visibility and the margins as they were.
                @Override
                public void onAdFailedToLoad() {
                }
            });
            banner.loadAd(request);
        });
    }

    public void onPause() {
        if (mBanner != null) mBanner.pause();
    }

    public void onResume() {
        if (mBanner != null) mBanner.resume();
    }

    public void onDestroy() {
        if (mBanner != null) mBanner.destroy();
    }
}
