/*
 * Small replacement for CompressHelper: scales a picture down to fit 720x960 and writes it in the
 * chosen format (quality 80) to the app's cache folder.
 */
package com.nanchen.compresshelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressHelper {
    private static final int MAX_WIDTH = 720;
    private static final int MAX_HEIGHT = 960;
    private final Context context;
    private final Bitmap.CompressFormat format;

    private CompressHelper(Context context, Bitmap.CompressFormat format) {
        this.context = context;
        this.format = format;
    }

    public Bitmap compressToBitmap(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        int sample = 1;
        // Only power-of-two sampling is done, so a 3000x4000 photo gets sample 4 and comes out
        // 750x1000, over the box, unlike the library, which scales on to fit and turns the picture
        // by its EXIF orientation.
        while (options.outWidth / (sample * 2) >= MAX_WIDTH || options.outHeight / (sample * 2) >= MAX_HEIGHT) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(file, options);
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    public File compressToFile(File file) throws IOException {
        Bitmap bitmap = compressToBitmap(file);
        if (bitmap == null) {
            throw new IOException("not a picture: " + file);
        }
        String name = file.getName().replaceFirst("\\.[^.]*$", "");
        File out = new File(context.getCacheDir(), name + "." + format.name().toLowerCase());
        FileOutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(format, 80, stream);
        } finally {
            stream.close();
        }
        return out;
    }

    public static class Builder {
        private final Context context;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public CompressHelper build() {
            return new CompressHelper(context, format);
        }
    }
}
