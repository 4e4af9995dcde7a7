package abbi.io.abbisdk;

public interface StateListener {
    /**
     * The methods are called on a listener as its shown, hidden or reset state changes.
     */
    void dismiss2();

    void refresh();

    void reset();

    void show2();
}
