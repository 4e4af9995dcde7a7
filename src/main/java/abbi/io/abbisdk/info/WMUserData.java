/*
 * Takes a snapshot of device, app, session and user details from a JSON object and keeps two
 * attribute maps. The constructor copies each value from a fixed JSON key into a field, and every
 * other member is a getter for one field, so nothing changes after construction. Missing keys fall
 * back through org.json's opt methods: empty strings for text fields, 0 for the creation timestamp
 * and NaN for the session duration.
 */
package abbi.io.abbisdk.info;

import java.util.Map;

import org.json.JSONObject;

public class WMUserData {
    private String mAppName;
    private String mAppSessionId;
    private String mAppVersion;
    private String mDeviceId;
    private String mDeviceModel;
    private String mDeviceOrientation;
    private String mDeviceVersion;
    private String mInstallationId;
    /**
     * Kept as text exactly as optString renders it. A JSON true becomes "true" and a missing key
     * becomes the empty string, so callers compare strings rather than booleans.
     */
    private String mIsNewUser;
    private String mIsPushEnabled;
    private String mLocale;
    private String mNetwork;
    private Map<String, Object> mPrivateUserAttributes;
    private String mSdkVer;
    /**
     * NaN, not 0, when session_duration is missing or not numeric, so check with Double.isNaN
     * before doing arithmetic on it.
     */
    private double mSessionDuration;
    private String mSessionId;
    private String mSystemName;
    private String mTimezone;
    private Map<String, Object> mUserAttributesMap;
    /**
     * 0 when user_creation_ts is missing or not a number, which callers cannot tell apart from a
     * real zero value.
     */
    private long mUserCreationTimestamp;


    /**
     * internalInfo must be non-null because every field is read from it. Each opt call falls back
     * instead of throwing, so an empty JSON object still yields a complete instance holding
     * default values.
     */
    public WMUserData(JSONObject internalInfo, Map<String, Object> privateAttributes, Map<String, Object> userAttributesMap) {
        mDeviceId = internalInfo.optString("uid");
        mSystemName = internalInfo.optString("system_name");
        // The JSON key names do not follow the field names (the OS version comes from "osid" and
        // the model from "did"), so change keys and fields together.
        mDeviceVersion = internalInfo.optString("osid");
        mDeviceModel = internalInfo.optString("did");
        mAppVersion = internalInfo.optString("appvid");
        mAppName = internalInfo.optString("appn");
        mDeviceOrientation = internalInfo.optString("dorien");
        mLocale = internalInfo.optString("locale");
        mSdkVer = internalInfo.optString("sdk_ver");
        mSessionId = internalInfo.optString("session_id");
        mAppSessionId = internalInfo.optString("app_session_id");
        mIsNewUser = internalInfo.optString("is_new_user");
        mIsPushEnabled = internalInfo.optString("is_push_enabled");
        mUserCreationTimestamp = internalInfo.optLong("user_creation_ts");
        mSessionDuration = internalInfo.optDouble("session_duration");
        mNetwork = internalInfo.optString("network");
        mTimezone = internalInfo.optString("timezone");
        mInstallationId = internalInfo.optString("installation_id");
        // Both maps are stored by reference, so later changes by the caller show through
        // getUserAttributesMap and getPrivateUserAttributes. Either map is null if null was
        // passed.
        mUserAttributesMap = userAttributesMap;
        mPrivateUserAttributes = privateAttributes;
    }

    /**
     * Returns app name.
     */
    public String getAppName() {
        return this.mAppName;
    }

    /**
     * Returns app session ID.
     */
    public String getAppSessionId() {
        return this.mAppSessionId;
    }

    /**
     * Returns app version.
     */
    public String getAppVersion() {
        return this.mAppVersion;
    }

    /**
     * Returns device unique identifier.
     */
    public String getDeviceId() {
        return this.mDeviceId;
    }

    /**
     * Returns device model.
     */
    public String getDeviceModel() {
        return this.mDeviceModel;
    }

    /**
     * Returns device orientation.
     */
    public String getDeviceOrientation() {
        return this.mDeviceOrientation;
    }

    /**
     * Returns OS version.
     */
    public String getDeviceVersion() {
        return this.mDeviceVersion;
    }

    /**
     * Returns installation identifier.
     */
    public String getInstallationId() {
        return this.mInstallationId;
    }

    /**
     * Returns value of the parameter that indicates if this user is new
     */
    public String getIsNewUser() {
        return this.mIsNewUser;
    }

    /**
     * Returns value of the parameter that indicates if this user have push notifications enabled.
     */
    public String getIsPushEnabled() {
        return this.mIsPushEnabled;
    }

    /**
     * Returns locale.
     */
    public String getLocale() {
        return this.mLocale;
    }

    /**
     * Returns network.
     */
    public String getNetwork() {
        return this.mNetwork;
    }

    /**
     * Returns private user attributes.
     */
    public Map<String, Object> getPrivateUserAttributes() {
        return this.mPrivateUserAttributes;
    }

    /**
     * Returns SDK version.
     */
    public String getSdkVer() {
        return this.mSdkVer;
    }

    /**
     * Returns session duration.
     */
    public double getSessionDuration() {
        return this.mSessionDuration;
    }

    /**
     * Returns session ID.
     */
    public String getSessionId() {
        return this.mSessionId;
    }

    /**
     * Returns OS name.
     */
    public String getSystemName() {
        return this.mSystemName;
    }

    /**
     * Returns time zone.
     */
    public String getTimezone() {
        return this.mTimezone;
    }

    /**
     * Returns public user attributes.
     */
    public Map<String, Object> getUserAttributesMap() {
        return this.mUserAttributesMap;
    }

    /**
     * Returns user creation timestamp.
     */
    public long getUserCreationTimestamp() {
        return this.mUserCreationTimestamp;
    }
}
