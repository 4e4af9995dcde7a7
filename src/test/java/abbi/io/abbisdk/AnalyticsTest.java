/*
 * Runs the SDK inside Robolectric against a StubServer whose app definition is edited once per
 * class to add a rule-based send_goal action. The single test starts the example activity and
 * waits for its first view_transition. It then installs a listener and an events filter, sets the
 * user id, attributes and screen, sends a goal, and checks both the posts the server recorded and
 * the strings the listener heard. lastPost reads the data of the newest matching post;
 * waitWhileTimePasses advances the main looper so that delayed work runs.
 */
package abbi.io.abbisdk;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The analytics jobs of a started SDK: goals sent by the app and by a rule, user id and attributes, the events filter and listener, the stop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class AnalyticsTest {

    /**
     * Shared by the class: started before all tests and stopped after them.
     */
    private static StubServer server;

    /** The stub data, with a rule-based goal in the app definition: "gold-plan" while the user attribute plan is 'gold'. */
    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkTestSupport.copyData();
        Path app = data.resolve("apps/example-app-secret.json");
        // The edit relies on the text "actions": [] appearing exactly so. Without it, the file is
        // written back unchanged and the rule-based part of the test times out.
        String json = new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replace("\"actions\": []",
                "\"actions\": [{\"type\": \"send_goal\", \"goal_id\": \"gold-plan\", \"expression\": \"APP(plan) == 'gold'\", \"attributes\": {\"plan\": \"APP(plan)\"}}]");
        Files.write(app, json.getBytes(StandardCharsets.UTF_8));
        server = SdkTestSupport.startServer(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void goalsUserAndAttributesReachServerThroughFilterAndListener() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting here lets the setup's own view_transition go out before the filter and listener
        // are installed, so the later checks see only what follows.
        SdkTestSupport.waitFor("view_transition", () -> SdkTestSupport.posted(server, "events", "\"type\":\"view_transition\",\"to_view\":\"MainActivity\""));

        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // Each callback is kept as "type payload"; the checks below match on that prefix and on
        // text in the payload.
        ABBI.setWMAnalyticsListener((type, payload) -> heard.add(type + " " + payload));
        // The asserts below expect view_transition to be dropped for both the server and the
        // listener, while goal and users still pass.
        ABBI.setEventsFilter(Collections.singletonList("view_transition"));
        ABBI.setUserId("user-42");
        ABBI.setUserAttribute("plan", "gold");
        ABBI.setUserAttributes(Collections.<String, Object>singletonMap("seats", 3));
        ABBI.setPrivateUserAttribute("card", "4111");
        ABBI.setScreenID("Checkout");
        ABBI.sendGoal("purchase", Collections.singletonMap("amount", 5));

        SdkTestSupport.waitFor("goal", () -> SdkTestSupport.posted(server, "events", "\"goal_id\":\"purchase\""));
        JSONObject goal = lastPost("events", "\"goal_id\":\"purchase\"");
        assertEquals("goal", goal.getString("type"));
        // A goal sent through the API carries trigger API, its attributes under __attributes__,
        // the user id, and the screen set with setScreenID as to_view.
        assertEquals("API", goal.getString("trigger"));
        assertEquals(5, goal.getJSONObject("__attributes__").getInt("amount"));
        assertEquals("user-42", goal.getString("app_user_id"));
        assertEquals("Checkout", goal.getString("to_view"));
        SdkTestSupport.waitFor("users", () -> SdkTestSupport.posted(server, "users", "\"plan\":\"gold\""));
        assertTrue(SdkTestSupport.posted(server, "users", "\"seats\":3"));
        assertFalse("filtered out", SdkTestSupport.posted(server, "events", "\"type\":\"view_transition\",\"to_view\":\"Checkout\""));
        // Searches every recorded request as one string.
        assertFalse("private attributes stay on the device", server.requests.toString().contains("4111"));
        assertTrue(heard.toString(), heard.stream().anyMatch(h -> h.startsWith("goal ") && h.contains("\"goal_id\":\"purchase\"")));
        assertTrue(heard.toString(), heard.stream().anyMatch(h -> h.startsWith("users ") && h.contains("\"plan\":\"gold\"")));
        assertFalse(heard.toString(), heard.stream().anyMatch(h -> h.startsWith("view_transition ")));

        // The rule of "gold-plan" holds now: its goal goes out once, with the attribute its definition names.
        waitWhileTimePasses("rule-based goal", () -> SdkTestSupport.posted(server, "events", "\"goal_id\":\"gold-plan\""));
        JSONObject ruleGoal = lastPost("events", "\"goal_id\":\"gold-plan\"");
        // A goal from the rule is marked RBG instead of API.
        assertEquals("RBG", ruleGoal.getString("trigger"));
        assertTrue(ruleGoal.getJSONObject("__attributes__").getString("plan").contains("gold"));

        // settle gives a duplicate post time to arrive before the count is checked for exactly
        // one.
        SdkTestSupport.settle();
        assertEquals(1, server.posts.stream().filter(p -> p.contains("\"goal_id\":\"gold-plan\"")).count());
    }

    /** The "data" of the last post to the endpoint that contains the text. */
    private static JSONObject lastPost(String endpoint, String text) throws Exception {
        // Posts are stored as the endpoint, a space and the JSON body, and the loop keeps the last
        // match. Callers wait for a match first, because with none, found stays null.
        String found = null;
        // The server adds posts while this method reads them, so the iteration holds the list's
        // lock.
        synchronized (server.posts) {
            for (String post : server.posts) {
                if (post.startsWith(endpoint + " ") && post.contains(text)) {
                    found = post;
                }
            }
        }
        return new JSONObject(found.substring(endpoint.length() + 1)).getJSONObject("data");
    }

    /** Like SdkTestSupport.waitFor, with the clock moving on, for work the SDK posts with a delay. */
    private static void waitWhileTimePasses(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds, which is 5 s of real sleep and 20 s of looper time in all, before
        // the final assert fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
