/*
 * Holds the data of a logged-in session: token, account, roles, SDK urls, language and preview
 * flags. parseSession fills most fields from the login JSON, passes the token to ServerClient, and
 * persists the whole JSON in SecuredStorage under POWER_MODE_TOKEN. loadToken reads that entry
 * back and clearToken removes it. canEdit and canPublish decide permissions from the parsed roles.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSession {
    public String appId;
    public String sessionId;
    public String appUrl;
    public String captureUrl;
    public String token;
    public String accountId;
    public String integrationUrl;
    public String language;
    /**
     * Empty until parseSession finds a role array; an empty list grants both edit and publish.
     */
    public ArrayList<Role> roles = new ArrayList<>();
    public boolean previewMode = false;
    public String linkedPromotion;
    public boolean cautionAcknowledged;

    public UserSession() {

    }

    /**
     * Maps each string to a Role, and unrecognised strings become UNKNOWN. A non-string element
     * throws, which stops parsing and returns the roles read so far; for example, ["admin", 5,
     * "publisher"] yields [ADMIN].
     */
    public final ArrayList<Role> parseRoles(JSONArray jsonRoles) {
        final ArrayList<Role> roles = new ArrayList<>();
        try {
            if(jsonRoles != null) {
                for(int i = 0; i < jsonRoles.length(); i++) {
                    final String roleStr = (String)jsonRoles.get(i);
                    final Role role;
                    switch(roleStr) {
                        case "admin" :
                            role = Role.ADMIN;
                            break;
                        case "publisher":
                            role = Role.PUBLISHER;
                            break;
                        case "contentEditor":
                            role = Role.CONTENT_EDITOR;
                            break;
                        default:
                            role = Role.UNKNOWN;
                    }
                    roles.add(role);
                }
            }
        }catch(Exception e) {
            WalkMeLog.error("failed to parse role " + e.getMessage());
        }
        return roles;
    }

    public void clearToken() {
        try {
            SecuredStorage.getInstance().remove("POWER_MODE_TOKEN");
        }catch(Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
        }
    }

    public void setLanguage(String lang) {
        this.language = lang;
    }

    public void parseSession(JSONObject jsonSession) {
        try{
            // The token and app key are set first, so they stay set even if a later step throws.
            this.token = jsonSession.optString("token");
            ServerClient.setAppKey(this.token);
            // getJSONObject throws when "user" is missing, which skips everything after it,
            // including saveToken.
            JSONObject user = jsonSession.getJSONObject("user");
            this.accountId = user.optString("account_id");
            user = jsonSession.getJSONObject("user");
            if(user != null) {
                final JSONArray jsonRoles = user.optJSONArray("role");
                // Roles are replaced only when a role array is present; otherwise earlier roles
                // are kept.
                if(jsonRoles != null) {
                    this.roles = parseRoles(jsonRoles);
                }
                JSONObject sdk = user.optJSONObject("sdk");
                if(sdk != null) {
                    // captureUrl and appId become "" when absent, while appUrl and integrationUrl
                    // stay null.
                    this.captureUrl = sdk.optString("capture_url");
                    this.appId = sdk.optString("app_id");
                    this.appUrl = sdk.optString("app_url", null);
                    this.integrationUrl = sdk.optString("integration_url", null);
                }
            }
            long loginTime = jsonSession.optLong("login_time");
            long currentTime = System.currentTimeMillis();
            // The whole login JSON is stored, not just the token string.
            saveToken(jsonSession);
        }catch (Exception exc) {
            WalkMeLog.error(exc.getLocalizedMessage());
        }
    }


    public void setPreviewMode(boolean mode) {
        this.previewMode = mode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public final void saveToken(JSONObject jsonToken) {
        try {
            final String jsonStr = jsonToken.toString();
            if(!TextUtils.isEmpty(jsonStr)) {
                SecuredStorage.getInstance().save("POWER_MODE_TOKEN", jsonStr);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getCaptureUrl() {
        return captureUrl;
    }

    public String getIntegrationUrl() {
        // Returns "" instead of null when no integration url was parsed.
        return integrationUrl == null ? "" : integrationUrl;
    }

    public String getLanguage() {
        return this.language;
    }

    public JSONObject loadToken() {
        try {
            // Returns null when loading throws.
            return SecuredStorage.getInstance().loadJson("POWER_MODE_TOKEN");
        }catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
        }
        return null;
    }

    public String getToken() {
        return token;
    }

    public String getSessionId() {
        if (this.sessionId == null) {
            // When no id was set, the encoded credentials are used and cached for later calls.
            this.sessionId = SdkListeners.getEncodedCredentials();
        }
        return this.sessionId;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    /** Keeps the MFA url decoded from the login response, where the code stage posts. */
    public void addLinkedPromotion(String linkedPromotion) {
        this.linkedPromotion = linkedPromotion;
    }

    public String getLinkedPromotion() {
        return linkedPromotion;
    }

    public boolean isCautionAcknowledged() {
        return cautionAcknowledged;
    }

    public void setCautionAcknowledged(boolean cautionAcknowledged) {
        this.cautionAcknowledged = cautionAcknowledged;
    }

    /**
     * Editing needs an empty role list or CONTENT_EDITOR. For example, [PUBLISHER] alone can
     * neither edit nor publish, while [CONTENT_EDITOR, PUBLISHER] can do both.
     */
    public boolean canEdit() {
        return roles.size() == 0 || roles.contains(Role.CONTENT_EDITOR);
    }

    /**
     * Publishing needs both CONTENT_EDITOR and PUBLISHER unless no roles were parsed.
     */
    public boolean canPublish() {
        return roles.size() == 0 || (roles.contains(Role.CONTENT_EDITOR) && roles.contains(Role.PUBLISHER));
    }

    public enum Role {
        ADMIN("admin"),
        PUBLISHER("publisher"),
        CONTENT_EDITOR("contentEditor"),
        UNKNOWN("unknown");

        Role(String key) {
        }
    }
}
