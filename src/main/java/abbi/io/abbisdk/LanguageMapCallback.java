package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Applies the fetched translations and reloads without the AutoSteps prompt. On error nothing
 * reloads.
 */
public class LanguageMapCallback implements ResponseCallback {

    public final LanguageItemClickListener parent;


    public LanguageMapCallback(final LanguageItemClickListener linkedParent) {
        this.parent = linkedParent;
    }

    @Override
    public void onError(JSONObject rtlError, Error error) {
        WalkMeLog.error("Fetching multi language map - httpCallCompletedWithError");
    }

    @Override
    public void onResponse(JSONObject translation, Map<String, List<String>> headerFields) {
        WalkMeLog.debug("Fetching multi language map - httpCallCompletedWithOk");
        if (translation != null) {
            TextResolver.getInstance().loadTranslations(translation);
        }
        parent.parent.parent.controller.reloadCampaign(false);
    }
}
