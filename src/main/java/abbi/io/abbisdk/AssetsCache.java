/*
 * Caches downloaded image assets. A lazily created singleton reduces each URL to a local file name
 * and hands the load to ImageLoadTask, for an image view, a button or a bitmap holder. On init it
 * deletes files whose recorded timestamp is more than 14 days old. Loading and cleanup both need
 * the Application from ABBI.getApp(); a load is skipped while it is null.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.widget.ImageView;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Cache of downloaded image assets
 */
public class AssetsCache  {

	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	public static volatile AssetsCache instance;
	public static final Object LOCK = new Object();

	public String cacheName;

	public AssetsCache() {
		// Name of the preference bucket that cleanup reads the URL-to-timestamp JSON from.
		cacheName = AbbiPreferenceStore.APP_PACKAGE + ".assets.cache";
	}

	public static AssetsCache getInstance() {
		AssetsCache tmp = instance;

		if (tmp == null) {
			synchronized (LOCK) {
				tmp = instance;

				if (tmp == null) {
					tmp = new AssetsCache();
					instance = tmp;
				}
			}
		}

		return tmp;
	}

	public final void deleteImage(String filename) {
		try {
			File file = new File(filename);
			file.delete();
		} catch (Exception e) {
			WalkMeLog.error("===ERR deleteImage FAILED " + filename + " , err " + e.getLocalizedMessage());
		}
	}

	public void loadImage(String url, BitmapHolder imageView) {

		String filename = getFileName(url);
		Application app = ABBI.getApp();

		if (app != null)
			new ImageLoadTask(imageView, app, url, filename).execute(filename);

	}

	public void loadImage(String url, ImageView imageView) {

		String filename = getFileName(url);

		Application app = ABBI.getApp();

		if (app != null)
			new ImageLoadTask(imageView, app, url, filename).execute(filename);
	}

    public void loadImage(String url, CtaButton imageView) {

        String filename = getFileName(url);
        Application app = ABBI.getApp();

        if (app != null)
            new ImageLoadTask(imageView, app, url, filename).execute(filename);

    }

	public void loadImageResized(String url, ImageView imageView, int height, int width) {
		String filename = getFileName(url);


		Application app = ABBI.getApp();

		if (app != null)
			new ImageLoadTask(imageView, app, url, filename).execute(filename, Integer.toString(height), Integer.toString(width));
	}

	public final String getFileName(String url) {

		String filename = url;

		try {
			String[] parts = url.split("/");
			filename = parts[parts.length-1];
		} catch (Exception e) {

		}
		return filename;
	}

	public final void cleanExpiredAssets()
	{
		// 14 days
		long EXPIRY_INTERVAL = 1000 * 60 * 60 * 24 * 14;
		try {
			AbbiPreferenceStore abbiPrefs = AbbiPreferenceStore.getInstance();
			Object userValue = abbiPrefs.getUserValue(cacheName, "assets.key");

			if (userValue == null)
				return;

			JSONObject assets = new JSONObject(userValue.toString());
			WalkMeLog.info("initAssetsCache - assets found " + assets.toString());

			Iterator<String> keys = assets.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				// The catch is per entry, so a bad key or a null Application skips only that
				// entry, not the rest of the loop.
				try {
					String filename = new File(ABBI.getApp().getFilesDir(), getFileName(key)).getPath();
					long time = assets.optLong(key, 0);
					// Fourteen days is 1,209,600,000 ms, which still fits in an int. A missing or
					// non-numeric time reads as 0, so that file counts as expired; only the file
					// is deleted, and the JSON entry stays in preferences.
					long entry_daly = time + EXPIRY_INTERVAL;

					if (entry_daly < System.currentTimeMillis()) {
						deleteImage(filename);
					}

				} catch (Exception e) {

				}
			}
		}catch (Exception e) {
			WalkMeLog.error("===== ERR initAssetsCache  , err " + e.getLocalizedMessage());
		}
	}

	public void init() {
		cleanExpiredAssets();
	}

}
