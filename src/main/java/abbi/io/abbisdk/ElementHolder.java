/*
 * Wraps an ElementInfo2 as a ScreenGoal, so that store lookups can return it.
 */
package abbi.io.abbisdk;

public class ElementHolder extends ScreenGoal {
    public ElementInfo2 element;

    public ElementHolder(ElementInfo2 element) {
        this.element = element;
    }

    public ElementInfo2 getElement() {
        return element;
    }
}
