/*
 * Coordinates the UI side of the policy flow. A lazily created singleton holds the flow state and
 * the registered UI callbacks, and it relays progress, stop and toast notices to them by posting
 * work to its handler. Screens register and deregister themselves; registration refreshes progress
 * at once, and either call sends an IGNORE event to the policy layer while the state is not idle.
 * startFlow sends the start event only from the idle state, and refreshProgress turns an idle
 * state into stopFlow. The class also builds and cancels the progress notification.
 */
package kpu.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.policy.util.PolicyUtils;
import app.util.LogHelper;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.kpu.demo.R;

import java.util.List;

public class UiManager
{
    static final String TAG = "UIManager";

    /**
     * The instance is created on the first getInstance call under instanceLock, so concurrent
     * first calls still share one instance.
     */
    public static UiManager instance;

    public static final Object instanceLock = new Object();

    /**
     * Each add, remove and size check here takes listLock; the loops inside posted runnables run
     * later on the handler's thread, after that lock is released.
     */
    public List<UiCallback> listeners;

    public Handler handler;

    public final Object listLock = new Object();

    /**
     * getState and setState synchronize on this instance, the same monitor that refreshProgress
     * holds.
     */
    public KPUConstants.KPU_STATE state = KPUConstants.KPU_STATE.IDLE;

    /**
     * Maps a state to its progress text by declaration order: ordinals 1 to 3 give the checking,
     * applying and waiting-retry strings, while ordinal 0 or any later ordinal gives an empty
     * string.
     */
    public String getStateMessage( KPUConstants.KPU_STATE state )
    {
        Context context = DeviceInfo.getContext();
        String message = "";
        // States are matched by their declaration order; the first one has no message
        switch ( state.ordinal() )
        {
            case 1:
                message = context.getResources().getString( R.string.checking_policies );
                break;
            case 2:
                message = context.getResources().getString( R.string.applying_policies );
                break;
            case 3:
                message = context.getResources().getString( R.string.waiting_retry );
                break;
        }
        return message;
    }

    /**
     * Notifies the registered UI to stop showing progress
     */
    public void stopFlow()
    {
        AppLog.info( TAG, "@Stop flow" );

        synchronized ( listLock )
        {
            handler.post( () ->
            {
                for ( UiCallback listener : listeners )
                {
                    AppLog.info( TAG, "@Stopping progress" );
                    listener.stopProgress();
                }
            } );
        }
    }

    /**
     * The method builds the progress Notification.
     * The notification channel is created and registered first if it doesn't exist yet.
     *
     * @param context     - Context
     * @param displayText - Display text to show on notification
     * @return the {@link Notification} object
     */
    public Notification buildNotification( Context context, String displayText )
    {
        NotificationManager
                notificationManager = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );

        // The channel object is built on every call but registered only when no channel with this
        // id exists yet; without a NotificationManager no channel is created, and the builder
        // still uses the id.
        NotificationChannel channel = new NotificationChannel( "kpu-service-notification",
                context.getResources().getString( R.string.app_name ),
                NotificationManager.IMPORTANCE_LOW );

        if ( notificationManager != null &&
                notificationManager.getNotificationChannel( "kpu-service-notification" ) == null )
        {
            AppLog.info( TAG, "Creating notification channel" );
            notificationManager.createNotificationChannel( channel );
        }

        Notification.Builder notifyBuilder;
        // Progress of (0, 0, true) gives an indeterminate bar, and auto-cancel is off so a tap
        // does not dismiss the notification.
        notifyBuilder =
                new Notification.Builder( context, "kpu-service-notification" )
                        .setSmallIcon( R.drawable.kpu_icon )
                        .setContentTitle( displayText )
                        .setAutoCancel( false )
                        .setProgress( 0, 0, true )
                        .setGroup( DeviceInfo.getContext().getPackageName() )
                        .setSortKey( "A" );

        return notifyBuilder.build();
    }

    public void refreshProgress()
    {
        synchronized ( this )
        {
            // The state is copied into a local so the posted updates report the state seen at
            // refresh time, even if setState changes it before the handler runs.
            KPUConstants.KPU_STATE state = getState();
            if ( state != KPUConstants.KPU_STATE.IDLE )
            {
                // Nothing is posted when no callback is registered.
                if ( isInForeground() )
                {
                    synchronized ( listLock )
                    {
                        handler.post( () ->
                        {
                            for ( UiCallback listener : listeners )
                            {
                                AppLog.info( TAG, "Updating progress : " + state );
                                listener.updateProgress( getStateMessage( state ) );
                            }
                        } );
                    }
                }
            }
            else
            {
                // An idle state ends the UI flow instead, posting stopProgress to every registered
                // callback.
                stopFlow();
            }
        }
    }

    public void startFlow()
    {
        // A start request while the state is not idle only logs and shows a toast; the start event
        // is sent only from IDLE.
        if ( getState() != KPUConstants.KPU_STATE.IDLE )
        {
            AppLog.info( TAG, "@startFlow - Service is already running. Ignoring.." );
            Toast.makeText( DeviceInfo.getContext(),
                    "Process is already running in the background", Toast.LENGTH_SHORT ).show();
        }
        else
        {
            PolicyUtils.handleEvent( KPUEvent.KPU_START );
        }
    }

    public void stopNotification( Context context )
    {
        NotificationManager notificationManager =
                ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
        if ( notificationManager != null )
        {
            try
            {
                AppLog.info( TAG, "@stopNotification" );
                // Any Throwable from cancel is logged rather than rethrown, so callers never see a
                // failure here.
                notificationManager.cancel( 256 );
            }
            catch ( Throwable e )
            {
                LogHelper.logException( e, new StringBuilder( "@stopNotification - exception : " ), TAG );
            }
        }
    }

    public static UiManager getInstance()
    {
        synchronized ( instanceLock )
        {
            if ( instance == null )
            {
                instance = new UiManager();
            }

            return instance;
        }
    }

    public synchronized KPUConstants.KPU_STATE getState()
    {
        return state;
    }

    public synchronized void setState( KPUConstants.KPU_STATE state )
    {
        AppLog.info( TAG, "Setting state to " + state );
        this.state = state;
    }

    public boolean isInForeground()
    {
        synchronized ( listLock )
        {
            if ( listeners.size() != 0 )
            {
                AppLog.info( TAG, "@In Foreground" );
                return true;
            }
            return false;
        }
    }

    /**
     * Adding the callback before refreshProgress lets it receive the current progress text at once
     * when the state is not idle.
     */
    public void registerActivity( UiCallback activity )
    {
        AppLog.info( TAG, "@registerKPUActivity -> " + activity.getClass().toString() );

        synchronized ( listLock )
        {
            listeners.add( activity );
        }
        refreshProgress();
        if ( getState() != KPUConstants.KPU_STATE.IDLE )
        {
            AppLog.info( TAG, "Check service state" );
            PolicyUtils.handleEvent( KPUEvent.IGNORE );
        }
    }

    public void deregisterActivity( UiCallback activity )
    {
        AppLog.info( TAG, "@deregisterKPUActivity -> " + activity.getClass().toString() );
        synchronized ( listLock )
        {
            listeners.remove( activity );
        }

        // As in registerActivity, a non-idle state makes the policy layer re-check its service
        // state with an IGNORE event after the list has changed.
        if ( getState() != KPUConstants.KPU_STATE.IDLE )
        {
            AppLog.info( TAG, "Check service state" );
            PolicyUtils.handleEvent( KPUEvent.IGNORE );
        }
    }

    public void showStatusToast( KPUConstants.KPU_STATUS status )
    {
        // Ordinal 0 maps to the updated message and ordinals 1 and 2 to the not-updated message;
        // any other status posts an empty message.
        String message = "";
        // Statuses are matched by their declaration order
        switch ( status.ordinal() )
        {
            case 0:
                message = LogHelper.getString( R.string.msg_policies_updated );
                break;
            case 1:
            case 2:
                message = LogHelper.getString( R.string.error_msg_policies_not_updated );
                break;
        }

        showToastOnUi( message );
    }

    public void showToastOnUi( String message )
    {
        synchronized ( listLock )
        {
            handler.post( () ->
            {
                for ( UiCallback listener : listeners )
                {
                    AppLog.info( TAG, "@Showing toast" );
                    listener.showToast( message );
                }
            } );
        }
    }
}
