package abbi.io.abbisdk;

import android.graphics.Bitmap;

/**
 * Mutable holder for a loaded bitmap; it starts with a blank 100x100 ARGB_8888 bitmap, so it isn't
 * null before any load.
 */
public class BitmapHolder {
    public Bitmap bitmap = Bitmap.createBitmap(100,100, Bitmap.Config.ARGB_8888);

    public BitmapHolder() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
