/*
 * Callback contract whose four no-argument methods return nothing, so implementers react only
 * through side effects.
 */
package abbi.io.abbisdk;

public interface StateListener {
    void dismiss();

    void refresh();

    void reset();

    void show();
}
