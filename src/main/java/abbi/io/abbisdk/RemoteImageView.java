/*
 * Shows an image, possibly animated, downloaded from a URL, and forwards taps to a call-to-action
 * listener. The constructor starts an ImageDownloadTask, whose background thread feeds the stream
 * into a FrameSequence and then starts a separate animation thread. That thread decodes each frame
 * into the shared bitmap field, rounds its corners when a border is styled, and posts frameUpdater
 * to a main-looper handler to display it. The running flag and the animation field decide when a
 * playback thread stops.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class RemoteImageView extends androidx.appcompat.widget.AppCompatImageView implements PromotionCallbacks {
    public WidgetStyle imageSource;
    public FrameSequence frames = new FrameSequence();
    public Handler handler;
    public volatile boolean running = false;
    private volatile Thread animation;
    public Bitmap bitmap;
    public String promotionId = "";
    public String cta;
    public long ctaId;
    public PromotionCallbacks.Listener ctaListener = null;

    public RemoteImageView(Context context, AttributeSet attrs, WidgetStyle style, String href) {
        super(context, attrs, 0);
        this.imageSource = style;
        handler = new Handler(Looper.getMainLooper());
        ImageDownloadTask task = new ImageDownloadTask(this);
        task.execute(href);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(RemoteImageView.this);
                }
            }
        });
    }

    public final void loadStream(InputStream stream) {
        // Runs on the download task's background thread, so decoding stays off the main thread;
        // the task closes the stream only after this returns.
        frames.read(stream, -1);
        running = true;
        startAnimation();
    }

    /**
     * Each call creates a new thread and replaces the animation field; an older thread sees it is
     * no longer current at the end of its pass and exits.
     */
    private void startAnimation() {
        animation = new Thread(new Runnable() {
            @Override
            public void run() {
                int frameCount = frames.getFrameCount();
                int loopCount = frames.getLoopCount();
                int count = 0;
                do {

                    for (int i = 0; i < frameCount; i++) {
                        frames.advance();
                        bitmap = frames.getNextFrame();
                        if (bitmap != null &&
                                imageSource != null && (imageSource.getBorderRadius() > 0 ||
                                imageSource.getBorderWidth() > 0)) {
                            bitmap = PromotionViewFactory2.roundCorners(bitmap, imageSource);
                        }

                        // The delay is slept after posting, so each frame stays on screen for its
                        // own delay.
                        int time = frames.getDelay(i);
                        handler.post(frameUpdater);
                        try {
                            Thread.sleep(time);
                        } catch (Exception e) {
                            WalkMeLog.error(e.getMessage());
                        }
                    }
                    // With a loop count of 0 the counter never moves, so playback repeats until
                    // running is cleared. With 2 the counter reaches 1, 2 and then 3, so there are
                    // three passes before count <= loopCount fails.
                    if (loopCount != 0) {
                        count++;
                    }
                } while (running && animation == Thread.currentThread() && count <= loopCount);

            }
        });
        animation.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts playback after a detach, but only when frames are already decoded and no thread
        // is marked running.
        if (!running && frames.getFrameCount() > 0) {
            running = true;
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is checked only between passes, so the current pass plays to its end before the
        // thread stops.
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(PromotionCallbacks.Listener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            // Skips a frame that is missing or already recycled instead of handing it to the view.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            setImageBitmap(bitmap);
        }
    };

    public static class ImageDownloadTask extends AsyncTask<Object, Void, Void> {
        /**
         * A weak reference lets the view be collected while the download runs; if it is gone, the
         * stream is closed without being read.
         */
        public WeakReference<RemoteImageView> viewRef;

        public ImageDownloadTask(RemoteImageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public Void doInBackground(Object... params) {
            InputStream input = null;
            try {
                URL url = new URL(params[0].toString());
                URLConnection connection = url.openConnection();
                connection.connect();
                input = connection.getInputStream();
                if (viewRef.get() != null) {
                    viewRef.get().loadStream(input);
                }
            } catch (IOException e) {
                WalkMeLog.error("Failed to retrieve image from S3");
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ignore) {

                }
            }
            return null;
        }
    }
}
