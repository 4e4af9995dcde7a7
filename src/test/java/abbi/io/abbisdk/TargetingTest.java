package abbi.io.abbisdk;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.CopyOnWriteArrayList;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Targeting: the __ctx__ filter expressions of the campaigns, and walkthrough step conditions, against the user's public and private attributes and the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class TargetingTest {

    private static StubServer server;

    /**
     * The stub data, with the popup (101, first by priority) aimed at the private attribute tier 'vip', the walkthrough
     * (103) at plan 'silver' and the survey (102) at 'gold'.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkTestSupport.copyData();
        Path promotions = data.resolve("promotions.json");
        String json = new String(Files.readAllBytes(promotions), StandardCharsets.UTF_8);
        // Each empty filter becomes 101 → tier 'vip', 102 → plan 'gold', 103 → plan 'silver'. The
        // match needs the file's exact spacing.
        for (String id : new String[]{"101", "102", "103"}) {
            json = json.replace("\"" + id + "\": {\"filter\": {\"expression\": \"\"}}", "\"" + id + "\": {\"filter\": {\"expression\": \""
                    + ("101".equals(id) ? "APP(tier) == 'vip'" : "APP(plan) == '" + ("102".equals(id) ? "gold" : "silver") + "'") + "\"}}");
        }
        Files.write(promotions, json.getBytes(StandardCharsets.UTF_8));
        server = SdkTestSupport.startServer(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void onlyTheCampaignWhoseFilterMatchesTheUserAttributeIsPresentedAndStepConditionsFollowTheScreen() throws Exception {
        // Presentation callbacks may come from SDK threads while the test thread reads the list.
        List<String> presented = new CopyOnWriteArrayList<>();
        ABBI.setCampaignInfoListener(new ABBI.WMCampaignInfoListener() {
            @Override
            public void onCampaignAction(WMCampaignInfo info, String button, String[] buttonActions, ABBI.WMCampaignActionListener actionListener) {
            }

            @Override
            public void onCampaignDismissed(WMCampaignInfo info) {
            }

            @Override
            public void onCampaignPresented(WMCampaignInfo info) {
                presented.add(info.getCampaignId());
            }
        });
        // Set before the activity starts, so the first presentation pass already sees plan 'gold'.
        ABBI.setUserAttribute("plan", "gold");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        SdkTestSupport.waitFor("a campaign presented", () -> !presented.isEmpty());
        // Campaigns are tried by priority, so 101 and 103 were passed over before 102 was chosen.
        assertEquals("[102]", presented.toString());

        // A walkthrough's next-step condition (as a split step resolves it): step 1 of 103 points at the name field.
        String condition = "STEP_ELEMENT_VISIBLE(1) && STEP_ELEMENT_EXISTS(2) && APP(plan) == 'gold'";
        // Each function is replaced by its value, and APP(plan) by the quoted attribute, leaving
        // an expression still to be evaluated.
        assertEquals("true && true && 'gold' == 'gold'", stepCondition(condition));
        View field = activity.findViewById(MainActivity.FIELD_ID);
        ((ViewGroup) field.getParent()).removeView(field);
        assertEquals("false && true && 'gold' == 'gold'", stepCondition(condition));

        // A private attribute targets the popup while it is set, not once it is cleared, and is never sent.
        ABBI.dismissCampaign();
        ABBI.setPrivateUserAttribute("tier", "vip");
        // Cleared right after being set, so no presentation pass may see tier 'vip'.
        ABBI.clearPrivateUserAttributes();
        for (int i = 0; i < 60; i++) { // three seconds of the SDK's once-a-second presentation pass
            // The sleep lets SDK threads run, while idleFor moves the main looper 50 ms. 60 × 50
            // ms gives 3 s.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("[102]", presented.toString());
        ABBI.setPrivateUserAttribute("tier", "vip");
        SdkTestSupport.waitFor("the popup presented", () -> presented.contains("101"));
        // Private attributes are used for targeting only. "vip" may appear in no post or request.
        assertFalse(String.valueOf(server.posts) + server.requests, (String.valueOf(server.posts) + server.requests).contains("vip"));
    }

    /** Resolves a step condition of walkthrough 103 as a split step does, on a worker thread (the store refuses the main one). */
    private static String stepCondition(String condition) throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        StepConditionEvaluator.Callback2 callback = (value, id) -> results.add(value);
        offMain(() -> {
            new StepConditionEvaluator(condition, "next", callback).evaluate("103");
            return null;
        });
        // Reads the first result once the worker thread is done. This holds only if evaluate calls
        // back before it returns.
        return results.get(0);
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }
}
