/*
 * Callback with a single no-argument method, run when some work completes.
 */
package abbi.io.abbisdk;

public interface Completion {
    void onComplete();
}
