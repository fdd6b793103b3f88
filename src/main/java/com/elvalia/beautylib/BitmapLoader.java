/*
 * Decodes an image file at a reduced size. decodeSampled first reads only the dimensions, picks a
 * power-of-two sample size from them and then decodes. loadBitmap reads the EXIF orientation,
 * decodes, and on devices older than HONEYCOMB_MR2 converts the result to an immutable ARGB_8888
 * copy. A null result means the file could not be decoded.
 */
package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class BitmapLoader {

    static int maxDecodeSize = 1300;
    public static int defaultSize = 150;
    private static final String TAG = BitmapLoader.class.getSimpleName();
    public static long loadTimestamp = 0;

    public static Bitmap loadBitmap(final String imagePath, int targetSize) {

        // the orientation tag is read but not applied

        ExifInterface exif;

        try {
            // A failure to read EXIF is only printed, and decoding still goes ahead.
            exif = new ExifInterface(imagePath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = decodeSampled(imagePath, targetSize);
        if (bitmap == null) {
            return null;
        } else {
            // The original is recycled only when copy returned a different object, so the bitmap
            // returned is never the recycled one.
            if (bitmap != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                Bitmap oldbitmap = bitmap;
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (oldbitmap != bitmap) {
                    oldbitmap.recycle();
                }
            }
        }
        return bitmap;
    }

    private static Bitmap decodeSampled(String imagePath, int maxResolution) {

        int sampleSize = 1;

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int photoW = options.outWidth;
        int photoH = options.outHeight;

        // The dimensions are halved until half the longer side is at most maxResolution, so the
        // decoded longer side ends up at most about twice maxResolution. For 4000x3000 with 1300,
        // 2000 > 1300 gives 2000x1500 and sample size 2, then 1000 stops the loop.
        int scaleFactor = Math.max(photoW, photoH) / 2;

        while (scaleFactor > maxResolution) {
            photoW /= 2;
            photoH /= 2;
            sampleSize *= 2;
            scaleFactor = Math.max(photoW, photoH) / 2;
        }

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        // A fresh Options object leaves inJustDecodeBounds off, so this call decodes the real
        // pixels.
        options2.inSampleSize = sampleSize;

        Bitmap decodedBitmap = BitmapFactory.decodeFile(imagePath, options2);

        if (decodedBitmap != null) {
            Log.e("decoded file height", String.valueOf(decodedBitmap.getHeight()));
            Log.e("decoded file width", String.valueOf(decodedBitmap.getWidth()));
        }

        return decodedBitmap;
    }
}
