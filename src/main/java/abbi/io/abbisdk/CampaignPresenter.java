/*
 * Routes a click from a campaign, given as a string such as a custom-scheme link, to the matching
 * action. The actions are: open the app settings, open a linked or pending campaign, move slides
 * or walkthrough steps, close the keyboard, decode a custom payload, or open a plain URL in
 * another app. handleClick records the click, tests the prefixes in a fixed order, and then either
 * returns early or reports the click through PromotionClickListener.onClickHandled. Linked
 * campaigns are looked up and presented on a background thread. URLs are opened through an
 * ACTION_VIEW intent started from the application context, with a web fallback for store links.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionEvents;
import abbi.io.abbisdk.model.PromotionEvents.TriggerType;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class CampaignPresenter {

  /**
   * handleClick calls at most one of these callbacks for each click, and for slide moves or none
   * links it calls none of them.
   */
  public interface PromotionClickListener {
    void onPromotionOpened(String clickType);
    void onStepForward();
    void onStepBack();
    void onClickHandled(String clickType);
  }
  /**
   * clickType and earlyClickAdjustedTime are stored under the campaign id before any branch runs,
   * so they are kept even for clicks that do nothing else.
   */
  public static void handleClick(
    final long earlyClickAdjustedTime,
    final String clickType,
    final WMPromotionObject campaign,
    PromotionClickListener listener
  ) {
    // Outside the web state the click is counted as a call-to-action trigger; this runs before the
    // try block, so it happens even when later processing fails.
    if (!SdkStateManager.getInstance().isWebState()) {
      CtaTracker.getInstance().addTrigger(campaign.getPromotionId(), clickType);
    }

    try {
      // The connected promotion is cleared first, so every click detaches it whichever branch
      // follows.
      PromotionManager2.getInstance().setConnectedPromotion(null);

      final String campaignId = campaign.getPromotionId();

      PromotionManager2.getInstance().storeString(campaignId, clickType);
      PromotionManager2.getInstance().storeLong(campaignId, earlyClickAdjustedTime);

      // The tests are prefix matches and their order decides the branch; the step-back test must
      // come before the step test because every step-back link also starts with the step prefix.
      if (isSettingsUrl(clickType)) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Application application = ABBI.getApp();
        // Without an application the intent gets no package URI, yet it is still started if a
        // foreground activity exists.
        if (application != null) {
          intent.setData(
            Uri.parse("package:" + application.getPackageName())
          );
        }
        // The settings screen needs an activity to start from; with none in the foreground the
        // click is still reported as handled.
        Activity fg = SdkController.getInstance().getCurrentActivity();
        if (fg != null) {
          fg.startActivityForResult(intent, 0);
        }
      } else if (isPromotionUrl(clickType)) {
        // A launcher campaign marks the linked campaign as opened from a launcher; any other
        // source counts as a linked promotion.
        final TriggerType triggerType = campaign.isLauncher() ? PromotionEvents.TriggerType.LAUNCHER : PromotionEvents.TriggerType.LINKED_PROMOTION;
        listener.onPromotionOpened(clickType);
        handleLinkedPromotion(
          clickType,
          triggerType,
          campaignId,
          campaign.getCls() != null ? campaign.getCls().getDisplayName() : ""
        );
        // Returning here skips onClickHandled, since onPromotionOpened has already told the
        // listener.
        return;
      } else if (isNextSlideUrl(clickType)) {
        Bundle bundle = new Bundle();
        bundle.putString("Slide", "Next");
        // Slide moves are broadcast as an event with a Slide entry of Next or Previous instead of
        // going through the listener.
        EventBroadcaster.getInstance().dispatch("walkme.sdk.NAVIGATE_BUTTON_PRESSED", bundle);
        return;
      } else if (isPreviousSlideUrl(clickType)) {
        Bundle bundle = new Bundle();
        bundle.putString("Slide", "Previous");
        EventBroadcaster.getInstance().dispatch("walkme.sdk.NAVIGATE_BUTTON_PRESSED", bundle);
        return;
      } else if (isSafeStartUrl(clickType)) {
        // Unlike a linked promotion, a safe start link falls through to onClickHandled after the
        // campaign context is set.
        handlePendingPromotion(
          clickType,
          PromotionEvents.TriggerType.SAFE_START,
          campaignId,
          campaign.getCls() != null ? campaign.getCls().getDisplayName() : ""
        );
      } else if (isWtStepPrevUrl(clickType)) {
        listener.onStepBack();
        return;
      } else if (isWtStepUrl(clickType)) {
        listener.onStepForward();
        return;
      } else if (isSubmitUrl(clickType) || isCancelUrl(clickType)) {
        // do nothing
      } else if (isCloseUrl(clickType)) {
        // Close links only hide the keyboard here and then reach onClickHandled like any other
        // handled click.
        KeyboardVisibilityListener.forceCloseKeyboardDeferred();
      } else if (isNoneUrl(clickType)) {
        return;
      } else if (isCustomUrl(clickType)) {
        handleCustomUrl(clickType);
      } else {
        // Any other string is treated as a URL; it is lower-cased only for this parse, and the
        // original text is what gets opened.
        Uri logUri = Uri.parse(clickType.toLowerCase());
        if (logUri == null) {
          return;
        }
        openUrl(clickType, null); // open any other url with an external activity
      }

      // pass the click to whoever responded
      listener.onClickHandled(clickType);
    } catch (Exception error) {
      WalkMeLog.error(
        "Could not process clk. error: %s",
        error.getMessage()
      );
    }
  }

  /**
   * All these tests are case-sensitive prefix checks, so a differently cased scheme falls through
   * to the generic URL branch.
   */
  public static boolean isCancelUrl(String clickType) {
    return clickType.startsWith("abbi://cancel");
  }

  public static boolean isCloseUrl(String clickType) {
    return clickType.startsWith("abbi://close");
  }

  public static boolean isCustomUrl(String clickType) {
    return clickType.startsWith("abbi://custom");
  }

  public static boolean isNextSlideUrl(String clickType) {
    return clickType.startsWith("abbi://nextSlide");
  }

  public static boolean isWtStepUrl(String clickType) {
    return clickType.startsWith("abbi://wt/step");
  }

  public static boolean isNoneUrl(String clickType) {
    return clickType.startsWith("abbi://none");
  }

  public static boolean isPreviousSlideUrl(String clickType) {
    return clickType.startsWith("abbi://previousSlide");
  }

  public static boolean isWtStepPrevUrl(String clickType) {
    return clickType.startsWith("abbi://wt/step/prev");
  }

  public static boolean isPromotionUrl(String clickType){
    return clickType.startsWith("abbi://promotion");
  }

  public static boolean isSafeStartUrl(String clickType){
    return clickType.startsWith("abbi://safestart");
  }


  public static boolean isSettingsUrl(String clickType){
    return clickType.startsWith("abbi://settings");
  }

  public static boolean isSubmitUrl(String clickType){
    return clickType.startsWith("abbi://submit");
  }


  /**
   * Expects custom/ followed by Base64 JSON. The JSON gives url and, when
   * ctaInternalPackageEnabled is true, ctaInternalPackage, which falls back to the app's own
   * package name when missing or empty. Without a url key, optString yields an empty string and
   * openUrl does nothing. Errors are logged, not thrown.
   */
  public static void handleCustomUrl(String clickType) {
    try {
      String[] parts = clickType.split("custom/");
      if (parts.length > 1) {
        String encoded = parts[1];
        JSONObject data = ViewHelper.decodeBase64Json(encoded);
        String internalPackageName = "";
        if (data != null) {
          if (data.optBoolean("ctaInternalPackageEnabled", false)) {
            Application application = ABBI.getApp();
            if (application != null) {
              internalPackageName = data.optString("ctaInternalPackage", application.getPackageName());
              if (internalPackageName.isEmpty()) {
                internalPackageName = application.getPackageName();
              }
            }
          }
          openUrl(data.optString("url"), internalPackageName);
        }
      }
    } catch (Exception error) {
      WalkMeLog.error("Error: %s",error.getMessage());
    }
  }

  /**
   * Skipped in the browser state; otherwise the lookup and presentation run on a background
   * executor, so this method returns before the linked campaign appears.
   */
  public static void handleLinkedPromotion(final String clickType, final TriggerType triggerType, final String originPromotionId, final String originPromotionName) {
    if (SdkStateManager.getInstance().isBrowserState()) {
      WalkMeLog.debug("Do not handle linked promotion in edit state");
      return;
    }

    BackgroundExecutor.executeParallel(new Runnable() {
      @Override
      public void run() {
        try {
          String[] parts = clickType.split("promotion/");
          if (parts.length > 1) {
            String linkedPromotionId = parts[1];
            WMPromotionObject campaign = PromotionManager2.getInstance().getPromotion(linkedPromotionId);
            // In the web state the id is looked up in the promotion store instead, replacing the
            // first lookup's result.
            if (SdkStateManager.getInstance().isWebState()) {
              campaign = PromotionStore.getInstance().findPromotion(linkedPromotionId);
            }

            if (campaign == null) {
              WalkMeLog.error("Couldn't find promotion by id for linked promotion. click-type: %s", clickType);
              return;
            }
            WalkMeLog.info("Campaign %s was linked from campaign %s", linkedPromotionId, originPromotionId);
            // The linked campaign's event data records the origin id as label and the origin name
            // as subtitle, and its min interval grows by one on every link.
            campaign.getPromotionEventsData().setLabel(originPromotionId);
            campaign.getPromotionEventsData().setSubtitle(originPromotionName);
            campaign.getPromotionEventsData().setMinInterval(campaign.getPromotionEventsData().getMinInterval() + 1);
            KeyboardVisibilityListener.forceCloseKeyboardDeferred();
            PromotionManager3 promotionManager = PromotionManager3.getInstance();
            // The running campaign is stopped and promotions are disallowed before the linked one
            // is presented.
            promotionManager.stopCurrentCampaign();
            PromotionManager2.getInstance().setPromoAllowed(false);
            promotionManager.presentCampaign(
              campaign,
              triggerType
            );
          }
        } catch (Exception error) {
          WalkMeLog.error(error.toString());
        }
      }
    });
  }


  /**
   * Null or empty URLs are ignored. NEW_TASK is required because the intent is started from the
   * application context, not an activity; a non-empty package pins the target app.
   */
  public static void openUrl(String url, String internalPackageName) {
    if (TextUtils.isEmpty(url)) {
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

      if (internalPackageName != null && !internalPackageName.isEmpty()) {
        intent.setPackage(internalPackageName);
      }
      Application application = ABBI.getApp();
      if (application != null) {
        application.startActivity(intent);
      }
    } catch (ActivityNotFoundException anfe) {
      WalkMeLog.debug(
        "ActivityNotFoundException. message: %s. stacktrace: %s",
        anfe.getMessage(),
        anfe.getStackTrace()
      );

      if (url.startsWith("market://")) {
        if (url.startsWith("market://details")) {
          url = url.replace("market://", "http://play.google.com/store/apps/");
        }
        if (url.startsWith("market://search")) {
          url = url.replace("market://", "http://play.google.com/store/");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Application application = ABBI.getApp();
        if (application != null) {
          application.startActivity(intent);
        }
      }
    }
  }

  /**
   * SafeStartAction parses the link and its extra parameters; without a promotion id nothing
   * happens. Otherwise the optional deep link is opened first, then the campaign context is set
   * with the target id, trigger, origin id, origin name and step id. Failures are logged at debug
   * level only.
   */
  public static void handlePendingPromotion(final String action,
                                             final TriggerType triggerType,
                                             final String originPromotionId,
                                             final String originPromotionName) {
    //in pending action for example deep link to web page => open implicit browser intent.
    try {
      // parse the url to support additional params
      SafeStartAction url = new SafeStartAction(action);

      if (url.getPromotionId() != null) {
        // deep links may be empty
        String deepLink = url.getUrl();
        String ctaInternalPackage = url.getCtaInternalPackage();
        if (!TextUtils.isEmpty(deepLink)) {
          openUrl(deepLink, ctaInternalPackage);
        }
        WalkMeLog.info("Campaign %s was linked from campaign %s with deep link %s", url.getPromotionId(), originPromotionId, url.getUrl());
        PromotionManager3.getInstance().setCampaignContext(url.getPromotionId(), triggerType, originPromotionId, originPromotionName, url.getStepId());
      }

    } catch (Exception error) {
      WalkMeLog.debug(
        "ERR handlePendingPromotionAction. message: %s. stacktrace: %s",
        error.getMessage(),
        error.getStackTrace()
      );
    }

  }

}
