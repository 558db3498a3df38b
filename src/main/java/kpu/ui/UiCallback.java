package kpu.ui;

/**
 * Responsible for providing methods used by {@link UiManager} to notify UI
 */
public interface UiCallback
{
    /**
     * Notifies UI to hide itself
     */
    void hide();

    /**
     * Notifies UI to show toast
     *
     * @param message - String message to be shown
     */
    void showToast( String message );

    /**
     * Notifies UI to stop showing progress
     */
    void stopProgress();

    /**
     * Notifies UI to update the progress
     *
     * @param message - String message to be shown
     */
    void updateProgress( String message );
}
