/*
 * Fetches promotions, labels, languages, goals, elements and views from the backend and parses
 * each JSON response into lists and maps. A fetch method builds its URL from the event manager's
 * app URL, resets the collection it fills, and calls sendRequest, which posts the session JSON
 * plus auth fields through the event manager proxy. The response callback parses the body and
 * hands the result to the caller's listener. Parse methods log and swallow exceptions, so a
 * malformed body still reaches the listener with whatever was parsed before the failure. The
 * remaining methods are single POST, GET and upload helpers.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionManager {
    /**
     * Filled by parsePromotionsResponse. It is replaced by a new empty list at the start of
     * fetchPromotions, fetchElementsAndViews and fetchGoals, and getPromotions hands out this same
     * list object.
     */
    public ArrayList<WMPromotionObject> promotions = new ArrayList<>();
    /**
     * One CapturedItem per key of the first campaignLabels object. Reset by fetchLabels.
     */
    public ArrayList<CapturedItem> labels = new ArrayList<>();
    /**
     * Maps language name to URL. A repeated name overwrites the earlier entry, so the last one
     * wins. Reset by fetchLanguages.
     */
    public HashMap<String, String> languages = new HashMap<>();

    public PromotionManager() {
    }

    //region labels
    public interface LabelsListener {
        /**
         * Receives the manager's own labels list rather than a copy.
         */
        void onLabelsLoaded(ArrayList<CapturedItem> allLabels);

        void onError();
    }

    //helper methods
    public static ArrayList getLabels(PromotionManager mgr) {
        // Raw-typed accessor returning the live field. Callers see later appends made by parsing.
        return mgr.labels;
    }

    public static void parseLabels(PromotionManager mgr, JSONObject json) {
        mgr.parseLabelsResponse(json);
    }

    /**
     * Reads only data[0].campaignLabels[0]. Each key of that object becomes a CapturedItem built
     * from its nested object. Example: {"data":[{"campaignLabels":[{"a":{},"b":{}}]}]} adds items
     * for a and b. Items are appended, so calling this again without fetchLabels adds to the
     * earlier results.
     */
    public final void parseLabelsResponse(JSONObject json) {
        try {
            if (json != null) {
                WalkMeLog.debug("==========getAllLabels Success.");
                JSONArray data = json.optJSONArray("data");
                if(data != null) {
                    // getJSONObject throws on an empty data array. The catch below logs it and
                    // leaves the labels unchanged.
                    JSONObject dataObj = data.getJSONObject(0);
                    JSONArray promotions = dataObj.optJSONArray("campaignLabels");
                    if (promotions.length() > 0) {
                        JSONObject promotion = promotions.getJSONObject(0);
                        //loop through the keys of promotion
                        if (promotion != null) {
                            Iterator<String> keys = promotion.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                CapturedItem cItem = new CapturedItem(key, promotion.optJSONObject(key));
                                this.labels.add(cItem);
                            }
                        }
                    }
                }
            } else {
                WalkMeLog.error("content promotion of id %s returned empty.");
            }
        } catch (Exception e) {
            WalkMeLog.error("===ERR getAllCampaigns " + e.getLocalizedMessage());
        }
    }


    //endregion

    //region languages
    public interface LanguagesListener {
        /**
         * Receives the manager's own languages map.
         */
        void onLanguagesLoaded(HashMap<String, String> allLanguages);

        void onError(Error error);
    }

    public static HashMap getLanguages(PromotionManager mgr) {
        // Raw-typed accessor returning the live map.
        return mgr.languages;
    }

    public static void parseLanguages(PromotionManager mgr, JSONObject json) {
        mgr.parseLanguagesResponse(json);
    }

    /**
     * Builds name to URL pairs from the languages array. Example:
     * {"languages":[{"name":"en","url":"u1"}]} stores en→u1. A missing name or url becomes an
     * empty string through optString.
     */
    public final void parseLanguagesResponse(JSONObject json) {
        try {
            if (json != null) {
                WalkMeLog.debug("==========GetAllLanguages Success.");
                JSONArray languages = json.optJSONArray("languages");
                if (languages != null) {
                    for (int i = 0; i < languages.length(); i++) {
                        // The cast throws on a non-object entry, which ends the loop; entries
                        // already stored are kept.
                        JSONObject language = (JSONObject) languages.get(i);
                        if (language != null) this.languages.put(language.optString("name"), language.optString("url"));
                    }
                }
            } else {
                WalkMeLog.error("languages returned empty.");
            }
        } catch (Exception e) {
            WalkMeLog.error("===ERR getAllLanguages " + e.getLocalizedMessage());
        }
    }

    //endregion

    //region promotions
    public interface PromotionsListener {
        /**
         * Receives the manager's own promotions list, which may contain null entries for
         * promotions that failed to build.
         */
        void onPromotionsLoaded(ArrayList<WMPromotionObject> allPromotions);

        void onError(Error error);
    }

    //helper methods
    public static ArrayList getPromotions(PromotionManager mgr) {
        // Raw-typed accessor returning the live promotions list.
        return mgr.promotions;
    }

    public static void parsePromotions(PromotionManager mgr, JSONObject json) {
        mgr.parsePromotionsResponse(json);
    }

    public static List parseElements(PromotionManager mgr, JSONObject json) {
        return mgr.parseElementsList(json);
    }

    public static List parseViews(PromotionManager mgr, JSONObject json) {
        return mgr.parseViewsList(json);
    }

    /**
     * Decodes the Base64 "content" field to JSON, using an empty object if decoding yields null.
     * PromotionManager4 then merges the promotion's metadata, and campaign_labels, context and
     * revision_id (stored as campaign_revision_id) are copied over from the outer object. Returns
     * null on any exception or when the merged content is null.
     */
    public static WMPromotionObject createPromotion(JSONObject promotion) {
        WMPromotionObject WMPromotionObjectFromJson = null;
        try {
            JSONObject content = ViewHelper.decodeBase64Json(promotion.optString("content"));
            if (content == null) {
                content = new JSONObject();
            }

            JSONObject fixedContent = PromotionManager4.applyPromotionMeta(promotion, content);
            JSONArray campaignLabels2 = promotion.optJSONArray("campaign_labels");
            if (fixedContent != null) {
                // org.json removes a key when put is given null, so a missing campaign_labels or
                // context leaves that key absent rather than set to null.
                fixedContent.put("campaign_labels", campaignLabels2);
                fixedContent.put("context", promotion.optJSONObject("context"));
                fixedContent.put("campaign_revision_id", promotion.optString("revision_id"));
            }

            if (fixedContent != null) {
                WMPromotionObjectFromJson = WMPromotionObject.promotionWithData(fixedContent);
            }

        } catch (Exception e) {
            WalkMeLog.error("failed to create WMPromotionObject " + e.getMessage());
        }
        return WMPromotionObjectFromJson;
    }

    /**
     * Takes the promotions from data[0].promotions when present, and otherwise treats the data
     * array itself as the promotion list. Example: {"data":[{"promotions":[p1,p2]}]} builds p1 and
     * p2, while {"data":[p1,p2]} builds the two data entries directly.
     */
    public final void parsePromotionsResponse(JSONObject json) {
        try {
            if (json != null) {
                WalkMeLog.debug("==========getAllCampaigns Success.");
                JSONArray data = json.optJSONArray("data");
                // A missing data array throws here. The catch logs it, nothing is added and the
                // event below is not sent.
                JSONObject dataObj = data.getJSONObject(0);
                JSONArray promotions = dataObj.optJSONArray("promotions") != null ? dataObj.optJSONArray("promotions") : json.optJSONArray("data");

                for (int i = 0; i < promotions.length(); i++) {
                    JSONObject promotion = promotions.getJSONObject(i);
                    WMPromotionObject newWMPromotionObject = PromotionManager.createPromotion(promotion);
                    // A null result from createPromotion is still appended, so list positions
                    // match the response.
                    this.promotions.add(newWMPromotionObject);
                }

                // Sent only after every promotion in the response was processed without an
                // exception.
                EventBroadcaster.getInstance().dispatch("walkme.sdk.START_POWER_USER_MODE", null);
            } else {
                WalkMeLog.error("content promotion of id %s returned empty.");
            }
        } catch (Exception e) {
            WalkMeLog.error("===ERR getAllCampaigns " + e.getLocalizedMessage());
        }
    }

    /**
     * The elements value is an object keyed by id, and each value becomes one ElementInfo2. A null
     * json or missing data throws, and the catch returns the list as built so far, which is empty
     * in those cases.
     */
    public final List<ElementInfo2> parseElementsList(JSONObject json) {
        List<ElementInfo2> elementList = new ArrayList<>();
        try {
            JSONArray data = json.optJSONArray("data");
            JSONObject dataObj = data.optJSONObject(0);
            JSONObject elements = dataObj.optJSONObject("elements");
            if (elements != null) {
                Iterator<String> keys = elements.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject element = elements.optJSONObject(key);
                    elementList.add(new ElementInfo2(element));
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
        return elementList;
    }

    /**
     * Maps each goal entry: id to itemId, name to goalId, type to label, and enabled parsed from
     * its string form. Example: {"id":"7","name":"n","type":"t","enabled":true} gives itemId "7",
     * goalId "n", label "t", enabled true. Boolean.parseBoolean is true only for "true" in any
     * case.
     */
    public List<Goal> parseGoalsList(JSONObject json) {
        List<Goal> GoalList = new ArrayList<>();
        try {
            JSONArray data = json.optJSONArray("data");
            JSONObject dataObj = data.optJSONObject(0);
            JSONArray elements = dataObj.optJSONArray("goals");
            if (elements != null && elements.length() != 0) {

                // A non-object entry gives a null from optJSONObject, and the resulting exception
                // ends the loop while keeping the goals already added.
                for (int i = 0; i < elements.length(); i++) {
                    Goal item = new Goal();
                    item.setItemId(elements.optJSONObject(i).optString("id"));
                    item.setGoalId(elements.optJSONObject(i).optString("name"));
                    item.setLabel(elements.optJSONObject(i).optString("type"));
                    item.setEnabled(Boolean.parseBoolean(elements.optJSONObject(i).optString("enabled")));
                    GoalList.add(item);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return GoalList;
    }

    /**
     * Maps each view entry: id to value, name to name, and data to description. Failures keep the
     * entries added so far.
     */
    public final List<StringTriplet> parseViewsList(JSONObject json) {
        List<StringTriplet> ViewList = new ArrayList<>();
        try {
            JSONArray data = json.optJSONArray("data");
            JSONObject dataObj = data.optJSONObject(0);
            JSONArray elements = dataObj.optJSONArray("views");
            if (elements != null && elements.length() != 0) {

                for (int i = 0; i < elements.length(); i++) {
                    StringTriplet item = new StringTriplet();
                    item.setValue(elements.optJSONObject(i).optString("id"));
                    item.setName(elements.optJSONObject(i).optString("name"));
                    item.setDescription(elements.optJSONObject(i).optString("data"));
                    ViewList.add(item);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return ViewList;
    }

    //endregion

    public void verifyUser(final WhoAmIListener listener, String imgToImgID) {
        String BASE_URL = AnalyticsManager.getInstance().getEventManager().getAppUrl() + "private/whoAmI/";
        String url = BASE_URL + imgToImgID + "?auth=" + imgToImgID;

        AnalyticsManager.getInstance().getEventManager().getRequest(new JSONObject(),
                url, false, new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject json, Map<String, List<String>> responseHeaders) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(JSONObject errorJson, Error error) {
                        listener.onFailure();
                    }
                });
    }

    public void uploadFile(String url, File file, String requestType, String auth) {
        // Does nothing when url or file is null.
        if (url != null && file != null) {
            AnalyticsManager.getInstance().getEventManager().uploadLogs(url, file, requestType, auth);
        }
    }

    public interface WhoAmIListener {
        void onSuccess();

        void onFailure();

    }

    //region Elements
    public interface ElementsListener {
        void onElementsLoaded(List<ElementInfo2> allElements, List<StringTriplet> allViews);

        void onError(Error error);
    }

    /**
     * A null appKey becomes an empty path segment. The app key travels only in the URL:
     * sendRequest gets null, so no x-abbi-key is added to the body. Both parsers read the same
     * response body before the listener is called.
     */
    public void fetchElementsAndViews(String appKey, String _apiEnv, final ElementsListener listener) {
        String url = AnalyticsManager.getInstance().getEventManager().getAppUrl() + "private/apps/" + (appKey == null ? "" : appKey) + "/segmentations?qsrc=sdk&categories=[\"element\",\"view\"]";

        ResponseCallback requestCallback = new ResponseCallback() {
            @Override
            public void onResponse(JSONObject responseBody, Map<String, List<String>> responseHeaders) {
                WalkMeLog.debug("getPromotions httpCallCompletedWithOk");

                List<ElementInfo2> elements = PromotionManager.parseElements(PromotionManager.this, responseBody);
                List<StringTriplet> views = PromotionManager.parseViews(PromotionManager.this, responseBody);

                listener.onElementsLoaded(elements, views);
            }

            @Override
            public void onError(JSONObject errorJson, Error error) {
                WalkMeLog.debug("getPromotions httpCallCompletedWithOk");
                listener.onError(error);
            }
        };

        this.promotions = new ArrayList<>();
        sendRequest(url, null, _apiEnv, requestCallback);
    }
    //endregion

    //region Goals
    public interface GoalsListener {
        void onGoalsLoaded(List<Goal> allGoals);

        void onError(Error error);
    }

    /**
     * The goal category is requested for appKey. As with elements, sendRequest gets null for the
     * key, so the body carries only the session fields, auth and qsrc.
     */
    public void fetchGoals(String appKey, String _apiEnv, final GoalsListener listener) {
        String url = AnalyticsManager.getInstance().getEventManager().getAppUrl() + "private/apps/" + appKey + "/segmentations?qsrc=sdk&categories=[\"goal\"]";
        ResponseCallback requestCallback = new ResponseCallback() {
            @Override
            public void onResponse(JSONObject responseBody, Map<String, List<String>> responseHeaders) {
                WalkMeLog.debug("getPromotions httpCallCompletedWithOk");
                // On success the listener gets the parsed goals, which is an empty list if the
                // body held none or could not be read.
                List<Goal> goals = parseGoalsList(responseBody);
                listener.onGoalsLoaded(goals);
            }

            @Override
            public void onError(JSONObject errorJson, Error error) {
                WalkMeLog.debug("getPromotions httpCallCompletedWithOk");
                listener.onError(error);
            }
        };

        this.promotions = new ArrayList<>();
        sendRequest(url, null, _apiEnv, requestCallback);
    }

    //endregion

    //region Labels
    public void fetchLabels(String appKey, String _apiEnv, final LabelsListener listener) {
        // Labels come from a fixed protected/campaignlabels path. The app key is sent in the body
        // as x-abbi-key.
        String url = AnalyticsManager.getInstance().getEventManager().getAppUrl() + "protected/campaignlabels";
        ResponseCallback requestCallback = new ResponseCallback() {
            @Override
            public void onResponse(JSONObject responseBody, Map<String, List<String>> responseHeaders) {
                WalkMeLog.debug("getLabels httpCallCompletedWithOk");
                PromotionManager.parseLabels(PromotionManager.this, responseBody);
                listener.onLabelsLoaded(PromotionManager.getLabels(PromotionManager.this));
            }

            @Override
            public void onError(JSONObject errorJson, Error error) {
                // The error object is dropped because LabelsListener.onError takes no argument.
                listener.onError();
            }
        };

        // Reset here so the parse in the callback appends to an empty list rather than to labels
        // from an earlier fetch.
        this.labels = new ArrayList<>();
        sendRequest(url, appKey, _apiEnv, requestCallback);

    }
    //endregion

    //region languages
    public void fetchLanguages(String appKey, String _apiEnv, final LanguagesListener listener) {
        String url = AnalyticsManager.getInstance().getEventManager().getAppUrl() + "protected/languages";
        ResponseCallback requestCallback = new ResponseCallback() {
            @Override
            public void onResponse(JSONObject responseBody, Map<String, List<String>> responseHeaders) {
                WalkMeLog.debug("getLanguages httpCallCompletedWithOk");
                PromotionManager.parseLanguages(PromotionManager.this, responseBody);
                listener.onLanguagesLoaded(PromotionManager.getLanguages(PromotionManager.this));
            }

            @Override
            public void onError(JSONObject errorJson, Error error) {
                listener.onError(error);
            }
        };

        // Reset so languages from an earlier fetch do not stay in the map.
        this.languages = new HashMap<>();
        sendRequest(url, appKey, _apiEnv, requestCallback);
    }

    /**
     * Posts the session JSON with auth set to _apiEnv, qsrc set to "sdk" and, when appKey is
     * non-null, x-abbi-key. If the session JSON is null it is posted as null with no fields added.
     * A failing put is logged, and any fields after it are left out.
     */
    public final void sendRequest(String url, String appKey, String _apiEnv, ResponseCallback requestCallback) {
        JSONObject jo  = SessionData.getInstance().toJson();
        if(jo != null) {
            try {
                jo.put("auth", _apiEnv);
                jo.put("qsrc", "sdk");
                if (appKey != null) {
                    jo.put("x-abbi-key", appKey);
                }
            } catch (Exception ex) {
                WalkMeLog.error(ex.toString());
            }
        }
        AnalyticsManager.getInstance().getEventManager().postWithProxy(jo, url, false, requestCallback);
    }

    //endregion

    public void fetchPromotions(String promoteID, String appKey, String _apiEnv, final PromotionsListener listener) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(AnalyticsManager.getInstance().getEventManager().getAppUrl());
        urlBuilder.append("protected/promotions");
        if (promoteID != null) urlBuilder.append("/").append(promoteID);
        String url = urlBuilder.toString();

        ResponseCallback requestCallback = new ResponseCallback() {
            @Override
            public void onResponse(JSONObject responseBody, Map<String, List<String>> responseHeaders) {
                WalkMeLog.debug("getPromotions httpCallCompletedWithOk");
                PromotionManager.parsePromotions(PromotionManager.this, responseBody);
                listener.onPromotionsLoaded(PromotionManager.getPromotions(PromotionManager.this));
            }

            @Override
            public void onError(JSONObject errorJson, Error error) {
                listener.onError(error);
            }
        };

        // Reset so the callback's parse appends to an empty list.
        this.promotions = new ArrayList<>();
        sendRequest(url, appKey, _apiEnv, requestCallback);
    }

    public void sendCaptureResult(String url, JSONObject json, final ResultListener listener) {
        // String.replace changes every occurrence. Example: ".../apps/k/segmentations" becomes
        // ".../apps/k/promotions".
        String actualUrl = url.replace("segmentations", "promotions");
        AnalyticsManager.getInstance().getEventManager().postWithProxy(json, actualUrl, false, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject json, Map<String, List<String>> responseHeaders) {
                WalkMeLog.debug("sendCaptureResult Success");
                listener.onResult(json);
            }

            @Override
            public void onError(JSONObject errorJson, Error error) {
                WalkMeLog.error("sendCaptureResult FAILED");
                listener.onError(error);
            }
        });
    }

    /**
     * Posts the login JSON to the given URL, or to the app URL plus "auth" when url is null.
     */
    public void powerModeLogin(JSONObject json, ResultListener resultListener, String url) {
        String authUrl = AnalyticsManager.getInstance().getEventManager().getAppUrl() + "auth";
        if (url == null) {
            url = authUrl;
        }
        AnalyticsManager.getInstance().getEventManager().postWithProxy(json, url, true, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject json, Map<String, List<String>> responseHeaders) {
                WalkMeLog.debug("getPowerModeLogin Success");
                resultListener.onResult(json);
            }

            @Override
            public void onError(JSONObject errorJson, Error error) {
                WalkMeLog.error("getPowerModeLogin FAILED");
                // The error text is empty when there is no error JSON. Otherwise it is data.msg,
                // which is an empty string if msg is missing, or a default text if data itself is
                // missing. Example: {"data":{"msg":"bad"}} gives Error("bad").
                String errVal = "";
                if (errorJson != null) {
                    String errMsg = "connection failed please try again";
                    try {
                        JSONObject err = errorJson.optJSONObject("data") ;
                        if (err != null) {
                            errMsg = err.optString("msg");
                        }
                    } catch (Exception ex) {
                    }
                    errVal = errMsg;
                }
                resultListener.onError(new Error(errVal));
            }
        });
    }

    /**
     * Plain pass-through POST that forwards the response or the error unchanged.
     */
    public void sendPostResult(String url, JSONObject json, final ResultListener resultListener) {
        AnalyticsManager.getInstance().getEventManager().postWithProxy(json, url, false, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject json, Map<String, List<String>> responseHeaders) {
                WalkMeLog.debug("sendCaptureResult Success");
                resultListener.onResult(json);
            }

            @Override
            public void onError(JSONObject errorJson, Error error) {
                WalkMeLog.error("sendCaptureResult FAILED");
                resultListener.onError(error);
            }
        });
    }

    public void sendReCaptureResult(String url, JSONObject json, final ResultListener listener) {
        AnalyticsManager.getInstance().getEventManager().postWithProxy(json, url, false, new ResponseCallback() {

            @Override
            public void onResponse(JSONObject json, Map<String, List<String>> responseHeaders) {
                WalkMeLog.debug("sendReCaptureResult Success");
                // A success response carrying status 101 is turned into onError with Error("101").
                // optInt returns 0 when status is missing, so such responses go to onResult.
                if (json != null && json.optInt("status") == 101) {
                    Error error = new Error("101");
                    listener.onError(error);
                } else {
                    listener.onResult(json);
                }
            }

            @Override
            public void onError(JSONObject errorJson, Error error) {
                WalkMeLog.error("sendReCaptureResult FAILED");
                listener.onError(error);
            }
        });
    }

    public void uploadBytes(String api, byte[] bytes, String requestType, String appKey, String contentType) {
        // Does nothing when api or bytes is null. Otherwise the bytes are decoded to a bitmap
        // before the screenshot upload.
        if (api != null && bytes != null) {
            AnalyticsManager.getInstance().getEventManager().uploadScreenshot(api, ViewHelper.decodeBitmap(bytes), requestType, appKey, contentType);
        }
    }

    /**
     * Shared callback for sendCaptureResult, powerModeLogin, sendPostResult and
     * sendReCaptureResult.
     */
    public interface ResultListener {
        void onResult(JSONObject json);

        void onError(Error error);
    }
}
