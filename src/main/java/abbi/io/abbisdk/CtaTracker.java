package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Records triggered CTA keys per session. The sets are persisted only when the configuration
 * enables CTA storage.
 */
public class CtaTracker {

    public static String CTA_MANAGER_KEY = "CTA_MANAGER";
    public static String CTA_TRIGGERED_CURRENT_SESSION_KEY = "CTA_TRIGGERED_CURRENT_SESSION";
    public static String CTA_TRIGGERED_PREVIOUS_SESSION_KEY = "CTA_TRIGGERED_PREVIOUS_SESSION";

    public Set<String> previousSessionTriggers = new HashSet<>();
    public Set<String> currentSessionTriggers = new HashSet<>();
    public static CtaTracker instance;
    public boolean enabled = true;

    public static CtaTracker getInstance() {
        if(instance == null) {
            instance = new CtaTracker();
        }

        return instance;
    }

    /**
     * Parses a set's toString form back into a set. For example, "[a,1, b,2]" yields {"a,1",
     * "b,2"}. An element containing ", " would be split in two, and input shorter than two
     * characters is logged and gives an empty set.
     */
    public final HashSet<String> toStringSet(Object obj) {
        try {
            String content = obj.toString().substring(1, obj.toString().length() - 1);
            if (!TextUtils.isEmpty(content)) {
                String[] tokens = content.split(", ");
                return new HashSet<>(Arrays.asList(tokens));
            }
        } catch (Exception ex) {
            WalkMeLog.error("failed to convert Object to hashSet " + ex.getMessage());
        }

        return new HashSet<>();
    }

    public CtaTracker() {
        try {
            // With no configuration, enabled stays true but nothing is loaded from storage.
            AppConfig conf = SessionData.getInstance().getConfiguration();
            if(conf != null) {
                this.enabled = conf.isCtaStorageEnabled();
                if(this.enabled) {
                    Object prevSessionSet = AbbiPreferenceStore.getInstance().getUserValue(CTA_MANAGER_KEY, CTA_TRIGGERED_PREVIOUS_SESSION_KEY);
                    if (prevSessionSet != null) {
                        previousSessionTriggers = toStringSet(prevSessionSet);
                    }

                    Object curSessionSet = AbbiPreferenceStore.getInstance().getUserValue(CTA_MANAGER_KEY, CTA_TRIGGERED_CURRENT_SESSION_KEY);
                    if (curSessionSet != null) {
                        currentSessionTriggers = toStringSet(curSessionSet);
                    }
                }
            }
        } catch (Exception ex) {
           WalkMeLog.error(ex.getMessage());
        }
    }

    /**
     * @param segmentationId The CTA which was triggered
     */
    public void addTrigger(String  segmentationId, String captureId) {
        try {
            //save this value also in preferences
            final String finalKeyName = String.format("%s,%s", segmentationId, captureId);
            // A second "segmentationId,ANY" entry lets a lookup match the segment regardless of
            // the capture.
            final String finalKeyNameAny = String.format("%s,%s", segmentationId, "ANY");
            // The trigger is still recorded in memory when storage is disabled.
            currentSessionTriggers.add(finalKeyName);
            currentSessionTriggers.add(finalKeyNameAny);
            if (enabled)
                AbbiPreferenceStore.getInstance().setValue(CTA_MANAGER_KEY, CTA_TRIGGERED_CURRENT_SESSION_KEY, currentSessionTriggers);

        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    /**
     * Only checks if the filter is in the Current Session collection
     * @param segmentationId The CTA condition which was triggered
     * @return true if a matching target was found
     */
    public boolean isTriggeredCurrentSession(String segmentationId) {
        // Expects the full stored key, such as "seg,cap" or "seg,ANY", not a bare id.
        return ((currentSessionTriggers != null) && currentSessionTriggers.contains(segmentationId));
    }

    /**
     * removes the triggers from current session
     */
    public void endSession() {
        // The current triggers move into the previous-session set, which only grows; both sets are
        // then saved.
        if (currentSessionTriggers != null) {
            //carry over all current session triggers to previous session
            previousSessionTriggers.addAll(currentSessionTriggers);
            currentSessionTriggers.clear();
        }

        if (enabled) {
            AbbiPreferenceStore.getInstance().setValue(CTA_MANAGER_KEY, CTA_TRIGGERED_CURRENT_SESSION_KEY, currentSessionTriggers);
            AbbiPreferenceStore.getInstance().setValue(CTA_MANAGER_KEY, CTA_TRIGGERED_PREVIOUS_SESSION_KEY, previousSessionTriggers);
        }
    }

    /**
     * Only checks if the filter is in the Previous Session collection
     * @param segmentationId The CTA condition which was triggered
     * @return true if a matching target was found
     */
    public boolean isTriggeredPreviousSession(String segmentationId) {
        return ((previousSessionTriggers != null) && previousSessionTriggers.contains(segmentationId));
    }


    /**
     * gets the triggered targets for the provided capture id from storage. if there are multiple entries with the same
     * capture id, all will be returned.
     * @param captureId Capture Id to search for
     * @return list of the triggered targets
     */
    public ArrayList<String> getTriggeredTargets(String captureId) {
        ArrayList<String> targetList = new ArrayList<>();
        // Only the previous-session set is searched, and the prefix test runs against the leading
        // segment part of each key. The "ANY" duplicates are skipped, so each real second token is
        // returned once.
        for (String segKey : previousSessionTriggers) {
            if (segKey.startsWith(captureId + ",")) {
                String[] tokens = segKey.split(",");
                if(tokens.length > 1) {
                    if(tokens[1].equals("ANY")) {
                        //if conditonId is ANY, get another entry, this is a duplicate
                        continue;
                    }

                    targetList.add(tokens[1]);
                }
            }
        }

        return targetList;
    }
}
