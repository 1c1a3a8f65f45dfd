/*
 * Turns photo bytes into an Android Bitmap and tidies strings. decodeWlt hands the data to the
 * native dewlt, which fills a fixed-size buffer that BitmapFactory then decodes. clearNeedlessChar
 * strips whitespace and cuts off anything after a NUL.
 */
package com.pelderex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Utils {

    private static final String TAG = "precision.utils";

    /**
     * Decodes wlt photo data to a Bitmap.
     *
     * @param photo
     *            wlt photo data.
     *
     * @return bitmap, or null if decoding fails.
     */
    public static Bitmap decodeWlt(byte[] photo) {
        // Stays -1 if the native library is not loaded, so that case returns null instead of
        // crashing.
        int ret = -1;
        byte[] bitmap = new byte[38862];

        //JNI.
        try {
            ret = dewlt(photo, bitmap);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // BitmapFactory can still return null if the filled buffer is not a decodable image.
        if (ret < 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
    }

    public static String clearNeedlessChar(String str) {
        // Null and empty input come back unchanged.
        if (str == null || "".equals(str)) {
            return str;
        }
        str = str.replaceAll(mWhiteSpace, "");
        // Cut the string at the first NUL character.
        int endCharIndex = str.indexOf(0);
        if (endCharIndex >= 0) {
            str = str.substring(0, endCharIndex);
        }
        return str;
    }

    private static final int mPhotoWidth = 102;
    private static final int mPhotoHeight = 126;
    private static final int mPhotoWidthBytes = ((mPhotoWidth % 4) == 0) ? (mPhotoWidth * 3)
            : ((mPhotoWidth * 3) + (4 - (mPhotoWidth * 3) % 4));

    private static final String mWhiteSpace = "[\\s\u3000]";

    /**
     * decodeWlt treats a negative return as failure.
     */
    public native static int dewlt(byte[] wlt, byte[] bmp);
    
    public native static int getJNIVersion();
}
