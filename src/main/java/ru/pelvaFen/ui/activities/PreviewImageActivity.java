/*
 * Shows a swipeable full-screen pager of wallpaper images with a sliding info panel and action
 * buttons for download, favorites, set-wallpaper, QR code, rating and similar search. Pages come
 * either from the flat static list mItemsArray (favorite and download types) or from the static
 * sectioned map mItems, which loadImages fills one request at a time; the adapter builds a
 * PreviewImageFragment for each position. Selecting a page runs updateUI, which starts
 * loadInfoImage, and an accepted response feeds updateInfoImagePanel. The slideshow is driven by
 * imageLoaded and onPageSelected scheduling showNextImageWithTimer, whose handler message calls
 * showNextImage, and OnClick ends it. Static flags such as onActivityStatus, onActivityFinish and
 * isSlideShowRunning are shared with the banner timer and across instances, and searches are
 * handed back to the caller through setResult followed by finish.
 */
package ru.pelvaFen.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.AdsController;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.GalleryScan;
import ru.pelvaFen.helpers.RateAppHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.ReqImages;
import ru.pelvaFen.net.entities.Warning;
import ru.pelvaFen.net.responses.ImagesRes;
import ru.pelvaFen.ui.adapters.WeakImagesAdapter;
import ru.pelvaFen.ui.adapters.WeakRecyclerAdapter;
import ru.pelvaFen.ui.dialogs.QRCodeDialogFragment;
import ru.pelvaFen.ui.dialogs.RateDialogFragment;
import ru.pelvaFen.ui.fragments.PreviewImageFragment;
import ru.pelvaFen.ui.interfaces.IInfoPanelTouchListener;
import ru.pelvaFen.ui.interfaces.ISlideShowListener;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.ResourceUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.ui.widgets.FixedSpeedScroller;
import ru.pelvaFen.utils.DimensHelper;
import ru.pelvaFen.utils.PermissionUtils;
import ru.pelvaFen.wallpapers.auto.entities.BestImg;
import ru.pelvaFen.wallpapers.auto.entities.BestImgRes;

/**
 * Implements the callback interfaces so that page fragments and dialogs can call back in: section
 * loading (loadImages), rating results (rated), info panel open and close, slideshow start, and
 * image loading progress and completion.
 */
@SuppressWarnings({"ConstantConditions", "deprecation"})
public class PreviewImageActivity extends BaseActivity implements LoadImagesListener,
        RateDialogFragment.RateListener, IInfoPanelTouchListener, ISlideShowListener,
        PreviewImageFragment.IImageLoading {

    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_MAX = "max";
    public static final String EXTRA_REQUEST_PARAMS = "request_params";
    public static final int REQUEST_PREVIEW_ID = 1002;
    public static final String EXTRA_TYPE = "type";

    // The type from EXTRA_TYPE picks the page source: TYPE_FAVORITE and TYPE_DOWNLOAD index
    // mItemsArray by position, and any other value reads the sectioned mItems map.
    public static final int TYPE_ALL = 0;
    public static final int TYPE_FAVORITE = 1;
    public static final int TYPE_DOWNLOAD = 2;

    // These search parameters are copied from the ReqImages extra in onCreate and passed to
    // RequestHelper.getSearchData in loadImages, which overwrites spn for each section it
    // requests.
    protected int spn;
    protected String tip;
    protected int top;
    protected String rzr;
    protected String sch;
    protected int nrzr;
    protected int type;
    protected String color;
    // mPosition is the page opened first, and mMax is the page count that the adapter's getCount
    // returns, so a missing EXTRA_MAX gives 0 pages.
    public int mPosition;
    public int mMax;
    public PreviewImageFragmentAdapter mAdapter;
    public int mType;
    public ReqImages mReqImages;
    // Set true in onStart and onResume and false in onPause, onStop, onDestroy and finish. The
    // repeating banner task shows a banner only while it is true.
    public static boolean onActivityStatus = true;
    static SparseArray<Fragment> mPageReferenceMap = new SparseArray<>();
    // Maps a section index to a map from absolute pager position to image. loadImages fills it,
    // and getItem and onPageSelected read it. Being static, it outlives this activity and is
    // shared with any other instance.
    public static HashMap<Integer, HashMap<Integer, ImgObj>> mItems = new HashMap<>();
    // Flat image list for the favorite and download types, indexed directly by page position. If
    // it is null for those types, onCreate calls finish.
    public static ArrayList<ImgObj> mItemsArray;
    ViewPager mViewPager;
    SlidingUpPanelLayout mSlidingLayout;
    FloatingActionsMenu mBtnActions;
    FloatingActionButton btnQRCode, btnDownload, btnOriginalDownload, btnAddFavorite, btnDeleteFavorite,
            btnSetWallpaper, fabInstruction;
    LinearLayout mAdsLayout;
    TextView mInfoAuthor, mInfoLicense, mInfoCountLikes, mInfoCountDown, mTitle, mInfoName, mInfoRazdel;
    LinearLayout mLlInfoTags;
    HorizontalScrollView mBoxInfoTags;
    LinearLayout llInterface;
    Toolbar mToolbar;
    ImageView mIcDownload, mIcFavorite, mRatingIv;
    RelativeLayout mInfoPanel, mBoxBtnInfo;
    View mBoxInfoName, mBoxInfoAuthor, mBoxInfoLicence, mBoxInfoRazdel, mColorIcon;
    Button mBtnInfo, mBtnSimilar;
    LinearLayout mBoxColorLayout;
    TextView mRatingTv;
    ProgressBar mProgressInfo, mProgressBar;
    LinearLayout mDataInfo, mWarningBox;
    Vibrator mVibrator;
    int counter;
    int waitNextPosition;
    boolean isLoadedImageSlideShow;
    // When the intent carries a "sid" extra, getItem gives every page a fresh ImgObj with that id
    // instead of a list entry.
    private String mSid;
    // Image domain taken from the last accepted info response and passed to download and
    // set-wallpaper. It stays null until some page's info has loaded.
    private String mDomain;
    // Sid of the item last passed to updateUI. The similar-search button sends it, and info
    // responses for any other sid are dropped.
    private String simId;
    // Written by onPageSelected and read by showNextImage to find the following page.
    private int currentPage;
    // True while the info panel has been opened through the button or openPanel, so that
    // onBackPressed closes the panel before doing anything else.
    private boolean mOpenPanel;
    // Last accepted info response. QR code, rating, crop and getResolutions all read it, and each
    // checks it for null because it is unset until the first response.
    private BestImgRes mImageInfo;
    // Reset to false when an info request starts and set true on any response or error. The
    // delayed mHandlerInfoImage message shows the spinner only if it is still false.
    private boolean infoLoaded;
    // Set true by the delayed message that startLoadNextImage posts and cleared by imageLoaded, so
    // loading() shows the slideshow progress bar only for an image that is slow to load.
    private boolean isNeedShowProgress;
    // Partial wake lock acquired by startSlideShow with a 10-minute timeout and released by
    // stopSlideShow and onBackPressed.
    PowerManager.WakeLock wakeLock;
    // Counts automatic advances since the slideshow started. showNextImage ends the slideshow once
    // it passes 50, and the value is saved with the instance state.
    private int mCountOfShowedImages;
    // Slideshow interval in seconds, read from settings in startSlideShow and multiplied by 1000
    // wherever a delay in milliseconds is needed.
    private int mSlideShowInterval;


    // Static, so it keeps its value across recreation. It is also saved in onSaveInstanceState so
    // that onCreate can restart the slideshow.
    public static boolean isSlideShowRunning = false;
    // Set by finish and cleared when a new banner timer is created. The banner task cancels its
    // timer when it sees this flag true while onActivityStatus is false.
    public static boolean onActivityFinish = false;

    // Registered in onCreate and unregistered in onDestroy. Each "ACTION_UPDATE_ADS" broadcast
    // makes the ads controller re-evaluate whether the banner should be visible.
    private final BroadcastReceiver mAdsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("ACTION_UPDATE_ADS")) {
                mAdsController.showOrHideAdsIfNeed();
            }
        }
    };
    private AdsController mAdsController;

    // True while the toolbar and buttons are shown. OnClick toggles it through OnInVisible and
    // OnVisible.
    boolean isShow = true;
    private SensorManager mSensorManager;
    // Re-read from settings on every onResume, and the accelerometer callback ignores all events
    // while it is false.
    private boolean isShakeMode;

    // loadInfoImage posts a message here 1 s after each info request starts, so a response that
    // arrives within that second never shows the spinner.
    Handler mHandlerInfoImage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!infoLoaded) {
                mProgressInfo.setVisibility(View.VISIBLE);
            }
        }
    };

    // Tapping a colour swatch returns a colour search to the caller. generateColorView stores the
    // colour int in the swatch's tag.
    View.OnClickListener mIconColorListener = v -> {
        int color = (int) v.getTag();

        Intent data = new Intent();
        data.putExtra("isDoSearch", true);
        data.putExtra("type", "color");
        data.putExtra("color", color);
        setResult(RESULT_OK, data);
        this.finish();
    };

    // The flags are set before super.finish so that the banner task stops showing banners and
    // cancels its timer on its next run.
    @Override
    public void finish() {
        onActivityStatus = false;
        onActivityFinish = true;
        super.finish();
    }

    // Handles message 1, which showNextImageWithTimer schedules. Removing message 1 cancels the
    // pending advance.
    Handler mSlideTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showNextImage();
        }
    };

    // Positions whose image has finished loading, and how long each took to load in milliseconds.
    // imageLoaded always fills both together, so a position in mLoadedImages always has a time.
    Set<Integer> mLoadedImages = new TreeSet<>();
    HashMap<Integer, Long> mTimeLoadedImages = new HashMap<>();

    Handler mHandlerProgressLoadingNextImage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isNeedShowProgress = true;
        }
    };

    // Accelerometer change, in m/s², below which an axis counts as not moved.
    private static final float ERROR = 7.0f;
    private float lastX, lastY, lastZ;
    private boolean init;

    // FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for that
    // position, or builds one through getItem. The result is null only if the page is not a
    // PreviewImageFragment.
    public PreviewImageFragment getCurrentFragment() {
        Object object = mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
        return object instanceof PreviewImageFragment ? (PreviewImageFragment) object : null;
    }

    // Shake jumps pick a page in [minRandom, maxRandom], and the window moves up by 50 after each
    // jump: 0..50 the first time, then 50..100, then 100..150.
    Random random = new Random(System.currentTimeMillis());
    int maxRandom = 50;
    int minRandom = 0;
    // Each counted shake posts a message after 700 ms. A jump happens once more than 5 shakes have
    // been counted and no jump is in progress. count only grows, so after the first jump any later
    // counted shake can trigger another. ViewPager clamps a target beyond the last page to the
    // last page.
    Handler mShakeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (count > 5 && !isShakeNow) {
                isShakeNow = true;
                mVibrator.vibrate(500);
                int randomValue = random.nextInt(maxRandom - minRandom + 1) + minRandom;
                maxRandom += 50;
                minRandom += 50;
                mViewPager.setCurrentItem(randomValue);
                // Drops the other pending shake messages so that one burst of shaking gives one
                // jump, and the background thread clears isShakeNow after 1 s, ignoring new shakes
                // until then.
                mShakeHandler.removeMessages(1);
                new Thread(() -> {

                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isShakeNow = false;
                }).start();
            }
        }
    };
    private boolean isShakeNow;
    int count = 1;
    // The first event after start only stores a baseline. After that, each event is compared with
    // the previous one, and any X or Y change below ERROR is zeroed.
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (isShakeMode) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                if (!init) {
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                    init = true;
                } else {
                    float diffX = Math.abs(lastX - x);
                    float diffY = Math.abs(lastY - y);

                    if (diffX < ERROR) {
                        diffX = 0;
                    }
                    if (diffY < ERROR) {
                        diffY = 0;
                    }

                    lastX = x;
                    lastY = y;
                    lastZ = z;

                    // A shake is counted only when the X change beats the Y change, which needs
                    // the X change to be at least ERROR. Example: X goes 1→10 (9) and Y goes 2→3
                    // (1, zeroed), so the shake counts. A Y swing of 8 with an X swing of 3 does
                    // not.
                    if (diffX > diffY) {
                        if (!isShakeNow) {
                            count += 1;
                            counter++;
                            mShakeHandler.sendEmptyMessageDelayed(1, 700);
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    // Returns an empty string until an info response with an image has been accepted.
    public String getResolutions() {
        if (mImageInfo != null && mImageInfo.getId() != null) {
            return mImageInfo.getId().getRes();
        }
        return "";
    }

    // Builds one PreviewImageFragment per position and reports mMax pages.
    private class PreviewImageFragmentAdapter extends FragmentStatePagerAdapter {

        public PreviewImageFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ImgObj item = null;
            // Favorite and download positions past the list end leave the item null, as does a
            // regular position whose section mItems has not loaded yet.
            if (mType == TYPE_FAVORITE || mType == TYPE_DOWNLOAD) {
                if (position < mItemsArray.size()) {
                    item = mItemsArray.get(position);
                }
            } else {
                // Section key for the sectioned map. Example: with a size of 100, position 250
                // reads section 2, and the inner map is keyed by 250 itself, not by 50.
                int key = position / WeakRecyclerAdapter.size;
                if (mItems.get(key) != null) {
                    item = mItems.get(key).get(position);
                }
            }

            // An opening sid replaces whatever the lists gave, for every page.
            if (mSid != null) {
                item = new ImgObj();
                item.setId(mSid);
            }

            if (item != null) {
                // Like state is refreshed from LikeHelper every time a fragment is built, so a
                // like changed on another page shows correctly.
                item.setIs_liked(LikeHelper.isLiked(item.getSid()));
            }

            Fragment fragment = PreviewImageFragment.getInstance(position, item, mReqImages, mType, 0);
            // Covers the page that is current when its fragment is first built, such as page 0 on
            // opening, where setCurrentItem to the already current index sends no selection event.
            if (mViewPager.getCurrentItem() == position) {
                updateUI(item, (PreviewImageFragment) fragment);
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getCount() {
            return mMax;
        }
    }

    // Tap handler, also called with null internally. An expanded action menu is only collapsed.
    // Otherwise it hides the progress bar, stops a running slideshow and toggles the interface.
    public void OnClick(View v) {

        if (mBtnActions.isExpanded()) {
            mBtnActions.collapse();
            return;
        }

        mProgressBar.setVisibility(View.GONE);

        if (isSlideShowRunning) {
            stopSlideShow();
        }

        if (isShow) {
            OnInVisible();
        } else {
            OnVisible();
        }
    }

    // With the info panel expanded, the first tap only collapses it and isShow stays true. A
    // second tap then hides the toolbar and buttons.
    public void OnInVisible() {
        if (mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mOpenPanel = false;
            mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            mToolbar.setVisibility(View.GONE);
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, mBtnActions.getHeight());
            animation.setDuration(200);
            animation.setFillAfter(true);

            mBtnActions.setVisibility(View.GONE);
            mBtnInfo.setVisibility(View.GONE);
            mBtnSimilar.setVisibility(View.GONE);


            // Collapses the action menu without animation so that it is closed when the buttons
            // come back.
            mBtnActions.collapseImmediately();


            isShow = false;
        }
    }

    // Called by the fragment through IInfoPanelTouchListener. mOpenPanel is set so that back
    // closes the panel.
    @Override
    public void openPanel() {
        mOpenPanel = true;
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void closePanel() {
        mOpenPanel = false;
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public void OnVisible() {
        isShow = true;
        mToolbar.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(0, 0, mBtnActions.getHeight(), 0);
        animation.setDuration(200);
        animation.setFillAfter(true);

        mBtnActions.setVisibility(View.VISIBLE);
        mBtnInfo.setVisibility(View.VISIBLE);
        mBtnSimilar.setVisibility(View.VISIBLE);
    }

    // Wires views, sensors, ads, the pager and the touch handlers, then restores the slideshow if
    // it was saved as running.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout variant depends on the download-button position setting. Both layouts must
        // provide every id looked up below except icon_color, which is checked for null.
        if (SettingsPref.isBtnDownloadingPosition(this)) {
            setContentView(R.layout.activity_preview_image_left);
        } else {
            setContentView(R.layout.activity_preview_image);
        }

        mViewPager = findViewById(R.id.pager);
        mToolbar = findViewById(R.id.toolbar);
        mBtnActions = findViewById(R.id.btn_actions);
        btnQRCode = findViewById(R.id.qrcod);
        btnDownload = findViewById(R.id.download);
        btnOriginalDownload = findViewById(R.id.original_download);
        fabInstruction = findViewById(R.id.fabInstruction);
        btnAddFavorite = findViewById(R.id.add_favorite);
        btnDeleteFavorite = findViewById(R.id.delete_favorite);
        btnSetWallpaper = findViewById(R.id.ic_set_wallpaper);

        mAdsLayout = findViewById(R.id.admob_banner);
        mInfoAuthor = findViewById(R.id.info_author);
        mInfoLicense = findViewById(R.id.info_licence);
        mInfoCountLikes = findViewById(R.id.info_likes);
        mInfoCountDown = findViewById(R.id.info_down);
        mInfoName = findViewById(R.id.info_name);
        llInterface = findViewById(R.id.llInterface);
        mIcFavorite = findViewById(R.id.ic_favorite);
        mIcDownload = findViewById(R.id.ic_download);
        mInfoPanel = findViewById(R.id.info_panel);
        mBoxInfoName = findViewById(R.id.box_info_name);
        mBoxInfoAuthor = findViewById(R.id.box_info_author);
        mBoxInfoLicence = findViewById(R.id.box_info_licence);
        mBoxInfoTags = findViewById(R.id.box_info_tags);
        mLlInfoTags = findViewById(R.id.ll_info_tags);
        mBoxInfoRazdel = findViewById(R.id.box_info_razdel);
        mInfoRazdel = findViewById(R.id.info_razdel);
        mBtnInfo = findViewById(R.id.btn_info);
        mBoxBtnInfo = findViewById(R.id.box_btn_info);
        mBtnSimilar = findViewById(R.id.btn_similar);
        mSlidingLayout = findViewById(R.id.sliding_layout);
        mBoxColorLayout = findViewById(R.id.box_colors);
        mRatingIv = findViewById(R.id.ic_rating);
        mRatingTv = findViewById(R.id.info_rating);
        mWarningBox = findViewById(R.id.box_error);
        mProgressInfo = findViewById(R.id.progress_info);
        mDataInfo = findViewById(R.id.data_info);
        mProgressBar = findViewById(R.id.progress_bar);
        mTitle = findViewById(R.id.action_bar_title);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Also registered again in onResume, and unregistered in onPause.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.primaryDarkTheme));
        }
        // A read error leaves 0, which triggers the height polling below.
        int heightPreview = 0;
        try {
            PrefHelper prefHelper = new PrefHelper(this, "main");
            heightPreview = prefHelper.getInt("heightPreview", 0);
        } catch (Exception ignored) {
        }

        // Until a height of at least 240 px has been stored, a timer thread polls the sliding
        // layout every 100 ms, starting after 500 ms, until the activity is destroyed. It saves
        // the first such height under "heightPreview".
        if (heightPreview < 240) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    int heightInner = 0;
                    while (heightInner < 240 && !isDestroyed()) {
                        heightInner = mSlidingLayout.getHeight();
                        if (heightInner >= 240) {
                            new PrefHelper(getBaseContext(), "main")
                                    .saveInt("heightPreview", heightInner);
                        } else try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 500);
        }

        // The banner area stays hidden until an ad reports it has loaded or changed state.
        mAdsLayout.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Pushes the toolbar below the status bar, which setStatusBarTranslucent makes
            // translucent on KitKat and later.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
            lp.setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);

        }

        // A colour int of 0 hides the colour swatch icon at the end of onCreate.
        int color = getIntent().getIntExtra("color", 0);

        mAdsController = new AdsController(this, findViewById(R.id.admob_banner), 1);

        // Posted so that it runs after the first layout pass, when view sizes are known.
        mAdsLayout.post(() -> {
            if (mAdsController.isNeedShowBannerAdv()) {

                // An ads config of 0 uses the AdsController banner. Any other value loads the
                // yandex_banner view on a repeating timer. Either way buttonPadding lifts the
                // buttons above the banner.
                if (ConfigHelper.getAds() == 0) {
                    if (FonApplication.mIsTablet) {
                        buttonPadding(90);
                    } else {
                        buttonPadding(50);
                    }

                    mAdsController.setIAdsListener(new AdsController.IAdsListener() {
                        @Override
                        public void adsShow(int height) {
                            mViewPager.requestLayout();
                        }

                        @Override
                        public void changeState(boolean isShow) {
                            if (isShow) {
                                mAdsLayout.setVisibility(View.VISIBLE);
                            } else {
                                mAdsLayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void failLoad() {
                            mAdsLayout.setVisibility(View.GONE);
                        }

                        // After 1 s, gives the interface a bottom margin equal to the banner
                        // height so the banner does not cover it. This is skipped if the activity
                        // is finishing.
                        @Override
                        public void loaded(int height) {
                            mAdsLayout.postDelayed(() -> {
                                if (!isFinishing()) {
                                    mAdsLayout.setVisibility(View.VISIBLE);
                                    ViewGroup.MarginLayoutParams marginLayoutParams =
                                            (ViewGroup.MarginLayoutParams) llInterface.getLayoutParams();
                                    marginLayoutParams.bottomMargin = mAdsLayout.getHeight();
                                    llInterface.setLayoutParams(marginLayoutParams);
                                    llInterface.requestLayout();
                                }
                            }, 1000);
                        }
                    });
                } else {

                    BannerAdView bannerAdView;
                    AdSize bannerSize;

                    int screenWidth = AdSize.FULL_SCREEN.getWidth();

                    // Tablets with a navigation bar above 4.5% of the screen get a sticky banner,
                    // and others get a flexible one whose height is 20% of the width (width 360
                    // gives 72).
                    if (FonApplication.mIsTablet) {
                        if (SettingsPref.getPercentNavigationBar(this) > 4.5f) {
                            bannerSize = AdSize.stickySize(screenWidth);
                            buttonPadding(60);
                        } else {
                            bannerSize = AdSize.flexibleSize(screenWidth, Math.round(screenWidth * 0.2f));
                            buttonPadding(110);
                        }
                    } else {

                        // Phones with a height-to-width ratio under 2 (1920/1080 ≈ 1.78) or a
                        // navigation bar above 6% get a sticky banner with 45 dp lift. Taller
                        // screens (2340/1080 ≈ 2.17) get the flexible banner with 90 dp.
                        if ((float) SettingsPref.getRealScreenHeight(this) /
                                SettingsPref.getRealScreenWidth(this) < 2
                                || SettingsPref.getPercentNavigationBar(this) > 6) {
                            bannerSize = AdSize.stickySize(screenWidth);
                            buttonPadding(45);
                        } else {
                            bannerSize = AdSize.flexibleSize(screenWidth, Math.round(screenWidth * 0.2f));
                            buttonPadding(90);
                        }

                    }
                    bannerAdView = findViewById(R.id.yandex_banner);
                    bannerAdView.setAdUnitId(FonApplication.BANNER_CODE_PREVIEW_ADS_ID);
                    bannerAdView.setAdSize(bannerSize);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    // The timer lives in a static application field, so a timer left from a
                    // previous instance is cancelled before this one starts.
                    if (FonApplication.timerPreviewYandexBanner != null) {
                        FonApplication.timerPreviewYandexBanner.cancel();
                    }

                    // Clears a flag left by an earlier finish so that the new timer does not
                    // cancel itself on its first run.
                    onActivityFinish = false;
                    FonApplication.timerPreviewYandexBanner = new Timer();
                    // Runs 0.5 s after scheduling and then every 30 s. It shows a banner while the
                    // activity is in the foreground. While the activity is merely paused it does
                    // nothing and keeps ticking, and it stops only once finish has run.
                    TimerTask bannerTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (onActivityStatus) {
                                AdsController.showYandexBanner(bannerAdView, adRequest, llInterface);
                            }
                            else
                                //if activity want to finish
                                if (onActivityFinish) {
                                    FonApplication.timerPreviewYandexBanner.cancel();
                                }
                        }
                    };
                    //set time - 30 sec
                    FonApplication.timerPreviewYandexBanner.schedule(bannerTimerTask, 500, 30 * 1000);
                }
            }
        });

        // mMax must be read before setAdapter, because the adapter's getCount returns it.
        mType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_ALL);
        mPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
        mMax = getIntent().getIntExtra(EXTRA_MAX, 0);

        mReqImages = getIntent().getParcelableExtra(EXTRA_REQUEST_PARAMS);
        if (mReqImages != null) {
            tip = mReqImages.getTip();
            top = mReqImages.getTop();
            sch = mReqImages.getSch();
            spn = mReqImages.getSpn();
            rzr = mReqImages.getRzr();
            this.color = mReqImages.getColor();
            nrzr = mReqImages.getNrzr();
        }

        mSid = getIntent().getStringExtra("sid");

        // After recreation the static page map is emptied so that it holds no fragments from the
        // destroyed instance.
        if (savedInstanceState != null) {
            mPageReferenceMap.clear();
        }

        mAdapter = new PreviewImageFragmentAdapter(getSupportFragmentManager());
        setupToolbar(mToolbar);

        // Uses the section title held statically by MainActivity, or the default preview title
        // when it is empty or null.
        if (!TextUtils.isEmpty(MainActivity.mTitleSection)) {
            setTitle("");
            mTitle.setText(MainActivity.mTitleSection);
        } else {
            mTitle.setText(getString(R.string.title_preview_image));
            setTitle("");
        }

        // Attaches button listeners before the adapter starts building pages.
        setup();

        mViewPager.setAdapter(mAdapter);
        // ViewPager raises limits below 1 to 1, so one neighbouring page on each side is still
        // built and kept.
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int state, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Looks the item up the same way getItem does, except that the section key divides
                // by WeakImagesAdapter.size.
                currentPage = position;

                ImgObj imgObj = null;
                if (mType == TYPE_DOWNLOAD || mType == TYPE_FAVORITE) {
                    if (mItemsArray != null && mItemsArray.size() > position) {
                        imgObj = mItemsArray.get(position);
                    }
                } else {
                    int key = position / WeakImagesAdapter.size;
                    if (mItems != null && mItems.get(key) != null) {
                        imgObj = mItems.get(key).get(position);
                    }
                }

                if (imgObj != null) {
                    imgObj.setIs_liked(LikeHelper.isLiked(imgObj.getSid()));
                    updateUI(imgObj, getCurrentFragment());
                }

                // If the next page's image has already loaded, schedules the advance after a full
                // interval. Outside a slideshow, showNextImageWithTimer returns at once.
                if (mLoadedImages.contains(position + 1)) {
                    showNextImageWithTimer(mSlideShowInterval * 1000L);
                }

                // On the last page a timer is also scheduled, and showNextImage then ends the
                // slideshow because the next position equals the page count.
                if (isSlideShowRunning) {
                    if (mAdapter.getCount() <= position + 1) {
                        showNextImageWithTimer(mSlideShowInterval * 1000L);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        mViewPager.setCurrentItem(mPosition);

        mAdsController.showOrHideAdsIfNeed();

        // For favorite and download types with no list, finish is called, but the rest of onCreate
        // still runs.
        if (mType == TYPE_DOWNLOAD || mType == TYPE_FAVORITE) {
            if (mItemsArray == null) {
                finish();
            }
        }

        // Dragging the panel itself is disabled. This listener maps a finger moving up to expanded
        // and down to collapsed, and returns false so that the layout still gets the events.
        mSlidingLayout.setTouchEnabled(false);
        mSlidingLayout.setOverlayed(true);
        mSlidingLayout.setOnTouchListener(new View.OnTouchListener() {
            float downYValue;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float currentY;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // save the Y value
                        downYValue = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:

                        // get the current Y Value
                        currentY = event.getY();
                        float deltaY = currentY - downYValue;

                        // delta will be negative if a user swipes up
                        if (deltaY < 0) {
                            mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        } else {
                            mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        }
                        break;
                }

                return false;
            }
        });

        // A downward swipe of more than 60 px with under 10 px of sideways drift closes the panel
        // and consumes the event. Example: down at (50,100) and move to (55,170) gives deltaY 70
        // and deltaX 5, so the panel closes.
        mInfoPanel.setOnTouchListener(new View.OnTouchListener() {

            float downYValue;
            float downXValue;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float currentY, deltaY;
                float currentX, deltaX;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // save the X,Y value
                        downYValue = event.getY();
                        downXValue = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:

                        // get the current Y Value
                        currentY = event.getY();
                        deltaY = currentY - downYValue;

                        currentX = event.getX();
                        deltaX = Math.abs(downXValue - currentX);

                        if (deltaX < 10) {
                            if (deltaY > 60) {
                                closePanel();
                                return true;
                            }
                        }

                        break;
                }

                return false;
            }
        });

        // Shows the warning that MainActivity holds statically, if any.
        updateWarningBox(MainActivity.mWarning);

        IntentFilter intentFilter = new IntentFilter("ACTION_UPDATE_ADS");
        registerReceiver(mAdsReceiver, intentFilter);

        // Restarts the slideshow when the saved state says it was running.
        if (savedInstanceState != null) {
            mCountOfShowedImages = savedInstanceState.getInt("countOfShowedImages", 0);
            boolean isRunSlideShow = savedInstanceState.getBoolean("isSlideShowRunning");
            if (isRunSlideShow) {
                startSlideShow();
            }
        }

        mColorIcon = findViewById(R.id.icon_color);
        if (mColorIcon != null) {
            if (color == 0) {
                mColorIcon.setVisibility(View.GONE);
            } else {
                mColorIcon.setVisibility(View.VISIBLE);
                mColorIcon.setBackgroundColor(color);
            }
        }

        setStatusBarTranslucent();
    }

    // Adds the given dp amount to the existing bottom margins of the action menu and the info
    // button box rather than setting them, so each call lifts both further. Any error, such as
    // other layout params types, is ignored.
    private void buttonPadding(int buttonPaddingDp) {

        try {
            int paddingButtonInPixels = DimensHelper.dpToPx(this, buttonPaddingDp);

            RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams) mBtnActions.getLayoutParams();
            llParams.setMargins(llParams.leftMargin, llParams.topMargin,
                    llParams.rightMargin, llParams.bottomMargin + paddingButtonInPixels);
            mBtnActions.setLayoutParams(llParams);

            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) mBoxBtnInfo.getLayoutParams();
            rlParams.setMargins(rlParams.leftMargin, rlParams.topMargin,
                    rlParams.rightMargin, rlParams.bottomMargin + paddingButtonInPixels);
            mBoxBtnInfo.setLayoutParams(rlParams);

        } catch (Exception ignored) {
        }
    }

    // Advances one page per slideshow tick. After the 50th advance, or when the next page would be
    // past the end, it calls OnClick(null), which stops the slideshow and shows the interface
    // again because the slideshow had hidden it.
    private void showNextImage() {
        if (isSlideShowRunning) {
            mProgressBar.setVisibility(View.GONE);
        }

        mCountOfShowedImages++;
        if (mCountOfShowedImages > 50) {
            OnClick(null);

            return;
        }

        int nextPosition = getCurrentPage() + 1;
        if (nextPosition == mAdapter.getCount()) {
            OnClick(null);
            return;
        }

        mViewPager.setCurrentItem(nextPosition);
    }

    // Replaces any pending advance, so at most one is queued. It does nothing when no slideshow
    // runs.
    private void showNextImageWithTimer(long delay) {
        if (!isSlideShowRunning) {
            return;
        }

        waitNextPosition = mViewPager.getCurrentItem() + 1;

        mSlideTimerHandler.removeMessages(1);
        mSlideTimerHandler.sendEmptyMessageDelayed(1, delay);
    }

    public final int getCurrentPage() {
        return currentPage;
    }

    // Cancels the ad controller and clears the foreground flag. Unregistering ignores the error
    // thrown if the receiver was never registered.
    @Override
    protected void onDestroy() {
        mAdsController.onDestroy();
        onActivityStatus = false;
        super.onDestroy();
        try {
            unregisterReceiver(mAdsReceiver);
        } catch (Exception ignored) {
        }
    }

    // Pads the content below both bars, for example 56 px of action bar plus 24 px of status bar
    // gives 80 px top padding. Before 5.1, or when SettingsPref.isMIUI is true, a coloured view
    // the height of the status bar fills the area behind it.
    protected void setStatusBarTranslucent() {

        View statusBar = findViewById(R.id.bellow_actionbar);
        if (statusBar != null) {
            int statusBarHeight = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                statusBarHeight = DisplayUtils.getStatusBarHeight(this);
            }
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true);
            @SuppressWarnings("SuspiciousNameCombination")
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
            statusBar.setPadding(0, actionBarHeight + statusBarHeight, 0, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View fakeStatusBar = findViewById(R.id.fake_status_bar);
            boolean isFakeStatusBarShow = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || SettingsPref.isMIUI(this);
            if (!isFakeStatusBarShow) {
                fakeStatusBar.setVisibility(View.GONE);
            } else {
                fakeStatusBar.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DisplayUtils.getStatusBarHeight(this));
                fakeStatusBar.setLayoutParams(params);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    // Keeps the slideshow flag and the advance count so that onCreate can restart the slideshow
    // after recreation.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isSlideShowRunning", isSlideShowRunning);
        outState.putInt("countOfShowedImages", mCountOfShowedImages);
    }

    // Stops shake detection while in the background, and onResume registers it again.
    @Override
    public void onPause() {
        mAdsController.onPause();
        mSensorManager.unregisterListener(mSensorListener);
        onActivityStatus = false;
        super.onPause();
    }

    private void enableInfoImagePanel() {
        mInfoPanel.setEnabled(true);
    }

    private void disableInfoImagePanel() {
        mInfoPanel.setEnabled(false);
    }

    // Fills the info panel from one server response. Each section can be hidden by a ConfigHelper
    // switch, and empty fields hide their boxes.
    public void updateInfoImagePanel(final BestImg imageInfo) {
        enableInfoImagePanel();

        mInfoPanel.setVisibility(View.VISIBLE);
        mIcFavorite.setImageResource(ResourceUtils.getDrawableByAttrId(this, R.attr.menu_icon_favorite));
        mIcDownload.setImageResource(ResourceUtils.getDrawableByAttrId(this, R.attr.menu_icon_downloaded));
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (!ConfigHelper.isShowTagsInfo()) {
            mBoxInfoName.setVisibility(View.GONE);
            mBoxInfoTags.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(imageInfo.getName())) {

                final String text = imageInfo.getName();
                final String finalLang = String.valueOf(imageInfo.getLang());
                // A comma in the name turns each part into a tag whose tap returns a text search
                // of the untrimmed part, a space and the language between percent signs. Example:
                // name "sea, sun" with language "en" shows "sea" and "sun", and tapping "sun"
                // sends " sun %en%".
                if (text.contains(",")) {
                    mBoxInfoTags.setVisibility(View.VISIBLE);
                    mBoxInfoName.setVisibility(View.GONE);

                    final String[] words = text.split(",");
                    mLlInfoTags.removeAllViews();

                    for (int i = 0; i < words.length; i++) {
                        String word = words[i].trim(); // just a loop access to a String[], ie word="beers";usingTrim will prevent outputting " beers " instead of "beers"
                        LinearLayout tagLayout = (LinearLayout) inflater.inflate(R.layout.view_tag, null, false);
                        TextView tv = tagLayout.findViewById(R.id.tag_text);
                        tv.setText(word);
                        tv.setTag(i);
                        tv.setOnClickListener(v -> {
                            int i1 = (int) v.getTag();
                            String query = words[i1] + " %" + finalLang + "%";
                            Intent data = new Intent();
                            data.putExtra("isDoSearch", true);
                            data.putExtra("type", "text");
                            data.putExtra("query", query);
                            setResult(RESULT_OK, data);
                            finish();
                        });
                        mLlInfoTags.addView(tagLayout, i);
                    }

                } else {
                    mBoxInfoTags.setVisibility(View.GONE);
                    mBoxInfoName.setVisibility(View.VISIBLE);
                    mInfoName.setText(imageInfo.getName());
                }
            } else {
                mBoxInfoName.setVisibility(View.GONE);
                mBoxInfoTags.setVisibility(View.GONE);
            }
        }

        if (!ConfigHelper.isShowCategoryInfo()) {
            mBoxInfoRazdel.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(imageInfo.getRzr())) {
                mBoxInfoRazdel.setVisibility(View.VISIBLE);
                final String razdel = imageInfo.getRzr();

                // now make it look white and clickable
                SpannableString ss = new SpannableString(razdel);
                // Tapping the section name returns it to the caller together with its nrzr value
                // so the caller can open that section.
                ss.setSpan(new ClickableSpan() {
                               @Override
                               public void onClick(View widget) {
                                   Intent data = new Intent();
                                   data.putExtra("isShowSection", true);
                                   data.putExtra("section", razdel);
                                   data.putExtra("nrzr", imageInfo.getNrzr());
                                   setResult(RESULT_OK, data);
                                   finish();
                                   CustomToast.makeText(PreviewImageActivity.this, razdel, Toast.LENGTH_SHORT).show();
                               }
                           },
                        0,
                        razdel.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)),
                        0,
                        razdel.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                mInfoRazdel.setMovementMethod(LinkMovementMethod.getInstance());
                mInfoRazdel.setText(ss);
            } else {
                mBoxInfoRazdel.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(imageInfo.getUser())) {
            mBoxInfoAuthor.setVisibility(View.VISIBLE);
            mInfoAuthor.setText(imageInfo.getUser());
        } else {
            mBoxInfoAuthor.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(imageInfo.getLicense())) {
            mBoxInfoLicence.setVisibility(View.VISIBLE);
            mInfoLicense.setText(imageInfo.getLicense());
        } else {
            mBoxInfoLicence.setVisibility(View.GONE);
        }

        mInfoCountLikes.setVisibility(View.VISIBLE);
        mInfoCountLikes.setText(String.valueOf(imageInfo.getLikes()));
        mInfoCountDown.setText(String.valueOf(imageInfo.getDown()));

        // Each colour string must be "r,g,b". Entries that fail to parse give no swatch, and the
        // others still show.
        if (!ConfigHelper.isShowColorIconsInfo()) {
            mBoxColorLayout.setVisibility(View.GONE);
        } else {

            String[] colors = imageInfo.getColors();
            mBoxColorLayout.removeAllViews();
            if (colors != null && colors.length > 0) {
                mBoxColorLayout.setVisibility(View.VISIBLE);
                for (String c : colors) {
                    LinearLayout view = generateColorView(c);
                    if (view != null) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mBoxColorLayout.addView(view, params);
                    }
                }
                mBoxColorLayout.invalidate();
            } else {
                mBoxColorLayout.setVisibility(View.GONE);
            }
        }

        // Builds a throwaway ImgObj so that updateRateUI can be shared with the rating dialog's
        // result.
        ImgObj item = new ImgObj();
        item.setVote(imageInfo.getVote());
        item.setTop(imageInfo.getTop());
        item.setSid(imageInfo.getId());

        updateRateUI(item);

        // Shows the red heart when the like is stored locally or when the server field says "yes",
        // compared ignoring case.
        if (LikeHelper.isLiked(item.getSid()) || !TextUtils.isEmpty(imageInfo.getLike()) && imageInfo.getLike().equalsIgnoreCase("yes")) {
            mIcFavorite.setImageResource(R.drawable.ic_favorite_red);
        } else {
            mIcFavorite.setImageResource(ResourceUtils.getDrawableByAttrId(this, R.attr.panel_icon_favorite));
        }

        // Toggles the favorite on the current page and keeps the response's like field in step, so
        // the next tap does the opposite.
        mIcFavorite.setOnClickListener(v -> {
            if (!imageInfo.isLike()) {
                addFavorite();
                imageInfo.setLike("yes");
            } else {
                deleteFavorite();
                mInfoCountLikes.setText(String.valueOf(imageInfo.getLikes()));
                imageInfo.setLike("no");
            }
        });
    }

    // The star is orange once the user has voted. The text shows top. When top is 0 and there is a
    // vote, it shows the vote with one decimal in the default locale (vote 4 gives "4.0"). When
    // both are 0 it shows "0".
    private void updateRateUI(ImgObj item) {
        if (item.getVote() > 0) {
            mRatingIv.setImageResource(R.drawable.ic_star_orange);
        } else {
            mRatingIv.setImageResource(R.drawable.ic_star_white);
        }

        mRatingTv.setText(String.valueOf(item.getTop()));

        if (item.getTop() == 0 && item.getVote() > 0) {
            mRatingTv.setText(String.format("%.1f", (double) item.getVote()));
        } else if (item.getTop() == 0 && item.getVote() == 0) {
            mRatingTv.setText("0");
        }
    }

    // Inflates one swatch and paints its GradientDrawable background. Example: "12,34,56" gives
    // Color.rgb(12,34,56). Fewer than three parts, or a non-number, throws and returns null.
    private LinearLayout generateColorView(String colorStr) {
        LinearLayout colorLayout = (LinearLayout) View.inflate(this, R.layout.color_icon, null);
        ImageView colorIcon = colorLayout.findViewById(R.id.icon);
        try {

            String[] parts = colorStr.split(",");
            GradientDrawable drawable = (GradientDrawable) colorIcon.getBackground();
            int color = Color.rgb(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            drawable.setColor(color);

            colorIcon.setTag(color);
            colorIcon.setOnClickListener(mIconColorListener);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return colorLayout;
    }

    // Entry point for a newly shown page. A null item changes nothing. Otherwise it starts the
    // info request, records the page's sid in simId, and sets the favorite and download buttons
    // from local state.
    public void updateUI(ImgObj item, PreviewImageFragment fragment) {
        if (item == null) {
            return;
        }

        loadInfoImage(item, fragment);

        boolean isChecked = LikeHelper.isLiked(item.getSid());
        // simId is set only after the request is sent, but the response arrives later and compares
        // its sid against simId, so only the latest page's info is applied.
        simId = item.getSid();
        if (isChecked) {
            btnAddFavorite.setVisibility(View.GONE);
            btnDeleteFavorite.setVisibility(View.VISIBLE);
        } else {
            btnAddFavorite.setVisibility(View.VISIBLE);
            btnDeleteFavorite.setVisibility(View.GONE);
        }

        btnAddFavorite.invalidate();
        btnDeleteFavorite.invalidate();

        // Once downloaded, the normal download button is hidden, and the original-size button
        // stays only before Android 10 for an image that is not already full size. The instruction
        // button is shown here but never hidden.
        boolean isDownloaded = LoadedImgHelper.isDownloaded(item);

        if (isDownloaded) {
            if (ConfigHelper.isShowInstruction()) fabInstruction.setVisibility(View.VISIBLE);
            btnDownload.setVisibility(View.GONE);
            if (item.isFullSize() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                btnOriginalDownload.setVisibility(View.GONE);
            } else {
                btnOriginalDownload.setVisibility(View.VISIBLE);
            }
        } else {
            btnDownload.setVisibility(View.VISIBLE);
            btnOriginalDownload.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadImages(final int position) {

        // Pages are grouped into sections, each fetched by one request. With
        // WeakRecyclerAdapter.size 100, position 250 gives section 2 and spn 300.
        final int sectionId = position / WeakRecyclerAdapter.size;

        spn = (sectionId + 1) * WeakRecyclerAdapter.size;

        Map<String, String> queryData = RequestHelper.getSearchData(tip, top, sch, spn, rzr, color, nrzr, "0", "0", "0");
        HttpHelper.getInstance().getHttpService().getImages(queryData, new retrofit.Callback<ImagesRes>() {

            @Override
            public void success(ImagesRes res, Response response) {

                // A non-empty mass field or a missing list leaves the section out of mItems, and
                // failures are ignored, so the same section can be requested again later.
                if (!TextUtils.isEmpty(res.getMass()) || res.getId() == null) {
                    return;
                }

                HashMap<Integer, ImgObj> map = new HashMap<>();
                int currentPosition = 0;
                for (ImgObj item : res.getId()) {
                    // The keys are the section's first position plus the index in the response,
                    // the absolute pager positions that getItem and onPageSelected look up.
                    map.put(sectionId * WeakRecyclerAdapter.size + currentPosition, item);
                    currentPosition++;
                }

                // Replaces the whole section, then asks the pager to refresh so that pages can
                // pick up their items.
                mItems.put(sectionId, map);

                mViewPager.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    // During a slideshow the bar appears only after the slow-image delay has fired and while
    // progress is still at most 80. Once visible, it keeps taking updates until something hides
    // it.
    @Override
    public void loading(int process, int fragmentPosition) {
        if (isSlideShowRunning && isNeedShowProgress && process <= 80) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        if (mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setProgress(process);
        }
    }

    // fragment.like returns the sid it liked, and that sid drives the refresh of the heart and
    // count in the panel. Nothing happens without a current fragment.
    private void addFavorite() {
        PreviewImageFragment fragment = getCurrentFragment();
        if (fragment != null) {
            String sid = fragment.like();

            btnAddFavorite.setVisibility(View.GONE);
            btnDeleteFavorite.setVisibility(View.VISIBLE);

            updateFavoriteInInfo(sid);
        }
    }

    private void deleteFavorite() {
        PreviewImageFragment fragment = getCurrentFragment();
        if (fragment != null) {

            String sid = fragment.unlike();

            btnAddFavorite.setVisibility(View.VISIBLE);
            btnDeleteFavorite.setVisibility(View.GONE);
            btnAddFavorite.invalidate();
            btnDeleteFavorite.invalidate();

            updateFavoriteInInfo(sid);
        }
    }

    // With the item liked, a sync status of 2 shows the count plus one. Otherwise a count of 0
    // shows as 1 and any other count as it is. Example: like 7 gives "8" with status 2 and "7"
    // otherwise. An item missing from LikeHelper.mItems leaves the count untouched.
    private void updateFavoriteInInfo(String sid) {
        if (TextUtils.isEmpty(sid)) {
            return;
        }

        if (LikeHelper.isLiked(sid)) {
            mIcFavorite.setImageResource(R.drawable.ic_favorite_red);
        } else {
            mIcFavorite.setImageResource(ResourceUtils.getDrawableByAttrId(this, R.attr.panel_icon_favorite));
        }

        ImgObj item = LikeHelper.mItems.get(sid);

        if (item != null && item.is_liked()) {
            if (item.getLike_sync_status() == 2) {
                mInfoCountLikes.setText(String.valueOf(item.getLike() + 1));
            } else {
                mInfoCountLikes.setText(String.valueOf(item.getLike() == 0 ? item.getLike() + 1 : item.getLike()));
            }
        } else if (item != null) {
            mInfoCountLikes.setText(String.valueOf(item.getLike()));
        }

    }

    // Wires every action button. Actions that need server info check mImageInfo, and downloads and
    // set-wallpaper first check storage permission.
    private void setup() {
        btnQRCode.setOnClickListener(view -> {
            if (mImageInfo != null && mImageInfo.getId() != null) {
                showQRCode(mImageInfo.getId());
            } else {
                CustomToast.makeText(PreviewImageActivity.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
        });

        btnDownload.setOnClickListener(view -> {
            if (PermissionUtils.checkPermissions(PreviewImageActivity.this)) {
                downloadFile(btnDownload, false);
            } else {
                CustomToast.makeText(PreviewImageActivity.this, getString(R.string.warning_no_permission), Toast.LENGTH_LONG).show();
            }
        });

        btnOriginalDownload.setOnClickListener(view -> {
            if (PermissionUtils.checkPermissions(PreviewImageActivity.this)) {
                downloadFile(btnOriginalDownload, true);
            } else {
                CustomToast.makeText(PreviewImageActivity.this, getString(R.string.warning_no_permission), Toast.LENGTH_LONG).show();
            }
        });

        btnAddFavorite.setOnClickListener(view -> addFavorite());

        btnDeleteFavorite.setOnClickListener(view -> deleteFavorite());

        // Crops and sets the current image as wallpaper using the domain from the last accepted
        // info response.
        btnSetWallpaper.setOnClickListener(view -> {

            if (PermissionUtils.checkPermissions(PreviewImageActivity.this)) {
                PreviewImageFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.setWallpaperWithCrop(mDomain);
                }
            } else {
                CustomToast.makeText(PreviewImageActivity.this, getString(R.string.warning_no_permission), Toast.LENGTH_LONG).show();
            }
        });

        mBtnInfo.setOnClickListener(v -> {
            mOpenPanel = true;
            mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        });

        // Returns a similar-image search for the sid of the page last passed to updateUI.
        mBtnSimilar.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("isDoSearch", true);
            data.putExtra("type", "similar");
            data.putExtra("id", simId);
            setResult(RESULT_OK, data);
            finish();
        });

        mRatingIv.setOnClickListener(view -> {
            if (mImageInfo != null) {
                showRatingDialog(mImageInfo.getId());
            }
        });

        // Placeholder until the first info response fills in the rating.
        mRatingTv.setText("-");
    }

    // Mode 1 is used when the user has already voted and mode 0 otherwise.
    private void showRatingDialog(BestImg item) {
        ImgObj im = new ImgObj();
        im.setId(item.getId());
        im.setVote(item.getVote());
        im.setTop(item.getTop());

        RateDialogFragment dialog;
        if (item.getVote() > 0) {
            dialog = RateDialogFragment.getInstance(im, 1);
        } else {
            dialog = RateDialogFragment.getInstance(im, 0);
        }
        dialog.show(getSupportFragmentManager(), "dialog");

    }

    // Writes the new rating back into the stored response so that a reopened dialog starts from
    // it. Only called after the dialog was shown, which needs mImageInfo to be set.
    @Override
    public void rated(ImgObj item) {
        mImageInfo.getId().setTop(item.getTop());
        mImageInfo.getId().setVote(item.getVote());

        updateRateUI(item);
    }


    private void showQRCode(BestImg item) {
        ImgObj im = new ImgObj();
        im.setId(item.getId());

        DialogFragment dialog = QRCodeDialogFragment.getInstance(im);
        dialog.show(getSupportFragmentManager(), "dialog");
    }


    // Downloads through the current fragment using the crop from info, or 0 without it. The
    // callbacks restore or hide the buttons depending on the Android version and on whether the
    // full-size copy was requested.
    private void downloadFile(final FloatingActionButton pressedButton, final boolean fullSize) {
        PreviewImageFragment fragment = getCurrentFragment();
        if (fragment != null) {

            int crop = mImageInfo != null && mImageInfo.getId() != null
                    ? mImageInfo.getId().getCrop() : 0;
            fragment.download(mDomain, fullSize, crop, new PreviewImageFragment.IDownloadingListener() {
                @Override
                public void cancel(DocumentFile savedFile, boolean logFail) {
                    // From Android 10 both buttons come back. Before that, the pressed button
                    // comes back, plus the normal one when the full-size download was the one
                    // cancelled. Any partly written file is deleted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        btnDownload.setVisibility(View.VISIBLE);
                        btnOriginalDownload.setVisibility(View.VISIBLE);
                    } else {
                        pressedButton.setVisibility(View.VISIBLE);
                        if (fullSize) {
                            btnDownload.setVisibility(View.VISIBLE);
                        }
                    }

                    try {
                        if (savedFile != null && savedFile.exists())
                            savedFile.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    CustomToast.makeText(PreviewImageActivity.this, getString(R.string.cancel), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void fail(DocumentFile savedFile) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        btnDownload.setVisibility(View.VISIBLE);
                        btnOriginalDownload.setVisibility(View.VISIBLE);
                    } else {
                        pressedButton.setVisibility(View.VISIBLE);
                        if (fullSize) {
                            btnDownload.setVisibility(View.VISIBLE);
                        }
                    }

                    try {
                        if (savedFile != null && savedFile.exists())
                            savedFile.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    CustomToast.makeText(PreviewImageActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void done(DocumentFile savedFile) {

                    try {
                        // Registers the saved file with the gallery and logs the download for the
                        // rate-app prompt. Failures here do not stop the button update below.
                        GalleryScan.scanFile(PreviewImageActivity.this, savedFile);

                        RateAppHelper.logEvent(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // An empty result file is removed even though the download reported
                        // success.
                        if (savedFile != null && savedFile.length() == 0) {
                            savedFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Before Android 10, a normal download leaves the original-size button
                    // available, while a full-size download hides both.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        btnDownload.setVisibility(View.GONE);
                        btnOriginalDownload.setVisibility(View.GONE);
                        pressedButton.setVisibility(View.GONE);
                    } else if (!fullSize) {
                        btnDownload.setVisibility(View.GONE);
                        pressedButton.setVisibility(View.GONE);
                    } else {
                        btnDownload.setVisibility(View.GONE);
                        btnOriginalDownload.setVisibility(View.GONE);
                        pressedButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    // Without a connection the method returns after hiding the data area, and since infoLoaded
    // stays false the spinner still appears after 1 s.
    private void loadInfoImage(ImgObj item, final PreviewImageFragment fragment) {
        infoLoaded = false;

        disableInfoImagePanel();

        mHandlerInfoImage.sendMessageDelayed(mHandlerInfoImage.obtainMessage(), 1000);
        mDataInfo.setVisibility(View.INVISIBLE);

        if (!NetworkUtils.isInternetConnection(this)) {
            return;
        }

        String sid = item.getSid();

        final Map<String, String> data = RequestHelper.getInfoData(sid);

        HttpHelper.getInstance().getHttpService().info(data, new retrofit.Callback<BestImgRes>() {
            @Override
            public void success(BestImgRes imageInfo, Response response) {
                // Drops responses for a page the user has already left.
                if (!TextUtils.equals(sid, simId)) return;
                infoLoaded = true;
                // An empty response counts as an error, but the data area is made visible again.
                if (imageInfo == null || imageInfo.getId() == null) {
                    errorLoadInfo();
                    mDataInfo.setVisibility(View.VISIBLE);
                    return;
                }

                mImageInfo = imageInfo;
                // Passes the server crop to the fragment and saves it under the key built by
                // saveCrop.
                if (fragment != null) {
                    fragment.setCrop(mImageInfo.getId().getCrop());
                    fragment.setCropLoad(true);
                    saveCrop(PreviewImageActivity.this, mImageInfo.getId().getCrop(), mImageInfo.getId().getId());
                }
                mDomain = mImageInfo.getId().getDomain();
                updateInfoImagePanel(mImageInfo.getId());
                mProgressInfo.setVisibility(View.INVISIBLE);
                mDataInfo.setVisibility(View.VISIBLE);
            }

            @Override
            public void failure(RetrofitError error) {
                if (!TextUtils.equals(sid, simId)) return;
                errorLoadInfo();
            }
        });
    }

        // Marks the info as settled so the delayed spinner will not show, and keeps the panel
        // disabled.
        private void errorLoadInfo() {
            infoLoaded = true;
            disableInfoImagePanel();
            mProgressInfo.setVisibility(View.INVISIBLE);
        }

        // Leaving the foreground ends a running slideshow through OnClick, which also shows the
        // interface again.
        @Override
        public void onStop() {
            onActivityStatus = false;
            super.onStop();
            if (isSlideShowRunning) {
                OnClick(null);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            onActivityStatus = true;
        }

        // If the next image has not loaded within the interval plus 200 ms (5200 ms for 5 s), the
        // progress bar is allowed to appear.
        @Override
        public void startLoadNextImage(int position) {
            if (isSlideShowRunning) {
                mHandlerProgressLoadingNextImage.removeMessages(101);
                mHandlerProgressLoadingNextImage.sendEmptyMessageDelayed(101, mSlideShowInterval * 1000L + 200);
            }
        }

        public static void saveCrop(Context context, int crop, String sid) {
            // Only the last two characters of the sid form the key, so "12345" is stored under
            // "CropID45". Any sids ending in the same two characters share one slot. A sid of one
            // character is its own key.
            String newSid = sid.substring(Math.max(0, sid.length() - 2));
            new PrefHelper(context, "main").saveInt("CropID" + newSid, crop);
        }

        private boolean isLandscape() {
            Configuration configuration = getResources().getConfiguration();
            return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        // A null warning hides the box. In landscape a non-null warning leaves the box unchanged.
        public void updateWarningBox(Warning warning) {

            if (warning == null) {
                mWarningBox.setVisibility(View.GONE);
                return;
            }

            if (!isLandscape()) {
                warning.updateUI(this, mWarningBox);
            }
        }

        public void goneBtn() {
            btnDownload.setVisibility(View.GONE);
            btnOriginalDownload.setVisibility(View.GONE);
        }

        public void closeMenu() {
            if (mBtnActions.isExpanded()) {
                mBtnActions.collapseImmediately();
            }
        }

        // Slows page scrolling to 1500 ms and holds a wake lock. It calls OnClick(null) before
        // setting the running flag, so the interface is hidden without stopping the slideshow
        // being started.
        public void startSlideShow() {
            setTimeScroller(1500);

            mCountOfShowedImages = 0;
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Slideshow wakelock");
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

            OnClick(null);
            isSlideShowRunning = true;

            mSlideShowInterval = SettingsHelper.getSlideShowTimer(this);

            int position = mViewPager.getCurrentItem();
            // A loaded current image waits out the rest of the interval. Example: a 5 s interval
            // with a 1200 ms load waits 3800 ms, and a 6000 ms load advances at once.
            if (mLoadedImages.contains(position)) {
                long timeOfLoad = mTimeLoadedImages.get(position);
                long delay = mSlideShowInterval * 1000L - timeOfLoad;
                if (delay <= 0) {
                    showNextImageWithTimer(0);
                } else {
                    showNextImageWithTimer(delay);
                }
            }
        }

        // Restores the 600 ms page scroll, drops any pending advance and releases the wake lock.
        // Release throws if the lock is no longer held, for example after its timeout, and that is
        // caught.
        private void stopSlideShow() {

            setTimeScroller(600);

            isSlideShowRunning = false;
            mSlideTimerHandler.removeMessages(1);

            try {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Records the load, hides the slideshow progress bar, and when the following page is
        // already loaded schedules the advance for the interval minus this image's load time.
        @Override
        public void imageLoaded(int position, long timeOfLoad) {
            isNeedShowProgress = false;
            if (isSlideShowRunning) {
                mProgressBar.setVisibility(View.GONE);
            }
            mLoadedImages.add(position);
            mTimeLoadedImages.put(position, timeOfLoad);

            isLoadedImageSlideShow = true;

            if (mLoadedImages.contains(mViewPager.getCurrentItem() + 1)) {
                long delay = mSlideShowInterval * 1000L - timeOfLoad;
                if (delay <= 0) {
                    showNextImageWithTimer(0);
                } else {
                    showNextImageWithTimer(delay);
                }
            }
        }

        @Override
        public void deleteImage() {

        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {

                case PermissionUtils.REQUEST_WRITE_STORAGE: {

                    // The storage permission's request retries the normal-size download once it is
                    // granted.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        downloadFile(btnDownload, false);
                    }

                    return;
                }

            }
        }

        @Override
        public void onResume() {
            super.onResume();
            onActivityStatus = true;
            mAdsController.onResume();
            isShakeMode = SettingsHelper.isShakeMode(this);
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Back first stops a running slideshow and shows the interface. Otherwise it closes an
        // open panel, then collapses the action menu, then pops the platform fragment back stack,
        // and only then leaves.
        @Override
        public void onBackPressed() {
            if (isSlideShowRunning) {
                stopSlideShow();
                OnVisible();
            } else {
                if (mOpenPanel) {
                    closePanel();
                } else if (mBtnActions.isExpanded()) {
                    mBtnActions.collapse();
                } else {
                    int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
                    if (backStackEntryCount == 0) {
                        super.onBackPressed();
                    } else {
                        getFragmentManager().popBackStack();
                    }
                }
            }

            // Tries to release the wake lock on every back press, and the error when it is not
            // held is ignored.
            try {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            } catch (Exception ignored) {
            }
        }

        // Replaces ViewPager's private scroller through reflection with a FixedSpeedScroller of
        // the given duration. The curve is 1+(t−1)^5, so halfway through time the page has moved
        // 1−0.03125 = 0.96875 of the way. If the field cannot be found or set, the default
        // scroller stays.
        private void setTimeScroller(int newSpeedDuration) {
            try {
                // quintic ease-out
                Interpolator myInterpolator = new Interpolator() {
                    @Override
                    public float getInterpolation(float input) {
                        return (float) (1.0 + (--input) * input * input * input * input);
                    }
                };

                Field scroller = ViewPager.class.getDeclaredField("mScroller");
                scroller.setAccessible(true);
                FixedSpeedScroller fixedSpeedScroller = new FixedSpeedScroller(
                        mViewPager.getContext(), myInterpolator);
                fixedSpeedScroller.setDuration(newSpeedDuration);
                scroller.set(mViewPager, fixedSpeedScroller);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            }
        }
    }
