package abbi.io.abbisdk;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * GIF frame decoder for RemoteImageView: read(stream, length), then advance() and getNextFrame()
 * for each frame, getDelay(i) in ms. A loop count of 0 means forever. Every frame is a new bitmap
 * and nothing is pooled.
 */
public class FrameSequence extends StandardGifDecoder {

    public FrameSequence() {
        // Every obtain allocates anew and every release does nothing. Buffers and finished frames
        // are left to the garbage collector, and a frame bitmap already handed out stays usable
        // after the decoder moves on.
        super(new BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
            }

            @Override
            public byte[] obtainByteArray(int size) {
                return new byte[size];
            }

            @Override
            public void release(byte[] bytes) {
            }

            @Override
            public int[] obtainIntArray(int size) {
                return new int[size];
            }

            @Override
            public void release(int[] array) {
            }
        });
    }
}
