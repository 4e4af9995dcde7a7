/*
 * Downloads an image on a background thread, lowers the decode sample size for large files, and
 * checks memory before decoding. It can save the result as a PNG in private app storage, then
 * hands the bitmap, on the main thread, to whichever weakly held consumer the constructor set. The
 * arguments are positional: objects[0] is the URL, or the origin when objects[2] holds the URL,
 * and objects[1] is the file name to save under.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoadTask2 extends AsyncTask<Object, Void, Bitmap> {
    /**
     * Weak references let a pending download end without keeping the view or consumer alive; each
     * constructor sets at most one of them.
     */
    public WeakReference<ImageView> imageView;
    public WeakReference<BitmapHolder> bitmapConsumer;
    public WeakReference<CtaButton> iconConsumer;
    public ImageLoadTask2() {
    }

    public ImageLoadTask2(ImageView imageView) {
        this.imageView = new WeakReference<>(imageView);
    }

    public ImageLoadTask2(BitmapHolder bitmapConsumer) {
        this.bitmapConsumer = new WeakReference<>(bitmapConsumer);
    }

    public ImageLoadTask2(CtaButton ctaButton) {
        this.iconConsumer = new WeakReference<>(ctaButton);
    }

    @Override
    public Bitmap doInBackground(Object... objects) {
        Bitmap image;
        InputStream stream = null;
        try {
            URL url;
            String origin = null;
            // objects[2] is read without a length check, so fewer than three arguments throw; the
            // exception is caught and logged, and null is returned.
            if (objects[2] != null) {
                url = new URL(objects[2].toString());
                origin = objects[0].toString();
            }
            else {
                url = new URL(objects[0].toString());
            }

            BitmapFactory.Options options;
            BufferedInputStream bis;

                URLConnection ucon = url.openConnection();
            if (!TextUtils.isEmpty(origin)) {
                // The origin is sent as a WM-Origin-Url header only when objects[2] supplied the
                // URL and objects[0] is non-empty.
                ucon.setRequestProperty("WM-Origin-Url", origin);
            }
                ucon.connect();
                int file_size = ucon.getContentLength();
                stream = ucon.getInputStream();

                // A content length of -1 means the length is unknown, so the bytes available on
                // the stream are used as the size estimate.
                if (file_size == -1) {
                    file_size = stream.available();
                }

               options = new BitmapFactory.Options();
                // A 3 MB file decodes with inSampleSize 2, and a 10 MB file with 4. Files up to 2
                // MB keep the default of 0, which the estimate below treats as 1.
                if (file_size > 1024 * 1024 * 2) {
                    if (file_size < 1024 * 1024 * 8) options.inSampleSize = 2;
                    else options.inSampleSize = 4;
                }

                // The size estimate divides the file size by the sample size, so a 3 MB file
                // checks 1.5 MB against free memory; if that is too much, null is returned without
                // decoding.
                double size = file_size / (options.inSampleSize > 0 ? options.inSampleSize : 1.0);
                if (!ViewUtils2.hasEnoughMemory(size)) {
                    return null;
                }

                 bis = new BufferedInputStream(stream);
                image = BitmapFactory.decodeStream(bis, null, options);
                bis.close();
                stream.close();

            if (image != null) {
                if(objects.length> 1 ) {
                    // The image is saved under objects[1] as its file name.
                    saveImage(image, objects[1].toString());
                }
                return image;
            }

        } catch (Exception e) {
            WalkMeLog.error("Failed to retrieve image from S3");
        }
        finally {
            try {
                // stream is null when the failure happened before the stream opened; that
                // exception is swallowed here, as is a second close.
                stream.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Only the first live consumer, in the order view, icon, bitmap holder, receives the
        // result, which may be null.
        if (imageView != null && imageView.get() != null) {
            imageView.get().setImageBitmap(bitmap);
        } else if (iconConsumer != null && iconConsumer.get() != null)
        {
            iconConsumer.get().setIcon(bitmap);
        } else if (bitmapConsumer != null && bitmapConsumer.get() != null) {
            bitmapConsumer.get().setBitmap(bitmap);
        }
    }

    public final void saveImage(Bitmap image, String s) {
        try {
            Application ctx = SdkCore.getApplication();
            if (ctx != null) {
                // MODE_PRIVATE overwrites any existing file of that name. PNG is lossless, so the
                // quality value 90 has no effect, and failures are logged only.
                FileOutputStream fos = ctx.openFileOutput(s, Application.MODE_PRIVATE);
                image.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.close();
            }
        } catch (Exception e) {
           WalkMeLog.error("===ERR saveImage FAILED save image " +s+" , err " + e.getLocalizedMessage());
        }
    }
}
