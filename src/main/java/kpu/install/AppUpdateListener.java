/*
 * Receives the final outcome of an AppUpdateHandler run: success, or a negative error code.
 */
package kpu.install;

public interface AppUpdateListener {
    void onSuccess();

    void onError(int errorCode);
}
