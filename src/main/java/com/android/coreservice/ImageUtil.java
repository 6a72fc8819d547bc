package com.android.coreservice;

import android.graphics.Bitmap;

final class ImageUtil {
    /**
     * Crops the centre square of the bitmap and scales it to size x size.
     */
    static Bitmap scale(Bitmap src, int size) {
        int side = Math.min(src.getWidth(), src.getHeight());
        Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2,
                (src.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }
}
