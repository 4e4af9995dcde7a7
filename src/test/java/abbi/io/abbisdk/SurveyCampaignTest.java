/*
 * Drives the example app's campaigns on screen until the survey of campaign 102 shows, answers it
 * and submits it. The popup and the walkthrough are handled first, by clicking the popup's
 * CtaButton and by dismissCampaign once the walkthrough's first step_imp is posted. The survey's
 * views are then found by type in the content view. The test checks the Send button's enabled
 * state before and after the answer, the posts of the answer and the click, and the survey's
 * removal.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The static survey (campaign 102) is shown after the campaigns of higher priority, and its answer is submitted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SurveyCampaignTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void surveyAnswerIsSubmitted() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        // The popup (priority 3) and the walkthrough (2) come first: close the one, dismiss the other.
        SdkTestSupport.waitFor("the popup", () -> SdkTestSupport.findView(content, CtaButton.class) != null);
        SdkTestSupport.findView(content, CtaButton.class).performClick();
        // The first step_imp of campaign 103 shows the walkthrough is on screen before it is
        // dismissed.
        SdkTestSupport.waitFor("the walkthrough's step", () -> SdkTestSupport.campaignEvents(server, "step_imp", "103") == 1);
        ABBI.dismissCampaign();

        SdkTestSupport.waitFor("the survey", () -> SdkTestSupport.findView(content, SurveyPromotionView.class) != null);
        SurveyPromotionView survey = SdkTestSupport.findView(content, SurveyPromotionView.class);
        RadioFieldView question = SdkTestSupport.findView(survey, RadioFieldView.class);
        CtaButton send = SdkTestSupport.findView(survey, CtaButton.class);
        // The question is mandatory: Send is off until it is answered.
        assertFalse(send.isEnabled());
        // A click on child 1 of the radio field answers the question, which enables Send.
        question.getChildAt(1).performClick();
        assertTrue(send.isEnabled());
        send.performClick();

        // The answer reaches the users endpoint as a user attribute keyed by survey 102 and field
        // 21.
        SdkTestSupport.waitFor("the answer", () -> SdkTestSupport.posted(server, "users", "\"__attributes__\":{\"survey_102_21_radio\":1}"));
        SdkTestSupport.waitFor("promo_clk of the submit", () -> SdkTestSupport.posted(server, "events", "\"clk_type\":\"abbi:\\/\\/submit\",\"cta_id\":22,\"promotion_id\":\"102\""));
        // The survey is gone once the SDK has removed its view from the hierarchy.
        SdkTestSupport.waitFor("the survey to close", () -> survey.getParent() == null);
    }
}
