/*
 * Holds image URLs, each computed once when the class loads by appending a file name to one of two
 * server bases. Files sit either at the root of a base or under android/ followed by the platform
 * name. Static initializers run in textual order, so the two base fields declared first are read
 * by every later field, and the static block runs between its neighbours.
 */
package abbi.io.abbisdk;

public class ImageUrls {
    /**
     * Base for the later group of fields, taken from ServerClient.getSdkAssetsUrl; it must stay
     * declared before them, since a static field cannot be read by simple name before its
     * declaration.
     */
    public static String baseUrl = ServerClient.getSdkAssetsUrl();
    /**
     * Base for the first group of fields, taken from ServerClient.getAssetsUrl. Assigning a new
     * value later changes no derived field, because those were concatenated once at class load.
     */
    public static String assetBaseUrl = ServerClient.getAssetsUrl();
    /**
     * Root-level asset names: the file name is appended with no separator, so any slash between
     * base and name has to come from the base itself.
     */
    public static String walkmeLogo = assetBaseUrl + "walkme_logo.png";
    public static String captureElement = assetBaseUrl + "capture_element.png";
    public static String previewIcon = assetBaseUrl + "preview_icon.png";
    public static String simulateIcon = assetBaseUrl + "simulate_icon.png";
    /**
     * Root assets like this one carry no platform segment, so every platform name resolves to the
     * same file.
     */
    public static String checkmark = assetBaseUrl + "checkmark.png";
    public static String airplaneBlue = assetBaseUrl + "airplane-blue.png";
    public static String airplaneWhite = assetBaseUrl + "airplane-white.png";
    public static String arrowBack = assetBaseUrl + "arrow-back.png";
    public static String searchIcon = assetBaseUrl + "search-icon.png";
    /**
     * Platform-specific asset path: with an assetBaseUrl of A and a platform name of P this
     * becomes Aandroid/P/walkme_logo_title.png. getPlatformName is called again for each such
     * field.
     */
    public static String logoTitle = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/walkme_logo_title.png";
    public static String closeIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/close.png";
    public static String editIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/edit.png";
    public static String infoIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/info.png";
    public static String capturePlusIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/capture_plus.png";
    public static String elementStateIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/element_state.png";
    public static String visibleIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/visible.png";
    public static String invisibleIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/invisible.png";
    public static String captureRegionMarker = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/capture_region_marker.png";
    public static String captureRegionExpand = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/capture_region_expand.png";
    public static String captureRegionNarrow = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/capture_region_narrow.png";
    public static String cancelWhiteIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/cancel_white.png";
    public static String preciseIconActive = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/precise_icon_active.png";
    public static String preciseIconInactive = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/precise_icon_inactive.png";
    public static String captureRegionCancel = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/capture_region_cancel.png";
    public static String captureRegionConfirm = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/capture_region_confirm.png";
    public static String stopCaptureIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/stop_capture.png";
    public static String dockUpIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/dock_up.png";
    public static String dockDownIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/dock_down.png";
    public static String launcherIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/launcher.png";
    public static String shoutoutIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/shoutout.png";
    public static String surveyIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/survey.png";
    public static String walkthruIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/walkthru.png";
    public static String smartWalkthruIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/smart_walkthru.png";
    public static String filterListIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/ic_filter_list.png";
    public static String filterListActiveIcon = assetBaseUrl + "android/" + ViewUtils2.getPlatformName() + "/ic_filter_list_active.png";
    /**
     * A format pattern rather than a finished URL: String.format(rateStarPattern, 3) replaces %d
     * and yields a path ending in rate_3.png.
     */
    public static String rateStarPattern = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/rate_%d.png";
    /**
     * Same %d pattern for the filled star; formatting it with 5 yields a path ending in
     * rate_fill_5.png.
     */
    public static String rateFillStarPattern = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/rate_fill_%d.png";
    /**
     * The only field built on baseUrl that takes its file from the root rather than from the
     * android/platform folder.
     */
    public static String closeXIcon = baseUrl + "Xclose.png";
    /**
     * From here on the platform folder sits under baseUrl, not assetBaseUrl, so these paths
     * resolve against the SDK assets location.
     */
    public static String splitOutlinedIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/split_outlined.png";
    /**
     * Walkthrough step icons share the wt_ prefix; gotoStepIcon below is the one step icon in this
     * run without it.
     */
    public static String autoStepIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/wt_auto_step.png";
    public static String capturePendingStepIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/wt_capture_pending_step.png";
    public static String pendingStepIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/wt_pending_step.png";
    public static String popupStepIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/wt_popup_step.png";
    public static String recaptureStepIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/wt_recapture_step.png";
    public static String stepIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/wt_step.png";
    public static String waitforStepIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/wt_waitfor_step.png";
    public static String wdataStepIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/wt_wdata_step.png";
    public static String gotoStepIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/goto_step.png";
    public static String actionStepIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/wt_action_step.png";
    public static String exitPreviewIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/exit_preview.png";
    public static String refreshPreviewIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/refresh_preview.png";
    public static String languageIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/language.png";
    public static String previewAnotherIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/preview_another.png";
    public static String pwmMoreIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/pwm_more.png";
    public static String discardEditsIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/discard_edits.png";
    public static String saveEditsIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/save_edits.png";
    public static String editWtIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/edit_wt.png";
    public static String previewWtIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/preview_wt.png";
    public static String appInfoIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/app_info.png";
    public static String exitPowermodeIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/exit_powermode.png";
    public static String captureIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/capture.png";
    public static String capturedItemsIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/captured_items.png";
    /**
     * Distinct from previewIcon above: this one is preview.png in baseUrl's platform folder, while
     * previewIcon is preview_icon.png at the root of assetBaseUrl; simulateIcon2 differs from
     * simulateIcon in the same way.
     */
    public static String previewIcon2 = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/preview.png";
    public static String simulateIcon2 = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/simulate.png";
    public static String connectedLauncherIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/connected_launcher.png";
    public static String connectedShoutoutIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/connected_shoutout.png";
    public static String connectedSurveyIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/connected_survey.png";
    public static String connectedSwtIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/connected_swt.png";
    public static String connectedWtIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/connected_wt.png";
    /**
     * Background images for the connected types follow the matching icons and are named with a _bg
     * suffix.
     */
    public static String connectedShoutoutBg = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/connected_shoutout_bg.png";
    public static String connectedWtBg = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/connected_wt_bg.png";
    public static String connectedSwtBg = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/connected_swt_bg.png";
    public static String connectedSurveyBg = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/connected_survey_bg.png";
    public static String connectedLauncherBg = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/connected_launcher_bg.png";

    static {
        // the built URL is never stored
        new StringBuilder().append(baseUrl).append("android/").append(ViewUtils2.getPlatformName()).append("/navigate_mode.png");
    }

    /**
     * Initialized after the static block, in textual order; like every field here it is public and
     * not final, so other code can replace it after load.
     */
    public static String navigateIcon2 = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/navigate.png";
    public static String navigatingPwmIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/navigating_pwm.png";
    public static String capturingPwmIcon = baseUrl + "android/" + ViewUtils2.getPlatformName() + "/capturing_pwm.png";
}
