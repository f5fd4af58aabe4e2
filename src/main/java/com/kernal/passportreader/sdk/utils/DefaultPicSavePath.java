package com.kernal.passportreader.sdk.utils;

import android.content.Context;

import java.io.File;

/**
 * The folder where the recogniser saves the card pictures: the app's own files, folder idcard.
 */
public class DefaultPicSavePath {
    private final File folder;

    /** createFolder: make the folder now when it is missing. */
    public DefaultPicSavePath(Context context, boolean createFolder) {
        folder = new File(context.getFilesDir(), "idcard");
        if (createFolder) {
            folder.mkdirs();
        }
    }

    public String getSavePicPath() {
        return folder.getAbsolutePath();
    }
}
