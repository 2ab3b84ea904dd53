// Stand-in for the camera library's (com.priromex.multimedia) files for video compression.
package com.priromex.multimedia.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileMediaUtil {
    private FileMediaUtil() {
    }

    /** The file itself when readable, else a copy of [uri] in the cache. */
    public static File prepareCompressFile(Context context, String uri, File file) {
        if (file.canRead()) {
            return file;
        }
        File copy = new File(context.getCacheDir(), file.getName());
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return file;
            }
            in.transferTo(out);
        } catch (IOException e) {
            return file;
        }
        return copy;
    }

    /** A new file in the cache's compress folder, named after [path]. */
    public static File createCompressFile(Context context, String path) {
        File dir = new File(context.getCacheDir(), "compress");
        dir.mkdirs();
        return new File(dir, "COMPRESS_" + System.currentTimeMillis() + "_" + new File(path).getName());
    }
}
