/*
 * Shows a QR code of the image's original-size link on the current server. getInstance puts only
 * the sid in the arguments, so the dialog can be rebuilt after re-creation. onCreateDialog builds
 * the link, encodes it with ZXing into a 300 by 300 matrix and paints it into an ImageView.
 */
package ru.pelvaFen.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import ru.pelvaFen.R;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.HttpHelper;

/**
 * A QR code of the image's link on the server.
 */
public class QRCodeDialogFragment extends DialogFragment {

    private static final int SIZE = 300;

    public static QRCodeDialogFragment getInstance(ImgObj item) {
        QRCodeDialogFragment dialog = new QRCodeDialogFragment();
        Bundle args = new Bundle();
        args.putString("sid", item.getSid());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The server URL is read when the dialog is built, so it follows the current setting.
        String link = HttpHelper.getServerUrl() + "/image?sid=" + getArguments().getString("sid") + "&size=original";
        ImageView code = new ImageView(getActivity());
        code.setId(R.id.qr_code);
        try {
            // If encoding fails, the trace is printed and the dialog still opens with an empty
            // image.
            BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Row-major fill: pixel (x, y) goes to index y*300+x, black where the matrix
                    // bit is set.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            code.setImageBitmap(Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.qr_code)
                .setView(code)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
