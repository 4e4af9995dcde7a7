/*
 * Abstract rule holding an id, an enabled flag and a visibility mode; subclasses pick one item
 * from a candidate list, and isEnabledFor gates the rule by whether the target is visible.
 */
package abbi.io.abbisdk;

import java.util.List;

public abstract class ConditionRule2 {
    public int id;
    public boolean enabled;
    public int mode;
    private static final int FOR_VISIBLE = 1;
    private static final int FOR_INVISIBLE = 0;
    private static final int FOR_ALL = 2;

    public abstract EvalRules.RuleItem selectBest(List<EvalRules.RuleItem> list);

    /**
     * Leaves enabled false and mode 0, so isEnabledFor returns false until enabled is set.
     */
    public ConditionRule2(int id) {
        this.id = id;
    }

    public ConditionRule2(int id, int mode) {
        this(id);
        this.enabled = true;
        this.mode = mode;
    }

    public boolean isExclusive() {
        return false;
    }

    public boolean isEnabledFor(boolean visible) {
        return this.enabled && matchesMode(visible);
    }

    public int getId() {
        return this.id;
    }

    public boolean isDismissed() {
        return this.id < 0;
    }

    public boolean isOptional() {
        return false;
    }

    public final boolean matchesMode(boolean visible) {
        // Mode 1 with visible false gives false, and any mode other than 0, 1 or 2 never matches.
        return this.mode == FOR_ALL || (this.mode == FOR_VISIBLE && visible) || (this.mode == FOR_INVISIBLE && !visible);
    }
}
