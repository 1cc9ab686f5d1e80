/*
 * Has no view of its own and acts as a launcher loop around the preview screen. Each request goes
 * through openPreview, which fetches the first section and stores it as section 0 in
 * PreviewImageActivity.mItems. It then starts the preview for a result. onActivityResult turns the
 * returned extras into a new request and repeats. A network error, a server message or any result
 * that is not OK ends this activity.
 */
package ru.pelvaFen.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import ru.pelvaFen.R;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.ReqImages;
import ru.pelvaFen.net.entities.Warning;
import ru.pelvaFen.net.responses.ImagesRes;
import ru.pelvaFen.ui.adapters.WeakRecyclerAdapter;
import ru.pelvaFen.ui.widgets.CustomToast;

/**
 * The start: it loads the first section of a request and opens the preview on it, and opens the
 * preview again on the search or section that the preview returns.
 */
public class MainActivity extends BaseActivity {

    // The title of the preview while it shows a section.
    public static String mTitleSection;
    public static Warning mWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the preview started earlier still delivers its result here, so loading
        // again would open a second one.
        if (savedInstanceState == null) {
            mTitleSection = null;
            // spn is the section end, so the first request asks for items up to
            // WeakRecyclerAdapter.size, which is 100.
            openPreview(new ReqImages("", 0, null, WeakRecyclerAdapter.size, null, null, 0), 0);
        }
    }

    // A colour search's colour is the swatch's int that the preview returned; 0 for other requests.
    private void openPreview(final ReqImages request, final int color) {
        // The "0" strings for w and h are sent as they are, because only empty values are skipped.
        HttpHelper.getInstance().getHttpService().getImages(RequestHelper.getSearchData(request.getTip(),
                request.getTop(), request.getSch(), request.getSpn(), request.getRzr(), request.getColor(),
                request.getNrzr(), "0", "0", "0"), new Callback<ImagesRes>() {
            @Override
            public void success(ImagesRes res, Response response) {
                // A message in mass means the server sent no data. Either that or a missing list
                // shows the message as a toast, which may be empty, and ends the activity.
                if (!TextUtils.isEmpty(res.getMass()) || res.getId() == null) {
                    CustomToast.makeText(MainActivity.this, res.getMass(), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                mWarning = res.getWarning();
                List<ImgObj> items = res.getId();
                // Items are keyed by position; section 0 starts at 0, so a list of 100 items fills
                // keys 0 to 99.
                HashMap<Integer, ImgObj> section = new HashMap<>();
                for (int i = 0; i < items.size(); i++) {
                    section.put(i, items.get(i));
                }
                // Old sections are dropped first so that positions from an earlier request cannot
                // mix with the new one.
                PreviewImageActivity.mItems.clear();
                PreviewImageActivity.mItems.put(0, section);

                Intent intent = new Intent(MainActivity.this, PreviewImageActivity.class);
                // EXTRA_MAX carries the request's total count, not just this section's size.
                intent.putExtra(PreviewImageActivity.EXTRA_MAX, res.getCount());
                intent.putExtra(PreviewImageActivity.EXTRA_POSITION, 0);
                intent.putExtra(PreviewImageActivity.EXTRA_REQUEST_PARAMS, request);
                // The raw swatch int goes along to the preview, while the request itself holds its
                // hex form.
                intent.putExtra("color", color);
                startActivityForResult(intent, PreviewImageActivity.REQUEST_PREVIEW_ID);
            }

            @Override
            public void failure(RetrofitError error) {
                CustomToast.makeText(MainActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PreviewImageActivity.REQUEST_PREVIEW_ID) return;
        if (resultCode != RESULT_OK || data == null) {
            finish();
        } else if (data.getBooleanExtra("isShowSection", false)) {
            mTitleSection = data.getStringExtra("section");
            openPreview(new ReqImages("section", 0, null, WeakRecyclerAdapter.size, mTitleSection, null,
                    data.getIntExtra("nrzr", 0)), 0);
        } else if (data.getBooleanExtra("isDoSearch", false)) {
            mTitleSection = null;
            String type = data.getStringExtra("type");
            int color = data.getIntExtra("color", 0);
            // Colour searches send six lowercase hex digits with the alpha removed, e.g.
            // 0xFF3366CC gives "3366cc".
            String hex = "color".equals(type) ? String.format("%06x", color & 0xffffff) : null;
            // A "similar" request carries the image's id where a text search carries its text.
            String sch = "similar".equals(type) ? data.getStringExtra("id") : data.getStringExtra("query");
            openPreview(new ReqImages(type, 0, sch, WeakRecyclerAdapter.size, null, hex, 0), color);
        } else {
            // An OK result that asks for neither a section nor a search also ends this activity.
            finish();
        }
    }
}
