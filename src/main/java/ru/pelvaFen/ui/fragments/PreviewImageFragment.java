/*
 * Shows one image page inside the preview's ViewPager and carries out that page's actions for the
 * host. The host must be a PreviewImageActivity that implements IImageLoading,
 * IInfoPanelTouchListener, ISlideShowListener and LoadImagesListener. A page created without its
 * item waits on the pager adapter until its section arrives in PreviewImageActivity.mItems. Images
 * are fetched on plain threads through fetch, and results return to the UI through a main-looper
 * handler; a null mImageView marks a page whose view is gone. Like, unlike, download and wallpaper
 * act on mItem and do nothing while it is null.
 */
package ru.pelvaFen.ui.fragments;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.entities.ReqImages;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.ui.adapters.WeakRecyclerAdapter;
import ru.pelvaFen.ui.interfaces.IInfoPanelTouchListener;
import ru.pelvaFen.ui.interfaces.ISlideShowListener;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.widgets.CustomToast;

/**
 * One page of the preview: its image, fetched from the server, and what the preview's controls do
 * with it.
 */
public class PreviewImageFragment extends Fragment {

    /**
     * Callbacks of a page's preview load: startLoadNextImage comes before the fetch, loading gives
     * the percent on the main thread, and imageLoaded gives the elapsed milliseconds on success.
     */
    public interface IImageLoading {
        void loading(int process, int fragmentPosition);

        void startLoadNextImage(int position);

        void imageLoaded(int position, long timeOfLoad);

        void deleteImage();
    }

    /**
     * The outcome of download, reported on the main thread. savedFile is the file created for the
     * image, and it is null in fail when no file could be made.
     */
    public interface IDownloadingListener {
        void cancel(DocumentFile savedFile, boolean logFail);

        void fail(DocumentFile savedFile);

        void done(DocumentFile savedFile);
    }

    private static final String ARG_POSITION = "position";
    private static final String ARG_ITEM = "item";
    private static final int MENU_SLIDESHOW = 1;

    /**
     * Posts back to the UI thread from the worker threads started by loadImage, download and
     * setWallpaperWithCrop.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The global position in the pager; position / 100 gives the section, e.g. 250 is in section
     * 2.
     */
    private int mPosition;
    private ImgObj mItem;
    /**
     * setWallpaperWithCrop uses this only while mCropLoad is true, and 50 otherwise.
     */
    private int mCrop;
    private boolean mCropLoad;
    private ImageView mImageView;
    private PagerAdapter mAdapter;
    private DataSetObserver mSectionObserver;

    /**
     * Only position and item are kept in the arguments. The item may be null when its section has
     * not been loaded; onViewCreated handles that case.
     */
    public static PreviewImageFragment getInstance(int position, ImgObj item, ReqImages request, int type, int mode) {
        PreviewImageFragment fragment = new PreviewImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt(ARG_POSITION);
        mItem = (ImgObj) getArguments().getSerializable(ARG_ITEM);
        // Adds the slideshow entry to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mImageView = new ImageView(getContext());
        // CENTER_CROP fills the page and cuts off the overflow, so a preview of any shape covers
        // it.
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector see the later tap or fling of the same
                // gesture.
                return true;
            }

            // A tap is handed to the activity's OnClick with this page's view.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ((PreviewImageActivity) getActivity()).OnClick(mImageView);
                return true;
            }

            // A fling counts as upward when the rise is larger than the sideways move, e.g. y from
            // 800 to 500 with 100 in x. When e1 is null nothing opens, and the method returns
            // false.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // An upward swipe opens the info panel.
                if (e1 != null && e1.getY() - e2.getY() > Math.abs(e1.getX() - e2.getX())) {
                    ((IInfoPanelTouchListener) getActivity()).openPanel();
                    return true;
                }
                return false;
            }
        });
        // Every touch goes to the detector, and its result decides whether the view consumes the
        // event.
        mImageView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        return mImageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With an item the image loads now; without one the page first waits for its section.
        if (mItem != null) {
            loadImage();
        } else {
            waitForSection();
        }
    }

    @Override
    public void onDestroyView() {
        // The observer refers to this fragment, so it is removed with the view; otherwise a later
        // data change would run it on a page with no view.
        if (mSectionObserver != null) {
            mAdapter.unregisterDataSetObserver(mSectionObserver);
            mSectionObserver = null;
        }
        // Nulling the view tells pending load callbacks to drop their bitmap.
        mImageView = null;
        super.onDestroyView();
    }

    // The page's section is not loaded yet: ask for it, and take the item once it has come.
    private void waitForSection() {
        // This adapter's change notifications are what signal that new sections have been stored.
        final ViewPager pager = getActivity().findViewById(R.id.pager);
        mAdapter = pager.getAdapter();
        mSectionObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Sections are keyed by position / size, and inside a section by the global
                // position, e.g. page 250 reads mItems.get(2).get(250).
                HashMap<Integer, ImgObj> section = PreviewImageActivity.mItems.get(mPosition / WeakRecyclerAdapter.size);
                ImgObj item = section == null ? null : section.get(mPosition);
                // Other sections may arrive first, so the observer stays registered until this
                // page's item is there.
                if (item == null) return;

                // Unregistered inside onChanged, so later notifications no longer reach this page.
                mAdapter.unregisterDataSetObserver(this);
                mSectionObserver = null;
                // The item from the server takes its liked flag from the local likes.
                item.setIs_liked(LikeHelper.isLiked(item.getSid()));
                mItem = item;
                // Kept in the arguments so that a re-created fragment starts with the item and
                // skips the wait.
                getArguments().putSerializable(ARG_ITEM, item);
                loadImage();
                // Only the page on screen updates the activity's controls; pages loaded beside it
                // stay quiet.
                if (pager.getCurrentItem() == mPosition) {
                    ((PreviewImageActivity) getActivity()).updateUI(item, PreviewImageFragment.this);
                }
            }
        };
        // Registered before loadImages is asked, so a notification raised during that call is not
        // missed.
        mAdapter.registerDataSetObserver(mSectionObserver);
        ((LoadImagesListener) getActivity()).loadImages(mPosition);
    }

    private void loadImage() {
        final IImageLoading listener = (IImageLoading) getActivity();
        final String url = imageUrl(null, false);
        final long start = SystemClock.elapsedRealtime();
        // Called on the main thread before the worker starts.
        listener.startLoadNextImage(mPosition);
        // Fetching and decoding run off the main thread; only the view work is posted back.
        new Thread(() -> {
            byte[] bytes = fetch(url, listener, null);
            final Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            mMainHandler.post(() -> {
                // The view was destroyed while loading, so nothing is shown and the activity is
                // not called.
                if (mImageView == null) return;
                // A failed fetch or bytes that do not decode end here: goneBtn is called and
                // imageLoaded is not.
                if (bitmap == null) {
                    ((PreviewImageActivity) getActivity()).goneBtn();
                    return;
                }
                mImageView.setImageBitmap(bitmap);
                // The load time in milliseconds is measured from just before the thread started,
                // on the monotonic elapsedRealtime clock.
                listener.imageLoaded(mPosition, SystemClock.elapsedRealtime() - start);
            });
        }).start();
    }

    private String imageUrl(String domain, boolean original) {
        String server = domain != null ? domain : HttpHelper.getServerUrl();
        // E.g. sid abc as a preview gives <server>/image?sid=abc&size=preview.
        return server + "/image?sid=" + mItem.getSid() + "&size=" + (original ? "original" : "preview");
    }

    // The bytes at url, or null when they can't be had or the load was cancelled. A listener gets
    // the percent loaded, on the main thread.
    private byte[] fetch(String url, IImageLoading listener, AtomicBoolean cancelled) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 gives null, as do I/O errors below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // This is -1 when the length is unknown, and then no percent is reported.
            int total = connection.getContentLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Cancellation is checked after each read, so a stop takes effect at the next
                // chunk of up to 8 KB at most.
                if (cancelled != null && cancelled.get()) return null;
                out.write(buffer, 0, n);
                if (listener != null && total > 0) {
                    // Integer percent, e.g. 40960 of 102400 bytes gives 40.
                    final int percent = out.size() * 100 / total;
                    // percent is a new final for each chunk, so every posted update carries its
                    // own value.
                    mMainHandler.post(() -> listener.loading(percent, mPosition));
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // The connection is closed on every path, including the early returns.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Marks the item liked and raises the local count only on the first call; a repeat call does
     * not count again but still saves. Returns the sid, or null when there is no item.
     */
    public String like() {
        if (mItem == null) return null;
        if (!mItem.is_liked()) {
            mItem.setIs_liked(true);
            mItem.setLike(mItem.getLike() + 1);
        }
        // Saving rewrites the stored list of liked items.
        LikeHelper.save(mItem);
        return mItem.getSid();
    }

    /**
     * The count drops only if the item was liked, and the item stays in LikeHelper's map with its
     * flag off.
     */
    public String unlike() {
        if (mItem == null) return null;
        if (mItem.is_liked()) {
            mItem.setIs_liked(false);
            mItem.setLike(mItem.getLike() - 1);
        }
        LikeHelper.save(mItem);
        return mItem.getSid();
    }

    public void setCrop(int crop) {
        mCrop = crop;
    }

    public void setCropLoad(boolean cropLoad) {
        mCropLoad = cropLoad;
    }

    /**
     * Saves the page's image, the original when fullSize, as a new file in the download folder.
     * A dialog shows while it runs; its Cancel stops it.
     */
    public void download(String domain, final boolean fullSize, int crop, final IDownloadingListener listener) {
        if (mItem == null) return;
        final ImgObj item = mItem;
        // The empty file is made before fetching, named by sid, with "_original" added for a
        // full-size save, e.g. abc_original. It is handed to every listener outcome.
        final DocumentFile savedFile = PathHelper.getDownloadedFolder().getDocumentFile()
                .createFile("image/jpeg", item.getSid() + (fullSize ? "_original" : ""));
        // No file could be made, so fail is reported with null and there is no dialog or fetch.
        if (savedFile == null) {
            listener.fail(null);
            return;
        }
        final String url = imageUrl(domain, fullSize);
        final AtomicBoolean cancelled = new AtomicBoolean();
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(fullSize ? R.string.original_download : R.string.download));
        // Back and outside touches do not close it; only the Cancel button or the worker's result
        // does.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (d, which) -> {
            // The flag stops fetch at its next chunk and makes the posted result return early, so
            // cancel is the only outcome reported.
            cancelled.set(true);
            listener.cancel(savedFile, false);
        });
        dialog.show();

        new Thread(() -> {
            byte[] bytes = fetch(url, null, cancelled);
            boolean written = false;
            if (bytes != null) {
                // Writes through the URI's path, so this needs a file URI whose path is a real
                // file path.
                try (OutputStream out = new FileOutputStream(savedFile.getUri().getPath())) {
                    out.write(bytes);
                    written = true;
                } catch (IOException ignored) {
                }
            }
            final boolean saved = written;
            mMainHandler.post(() -> {
                // After a cancel, the listener has already been told and the button has already
                // closed the dialog.
                if (cancelled.get()) return;
                dialog.dismiss();
                if (!saved) {
                    listener.fail(savedFile);
                    return;
                }
                // The image is recorded as downloaded only after the bytes are on disk; a
                // full-size flag from an earlier save is kept.
                LoadedImgHelper.add(item, fullSize);
                listener.done(savedFile);
            });
        }).start();
    }

    /**
     * Sets the page's original image as the wallpaper, cut to the screen's proportions around the
     * crop value (percent of the long side; the middle until the info has come).
     */
    public void setWallpaperWithCrop(String domain) {
        if (mItem == null) return;
        final Context context = getActivity().getApplicationContext();
        final String url = imageUrl(domain, true);
        // 50 centres the cut until setCropLoad(true) has been called.
        final int crop = mCropLoad ? mCrop : 50;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width over height of the display in its current orientation, e.g. 1080x2340 gives about
        // 0.46.
        final float screenRatio = (float) metrics.widthPixels / metrics.heightPixels;
        new Thread(() -> {
            boolean set = false;
            byte[] bytes = fetch(url, null, null);
            Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                try {
                    // Downloading, cropping and setBitmap all run on the worker thread, off the
                    // UI.
                    WallpaperManager.getInstance(context).setBitmap(cropAround(bitmap, crop, screenRatio));
                    set = true;
                } catch (IOException ignored) {
                }
            }
            final boolean done = set;
            // A toast reports success or a general error either way, using the application context
            // taken before the thread started.
            mMainHandler.post(() -> CustomToast.makeText(context,
                    context.getString(done ? R.string.wallpaper_set : R.string.general_error), Toast.LENGTH_SHORT).show());
        }).start();
    }

    /**
     * Cuts the largest piece with the screen's ratio, centred at crop percent along the side being
     * cut and clamped inside the bitmap. E.g. 4000x3000 with ratio 0.5 and crop 50 is wider than
     * 0.5, so cropWidth is 1500 and x = 2000 - 750 = 1250.
     */
    static Bitmap cropAround(Bitmap bitmap, int crop, float ratio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((float) width / height > ratio) {
            int cropWidth = Math.round(height * ratio);
            // width*crop is computed before dividing by 100. E.g. crop 100 gives 4000 - 750 =
            // 3250, clamped to 2500, and crop 0 gives -750, clamped to 0.
            int x = clamp(width * crop / 100 - cropWidth / 2, width - cropWidth);
            return Bitmap.createBitmap(bitmap, x, 0, cropWidth, height);
        }
        // The image is as tall as or taller than the screen's ratio, so the full width is kept and
        // a band of height width/ratio is placed around crop percent of the height.
        int cropHeight = Math.round(width / ratio);
        int y = clamp(height * crop / 100 - cropHeight / 2, height - cropHeight);
        return Bitmap.createBitmap(bitmap, 0, y, width, cropHeight);
    }

    /**
     * Keeps the start within 0..max so the cut never leaves the bitmap. max is never negative,
     * because the rounded cut length never exceeds the bitmap's side in either branch.
     */
    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Added in code with id 1, without a menu resource.
        menu.add(Menu.NONE, MENU_SLIDESHOW, Menu.NONE, R.string.slideshow);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SLIDESHOW) {
            ((ISlideShowListener) getActivity()).startSlideShow();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
