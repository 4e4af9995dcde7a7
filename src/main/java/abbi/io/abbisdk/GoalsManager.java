/*
 * Keeps a persistent record of goal events, grouped by goal name, and links those events to
 * onboarding checklists. recordEvent first reports the goal to analytics. It then appends an event
 * holding the trigger, time, session id and optional data to the in-memory JSON, writes the whole
 * JSON back to the preference store and calls triggerObGoals. That method finds every promotion
 * whose goal map names the goal, and sendObGoalEvent marks each matching item once, updates the
 * promotion's completion attribute and reports the item. The counting methods read the same
 * in-memory JSON, filtered by session and optionally by one data attribute.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalsManager {

    /**
     * Single shared instance, built lazily by getInstance. It is volatile so that the unlocked
     * first read sees a fully built object.
     */
    public volatile static GoalsManager instance;
    /**
     * Preference group that holds both the serialized goal JSON, under the "GOALS" entry, and the
     * saved goal value of each onboarding item, under its goal key.
     */
    public static String storageKey = "GOALS_MANAGER";
    public static String timestampKey = "timestamp";
    public static String sessionIdKey = "session_id";
    public static String dataKey = "data";
    public static String triggerKey = "trigger";

    /**
     * Maps each goal name to a JSON array of recorded events. It stays null when the stored text
     * cannot be parsed, and every method then treats it as holding no goals.
     */
    public JSONObject goals;

    public static final Object lock = new Object();

    public GoalsManager() {
        // Loads what saveGoals last wrote. Any value that is not a String, including a missing
        // value, starts an empty record.
        Object goalsValue = AbbiPreferenceStore.getInstance().getUserValue(storageKey, "GOALS");
        try {
            if (goalsValue instanceof String) {
                goals = new JSONObject((String) goalsValue);
            } else {
                goals = new JSONObject();
            }
        } catch (Exception e) {
            // A parse failure leaves goals null. Recorded events are then still reported and still
            // trigger onboarding goals, but they are not kept.
            WalkMeLog.error("" + e.getMessage());
        }
    }

    public static GoalsManager getInstance() {
        GoalsManager value = instance;

        // Checks again under the lock, so two threads that both pass the first null check build
        // only one instance.
        if (value == null) {
            synchronized (lock) {
                value = instance;
                if (value == null) {
                    value = new GoalsManager();
                    instance = value;
                }
            }
        }
        return value;
    }

    public static void reset() {
        // Builds the replacement at once, which reads the goals from the preference store again.
        instance = null;
        getInstance();
    }

    /**
     * Counts the recorded goal events that match the given filters.
     *
     * @param name      The name of the goal
     * @param time      possible values: current, previous, any
     *                  current - count for the current session
     *                  previous - count for all but the current session
     *                  any - count for all sessions
     * @param propKey   (optional) key of the attribute inside the goal data
     * @param sign      (optional) comparison sign: == != > <
     * @param propValue (optional) value to compare the attribute with
     * @return Integer with the count of valid goals by the specifics filter.
     * If goal_name was not found at all expect size to be 0
     */
    public int countValidGoalAtts(String name, String time,
                                  String propKey, String sign, String propValue) {
        int goalsScore = 0;
        try {

            JSONArray timeFiltered = new JSONArray();
            // A time value that matches no case keeps the empty array, so the count ends as 0. A
            // null time throws inside the try and also yields 0.
            switch (time) {
                case "current":
                    timeFiltered = getGoalsForSession(name, true);
                    if (timeFiltered == null) return 0;
                    break;
                case "previous":
                    timeFiltered = getGoalsForSession(name, false);
                    if (timeFiltered == null) return 0;
                    break;
                case "any":
                    timeFiltered = this.goals == null ? null : this.goals.optJSONArray(name);
                    if (timeFiltered == null) return 0;
                    break;
            }

            // Unless all three filter parts are given, every event in the time window counts; for
            // example, 4 events in this session give 4.
            if (sign == null || propKey == null || propValue == null)
                return timeFiltered.length();


            for (int i = 0; i < timeFiltered.length(); i++) {
                JSONObject element = (JSONObject) timeFiltered.get(i);
                // Events recorded with empty goalData have no data object, and so no attribute.
                JSONObject data = element.optJSONObject("data");
                String value = data == null ? "" : data.optString(propKey, "");

                // Events that lack the attribute, or hold an empty value for it, are skipped for
                // every sign. So "!=" only counts events that carry some other value.
                if (TextUtils.isEmpty(value))
                    continue;

                // Equality and inequality compare the raw strings, so "7" and "07" are different
                // values.
                if (sign.equals("==") && value.equals(propValue))
                    goalsScore++;
                if (sign.equals("!=") && !value.equals(propValue))
                    goalsScore++;

                // if compared values are numeric then we want to count the attribute as valid
                // if its greater than (>) or less than (<) values provided in the goal attributes
                if (ViewHelper.isNumeric("" + value) && ViewHelper.isNumeric("" + propValue)) {
                    // Ordering compares the values as ints. For example, value "12" with sign ">"
                    // and propValue "10" counts, while "9" does not.
                    if (sign.equals(">") && Integer.parseInt(value) > Integer.parseInt(propValue))
                        goalsScore++;
                    if (sign.equals("<") && Integer.parseInt(value) < Integer.parseInt(propValue))
                        goalsScore++;
                }
            }

        } catch (Exception e) {
            WalkMeLog.error("Failed to get validGoalAtts " + e.getMessage());
        }
        return goalsScore;
    }


    /**
     * Get all goals for the current or previous sessions.
     *
     * @param goalName           string goal name
     * @param currentSessionOnly true for the current session, false for all other sessions
     * @return JSONArray of goals
     */
    public JSONArray getGoalsForSession(String goalName, boolean currentSessionOnly) {
        JSONArray goalsForSession = new JSONArray();

        try {
            if (this.goals != null) {
                JSONArray goalEvents = this.goals.optJSONArray(goalName);
                if (goalEvents != null) {

                    for (int i = 0; i < goalEvents.length(); i++) {
                        JSONObject goalEvent = (JSONObject) goalEvents.get(i);

                        // Splits the events by comparing each stored session_id with the current
                        // session id: true keeps the matching events and false keeps all the
                        // others.
                        if ((currentSessionOnly && goalEvent.optString(sessionIdKey).equals(SessionData.getInstance().getSessionId())) ||
                                (!currentSessionOnly && !goalEvent.optString(sessionIdKey).equals(SessionData.getInstance().getSessionId()))) {
                            goalsForSession.put(goalEvent);
                        }
                    }

                }
            }
        } catch (Exception e) {
            WalkMeLog.error("" + e.getMessage());
        }
        return goalsForSession;
    }


    /////////////// ONBOARDING //////////////////

    public final void triggerObGoals(String goalName) {
        try {

            // Each key of the promo map is one promotion's goal map, from item goal key to goal
            // name, and its value is that promotion's id.
            Map<Map<String, String>, String> obMap = PromotionManager2.getInstance().getPromoMap();
            for (Map<String, String> goalsMap : obMap.keySet()) {

                String promoId = obMap.get(goalsMap);
                // Skips promotions that have no id, or none of whose items wait for this goal.
                if (TextUtils.isEmpty(promoId) || goalsMap.containsValue(goalName) == false)
                    continue;


                // Several items of one promotion may name the same goal, and each one gets its own
                // event; for example, items a and b both mapped to "signup" give two calls.
                for (String goalKey : goalsMap.keySet()) {
                    if (goalsMap.get(goalKey) != null && goalsMap.get(goalKey).equals(goalName))
                        sendObGoalEvent(promoId, goalName, goalKey);
                }

            }
        } catch (Exception e) {
            WalkMeLog.error("failed to add OB goal event " + e.getMessage());
        }
    }

    public void sendObGoalEvent(String promoID, String goalValue, String goalKey) {
        try {

            AbbiPreferenceStore preferenceStore = AbbiPreferenceStore.getInstance();
            // An item already stored with this goal value was reported before, so reaching the
            // goal again sends nothing.
            String savedGoal = preferenceStore.getUserString(GoalsManager.storageKey, goalKey);
            if (!TextUtils.isEmpty(savedGoal) && savedGoal.equals(goalValue))
                return;

            // Saving before the percentage is computed makes the new item count as completed. For
            // example, with 1 of 4 items done before this call, the attribute becomes 50.
            preferenceStore.setValue(GoalsManager.storageKey, goalKey, (Object) goalValue);
            ABBI.setUserAttribute("oblist_" + promoID, getCompletionPercentage(promoID));

            AnalyticsManager.getInstance().sendOnboardingItemCompleted(goalValue, promoID, goalKey);

        } catch (Exception e) {
            WalkMeLog.error("failed to send OB goal event " + e.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent calls do not interleave their read, append and put on the
     * shared goals JSON, or the save that follows.
     */
    public synchronized void recordEvent(String goalName, Map<String, Object> goalData, String cta) {
        try {
            // Analytics receive the goal before anything is stored locally, so they get it even
            // when the local record is unavailable.
            AnalyticsManager.getInstance().sendGoalReached(goalName, new JSONObject(goalData), cta);
            JSONObject goal = new JSONObject();

            goal.put(triggerKey, cta);
            goal.put(timestampKey, System.currentTimeMillis()); // ms
            goal.put(sessionIdKey, SessionData.getInstance().getSessionId());

            JSONObject data = null;
            if (goalData.size() > 0) {
                data = new JSONObject();
                for (String key : goalData.keySet()) {
                    data.put(key, goalData.get(key));
                }
            }

            goal.put(dataKey, data);

            if (this.goals != null) {
                JSONArray existingGoals = new JSONArray();
                // Appends to this goal's existing array, or starts a new array for the goal's
                // first event.
                if (this.goals.optJSONArray(goalName) != null)
                    existingGoals = this.goals.optJSONArray(goalName);

                existingGoals.put(goal);
                this.goals.put(goalName, existingGoals);
            }

            // The full goal JSON is rewritten on every event. After that, any onboarding items
            // waiting for this goal are updated.
            saveGoals();
            triggerObGoals(goalName);
        } catch (Exception e) {
            WalkMeLog.error("" + e.getMessage());
        }
    }

    /**
     * Counts the events of every session with no filter, the same result as countValidGoalAtts
     * with time "any" and no attribute filter.
     */
    public int getGoalCount(String goalName) {
        try {
            if (this.goals != null) {
                JSONArray goals = this.goals.optJSONArray(goalName);
                if (goals != null)
                    return goals.length();
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return 0;
    }

    public int getCompletionPercentage(String promoIdToCheck) {
        try {

            Map<Map<String, String>, String> map2 = PromotionManager2.getInstance().getPromoMap();
            for (Map<String, String> map : map2.keySet()) {

                // Only the first goal map whose promotion id matches is used.
                if (map2.get(map) == null || !map2.get(map).equals(promoIdToCheck))
                    continue;


                int itemsCount = map.size();
                int itemsViewed = 0;

                AbbiPreferenceStore preferenceStore = AbbiPreferenceStore.getInstance();

                Iterator<String> iterator = map.keySet().iterator();
                while (iterator.hasNext()) {
                    String goalKey = iterator.next();
                    String savedGoal = preferenceStore.getUserString(GoalsManager.storageKey, goalKey);
                    // An item counts as done when any non-empty value was saved under its goal
                    // key, not only its own goal name.
                    if (!TextUtils.isEmpty(savedGoal))
                        itemsViewed++;
                }

                // The int cast truncates: 2 of 3 items gives 66.66 and returns 66. An empty goal
                // map gives 0/0, which is NaN and casts to 0.
                float completionRate = 100f * itemsViewed / itemsCount; // 0-100
                return (int) completionRate;
            }

        } catch (Exception e) {
            WalkMeLog.error("failed to countPercentage " + e.getMessage());
        }
        // Returns 0 when no promotion matches or when anything fails.
        return 0;
    }

    /**
     * Writes the whole record as one string, in the form the constructor parses back.
     */
    public final void saveGoals() {
        try {
            if (goals != null)
                AbbiPreferenceStore.getInstance().setValue(storageKey, "GOALS", (Object) goals.toString());
        } catch (Exception e) {
            WalkMeLog.error("" + e.getMessage());
        }
    }
}
