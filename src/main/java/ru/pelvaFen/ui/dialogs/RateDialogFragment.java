/*
 * Lets the user give an image one to five whole stars and sends the vote to the server. The item
 * is read back from the arguments. Only after the server answers are its vote and top set, and
 * that same object is passed to the hosting activity's RateListener.rated. A failure only shows a
 * toast.
 */
package ru.pelvaFen.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import ru.pelvaFen.R;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.wallpapers.auto.entities.BestImgRes;

/**
 * One to five stars for an image; OK sends the vote, and the activity gets the new rating.
 * Mode 1 opens on the vote already given.
 */
public class RateDialogFragment extends DialogFragment {

    public interface RateListener {
        void rated(ImgObj item);
    }

    public static RateDialogFragment getInstance(ImgObj item, int mode) {
        RateDialogFragment dialog = new RateDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        args.putInt("mode", mode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ImgObj item = (ImgObj) getArguments().getSerializable("item");
        final RatingBar stars = new RatingBar(getActivity());
        stars.setId(R.id.rating_stars);
        stars.setNumStars(5);
        stars.setStepSize(1);
        // Any other mode starts the bar at zero stars.
        if (getArguments().getInt("mode") == 1) stars.setRating(item.getVote());
        // The rating is rounded to an int. With a step of 1 it is already whole, e.g. 4.0 sends 4,
        // and zero stars sends 0.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate)
                .setView(stars)
                .setPositiveButton(android.R.string.ok, (d, which) -> vote(item, Math.round(stars.getRating())))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void vote(final ImgObj item, final int vote) {
        // The cast fails if the host does not implement RateListener. The listener and context are
        // taken now because the callback can run after the dialog is gone, when getActivity may
        // return null.
        final RateListener listener = (RateListener) getActivity();
        final Context context = getActivity().getApplicationContext();
        HttpHelper.getInstance().getHttpService().vote(RequestHelper.getVoteData(item.getSid(), vote), new Callback<BestImgRes>() {
            @Override
            public void success(BestImgRes res, Response response) {
                // The item changes only after the server answers; the top comes from the image
                // info in the response.
                item.setVote(vote);
                item.setTop(res.getId().getTop());
                listener.rated(item);
            }

            @Override
            public void failure(RetrofitError error) {
                // Uses the application context taken earlier, so the toast does not need the
                // dialog or its activity.
                CustomToast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
