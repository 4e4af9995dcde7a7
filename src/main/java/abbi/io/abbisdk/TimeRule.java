/*
 * Time-based rule functions: a range rule that is active while the current time lies between two
 * epoch-millisecond bounds, and a weekly rule driven by an hourly mask. Each returns 1 when
 * active, and 0 otherwise or on malformed input.
 */
package abbi.io.abbisdk;

import java.util.Calendar;
import java.util.List;

public class TimeRule extends ListAggregateFunction{

    public TimeRule(int argCount) {
        super(argCount);
    }

    @Override
    public Integer aggregate(List<Integer> results) {
        // Ignores its results and returns 0.
        return 0;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    public static TimeRule createRangeRule() {
        return new TimeRule(2){
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> items) {
                try {
                    if(items.size() > 1) {
                        String start = items.get(0).getName();
                        String end = items.get(1).getName();
                        if(start == null || end == null) { return 0; }
                        long now = System.currentTimeMillis();

                        // Bounds are inclusive: with start 1000 and end 2000, a time of 2000 still
                        // gives 1. Non-numeric names throw and fall through to 0.
                        return (now < Long.parseLong(start) || now > Long.parseLong(end)) ? 0 : 1;
                    }
                }
                catch (Exception ex){
                    WalkMeLog.error(ex.getMessage());
                }
                return 0;
            }
        };
    }

    public static TimeRule createWeeklyRule() {
        return  new TimeRule(1) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> list) {
                try {
                    if(list.size() > 0){
                        // One character per hour of the week, '1' where the rule is active
                        String clause = list.get(0).getName();
                        if(clause == null || clause.length() != 168) { return 0; }
                        Calendar calendar = Calendar.getInstance();
                        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so the mask starts
                        // at Sunday 00:00 in the device's default time zone. Example: Tuesday (3)
                        // at 14:00 gives (3-1)*24+14 = 62; the largest index, Saturday at 23:00,
                        // is 167.
                        int i = (weekday - 1) * 24;
                        int pos = i + hour;
                        WalkMeLog.debug("innerExp - " + clause);
                        WalkMeLog.debug("weekday*24 - " + i);
                        WalkMeLog.debug("hour - " + hour);
                        WalkMeLog.debug("(exp.charAt((weekday*24)+hour))) - " + clause.charAt(pos));
                        return clause.charAt(pos) == '1' ? 1 : 0;
                    }
                }
                catch (Exception ex){
                    WalkMeLog.error(ex.getMessage());
                }
                return 0;
            }

            @Override
            public boolean isOptional() {
                return true;
            }
        };
    }
}
