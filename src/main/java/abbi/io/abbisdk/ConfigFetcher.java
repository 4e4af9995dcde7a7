/*
 * Downloads a remote configuration document and caches it in SharedPreferences. The constructor
 * takes the url and version from a JSON object. fetch keeps the preferences weakly and runs a
 * FetchTask on the shared thread pool, which does the request off the main thread and returns the
 * body through onPostExecute. Only a non-null result reaches saveResponse, which writes url,
 * version and body in one edit so the cached content sits next to the version it came with.
 */
package abbi.io.abbisdk;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class ConfigFetcher {

    public final String url;
    public final int version;
    public WeakReference<SharedPreferences> prefs = new WeakReference<SharedPreferences>(null);

    public ConfigFetcher(JSONObject data) {
        // A missing version reads as -532 and a missing url as an empty string.
        version = data.optInt("version", -532);
        url = data.optString("url");
    }

    public int getVersion() {
        return version;
    }

    public void fetch(SharedPreferences prefs) {
        // Only a weak reference is held, so if the preferences object is collected before the
        // request finishes, the response is dropped without notice.
        this.prefs = new WeakReference<>(prefs);
        FetchTask task = new FetchTask(this, url);
        // THREAD_POOL_EXECUTOR lets several fetches run in parallel instead of queueing behind
        // other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called on the main thread from onPostExecute; apply makes the values visible in memory at
     * once and writes them to disk asynchronously.
     */
    public void saveResponse(String response) {
        WalkMeLog.debug("sendPurchaseEvent Success: %s", response);
        if (prefs.get() != null) {
            SharedPreferences.Editor editor = prefs.get().edit();
            editor.putString("url", this.url);
            editor.putInt("version", this.version);
            editor.putString("content", response);
            editor.apply();
        }
    }

    public static class FetchTask extends AsyncTask<Void, Void, String> {
        public final String url;
        public final ConfigFetcher owner;

        public FetchTask(ConfigFetcher owner, String url) {
            this.url = url;
            this.owner = owner;
        }

        @Override
        public String doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            BufferedInputStream in = null;
            BufferedReader streamReader = null;
            StringBuilder responseStrBuilder = new StringBuilder();
            try {
                if (url != null) {
                    URL url = new URL(this.url);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Any status other than 200 yields null, so nothing is saved.
                    if (urlConnection.getResponseCode() ==
                            HttpURLConnection.HTTP_OK) {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        streamReader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
                        String inputStr;
                        // readLine strips line breaks and nothing adds them back, so a body with
                        // the lines "a" and "b" is stored as "ab".
                        while ((inputStr = streamReader.readLine()) != null) {
                            responseStrBuilder.append(inputStr);
                        }
                        in.close();
                    } else {
                        return null;
                    }
                }
                return responseStrBuilder.toString();
            } catch (Exception e) {
                // Malformed or empty urls and network errors end up here and fall through to the
                // final return of null.
                WalkMeLog.error("Failed to request data. error: %s", e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (streamReader != null) {
                        streamReader.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
            // On failure, null is returned so the cached content is kept
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s == null) {
                WalkMeLog.error("Url '%s' could not be fetched.", url);
                return;
            }
            // Empty covers a 200 reply with no body and a null url; the
            // result is saved regardless.
            if (s.isEmpty()) {
                if(url != null) {
                    WalkMeLog.error("Url '%s' returned empty.", url);
                }
            }
            owner.saveResponse(s);
        }
    }
}
