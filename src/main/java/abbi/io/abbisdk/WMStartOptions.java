/*
 * Collects the SDK start options before start is called: key, secret and either an Activity or an
 * Application, plus optional settings made through setters. Context objects and listeners are held
 * weakly, so the options don't keep them alive, and their getters return null once they are
 * collected; the caller must keep them referenced until start reads them. The Boolean and Long
 * settings stay null until set, so null means "not set", which is distinct from an explicit false
 * or value.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * All configuration and options for SDK start, must be created before SDK start call
 */
public class WMStartOptions {

    private WeakReference<Activity> mActivity;
    private WeakReference<WMListeners.WMAnalyticsListener> mAnalyticsListener;
    private WeakReference<Application> mApp;
    private String mAppKey;
    private String mAppSecret;
    private ABBIFlags mApplicationType;
    private Boolean mIsAutomationEnabled;
    private WeakReference<ABBI.WMCampaignInfoListener> mCampaignInfoListener;
    private List<String> mEventFilters;
    private String mLanguage;
    private Boolean mIsPowerModeEnabled;
    private WMProxyOptionMode mProxyGatewayMode;
    private String mProxyGatewayURL;
    private String mSelfHostedURL;
    private boolean mAcceptSelfSignedCertificate;
    private Long mSessionTimeout;
    private String mUserId;

    /**
     * Activity-based options: mApp stays unset, so getApp returns null. The proxy mode defaults to
     * all, and self-signed certificates are rejected unless enabled.
     */
    public WMStartOptions(String appKey, String appSecret, Activity activity) {
        mProxyGatewayMode = WMProxyOptionMode.WM_PROXY_OPTION_MODE_ALL;
        mIsAutomationEnabled = null;
        mIsPowerModeEnabled = null;
        mSessionTimeout = null;
        mAcceptSelfSignedCertificate = false;
        mAppKey = appKey;
        mAppSecret = appSecret;
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Application-based variant with the same defaults; getActivity returns null.
     */
    public WMStartOptions(String appKey, String appSecret, Application application) {
        mProxyGatewayMode = WMProxyOptionMode.WM_PROXY_OPTION_MODE_ALL;
        mIsAutomationEnabled = null;
        mIsPowerModeEnabled = null;
        mSessionTimeout = null;
        mAcceptSelfSignedCertificate = false;
        mAppKey = appKey;
        mAppSecret = appSecret;
        mApp = new WeakReference<Application>(application);
    }

    public Activity getActivity() {
        // Null covers both cases: options built without an Activity and an Activity that has
        // already been collected.
        WeakReference<Activity> weakReference = this.mActivity;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    public WMListeners.WMAnalyticsListener getAnalyticsListener() {
        WeakReference<WMListeners.WMAnalyticsListener> weakReference = this.mAnalyticsListener;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    public Application getApp() {
        WeakReference<Application> weakReference = this.mApp;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    public String getAppKey() {
        return this.mAppKey;
    }

    public String getAppSecret() {
        return this.mAppSecret;
    }

    public ABBIFlags getApplicationType() {
        return this.mApplicationType;
    }

    public Boolean getAutomationEnabled() {
        return this.mIsAutomationEnabled;
    }

    public ABBI.WMCampaignInfoListener getCampaignInfoListener() {
        WeakReference<ABBI.WMCampaignInfoListener> weakReference = this.mCampaignInfoListener;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    public List<String> getEventFilters() {
        return this.mEventFilters;
    }

    public String getLanguage() {
        return this.mLanguage;
    }

    public WMProxyOptionMode getProxyGatewayMode() {
        return mProxyGatewayMode;
    }

    public String getProxyGatewayURL() {
        return this.mProxyGatewayURL;
    }

    public String getSelfHostedURL() {
        return this.mSelfHostedURL;
    }

    /**
     * Null when setSessionTimeout was never called.
     */
    public Long getSessionTimeout() {
        return this.mSessionTimeout;
    }

    public String getUserId() {
        return this.mUserId;
    }

    public Boolean isPowerModeEnabled() {
        return this.mIsPowerModeEnabled;
    }

    public void setAcceptSelfSignedCertificate(boolean z) {
        this.mAcceptSelfSignedCertificate = z;
    }

    public void setAnalyticsListener(WMListeners.WMAnalyticsListener wMAnalyticsListener) {
        this.mAnalyticsListener = new WeakReference<>(wMAnalyticsListener);
    }

    public void setApplicationType(ABBIFlags application_type) {
        this.mApplicationType = application_type;
    }

    public void setAutomationEnabled(boolean z) {
        // Boxed so that an explicit false stays distinct from the null "unset" state.
        this.mIsAutomationEnabled = Boolean.valueOf(z);
    }

    public void setCampaignInfoListener(ABBI.WMCampaignInfoListener campaignInfoListener) {
        // Held weakly: a listener passed as an anonymous object with no other strong reference can
        // be collected before start reads it.
        this.mCampaignInfoListener = new WeakReference<>(campaignInfoListener);
    }

    public void setEventFilters(List<String> list) {
        // Copies the list, so later changes by the caller don't reach the options; a null list
        // throws NullPointerException.
        this.mEventFilters = new ArrayList(list);
    }

    public void setLanguage(String str) {
        this.mLanguage = str;
    }

    public void setPowerModeEnabled(boolean z) {
        this.mIsPowerModeEnabled = Boolean.valueOf(z);
    }

    /**
     * Replaces the WM_PROXY_OPTION_MODE_ALL default; null is stored as given.
     */
    public void setProxyGatewayMode(WMProxyOptionMode wMProxyOptionMode) {
        this.mProxyGatewayMode = wMProxyOptionMode;
    }

    public void setProxyGatewayURL(String str) {
        this.mProxyGatewayURL = str;
    }

    public void setSelfHostedURL(String str) {
        this.mSelfHostedURL = str;
    }

    /**
     * The timeout is stored as given, with no unit or range applied here.
     */
    public void setSessionTimeout(long time) {
        this.mSessionTimeout = Long.valueOf(time);
    }

    public void setUserId(String str) {
        this.mUserId = str;
    }

    /**
     * False unless setAcceptSelfSignedCertificate(true) was called.
     */
    public boolean shouldAcceptSelfSignedCertificate() {
        return this.mAcceptSelfSignedCertificate;
    }

}
