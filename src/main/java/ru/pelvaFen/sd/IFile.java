/*
 * A single-method type, so a lambda can supply the DocumentFile, as FHelper.parse does.
 */
package ru.pelvaFen.sd;

import androidx.documentfile.provider.DocumentFile;

/**
 * A storage folder.
 */
public interface IFile {

    DocumentFile getDocumentFile();
}
