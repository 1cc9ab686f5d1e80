package ru.pelvaFen.sd;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class FHelper {

    /**
     * The folder at a plain file path.
     */
    public static IFile parse(String path) {
        return () -> DocumentFile.fromFile(new File(path));
    }
}
