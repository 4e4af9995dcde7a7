/*
 * Maps an integer type code to a new ItemBinder implementation, building a fresh instance on every
 * call; codes 0 and 1 and every code outside 0 to 8 produce an AdPresenter.
 */
package abbi.io.abbisdk;

public class ComponentFactory {
    /**
     * No code is rejected: a negative or unknown index falls to the default branch.
     */
    public static ItemBinder createByType(int index) {
        switch (index) {
            case 0:
            case 1:
                return new AdPresenter();
            case 2:
                return new DefaultPagingConfig();
            case 3:
                return new ConditionEvaluator();
            case 4:
                return new SetUserAttributeStep();
            case 5:
                return new SplitStepHandler();
            case 6:
                return new DefaultRequestPolicy();
            case 7:
                return new NoOpDataSource();
            case 8:
                return new SwtActionStep();
            default:
                return new AdPresenter();
        }
    }
}
