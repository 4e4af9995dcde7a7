/*
 * Holds, in static fields shared by the whole process, the server base URLs, the environment, the
 * app key and the proxy settings, and sends requests and file uploads with them. Setup calls
 * (setEnvironment, applyServerConfig, setSelfHostedUrl and the proxy setters) overwrite those
 * fields. Later requests and getters read whatever values are current at that moment. JSON
 * requests go through HttpRequestTask on BackgroundExecutor and report back through the
 * ResponseCallback passed in. Screenshot and log uploads each start their own thread, while
 * integrateApp uploads on the caller's thread.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerClient {
	
	/**
	 * Stays null until setSelfHostedUrl runs; isSelfHosted and getEffectiveApiUrl check it for
	 * null.
	 */
	public static String selfHostedApiUrl = null;
	public static String sdkAssetsUrl = "https://assets.nova.example/sdk/";
	public static String assetsUrl = "https://assets.nova.example/sdk/";
	public static String statsUrl = "https://stats.nova.example/api/";
	/**
	 * Proxy used by post; it is set by setProxyGatewayUrl and setStatsProxyUrl.
	 */
	public static String statsProxyUrl;
	public static String getSdkAssetsUrl() {
		return sdkAssetsUrl;
	}

	public static String apiUrl = "https://rtapi.nova.example/api/";
	public static String appUrl = "https://dtapi.nova.example/api/";
	public static String environment = "PRODUCTION";
	public static String appKey;
	public static String proxyGatewayUrl;

	/**
	 * Adds device model and OS version as the first query parameters, starting with "?", so the
	 * given url must not have a query yet; if reading the session fails, the url is returned
	 * unchanged.
	 */
	public final String addDeviceParams(String url) {
		try {
			String did = SessionData.getInstance().getDeviceModel();
			String osid = SessionData.getInstance().getOsVersion();
			return (url + "?did=" + did + "&osid=" + osid);
		} catch (Exception e) {
			WalkMeLog.error("failed to add data " + e.getMessage());
		}
		return url;
	}

	public static void applyServerConfig(JSONObject config) {
		String statsServer = config.optString("stats_server");
		if (!TextUtils.isEmpty(statsServer)) {
			statsUrl = "https://" + statsServer + "/api/";
		}
		String apiServer = config.optString("api_server");
		if (!TextUtils.isEmpty(apiServer)) {
			apiUrl = "https://" + apiServer + "/api/";
		}
		String appServer = config.optString("app_server");
		if (!TextUtils.isEmpty(appServer)) {
			appUrl = "https://" + appServer + "/api/";
		}
		String assets = config.optString("assets");
		if (!TextUtils.isEmpty(assets)) {
			sdkAssetsUrl = "https://" + assets + "/sdk/";
			assetsUrl = "https://" + assets + "/sdk/";
		}
	}
	
	/**
	 * Only "QA" and "STAGING" change URLs; the ENV placeholder becomes the lowercase name, so "QA"
	 * gives a host starting with "qa-". Any other value changes only the environment name.
	 */
	public static void setEnvironment(String env) {
		environment = env;
		Log.d("NOVASDK","*** WORKING WITH " + env + " !! ***");
		switch (env) {
			case "QA":
			case "STAGING":
				statsUrl = "https://ENV-stats.nova.example/api/".replace("ENV", env.toLowerCase());
				apiUrl = "https://ENV-rtapi.nova.example/api/".replace("ENV", env.toLowerCase());
				appUrl = "https://ENV-dtapi.nova.example/api/".replace("ENV", env.toLowerCase());
				sdkAssetsUrl = "https://ENV-assets.nova.example/sdk/".replace("ENV", env.toLowerCase());
				assetsUrl = "https://ENV-assets.nova.example/sdk/".replace("ENV", env.toLowerCase());
				break;
			default:
				break;
		}
	}

	public static void setAppKey(String key) {
		appKey = key;
	}
	
	public static String getEnvironment() {
		return environment;
	}
	
	/**
	 * Sets the proxy for stats posts too, so calling setStatsProxyUrl afterwards changes only
	 * stats traffic.
	 */
	public static void setProxyGatewayUrl(String url) {
		proxyGatewayUrl = url;
		statsProxyUrl = url;
		WalkMeLog.debug("Started with PROXY-GATEWAY url: " + proxyGatewayUrl);
	}

	public static String getAssetsUrl() {
		return assetsUrl;
	}
	
	/**
	 * Stats posts are sent through statsProxyUrl with no fingerprint header.
	 */
	public void post(Object params, String url, ResponseCallback callback) {
		boolean addFingerPrintHeader = false;
		postRequest(params, url, statsProxyUrl, addFingerPrintHeader, callback);
	}
	
	/**
	 * Adds a trailing slash when missing, so a gateway "gw" gives "gw/api/" and "gw/sdk/";
	 * assetsUrl and apiUrl are not changed.
	 */
	public static void setSelfHostedUrl(String proxyGatewayUrl) {
		environment = "SELF-HOSTED";
		if (!proxyGatewayUrl.endsWith("/"))
			proxyGatewayUrl += "/";
		ServerClient.selfHostedApiUrl = proxyGatewayUrl + "api/";
		ServerClient.sdkAssetsUrl = proxyGatewayUrl + "sdk/";
		WalkMeLog.debug("Started with SELF-HOSTED url: " + ServerClient.selfHostedApiUrl + " and Assets url: " + ServerClient.sdkAssetsUrl);
	}

	public static void setStatsProxyUrl(String url) {
		statsProxyUrl = url;
		WalkMeLog.debug("Started with only stats PROXY-GATEWAY url: " + statsProxyUrl);
	}
	
	/**
	 * Returns at once; the request runs on BackgroundExecutor. If the url cannot be parsed, the
	 * error is only logged and the callback is never called.
	 */
	public void postRequest(Object params, String url, String proxyGatewayUrl, boolean addFingerPrintHeader, ResponseCallback callback) {
		try {
			URL urlObj = new URL(url);
			HttpRequestTask task = new HttpRequestTask(urlObj, proxyGatewayUrl, params, HttpRequestTask.HttpMethod.POST, addFingerPrintHeader, appKey, new ResponseCallback() {
				@Override
				public void onResponse(JSONObject err, final Map<String, List<String>> headers) {
					callback.onResponse(err, headers);					
				}
				
				@Override
				public void onError(JSONObject err, Error error) {
					callback.onError(err, error);						
				}
			});
			BackgroundExecutor.executeAsyncTask(task);						
		} catch (Exception e) {
			WalkMeLog.printException(e);
			WalkMeLog.error(WalkMeLog.LogCategory.NETWORK, "==ERR Failed do post http" + e.getLocalizedMessage());
		}		
	}
	
	public void postWithProxy(Object params, String url, boolean addFingerPrintHeader, ResponseCallback callback) {
		postRequest(params, url, proxyGatewayUrl, addFingerPrintHeader, callback);
	}
	
	public void postToProxy(String url, ResponseCallback callback) {
		postRequest(null, url, proxyGatewayUrl, false, callback);
	}
	
	/**
	 * A null bitmap returns without doing anything; otherwise the work runs on a new thread, and
	 * if there is no app it ends quietly.
	 */
	public void uploadScreenshot(final String url, final Bitmap bitmap, final String id, final String authHeader, final String headerValue) {
		if (bitmap == null)
			return;
		// this part should be run in a different thread!
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				Application app;
				if ((app = ABBI.getApp()) == null) {
					return;
				}
				try {
					// createTempFile treats the name as a prefix and adds its own characters and a
					// ".tmp" suffix; the file goes in the app cache directory, and the form field
					// still names it id.jpg.
					File f = File.createTempFile("screenshot_" + id+ ".jpg", null, app.getApplicationContext().getCacheDir());
					fos = new FileOutputStream(f);
					bos = new BufferedOutputStream(fos);
					// JPEG at quality 40 keeps the upload small; the flush makes sure the bytes
					// are in the file before the multipart upload reads it.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
					bos.flush();
					
					String charset = "UTF-8";
					String requestURL = addDeviceParams(url);					
					MultipartUploader multipart = new MultipartUploader(requestURL, charset, authHeader, headerValue);
					multipart.addFilePart("userfile", f, id+".jpg");					
					multipart.readResponse();
					
					WalkMeLog.info("Screenshot sent!");
				} catch (Exception e) {
					WalkMeLog.error("Failed to upload image! " + e.getMessage());
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (bos != null) {
							bos.close();
						}
					} catch (IOException e) {
						WalkMeLog.error("Failed to close OutPutStream or FileOutputStream!");
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Runs on a new thread; on success a toast is shown, and on failure the error is only logged.
	 */
	public void uploadLogs(final String url, final File logFile, final String authHeader, final String headerValue) {
		// this part should be run in a different thread!
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					WalkMeLog.debug("=== NOVA SEND LOGS " + url);	
					String charset = "UTF-8";
					MultipartUploader multipart = new MultipartUploader(url, charset, authHeader, headerValue);
					multipart.addFilePart("userfile", logFile, "logs.txt");					
					multipart.readResponse();

					// Toasts must be shown from the main thread, so the message is posted to the
					// main looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SdkCore.getApplicationOrNull(),
									"Logs file was sent successfully",
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					WalkMeLog.error("Failed to upload log file: " + e.getLocalizedMessage());
				} finally {
					// The log file is deleted whether or not the upload succeeded.
					logFile.delete();
				}
			}
		});
		t.start();		
	}
	
	/**
	 * Same flow as postRequest, but with the PUT method, always through proxyGatewayUrl and with
	 * no fingerprint header.
	 */
	public void putRequest(JSONObject params, String url, ResponseCallback callback) {
		try {
			URL urlObj = new URL(url);
			HttpRequestTask task = new HttpRequestTask(urlObj, proxyGatewayUrl, params, HttpRequestTask.HttpMethod.PUT, false, appKey, new ResponseCallback() {
				@Override
				public void onResponse(JSONObject err, final Map<String, List<String>> headers) {
					callback.onResponse(err, headers);					
				}
				
				@Override
				public void onError(JSONObject err, Error error) {
					callback.onError(err, error);						
				}
			});
			BackgroundExecutor.executeAsyncTask(task);						
		} catch (Exception e) {
			WalkMeLog.printException(e);
			WalkMeLog.error(WalkMeLog.LogCategory.NETWORK, "==ERR Failed do post http" + e.getLocalizedMessage());
		}		
	}

	/**
	 * isTokens goes into the same constructor slot that postRequest uses for the fingerprint
	 * header flag.
	 */
	public void getRequest(JSONObject params, String url, boolean isTokens, ResponseCallback callback) {
		try {
			URL urlObj = new URL(url);
			HttpRequestTask task = new HttpRequestTask(urlObj, proxyGatewayUrl, params, HttpRequestTask.HttpMethod.GET, isTokens, appKey, new ResponseCallback() {
				@Override
				public void onResponse(JSONObject err, final Map<String, List<String>> headers) {
					callback.onResponse(err, headers);
				}

				@Override
				public void onError(JSONObject err, Error error) {
					callback.onError(err, error);
				}
			});
			BackgroundExecutor.executeAsyncTask(task);
		} catch (Exception e) {
			WalkMeLog.printException(e);
			WalkMeLog.error(WalkMeLog.LogCategory.NETWORK, "==ERR Failed do get http" + e.getLocalizedMessage());
		}
	}

	/**
	 * Blocks the calling thread for the whole upload. Returns false when there is no app, true on
	 * success, and also true when the failure message is the number 400.
	 */
	public boolean integrateApp(String url, String authHeader, String headerValue) {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		Application app;
		if ((app = ABBI.getApp()) == null) {
			return false;
		}
		try {
			JSONObject appData = new JSONObject();
			FontCache fc = FontCache.getInstance();
			JSONArray fonts = fc.getFontNames(app);
			appData.put("app", fonts);
			// Appends the font names as Base64 of {"app":[...]} after "&", so the url must already
			// have a query; if this fails, the icon is still uploaded without fonts.
			url += "&fonts=" + Base64.encodeToString(appData.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e1) {
			WalkMeLog.error("Err doIntegrateSDK :" + e1.getLocalizedMessage());
		}
		Bitmap bitmap = ViewUtils2.drawableToBitmap(app.getPackageManager().getApplicationIcon(app.getApplicationInfo()));
		try {
			WalkMeLog.debug("=== NOVA App Integrating START");
			WalkMeLog.debug("=== NOVA UPLOAD ICON " + url);
			// An empty file is still uploaded when the icon cannot be turned into a bitmap,
			// because flush runs even when there is nothing to compress.
			File f = File.createTempFile("icon.jpg", null, app.getApplicationContext().getCacheDir());
			fos = new FileOutputStream(f);
			bos = new BufferedOutputStream(fos);
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
			}
			bos.flush();

			String charset = "UTF-8";

			MultipartUploader multipart = new MultipartUploader(url, charset, authHeader, headerValue);
			multipart.addFilePart("userfile", f, "screenshot.png");
			multipart.readResponse();



			WalkMeLog.debug("=== NOVA App Integrating Done");
		} catch (Exception e) {
			WalkMeLog.error("Failed to integrate: " + e.getLocalizedMessage());
			// Only a message that is exactly the number 400 counts; any other message, or one that
			// is not a number, falls through to false.
			try {
				// a 400 response code still counts as integrated
				if (e.getMessage() != null && Integer.parseInt(e.getMessage()) == HttpURLConnection.HTTP_BAD_REQUEST) {
					return true;
				}
			} catch (Exception ignored) {
			}
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				WalkMeLog.error("Failed to close OutPutStream or FileOutputStream: " + e.getLocalizedMessage());
			}
		}
		return true;
	}

	public String getStatsUrl() {
		return statsUrl;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public String getProxyGatewayUrl() {
		return proxyGatewayUrl;
	}

	/**
	 * When self-hosted, the self-hosted URL takes priority over apiUrl.
	 */
	public String getEffectiveApiUrl() {		
		return (selfHostedApiUrl == null) ? apiUrl : selfHostedApiUrl;		
	}
	
	public boolean isSelfHosted() {
		return (selfHostedApiUrl != null);
	}

}
