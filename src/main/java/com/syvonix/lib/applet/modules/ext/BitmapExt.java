package com.syvonix.lib.applet.modules.ext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap helper for Java callers.
 */
public final class BitmapExt {

    /**
     * Decodes an image file, or gives null when the file is missing or not an image.
     */
    public static Bitmap decodeFile(File file, BitmapFactory.Options options) {
        // isFile is false for a missing path and for a folder; decodeFile itself gives null for a
        // file it cannot decode.
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath(), options) : null;
    }
}
