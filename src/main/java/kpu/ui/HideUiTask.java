/*
 * Posted as a Runnable, it walks the UiManager's registered callbacks and calls hide on each,
 * logging the manager's current state per callback.
 */
package kpu.ui;

import app.common.AppLog;

/**
 * Task that notifies the registered UI to hide.
 */
public class HideUiTask implements Runnable
{
    public final UiManager uiManager;

    public HideUiTask( UiManager uiManager )
    {
        this.uiManager = uiManager;
    }

    @Override
    public void run()
    {
        for ( UiCallback listener : uiManager.listeners )
        {
            AppLog.info( UiManager.TAG, "Hide UX : " + uiManager.state );
            listener.hide();
        }
    }
}
