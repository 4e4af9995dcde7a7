package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Reduces the values of several rule items into one synthetic item.
 */
public abstract class ListAggregateFunction extends ConditionRule2 {

    public ListAggregateFunction(int ruleId) {
        super(ruleId);
    }

    public ListAggregateFunction(int ruleId, int id) {
        super(ruleId, id);
    }

    public abstract Integer aggregate(List<Integer> list);

    public Integer defaultValue(List<EvalRules.RuleItem> items){
        return 0;
    }

    @Override
    public EvalRules.RuleItem selectBest(List<EvalRules.RuleItem> list) {
        final boolean ex = isExclusive();
        final List<Integer> all = new ArrayList<>();
        for (EvalRules.RuleItem s : list) {
            all.add(s.evaluate());
        }
        // The value is computed lazily on each evaluate call; the values are captured now, but the
        // exclusive path reads the live list.
        return new EvalRules.RuleItem() {
            @Override
            public Integer evaluate() {
                // Exclusive rules skip aggregation and use defaultValue, which is 0 unless
                // overridden.
                if (ex) return defaultValue(list);
                return aggregate(all);
            }
        };
    }
}
