/*
 * Checks the rules that decide whether a campaign is due by calling the SDK's evaluators directly,
 * without the example app or a server. Filter checks go through passes, which rebuilds the context
 * and evaluates promotion "1". The other checks write into the SDK's singletons first (user
 * attributes, element states, CTA triggers, stored promotion statuses and group picks) and then
 * evaluate.
 */
package abbi.io.abbisdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that decide whether a campaign is due: filter expressions (evaluated as the SDK does for a promotion of the __ctx__), period units and campaign groups. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private JSONObject context;

    /** Sets a context whose promotion "1" has the expression as its filter, and evaluates that filter. */
    private boolean passes(String expression) throws Exception {
        // The whole context is replaced on each call, so promotion "1" is the only one present;
        // the context must be set before evalPromotionFilter reads it.
        context = new JSONObject().put("promotions", new JSONObject()
                .put("1", new JSONObject().put("filter", new JSONObject().put("expression", expression))));
        PromotionEvaluator.getInstance().setContext(new ConfigData(context));
        return PromotionEvaluator.getInstance().evalPromotionFilter("1");
    }

    @Test
    public void comparisonsReadLeftToRightForNumbersVersionsAndText() throws Exception {
        assertTrue(passes("2 > 1"));
        assertFalse(passes("1 > 2"));
        assertTrue(passes("1 < 2"));
        assertTrue(passes("2 >= 2"));
        assertFalse(passes("2 <= 1"));
        // A leading minus is read as part of the number, not as an operator.
        assertTrue(passes("-1 < 0"));
        assertTrue(passes("1.5 > 1"));
        assertTrue(passes("1 = 1"));
        // Both <> and != test inequality, and both = and == test equality.
        assertTrue(passes("1 <> 2"));
        assertFalse(passes("1 != 1"));
        // quoted dotted numbers compare as versions, other text in text order
        assertTrue(passes("'1.10' > '1.9'"));
        // As versions, a trailing ".0" makes no difference, so 1.2 equals 1.2.0.
        assertTrue(passes("'1.2' == '1.2.0'"));
        assertTrue(passes("'b' > 'a'"));
        assertFalse(passes("'a' > 'b'"));
        assertTrue(passes("'gold' != 'silver'"));
    }

    @Test
    public void andBindsTighterThanOrAndParenthesesAndNotOverrideIt() throws Exception {
        // Parsed as 1 == 1 || (1 == 2 && 1 == 2), which is true; read left to right it would be
        // (true || false) && false, which is false.
        assertTrue(passes("1 == 1 || 1 == 2 && 1 == 2"));
        assertTrue(passes("1 == 2 && 1 == 1 || 1 == 1"));
        assertFalse(passes("(1 == 1 || 1 == 2) && 1 == 2"));
        // ! and NOT both negate, and the literal TRUE is accepted in either case.
        assertTrue(passes("!(1 == 2) && NOT(FALSE)"));
        assertFalse(passes("!(1 == 1) || false"));
        assertTrue(passes("true && TRUE"));
        // an operand of && or || that is not a number fails the whole operator
        assertFalse(passes("'yes' || TRUE"));
    }

    @Test
    public void containsTestsTextAndListsAndIndexOperatorReadsFlags() throws Exception {
        assertTrue(passes("'hello world' CONTAINS 'world'"));
        assertFalse(passes("'hello' contains 'world'"));
        // A list CONTAINS another list when every item on the right is on the left, in any order;
        // ['a','d'] fails because 'd' is missing.
        assertTrue(passes("['a', 'b', 'c'] CONTAINS ['c','a']"));
        assertFalse(passes("['a','b'] CONTAINS ['a','d']"));
        // CONTAINS binds inside &&: false || (true && true).
        assertTrue(passes("1 == 2 || 'ab' CONTAINS 'a' && 1 == 1"));
        // The two flag strings differ only at position 2, and only that position changes the
        // result here.
        assertTrue(passes("'false,true,true' |> '2,0'"));
        assertFalse(passes("'false,true,false' |> '2,0'"));
    }

    @Test
    public void userAttributesAreSubstitutedByTypeAndAMissingOneFailsTheFilter() throws Exception {
        UserAttributes attributes = SessionData.getInstance().getPromotions();
        attributes.put("plan", "gold");
        attributes.put("age", 30);
        attributes.put("vip", true);
        attributes.put("ratio", 2.5);
        assertTrue(passes("APP(plan) == 'gold' && APP(age) >= 18"));
        assertTrue(passes("APP(plan)=='gold'"));
        assertFalse(passes("APP(plan) == 'silver'"));
        assertTrue(passes("APP_PUBLIC(plan) != 'silver'"));
        assertTrue(passes("APP(vip) == TRUE && APP(age) < 100"));
        assertTrue(passes("APP(ratio) > 2.25 && APP(ratio) < 10"));
        assertFalse(passes("APP(plan) == 'gold' && APP(age) > 40"));
        // A missing attribute fails both == and !=, so a filter's result is not simply the
        // negation of its opposite.
        assertFalse(passes("APP(unset) == 'gold'"));
        assertFalse(passes("APP(unset) != 'gold'"));
    }

    @Test
    public void malformedExpressionsAndMissingFiltersFailWhileAnEmptyOnePasses() throws Exception {
        // Each case here is missing an operand, a bracket or an operator, uses a bare name without
        // APP, or gives a function the wrong number of arguments. Each must come back false.
        for (String malformed : Arrays.asList("1 ==", "== 1", "(1 == 1", "1 == 1)", "1 1", "1 =! 1", "plan == 'gold'",
                "1 == 1 &&", "NOT(1, 2)", "SCHEDULE(1)", "!", "()")) {
            assertFalse(malformed, passes(malformed));
        }
        // An empty expression passes, while a promotion with no filter (id 2), an unknown id (3)
        // and a null expression all fail.
        assertTrue(passes(""));
        PromotionEvaluator.getInstance().setContext(new ConfigData(new JSONObject("{\"promotions\": {\"2\": {}}}")));
        assertFalse(PromotionEvaluator.getInstance().evalPromotionFilter("2"));
        assertFalse(PromotionEvaluator.getInstance().evalPromotionFilter("3"));
        assertFalse(ExpressionEvaluator2.evaluate(null).getValue());
    }

    @Test
    public void conditionFunctionsReadTimeElementsAndCtasAndSettledOnesAreWrittenBack() throws Exception {
        // A string of 168 '1' characters; the same length in '0's fails, and so does a string of
        // only 3 characters.
        String allWeek = new String(new char[168]).replace('\0', '1');
        assertTrue(passes("SCHEDULE(0, 9999999999999) && TIME_METRIC(" + allWeek + ")"));
        // The window from 0 to 1000 ms ended long before now.
        assertFalse(passes("SCHEDULE(0, 1000)"));
        assertFalse(passes("TIME_METRIC(" + allWeek.replace('1', '0') + ")"));
        assertFalse(passes("TIME_METRIC(111)"));

        // Registered as selected under id 7 it counts as shown, while id 8, never registered,
        // counts as not shown.
        ElementState field = new ElementState(null, true, 0);
        field.setSelected(true);
        ElementStateManager.getInstance().elementStates.put("7", field);
        assertTrue(passes("ELEMENT_CURRENTLY_SHOWN(7) && ELEMENT_CURRENTLY_NOT_SHOWN(8)"));
        assertFalse(passes("ELEMENT_CURRENTLY_NOT_SHOWN(7)"));

        // a CTA tapped in this session settles the condition: the filter keeps TRUE in its place
        CtaTracker.getInstance().addTrigger("101", "5");
        // The trigger recorded CTA 5 for campaign 101; the list [4,6] lacks 5, so this call fails.
        assertFalse(passes("CAMPAIGN_WAS_INTERACTED_IN_SESSION(101, [4,6])"));
        assertTrue(passes("CAMPAIGN_WAS_INTERACTED_IN_SESSION(101, [4,5]) && 1 == 1"));
        assertEquals("TRUE && 1 == 1", context.getJSONObject("promotions").getJSONObject("1").getJSONObject("filter").getString("expression"));
        assertFalse(passes("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION(101, [5])"));
        // Ending the session moves the tap to the previous session, so the previous-session check
        // now passes and the current-session check passes its negated form.
        CtaTracker.getInstance().endSession();
        assertTrue(passes("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION(101, [5]) && CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION(101, [5])"));
    }

    @Test
    public void periodUnitsAndCampaignGroupsDecideWhichCampaignIsDue() throws Exception {
        // Declared as long, so products such as 61 * day (5,270,400,000) stay long instead of
        // overflowing an int.
        long day = 24 * 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        // Each unit is bracketed from both sides: 8 days is past one week and 6 is not; 61 days is
        // past two months and 59 is not.
        assertTrue(PeriodUtils.isPeriodOver(now - 8 * day, 1, "weeks"));
        assertFalse(PeriodUtils.isPeriodOver(now - 6 * day, 1, "weeks"));
        assertTrue(PeriodUtils.isPeriodOver(now - 61 * day, 2, "months"));
        assertFalse(PeriodUtils.isPeriodOver(now - 59 * day, 2, "months"));

        // of a group only one campaign stays: the one with a stored status, i.e. already shown
        TimedState shown = new TimedState();
        shown.setState("abbi://ok");
        // Stored under "102", the second of the group's three members.
        AbbiPreferenceStore.getInstance().getPromotions().put("102", shown);
        List<JSONObject> promotions = new ArrayList<>();
        for (String id : Arrays.asList("101", "102", "103", "104")) {
            // 101, 102 and 103 belong to group "g", and 104 belongs to no group.
            promotions.add(new JSONObject().put("_id", id).put("enabled", true)
                    .put("groups", new JSONArray("104".equals(id) ? "[]" : "[\"g\"]")));
        }
        // The expected list holds the same JSONObject instances, 101 then 103, in input order.
        assertEquals(Arrays.asList(promotions.get(0), promotions.get(2)), PromotionGroupSelector.selectPromotions(promotions));
        // a saved pick that is no longer a member of its group gives way to that choice
        AbbiPreferenceStore.getInstance().saveGroupPromotions(Collections.singletonMap("g", "999"));
        // Waits for the SDK's serial queue and request pool to finish whatever the save queued
        // before selecting again.
        SdkTestSupport.settle();
        // The saved pick "999" matches no member, so the selection is the same as before it was
        // saved.
        assertEquals(Arrays.asList(promotions.get(0), promotions.get(2)), PromotionGroupSelector.selectPromotions(promotions));
    }
}
