/*
 * Single callback run when an operation completes.
 */
package abbi.io.abbisdk;

public interface VoidCallback {
    void onDone();
}
