package com.belvolix.belvolix.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image URI into a Bitmap for the zoomable image view.
 */
public class DecodeUtils {
    private static final String TAG = "DecodeUtils";

    // Decode the image at uri, halved while it stays at least maxW x maxH; -1 for both sizes
    // decodes it at full size. Returns null if the image cannot be read.
    public static Bitmap decode(Context context, Uri uri, int maxW, int maxH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxW > 0 && maxH > 0) {
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            decode(context, uri, options);
            while (options.outWidth / (options.inSampleSize * 2) >= maxW
                    && options.outHeight / (options.inSampleSize * 2) >= maxH)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
        }
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            return bitmap;
        } catch (IOException e) {
            Log.w(TAG, "decode: IOException:" + e);
            return null;
        }
    }
}
