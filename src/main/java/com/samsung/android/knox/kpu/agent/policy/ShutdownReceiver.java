package com.samsung.android.knox.kpu.agent.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import app.common.AppLog;

import com.samsung.android.knox.custom.CustomDeviceManager;

import java.util.Calendar;

/**
 * Idle-timer alarm target. An intent with type "delay" schedules the real countdown. Any other
 * intent, including "normal" and one with no type, powers the device off.
 */
public class ShutdownReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "ShutdownReceiver";

    /*
     * (non-Javadoc)
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppLog.info(LOG_TAG, "@ShutdownReceiver -> onReceive");
        //check if the intent is a delayed start of the idle timer
        if ("delay".equals(intent.getStringExtra("intentType"))) {
            //lockscreen timeout completed, now start the idle timer to count down
            AppLog.info(LOG_TAG, "Lockscreen timeout completed, now starting idle timer");
            // Falls back to 600 seconds, the same default the service uses.
            int idleTimerSeconds = intent.getIntExtra("timeout", 600);
            AppLog.info(LOG_TAG, "get timeout value " + idleTimerSeconds);
            // The new alarm carries type "normal", so its delivery takes the power-off branch.
            setTimer(context, idleTimerSeconds);
        } else {
            //a normal alarm event. Idle Timer ends here,time to call Power Off
            //prevent the device from sleeping
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = null;
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KPU:" + LOG_TAG);
                // The timeout releases the lock after 5 seconds even if powerOff never returns.
                wakeLock.acquire(5 * 1000L /*5 seconds*/);
            }
            AppLog.info(LOG_TAG, "idle timer ends now, calling shutdown");
            try {
                // A SecurityException is logged and swallowed. The device stays on and no new
                // alarm is set.
                CustomDeviceManager.getInstance().getSystemManager().powerOff();
            } catch (SecurityException e) {
                Log.w(AppLog.logTagPrefix + LOG_TAG, "SecurityException:" + e);
            }
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    /**
     * Schedules an exact alarm that invokes this receiver again with intent type
     * "normal" after the given number of seconds, ending the idle timer with a
     * power off.
     */
    public void setTimer(Context context, int timeInSec) {
        AppLog.info(LOG_TAG, "set timer intent");
        Calendar cal = Calendar.getInstance();
        // Wall-clock time now plus timeInSec. For example, 600 sets the alarm 10 minutes ahead.
        cal.add(Calendar.SECOND, timeInSec);
        Intent intent = new Intent(context, ShutdownReceiver.class);
        //if equals("normal"), this timer is wanted by the idle timer which ends with powerOff
        intent.putExtra("intentType", "normal");
        intent.putExtra("timeout", 0);
        // The fixed request code and FLAG_UPDATE_CURRENT give one shared PendingIntent, so setting
        // it again replaces the pending alarm instead of adding a second one.
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, 192874, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device, and setExactAndAllowWhileIdle still fires during Doze.
        alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
    }
}
