package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class FileProviderWrapper {

    private FileProviderWrapper() {
    }

    /**
     * A content URI for a file under one of the provider's paths.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
