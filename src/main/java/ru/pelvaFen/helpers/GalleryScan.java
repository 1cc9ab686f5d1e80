/*
 * Keeps the app's wallpaper folder in or out of the system media index, and asks the media scanner
 * to pick up saved images. checkStatusNoMedia reads the add-to-gallery setting and places or
 * removes a .nomedia marker in FonApplication.sPathFolder to match. scan chooses a file or its
 * parent folder and hands it to scanFile, which notifies the scanner.
 */
package ru.pelvaFen.helpers;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import ru.pelvaFen.FonApplication;

public class GalleryScan {

    /**
     * Any failure, such as an unset folder path, is swallowed, so the marker may simply stay as it
     * was. Since isAddToGallery returns false from Android 10 on, the marker is created there
     * whenever it is absent.
     */
    public static void checkStatusNoMedia(){
        File fon, nomedia;
        try {
            fon = new File(FonApplication.sPathFolder);
            nomedia = new File(fon, ".nomedia");

            if (SettingsPref.isAddToGallery(FonApplication.getInstance())){
                if (nomedia.exists()) nomedia.delete();

            } else {
                if (!nomedia.exists()) nomedia.createNewFile();
            }
        } catch (Exception e){

        }
    }

    public static void scan(DocumentFile df){
        if (df == null) return;
        try {
            if (FonApplication.getInstance() == null) return;

            // An existing file is scanned directly. Anything else, such as a folder or a file not
            // yet written, falls through to scanning its parent.
            if (df.isFile() && df.exists()){
                scanFile(FonApplication.getInstance(), df);
                return;
            }

            if (df.getParentFile() != null && df.getParentFile().exists())
                scanFile(FonApplication.getInstance(), df.getParentFile());
        } catch (Exception e){

        }
    }

    public static void scanFile(Context context, DocumentFile f){
        if (f == null) return;
        if (context == null) return;

        // Both branches pass the URI path with MIME type image/jpeg and send a scan-file
        // broadcast. Only pre-KitKat devices also get a media-mounted broadcast for the public
        // Pictures folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{f.getUri().getPath()}, new String[]{"image/jpeg"}, null);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(f.getUri());
            context.sendBroadcast(intent);
        } else {
            MediaScannerConnection.scanFile(context, new String[]{f.getUri().getPath()}, new String[]{"image/jpeg"}, null);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(f.getUri());
            context.sendBroadcast(intent);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_PICTURES))));
        }
    }

}
