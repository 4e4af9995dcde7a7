package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Base widget model of a campaign canvas element (text, img, btn, rect, url, mask, ...), read from
 * its JSON. sourceId is the id of the promotion the element belongs to.
 */
public class ElementData {

    public String type;
    public String uuid;
    public String text;
    public String url;
    public String cta;
    public long ctaId;
    public String redirectDismissRegex;
    public JSONObject style;
    public JSONObject richText;
    public JSONObject translatableFields;
    public String sourceId;

    /**
     * Missing strings read as "", a missing ctaId as 0, and missing objects as null.
     */
    public ElementData(JSONObject json, String sourceId) {
        this.sourceId = sourceId;
        type = json.optString("type");
        uuid = json.optString("uuid");
        text = json.optString("text");
        url = json.optString("url");
        cta = json.optString("cta");
        ctaId = json.optLong("ctaId");
        // The null default keeps an absent regex null instead of "".
        redirectDismissRegex = json.optString("redirectDismissRegex", null);
        style = json.optJSONObject("style");
        richText = json.optJSONObject("richText");
        translatableFields = json.optJSONObject("translatableFields");
    }

    /**
     * Copy through the JSON form; the copy is a plain ElementData.
     */
    public ElementData(ElementData other) {
        // toJson may add subclass keys, but this constructor reads only the keys listed above; a
        // MandatoryElement's mandatory flag, for example, is lost.
        this(other.toJson(), other.getSourceId());
    }

    public JSONObject toJson() {
        // A put with a null value leaves the key out. A null text or url therefore reads back as
        // "" after a copy, while the regex stays null through its default.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("uuid", uuid);
            json.put("text", text);
            json.put("url", url);
            json.put("cta", cta);
            json.put("ctaId", ctaId);
            json.put("redirectDismissRegex", redirectDismissRegex);
            json.put("style", style);
            json.put("richText", richText);
            json.put("translatableFields", translatableFields);
        } catch (Exception e) {
            // On failure the fields written so far are still returned.
            WalkMeLog.error(e.getMessage());
        }
        return json;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The image URL of an "img" element. */
    public String getUrl() {
        return url;
    }

    /** The page URL of a "url" element. */
    public String getUri() {
        return url;
    }

    public String getCta() {
        return cta;
    }

    public long getCtaId() {
        return ctaId;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public String getRedirectDismissRegex() {
        return redirectDismissRegex;
    }

    public JSONObject getStyle() {
        return style;
    }

    /** The delta JSON ("ops") of a rich text, or null. */
    public JSONObject getRichText() {
        return richText;
    }

    /** Maps a field name ("text", "accessibilityLabel", ...) to its {"key": translation key}. */
    public JSONObject getTranslatableFields() {
        return translatableFields;
    }

    /** Drops the translations, so edited texts are shown as they are. */
    public void clearTranslatableFields() {
        translatableFields = null;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
