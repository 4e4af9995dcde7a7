/*
 * Runs one HTTP request off the main thread and reports the outcome through ResponseCallback.
 * doInBackground chooses performRequest when useMfa is set and performAsyncRequest otherwise. Each
 * of those opens a connection, sets headers through applyHeaders, and for POST or PUT writes the
 * payload wrapped as {"data": payload}. Each then returns the response body as one string, or null
 * after setting error and sometimes responseJson. handleResult then turns that string into a
 * JSONObject, retrying as Base64 if direct parsing fails, and calls onResponse or onError. The
 * fields url, originUrl, responseHeaders, responseJson and error are written while the request
 * runs and read afterwards by handleResult.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import abbi.io.abbisdk.WalkMeLog.LogCategory;

public class HttpRequestTask extends AsyncTask<Void, Void, Void> {

    /**
     * Static and shared by every task; applyHeaders overwrites it from SdkListeners.getAppKey() on
     * each request.
     */
    public static String apiKey;
    /**
     * Set only when redirectUrl is non-null, to the address the request would have used, and sent
     * as the WM-Origin-Url header.
     */
    public String originUrl;
    /**
     * performRequest and the non-GET branch of performAsyncRequest replace this with redirectUrl;
     * the GET branch uses a local URL instead and leaves this field unchanged.
     */
    public URL url;

    public HttpMethod method;
    public Object payload;
    /**
     * Starts empty and is replaced with the connection's headers only by performRequest on a 200
     * or 201, so performAsyncRequest results always reach onResponse with an empty map.
     */
    public Map<String, List<String>> responseHeaders = new HashMap<>();
    public ResponseCallback callback;
    public boolean useMfa;
    public JSONObject responseJson = null; // this usually treated as error
    public String redirectUrl;
    public String authToken;
    /**
     * Holds the HTTP status code as its message text, such as "403"; it stays null when the
     * failure came from an exception.
     */
    public Error error = null;

    public enum HttpMethod {
        GET("GET"),
        POST("POST"),
        PUT("PUT");

        public final String verb;

        HttpMethod(String verb) {
            this.verb = verb;
        }

        public String getVerb() {
            return verb;
        }
    }

    /**
     * Only stores the arguments; nothing is sent until the task is executed and doInBackground
     * runs.
     */
    public HttpRequestTask(URL url, String redirectUrl, Object payload, HttpMethod method, boolean useMfa, String authToken, ResponseCallback callback) {
        this.payload = payload;
        this.method = method;
        this.callback = callback;
        this.useMfa = useMfa;
        this.url = url;
        this.redirectUrl = redirectUrl;
        this.authToken = authToken;
    }

    /**
     * handleResult is called here rather than in onPostExecute, so the callback runs on the
     * background thread. Any exception from the request is turned into a null result, which leads
     * to onError.
     */
    @Override
    public Void doInBackground(Void... voids) {
        String result;
        try {
            if (useMfa)
                result = performRequest();
            else
            result = performAsyncRequest();
        } catch (Exception e) {
            WalkMeLog.error(LogCategory.NETWORK, "error when trying to inspect dt/rt apis: : %s", e.getMessage());
            result = null;
        }

        handleResult(result);
        return null;
    }

    /**
     * A null result means the request failed, and onError receives whatever responseJson and error
     * the request method left behind.
     */
    public final void handleResult(String result) {
        if (result == null) {
            callback.onError(responseJson, error);
            return;
        }

        try {
            JSONObject json;
            if (useMfa) {
                // A body containing "MFA" is split at '=': the first part goes under "mfa" and the
                // second under "b64". For example, "MFA=abc" gives mfa "MFA" and b64 "abc".
                // "MFA=abc==" also gives b64 "abc" because split drops trailing empty strings.
                // With no '=', indexing [1] throws, the catch below logs it, and onResponse still
                // gets a JSON object holding only "mfa".
                if (result.contains("MFA")) {
                    json = new JSONObject();
                    String[] mfaTokens = result.split("=");
                    try {
                        json.put("mfa", mfaTokens[0]);
                        json.put("b64", mfaTokens[1]);
                    } catch (Exception e) {
                        WalkMeLog.debug(LogCategory.NETWORK, "parsing error. message: %s", e.getMessage());
                    }

                } else {
                    json = new JSONObject(result);
                }
            } else {
                json = new JSONObject(result);
                WalkMeLog.debug(LogCategory.NETWORK, "Finished Request(" + method.getVerb() + ") to " + url + " with JSON: " + json.toString());
            }
            callback.onResponse(json, responseHeaders);
        } catch (Exception e) {
            // Reached when the body is not valid JSON, or when the first onResponse call throws.
            // The body is then Base64-decoded, read as UTF-8 and parsed again.
            try {
                WalkMeLog.debug(LogCategory.NETWORK, "Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", e.getMessage(), result);
                byte[] decodedBytes = Base64.decode(result.getBytes(Charset.defaultCharset()), Base64.DEFAULT);
                result = new String(decodedBytes, "UTF-8");
                JSONObject json = new JSONObject(result);
                callback.onResponse(json, responseHeaders);
            } catch (Exception e2) {
                // Both arguments are null here, so the callback cannot tell this parse failure
                // apart by status code or body.
                callback.onError(null, null);
            }
        }
    }

    /**
     * Used when useMfa is false. It adds query parameters for GET, sends an auth header and asks
     * for gzip. Any failing status yields null and never exposes response headers.
     */
    public final String performAsyncRequest() {
        InputStream is = null;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;

        String result = null;
        HttpURLConnection connection = null;

        try {

            StringBuilder params = new StringBuilder();

            // A GET with a JSONObject payload adds it as a query string. A GET with any other
            // payload uses the URL as given.
            if (method == HttpMethod.GET) {
                if (payload != null && payload instanceof JSONObject) {
                    JSONObject jsonData = (JSONObject) payload;
                    Iterator<String> keys = jsonData.keys();
                    while (keys.hasNext()) {
                        if (params.length() == 0 && !url.toString().contains("?"))
                            params.append("?");
                        else params.append("&");
                        String key = keys.next();
                        try {
                            String urlEncodedValue = URLEncoder.encode(jsonData.get(key).toString(), "utf-8");
                            params.append(key).append("=").append(urlEncodedValue);

                            // A session_id parameter is followed by a crc parameter. It is
                            // computed over the encoded value, ';' and the current time in
                            // milliseconds, so two calls with the same session give different
                            // checksums.
                            if (key != null && key.equals("session_id")) {
                                params.append("&").append("crc")
                                        .append("=")
                                        .append(Crc32Utils.computeCrc32("" + urlEncodedValue + ";" + System.currentTimeMillis()));

                            }
                        } catch (Exception e) {
                            WalkMeLog.error(LogCategory.NETWORK, "error when trying to decode: %s\nkey: %s", e.getMessage(), key);
                        }
                    }
                }
                    String uri = url.toString() + params.toString();
                    WalkMeLog.debug(LogCategory.NETWORK, "HTTP " + method.getVerb() + " : " + uri);
                    // URLEncoder has already turned spaces in values into '+'. This step then
                    // rewrites every '+' to %20, including ones in the base URL.
                    uri = uri.replaceAll(" ", "%20").replaceAll("\\+", "%20");

                    // When redirecting, the request goes to redirectUrl as is. The built query
                    // string survives only in the WM-Origin-Url header.
                    if (redirectUrl != null)
                        originUrl = uri;
                    // This local shadows the field, so log and error messages below still show the
                    // original url field.
                    URL url = new URL(redirectUrl != null ? redirectUrl : uri);
                    connection = (HttpURLConnection) url.openConnection();
            } else {
                // POST and PUT send no query string; the payload travels in the body instead.
                if (redirectUrl != null) {
                    originUrl = url.toString();
                    url = new URL(redirectUrl);
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
            }

            if (connection == null)
                return null;

            //this is to disable auto redirection
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            applyHeaders(connection);
            // Only this path sends the auth header; performRequest does not.
            if (!TextUtils.isEmpty(authToken))
                connection.setRequestProperty("auth", authToken);
            // gzip is requested only here, which is why the gzip stream wrapping below exists in
            // this method alone.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.connect();
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                writer = new OutputStreamWriter(connection.getOutputStream(), Charset.defaultCharset());
                JSONObject jsonObject = new JSONObject();
                // For a null payload, JSONObject.put removes the key, so the body is "{}".
                jsonObject.put("data", payload);
                String paramsToWrite = jsonObject.toString();
                writer.write(paramsToWrite);
                writer.flush();
                writer.close();
                // When the payload carries a non-empty password, only the URL is logged and the
                // body is left out.
                if (payload instanceof JSONObject && !TextUtils.isEmpty(((JSONObject) payload).optString("password")))
                    WalkMeLog.debug(LogCategory.NETWORK, "HTTP " + method.getVerb() + " URL: " + url);
                else
                    WalkMeLog.debug(LogCategory.NETWORK, "HTTP " + method.getVerb() + " URL: " + url + " JSON: " + paramsToWrite);
            }


            // A 403 from any URL not containing "whoAmI" broadcasts the token-expired event and
            // fails with error "403". For a whoAmI URL, the 403 goes on to getInputStream.
            // HttpURLConnection throws there for codes of 400 and above, so the catch below runs
            // and error stays null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN && !url.toString().contains("whoAmI")) {
                EventBroadcaster.getInstance().dispatch ("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN", null);
                error = new Error(String.valueOf(connection.getResponseCode()));
                return null;
            }
            // The encoding is read from the response headers before the body stream is opened.
            String contentEncoding = connection.getContentEncoding();
            is = connection.getInputStream();

            // dealing with gzip content
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            if (is == null) {

                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    // close the connection's raw input stream
                    try {
                        InputStream inputStream = connection.getInputStream();
                        if (inputStream != null)
                            inputStream.close();
                    } catch (Exception e) {
                        WalkMeLog.error(e.getMessage());
                    }
                }

                WalkMeLog.error(LogCategory.NETWORK, "run() input stream became null. request stopped.");
                error = new Error(String.valueOf(connection.getResponseCode()));
                return null;
            }

            // A 204 is treated as a failure with error "204", even though the server reported
            // success.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                WalkMeLog.debug(LogCategory.NETWORK, "run() http result returned without content.");
                error = new Error(String.valueOf(connection.getResponseCode()));
                is.close();
                return null;
            } else {
                reader = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
            }


            String line;
            StringBuilder responseBuilder = new StringBuilder();

            // readLine strips line breaks, so a multi-line body is joined into one line with no
            // separators.
            while ((line = reader.readLine()) != null)
                responseBuilder.append(line);


            result = responseBuilder.toString();
            is.close();
            // Codes other than 200 and 201 that still return a body, such as 3xx, end here. Parsing
            // that isn't JSON throws into the catch block. Only 301 keeps its parsed body in
            // responseJson.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                JSONObject responseResultJson = new JSONObject(result);
                WalkMeLog.error("run() http result didn't went well. result: %s. request stopped.", connection.getResponseCode());
                error = new Error(String.valueOf(connection.getResponseCode()));
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
                    responseJson = responseResultJson;
                is.close();
                return null; // hence we are returning null here, the request will go to the error successor
            }
        } catch (Exception e) {
            // Any exception ends up here. result keeps whatever was assigned before the throw,
            // which is null if the body had not been read yet.
            WalkMeLog.printException(e);
            WalkMeLog.error(LogCategory.NETWORK, "Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, payload,
                    e.getMessage());
        } finally {
            // Disconnecting first and then closing the streams frees the resources on every path,
            // including the early returns above.
            if (connection != null)
                connection.disconnect();
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                } catch (Exception ignore) {
                }
            }
            if (null != is)
                try {
                    is.close();
                } catch (Exception ignore) {
                }
        }
        return result;
    }

    /**
     * Used when useMfa is true. It applies redirectUrl for every method and adds no query
     * parameters, auth header or gzip request. On a failing status it reads the error stream, and
     * on success it captures the response headers.
     */
    public final String performRequest() {
        InputStream is = null;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;

        String result = null;
        HttpURLConnection connection = null;

        try {
            if (redirectUrl != null) {
                originUrl = url.toString();
                url = new URL(redirectUrl);
            }
            if (method == HttpMethod.GET) {
                // GET opens its connection through a fresh URL built from the same string; non-GET
                // uses the field and turns on output for the body.
                URL tempUrl = new URL(url.toString());
                connection = (HttpURLConnection) tempUrl.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
            }

            applyHeaders(connection);

            //this is to disable auto redirection
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.connect();

            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                writer = new OutputStreamWriter(connection.getOutputStream(), Charset.defaultCharset());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", payload);

                String paramsToWrite = jsonObject.toString();
                writer.write(paramsToWrite);

                writer.flush();
                writer.close();
                if (payload != null && payload instanceof JSONObject && !TextUtils.isEmpty(((JSONObject) payload).optString("password")))
                    WalkMeLog.debug(LogCategory.NETWORK, "HTTP " + method.getVerb() + " URL: " + url);
                else
                    WalkMeLog.debug(LogCategory.NETWORK, "HTTP " + method.getVerb() + " URL: " + url + " JSON: " + paramsToWrite);
            }

            // For codes other than 200 and 201, the error stream is read so the server's error
            // body can be handed to onError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                is = connection.getErrorStream();
            } else {
                is = connection.getInputStream();
            }

            // The error stream can be null when the server sent no body; then only the status code
            // is reported.
            if (is == null) {
                WalkMeLog.error(LogCategory.NETWORK, "run() input stream became null. request stopped.");
                error = new Error(String.valueOf(connection.getResponseCode()));
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
            String line;
            StringBuilder responseBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }
            result = responseBuilder.toString();
            is.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                WalkMeLog.error(LogCategory.NETWORK, "run() http result didn't went well. result: %s. request stopped.", connection.getResponseCode());
                JSONObject responseResultJson;
                // An error body that isn't JSON becomes an empty object, so on this path onError
                // always gets a non-null responseJson.
                try {
                    responseResultJson = new JSONObject(result);
                } catch (Exception e) {
                    responseResultJson = new JSONObject();
                }
                responseJson = responseResultJson;
                error = new Error(String.valueOf(connection.getResponseCode()));
                is.close();
                return null; // hence we are returning null here, the request will go to the error successor
            } else {
                // Headers are captured only on success; failures leave responseHeaders as the
                // empty map.
                responseHeaders = connection.getHeaderFields();
            }
        } catch (Exception e) {
            WalkMeLog.error(LogCategory.NETWORK, "Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, payload,
                    e.getMessage());
            try {
                responseJson = new JSONObject("");
            } catch (Exception ex) {
                WalkMeLog.error(LogCategory.NETWORK, ex.getMessage());
            }
        } finally {
            if (connection != null)
                connection.disconnect();
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                } catch (Exception ignore) {
                }
            }
            if (null != is)
                try {
                    is.close();
                } catch (Exception ignore) {
                }
        }
        return result;
    }

    /**
     * Must run before connect(), because request properties and the method cannot be changed once
     * connected. If any setter throws, the rest are skipped, the error is logged and the request
     * goes on with what was set. Both timeouts are 30 000 ms.
     */
    public final void applyHeaders(HttpURLConnection connection) {
        try {
            if (!TextUtils.isEmpty(originUrl))
                connection.setRequestProperty("WM-Origin-Url", originUrl);
            apiKey = abbi.io.abbisdk.SdkListeners.getAppKey();
            connection.setRequestProperty("X-ABBI-KEY", apiKey);
            connection.setRequestProperty("OS", "Android");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestMethod(method.getVerb());
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
        } catch (Exception e) {
            WalkMeLog.error(LogCategory.NETWORK, "failed to add header " + e.getMessage());
        }

    }
}
