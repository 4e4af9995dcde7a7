/*
 * Time and session arithmetic for deciding when a stored promotion state is due again. Expiries
 * come from the app config, and deadlines from a stored timestamp plus an interval in days, weeks
 * or 30-day months. Session limits come from stored counters.
 */
package abbi.io.abbisdk;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class PeriodUtils {
    /**
     * Returns now plus the configured interval in days when the frequency type is "days". With no
     * config or another type it picks 1 to 5 days at random, since nextInt(5) gives 0 to 4 and 1
     * is added.
     */
    public static Long computeExpiry() {
        AppConfig appConfig = SdkController.getInstance().getAppData();
        int currDays;
        if (appConfig == null) {
            Random random = new Random();
            currDays = random.nextInt(5) + 1;
        } else if (appConfig.getMaybeFrequencyType() != null &&
            appConfig.getMaybeFrequencyType().equals("days")) {
            currDays = appConfig.getMaybeFrequencyInterval();
        } else {
            Random random = new Random();
            currDays = random.nextInt(5) + 1;
        }
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.DATE, currDays);
        return cal.getTime().getTime();
    }

    public static boolean isPeriodOver(Long lastTimestamp, int periodInterval, String periodUnit) {
        boolean result = false;
        long now = new Date().getTime();
        // an unknown unit keeps the deadline at 0, so the period counts as over
        long deadline = 0;
        switch (periodUnit) {
            case "months":
                // Example: 2 months from T gives T + 2 × 2,592,000,000 ms; the long literal keeps
                // the product from overflowing int.
                deadline = lastTimestamp + periodInterval * (30 * 24 * 60 * 60 * 1000L);
                break;
            case "weeks":
                deadline = lastTimestamp + periodInterval * (7 * 24 * 60 * 60 * 1000L);
                break;
            case "days":
                deadline = lastTimestamp + periodInterval * (24 * 60 * 60 * 1000L);
                break;
        }

        if (now >= deadline) {
            result = true;
        }

        return result;
    }

    public static boolean isMaybeDue(String campaignId) {
        TimedState state = AbbiPreferenceStore.getInstance().getPromotions().
            get(campaignId);
        Long lastTimestamp = state != null ? state.getTime() : null;
        String expectedState = state != null ? state.getState() : null;
        boolean result = false;
        long now = new Date().getTime();
        // Due only when the stored state is the maybe marker and its stored time has been reached;
        // a missing entry gives false.
        if (lastTimestamp != null &&
            expectedState != null && expectedState.equals("abbi://maybe") &&
            now >= lastTimestamp) {
            result = true;
        }
        return result;
    }

    public static boolean isPeriodPassed(String key, int interval, String unit) {
        // Defaults to true, so a missing record, an unrecognised unit or any exception (including
        // a null unit) counts as passed. Example for sessions: an interval of 3 passes at a
        // counter of 4 but not at 3.
        boolean result = true;
        try {
            if (normalizePeriodUnit(unit).equals("time")) {
                TimedState state = AbbiPreferenceStore.getInstance().getPromotions().
                    get(key);
                Long lastTimestamp = state != null ? state.getTime() : null;
                // A missing timestamp becomes 0, which puts the deadline near the epoch, so the
                // period is over.
                result = PeriodUtils.isPeriodOver(lastTimestamp != null ? lastTimestamp : 0, interval, unit);
            } else if (normalizePeriodUnit(unit).equals("session")) {
                Integer sessionCount = AbbiPreferenceStore.getInstance().getSessionCounters().get(key);
                result = sessionCount == null || sessionCount.intValue() > interval;
            }
        } catch (Exception e) {
            WalkMeLog.error("Failed to check if period passed " + e.getMessage());
        }
        return result;
    }

    public static String normalizePeriodUnit(String value) {
        switch (value) {
            case "months":
            case "days":
            case "weeks":
                return "time";
            case "sessions":
                return "session";
        }
        return value;
    }
}
