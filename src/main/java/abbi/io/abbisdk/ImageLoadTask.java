/*
 * Loads a bitmap from app-private storage off the main thread and delivers it to whichever target
 * was given: an ImageView, a CtaButton icon or a BitmapHolder callback. The file name comes from
 * the first execute argument, optionally followed by a required width and height as strings. With
 * sizes, loadScaledBitmapFromDisk reads the bounds first, picks a power-of-two sample size and
 * checks memory before the real decode. Failures are logged and yield null, and a null result
 * makes onPostExecute hand the url and file name to ImageLoadTask2 instead. Targets and context
 * are held weakly, and a collected context makes the load return null.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Only one of the three target refs is set, by whichever constructor ran; the others stay
     * null, which onPostExecute checks before use.
     */
    public WeakReference<ImageView> imageViewRef;
    public WeakReference<CtaButton> iconTargetRef;
    public WeakReference<BitmapHolder> callbackRef;
    public WeakReference<Context> contextRef;
    /**
     * url and the fileName field are only used for the ImageLoadTask2 fallback; doInBackground
     * takes its file name from params instead.
     */
    public String url;
    public String fileName;

    public ImageLoadTask(ImageView target, Context context, String url, String fileName) {
        this.contextRef = new WeakReference<>(context);
        this.imageViewRef = new WeakReference<>(target);
        this.url = url;
        this.fileName = fileName;
    }

    public ImageLoadTask(CtaButton target, Context context, String url, String fileName) {
        this.contextRef = new WeakReference<>(context);
        this.iconTargetRef = new WeakReference<>(target);
        this.url = url;
        this.fileName = fileName;
    }

    public ImageLoadTask(BitmapHolder callback, Context context, String url, String fileName) {
        this.contextRef = new WeakReference<>(context);
        this.callbackRef = new WeakReference<>(callback);
        this.url = url;
        this.fileName = fileName;
    }

    /**
     * Worked example: a 4000x3000 image with a 1000x750 request halves to 2000x1500; sample 1
     * passes and becomes 2, 1000x750 still passes and becomes 4, then 500x375 fails, so 4 is
     * returned and the decode is 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int bHeight = options.outHeight;
        final int bWidth = options.outWidth;
        int inSampleSize = 1;

        // An image already within the request in both dimensions keeps 1, meaning no downsampling.
        if (bHeight > reqHeight || bWidth > reqWidth) {
            final int halfHeight = bHeight / 2;
            final int halfWidth = bWidth / 2;

            // Doubling stops before either halved dimension divided by the sample falls below the
            // request, so the decoded size stays at least reqWidth by reqHeight.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes the whole file at full size through Context.openFileInput; returns null if the
     * context was collected or opening or decoding throws.
     */
    public final Bitmap loadBitmapFromDisk(final String fileName) {
        try {
            if (contextRef.get() != null) {
                FileInputStream fis = null;

                fis = contextRef.get().openFileInput(fileName);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                return bitmap;
            }
        } catch (Exception ex) {
            WalkMeLog.error("===ERR getImageBitmapFromDisk " + fileName + " , err " + ex.getLocalizedMessage());
        }
        return null;
    }

    public final Bitmap loadScaledBitmapFromDisk(final String fileName, final int reqWidth, final int reqHeight) {
        try {
            if (contextRef.get() != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                FileInputStream fis = null;

                fis = contextRef.get().openFileInput(fileName);

                // First decode with inJustDecodeBounds = true to check dimensions
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
                // returns no bitmap, but it consumes the stream, which is why the file is reopened
                // for the real decode.
                BitmapFactory.decodeStream(fis, null, options);
                // A separate Options object carries only the sample size into the real decode, so
                // the bounds-only flag from the first pass does not apply to it.
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                int sampledInSize = calculateInSampleSize(options, reqWidth, reqHeight);
                // Estimates 4 bytes per pixel divided once by the sample size, e.g. 4000x3000 with
                // sample 4 gives 48,000,000 / 4 = 12,000,000; if ViewUtils2.hasEnoughMemory
                // rejects that, null is returned and no decode happens.
                double newImageBitmapSize = (double) (options.outWidth * options.outHeight * 4) / sampledInSize;
                if (!ViewUtils2.hasEnoughMemory(newImageBitmapSize)) {
                    return null;
                }
                options2.inSampleSize = sampledInSize;

                fis.close();
                options2.inJustDecodeBounds = false;
                fis = contextRef.get().openFileInput(fileName);
                Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options2);
                fis.close();
                return bitmap;
            }
        } catch (Exception ex) {
            WalkMeLog.error("===ERR getImageBitmapFromDiskWithReqSize " + fileName + " , err " + ex.getLocalizedMessage());
        }

        return null;
    }

    @Override
    public Bitmap doInBackground(String... params) {
        try {
            if (contextRef != null && contextRef.get() != null) {
                String fileName = params[0];

                if (params.length == 1) {
                    return loadBitmapFromDisk(fileName);
                } else {
                    return loadScaledBitmapFromDisk(fileName, Integer.parseInt(params[1]), Integer.parseInt(params[2]));
                }
            }
        } catch (Exception ex) {
            WalkMeLog.error("failed to get ImageBitmap " + ex.getMessage());
        }

        return null;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        try {
            if (bitmap != null) {
                if (imageViewRef != null && imageViewRef.get() != null) {
                    imageViewRef.get().setImageBitmap(bitmap);
                } else if (iconTargetRef != null && iconTargetRef.get() != null) {
                    iconTargetRef.get().setIcon(bitmap);
                } else if (callbackRef != null && callbackRef.get() != null) {
                    callbackRef.get().setBitmap(bitmap);
                }
            } else {
                // On a null bitmap the same order picks which target ImageLoadTask2 is built with;
                // its arguments are url, this.fileName and the proxy gateway URL from
                // AnalyticsManager's event manager.
                if (imageViewRef != null && imageViewRef.get() != null) {
                    new ImageLoadTask2(imageViewRef.get()).execute(url, this.fileName, AnalyticsManager.getInstance().getEventManager().getProxyGatewayUrl());
                } else if (iconTargetRef != null && iconTargetRef.get() != null) {
                    new ImageLoadTask2(iconTargetRef.get()).execute(url, this.fileName, AnalyticsManager.getInstance().getEventManager().getProxyGatewayUrl());

                } else if (callbackRef != null && callbackRef.get() != null) {
                    new ImageLoadTask2(callbackRef.get()).execute(url, this.fileName, AnalyticsManager.getInstance().getEventManager().getProxyGatewayUrl());
                } else {
                    // With no live target ImageLoadTask2 still runs, built without one.
                    new ImageLoadTask2().execute(url, this.fileName, AnalyticsManager.getInstance().getEventManager().getProxyGatewayUrl());
                }
            }
        } catch (Exception ex) {
            WalkMeLog.error("failed to set bitmap " + ex.getMessage());
        }
    }
}
