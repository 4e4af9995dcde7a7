/*
 * Tests the analytics rules on their own singletons without starting the SDK. GoalsManager records
 * goals and counts them by session and property filter. A RuleBasedGoalManager built from an app
 * config samples each rule and sends its goal whenever the rule turns true. OfflineEventStore
 * writes full batches to encrypted files, reads them back, and deletes expired files, or all files
 * when built disabled. The helpers advance real time and the main looper's clock, and dispatch the
 * foreground broadcast that starts and stops sampling.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the analytics jobs, without a started SDK: goal counts, rule-based goals, the offline store. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    @Test
    public void goalCountsFilterBySessionAndAttributeAndOutliveTheSession() {
        GoalsManager goals = GoalsManager.getInstance();
        // Three purchase goals: one without properties, then amount 5 and amount 9; the filter
        // counts below are worked from these.
        goals.recordEvent("purchase", new HashMap<String, Object>(), "API");
        goals.recordEvent("purchase", Collections.<String, Object>singletonMap("amount", 5), "API");
        goals.recordEvent("purchase", Collections.<String, Object>singletonMap("amount", 9), "API");

        // The goal sent without properties has no amount: it matches no filter, and the count goes on past it.
        assertEquals(1, goals.countValidGoalAtts("purchase", "any", "amount", "==", "5"));
        // Worked: != 5 and > 6 each match only amount 9, and < 6 matches only amount 5, so each
        // count is 1.
        assertEquals(1, goals.countValidGoalAtts("purchase", "any", "amount", "!=", "5"));
        assertEquals(1, goals.countValidGoalAtts("purchase", "any", "amount", ">", "6"));
        assertEquals(1, goals.countValidGoalAtts("purchase", "any", "amount", "<", "6"));
        // With no property filter, all three goals count for the current session and none for a
        // previous one yet.
        assertEquals(3, goals.countValidGoalAtts("purchase", "current", null, null, null));
        assertEquals(0, goals.countValidGoalAtts("purchase", "previous", null, null, null));

        // Resetting both singletons starts a new session; the same three goals must now count as
        // previous and none as current.
        SessionData.resetInstance();
        GoalsManager.reset();
        assertEquals(0, GoalsManager.getInstance().countValidGoalAtts("purchase", "current", null, null, null));
        assertEquals(3, GoalsManager.getInstance().countValidGoalAtts("purchase", "previous", null, null, null));
    }

    @Test
    public void ruleGoalIsSentOnEachRiseOfItsRuleAndNotWhileTheAppIsInBackground() throws Exception {
        // Two send_goal actions: gold-plan fires when APP(plan) is 'gold' and sends plan as an
        // attribute, and silver-plan fires on 'silver' with no attributes. The test takes them
        // from rules.rules by position in that order.
        JSONObject app = new JSONObject().put("enabled", true).put("__ctx__", new JSONObject().put("app", new JSONObject()
                .put("elements", new JSONObject()).put("attributes", new JSONArray())
                .put("actions", new JSONArray().put(new JSONObject().put("type", "send_goal").put("goal_id", "gold-plan")
                        .put("expression", "APP(plan) == 'gold'").put("attributes", new JSONObject().put("plan", "APP(plan)")))
                        .put(new JSONObject().put("type", "send_goal").put("goal_id", "silver-plan").put("expression", "APP(plan) == 'silver'")))));
        RuleBasedGoalManager rules = new RuleBasedGoalManager(new AppConfig(app));
        RuleBasedGoal rule = rules.rules.get(0);
        // The session's user attributes, where APP(plan) in the expressions is expected to find
        // the value put here.
        UserAttributes user = SessionData.getInstance().getPromotions();

        user.put("plan", "gold");
        sampledAs(rule, true);
        assertEquals(1, GoalsManager.getInstance().getGoalCount("gold-plan"));
        passTime();
        assertEquals("sent once while the rule holds", 1, GoalsManager.getInstance().getGoalCount("gold-plan"));
        user.put("plan", "silver");
        // The rule must first drop to false so that a later 'gold' counts as a new rise; that is
        // why the count reaches 2 only after the silver step.
        sampledAs(rule, false);
        // a goal with no attributes is sent too
        sampledAs(rules.rules.get(1), true);
        assertEquals(1, GoalsManager.getInstance().getGoalCount("silver-plan"));
        user.put("plan", "gold");
        sampledAs(rule, true);
        assertEquals(2, GoalsManager.getInstance().getGoalCount("gold-plan"));

        // In the background sampling stops, so the rule keeps its last satisfied result even
        // though plan is now silver.
        foreground(rules, false);
        user.put("plan", "silver");
        passTime();
        assertTrue("no sampling in background", rule.isSatisfied());
        // Back in the foreground the rule is sampled false and then true again: a third rise, and
        // a third gold-plan goal.
        foreground(rules, true);
        sampledAs(rule, false);
        user.put("plan", "gold");
        sampledAs(rule, true);
        assertEquals(3, GoalsManager.getInstance().getGoalCount("gold-plan"));
    }

    @Test
    public void storeWritesFullBatchesEncryptedAndDropsExpiredFilesAndAllWhenDisabled() throws Exception {
        OfflineEventStore store = new OfflineEventStore(3, 5, 2);
        File dir = new File(OfflineEventStore.eventsPath);
        store.addEvent(new JSONObject().put("type", "goal").put("goal_id", "first"));
        SdkTestSupport.settle();
        // With only one event added, the directory is either absent or empty until a second event
        // completes the batch.
        assertFalse("half a batch stays in memory", dir.exists() && dir.list().length > 0);
        store.addEvent(new JSONObject().put("type", "goal").put("goal_id", "second"));
        SdkTestSupport.waitFor("a stored batch", () -> dir.list() != null && dir.list().length == 1);
        File stored = dir.listFiles()[0];
        // The file holds the batch encrypted, so the plain goal id must not appear in its bytes.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("first"));
        // readOldestEvents decrypts the oldest file; the events come back in insertion order, and
        // the second is expected to carry offline "1".
        JSONArray batch = store.readOldestEvents();
        assertEquals("first", batch.getJSONObject(0).getString("goal_id"));
        assertEquals("1", batch.getJSONObject(1).getString("offline"));

        // A file whose cipher text does not check out is not read back, and stays until it expires.
        JSONObject sealed = new JSONObject(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        // The file is JSON with an iv field; once the iv is replaced, the content no longer
        // decrypts and readOldestEvents returns null instead of throwing.
        Files.write(stored.toPath(), sealed.put("iv", "AAAAAAAAAAAAAAAA").toString().getBytes(StandardCharsets.UTF_8));
        assertNull(store.readOldestEvents());
        // The file is backdated by five days, and constructing a new store is expected to sweep
        // the directory and delete it.
        assertTrue(stored.setLastModified(System.currentTimeMillis() - Duration.ofDays(5).toMillis()));
        new OfflineEventStore(3, 5, 2);
        SdkTestSupport.waitFor("the expired file deleted", () -> !stored.exists());

        // two batches stored within one second get a file each
        for (int i = 0; i < 4; i++) {
            store.addEvent(new JSONObject().put("type", "goal"));
        }
        SdkTestSupport.waitFor("two stored batches", () -> dir.list().length == 2);
        // A store built with 0 as its second argument is expected to delete every stored file, and
        // afterwards to write none, even for two events.
        OfflineEventStore disabled = new OfflineEventStore(3, 0, 2);
        SdkTestSupport.waitFor("all files deleted", () -> dir.list().length == 0);
        disabled.addEvent(new JSONObject().put("type", "goal"));
        disabled.addEvent(new JSONObject().put("type", "goal"));
        SdkTestSupport.settle();
        assertEquals(0, dir.list().length);
    }

    /** Moves the clock on until the rule was sampled with the given result, and the goal it sent (if any) was recorded. */
    private static void sampledAs(RuleBasedGoal rule, boolean satisfied) throws InterruptedException {
        // Up to 100 rounds, each with 20 ms of real sleep and 500 ms of main-looper time. The
        // sleep gives background threads time between looper advances, and the assert below fails
        // if the result never changes.
        for (int i = 0; i < 100 && rule.isSatisfied() != satisfied; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(satisfied, rule.isSatisfied());
        SdkTestSupport.settle();
    }

    /** Moves the clock on by a few sampling intervals. */
    private static void passTime() throws InterruptedException {
        // Ten rounds of 20 ms real time and 500 ms of looper time, so 5 s of looper time in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        SdkTestSupport.settle();
    }

    private static void foreground(RuleBasedGoalManager rules, boolean foreground) throws InterruptedException {
        Bundle bundle = new Bundle();
        // The same string serves as the broadcast action and the bundle key. The wait expects the
        // manager to hold a sampleTask only while the app is in the foreground.
        bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", foreground);
        EventBroadcaster.getInstance().dispatch("walkme.sdk.IS_APP_FOREGROUND", bundle);
        SdkTestSupport.waitFor("sampling " + (foreground ? "on" : "off"), () -> (rules.sampleTask != null) == foreground);
    }
}
