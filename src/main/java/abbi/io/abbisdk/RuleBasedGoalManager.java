/*
 * Tracks rule-based goals defined in the app config: each "send_goal" action with a non-empty
 * goal_id becomes a RuleBasedGoal. A task on a worker thread evaluates every goal's expression
 * once per interval. When a goal goes from unsatisfied to a true result, it is sent with its
 * resolved attributes plus the session's user attributes. Sampling starts in the constructor when
 * rules exist. The app-foreground broadcast then starts and stops it, and reloadRules rebuilds the
 * goal list from the config.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleBasedGoalManager implements EventBroadcaster.EventListener {

    /**
     * Filled by loadRulesFromConfig and read by evaluateRules on the worker thread during each
     * sampling pass.
     */
    public ArrayList<RuleBasedGoal> rules;
    /**
     * Non-null exactly while a sampling loop is active; the running task reposts itself only while
     * this is still set.
     */
    public Runnable sampleTask = null;
    /**
     * Delay between sampling passes: 1 × 1000 = 1000 ms.
     */
    public int sampleIntervalMs = 1 * 1000;
    public AppConfig config;
    /**
     * Worker thread that runs every sampling pass; it is created once here and reused across stop
     * and start.
     */
    public WorkerThread goal;

    public RuleBasedGoalManager(AppConfig config) {
        this.rules = new ArrayList<RuleBasedGoal>();
        EventBroadcaster.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
        this.config = config;
        loadRulesFromConfig();
        loadExpressions();
        goal = new WorkerThread("RuleBasedGoal");
        // With no rules at construction, sampling only begins on a later foreground broadcast.
        if (!this.rules.isEmpty()) {
            startSampling(); // periodically evaluates the rule expressions
        }
    }

    /**
     * Maps each attribute key to a value. Expressions starting with ABBI, APP_PUBLIC or APP go to
     * the matching ExpressionEvaluator lookup, $ATT expressions go to resolveAttribute, and
     * anything else is kept as literal text. Returns null when the goal has no attributes or any
     * lookup throws.
     */
    public final HashMap<String, Object> buildAttributes(RuleBasedGoal ruleBasedGoal) {
        try {
            if(ruleBasedGoal.getAttributes() == null) {
                return null;
            }
            Iterator<String> iterator = ruleBasedGoal.getAttributes().keys();
            HashMap<String, Object> atts = new HashMap<>();
            for (; iterator.hasNext(); ) {
                String key = iterator.next();
                String expr = ruleBasedGoal.getAttributes().getString(key);
                if (expr.startsWith("ABBI")) {
                    atts.put(key, ExpressionEvaluator.firstAbbiValue(expr));
                } else if (expr.startsWith("APP_PUBLIC")) {
                    atts.put(key, ExpressionEvaluator.firstAppPublicValue(expr));
                } else if (expr.startsWith("APP")) {
                    atts.put(key, ExpressionEvaluator.firstAppValue(expr));
                } else if (expr.startsWith("$ATT")) {
                    atts.put(key, resolveAttribute(expr));
                } else {
                    atts.put(key, expr);
                }
            }
            return atts;
        } catch (Exception e){
            WalkMeLog.error(e.toString());
        }
        return null;
    }

    public final String resolveAttribute(String attExp) {
        String attrExpr = "";
        try {
            // The attribute name is the text between the first and second underscores, so
            // "$ATT_price_x" gives "price". A string without an underscore throws, is logged, and
            // yields "".
            String name = attExp.split("_")[1];
            ArrayList<ElementGetter> atts = config.getAttributes();
            if (atts != null) {
                for (int i = 0; i < atts.size(); i++) {
                    ElementGetter getter = atts.get(i);
                    String id = getter.getElementId();
                    if (id != null && id.equals(name)) {
                        String getterExpr = getter.getGetter();
                        // Getters with a known prefix return their evaluated value at once. An
                        // unprefixed getter is kept as literal text, and a later getter with the
                        // same id overwrites it. The result is "" when no id matches.
                        if(getterExpr != null) {
                            if (getterExpr.startsWith("ABBI")) {
                                return ExpressionEvaluator.firstAbbiValue(getterExpr);
                            } else if (getterExpr.startsWith("APP_PUBLIC")) {
                                return ExpressionEvaluator.firstAppPublicValue(getterExpr);
                            } else if (getterExpr.startsWith("APP")) {
                                return ExpressionEvaluator.firstAppValue(getterExpr);
                            }
                            attrExpr = getterExpr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("stopSampling#run() error: " + e.getMessage());
        }
        return attrExpr;
    }

    /**
     * One sampling pass. An exception from any rule ends the pass, and the remaining rules wait
     * for the next tick.
     */
    public final void evaluateRules() {
        try {
            for (RuleBasedGoal rule : rules) {
                String expression = rule.getExpression();
                if(expression == null){
                    continue;
                }
                applyEvaluation(ExpressionEvaluator2.evaluate(expression), rule);
            }
        } catch(Exception e){
            WalkMeLog.error("evalExpr, " + e.toString());
        }
    }

    /**
     * A goal is sent only when it was not yet satisfied and the new result is true. Afterwards
     * satisfied follows the latest result, so a goal is sent again each time it turns true anew.
     * Results false, true, true, false, true send on passes 2 and 5.
     */
    public final void applyEvaluation(EvalRules.EvalResult result, RuleBasedGoal goal) {
        try{
            boolean goalIsAchieved = goal.isSatisfied();
            // A rewritten expression from the evaluator is stored, so the next pass evaluates the
            // new form.
            if(result.isReplaced()){
                goal.setExpression(result.getExpression());
            }
            if(!goalIsAchieved && result.getValue()){
                Map<String, Object> atts = buildAttributes(goal);
                // A goal with no attributes configured still sends, with an empty map. A null here
                // otherwise means attribute resolution failed.
                if(atts == null && goal.getAttributes() == null) {
                    atts = new HashMap<>();
                }
                Map<String, Object> users = SessionData.getInstance().getPromotions().getAttributes();
                // A goal whose attributes failed to resolve is never sent, yet it is still marked
                // satisfied below.
                if(atts != null) {
                    // The session's promotion attributes travel under the "users" key and replace
                    // any configured attribute of that name.
                    atts.put("users", users);
                    SdkCore.sendGoal(goal.getGoalId(), atts, "RBG");
                    String attributes = atts.toString();
                    WalkMeLog.debug("Rule Base Goals Event Sent, goal-id:" + goal.getGoalId() + " Attribute: " + attributes);
                }
            }
            goal.setSatisfied(result.getValue());
        }catch(Exception e){
            WalkMeLog.error(e.toString());
        }
    }

    @Override
    public void onBroadcastEvent(String eventType, Bundle bundle) {
        WalkMeLog.verbose("onBroadcastEvent() called with key: %s", eventType);
        switch (eventType) {
            case "walkme.sdk.IS_APP_FOREGROUND":
                // A bundle without the flag counts as foreground because the default is true.
                boolean isAppForeground = bundle.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                if (isAppForeground) {
                    WalkMeLog.debug("foreground startSample");
                    startSampling();
                }
                else {
                    WalkMeLog.debug("background stopSampling");
                    stopSampling();
                }
                break;
        }
    }

    /**
     * Rebuilds the goals from the current config and reapplies element state; sampling keeps
     * running on the refilled list.
     */
    public void reloadRules() {
        rules.clear();
        loadRulesFromConfig();
        loadExpressions();
    }

    /**
     * Gathers interaction arguments from the expression of every action, not only send_goal ones,
     * and passes them with the config elements to ElementStateManager. An action without an
     * "expression" key throws, is logged, and is skipped.
     */
    public final void loadExpressions(){
        List<String> expressions = new ArrayList<>();
        JSONArray actions = this.config.getActions();
        for(int i = 0; i < actions.length(); i++){
            try {
                JSONObject jsonAction = actions.getJSONObject(i);
                String expression = jsonAction.getString("expression");
                List<String> inters = ViewHelper.extractInteractionArgs(expression);
                expressions.addAll(inters);
            } catch (Exception e){
                WalkMeLog.error(e.getMessage());
            }
        }
        ElementStateManager.getInstance().applyElementState(expressions, config.getElements(), 0);
    }

    public final void loadRulesFromConfig() {
        try {
            JSONArray array = this.config.getActions();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonAction = array.getJSONObject(i);
                    String actionType = jsonAction.optString("type");
                    // optString returns "" for missing keys, so actions without a type or goal_id
                    // are ignored. A malformed entry throws out of the whole loop, and later
                    // actions are not loaded.
                    if(actionType.equals("send_goal") && !TextUtils.isEmpty(jsonAction.optString("goal_id"))){
                        RuleBasedGoal goal = new RuleBasedGoal(jsonAction);
                        this.rules.add(goal);
                        StringBuilder builder = new StringBuilder();
                        builder.append("Start tracking rule-based goal from server: ");
                        builder.append("\nID: ").append(goal.getGoalId());
                        builder.append(" ; Expression: ").append(goal.getExpression() != null ? goal.getExpression() : "");
                        builder.append(" ; Atts: ").append(goal.getAttributes() != null ? goal.getAttributes() : "");
                        WalkMeLog.info(builder.toString());
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("setRuleBaseArrayList, " + e.toString());
        }
    }

    /**
     * The synchronized null check means repeated foreground events post at most one task. The task
     * runs once right away and then reposts itself every interval.
     */
    public final synchronized void startSampling() {
        try {
            if (sampleTask == null) {
                sampleTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateRules();
                            // Checking sampleTask after the pass lets stopSampling end the loop
                            // even while a pass is running.
                            if (sampleTask != null) {
                                goal.postDelayed(sampleTask, sampleIntervalMs);
                            }
                        }catch (Exception e) {
                            WalkMeLog.error(e.getMessage());
                        }
                    }
                };
                goal.post(sampleTask);
            }
        }catch (Exception e) {
            WalkMeLog.error("failed to start sample "+e.getMessage());
        }
    }

    public void stopSampling() {
        try {
            // Clearing sampleTask ends the loop; the worker thread stays up for the next start.
            goal.getHandler().removeCallbacks(sampleTask);
            // A null task lets the next startSampling build and post a fresh one.
            sampleTask = null;
        }catch (Exception e) {
            WalkMeLog.error("failed to stop sample "+e.getMessage());
        }
    }
}
