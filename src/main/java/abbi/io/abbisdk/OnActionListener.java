/*
 * Single-method callback that takes no arguments and returns nothing, for implementers to run.
 */
package abbi.io.abbisdk;

public interface OnActionListener {
    void onAction();
}
