/*
 * Powers the device off once the screen has stayed off for a set number of seconds. onStartCommand
 * turns the feature on or off, or restores idleTimerSeconds and timerEnabled from
 * ProfileParserUtils after boot or a sticky restart. screenReceiver reacts to screen broadcasts
 * only while timerEnabled is true: screen off asks ShutdownReceiver.setTimer to schedule an alarm,
 * and screen on or unlock cancels it through stopIdleTimer. onCreate must create shutdownReceiver
 * before it registers screenReceiver, because startIdleTimer uses that field without a null check.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;

public class KPUBatteryOptimizationService extends Service {
    private static final String TAG = "KPUBatteryOptimizationService";
    /**
     * Filled in onCreate with the three screen actions and used only to register screenReceiver.
     */
    public final IntentFilter intentFilter = new IntentFilter();

    /**
     * Service that powers the device off after an idle timer, using Alarm Manager
     * to set the triggering timer
     */
    public KPUBatteryOptimizationService() {
    }

    /**
     * Used only to reach setTimer; the alarm itself targets the ShutdownReceiver component, not
     * this instance.
     */
    public ShutdownReceiver shutdownReceiver = null;
    /**
     * Seconds of screen-off time before power off; replaced by OPEN_SHUT_DOWN or by the stored
     * length on restore.
     */
    public int idleTimerSeconds = DEFAULT_TIMER_SECONDS;
    /**
     * Gate for screenReceiver: while false, screen broadcasts neither start nor cancel alarms.
     */
    public boolean timerEnabled = false;
    private static final int DEFAULT_TIMER_SECONDS = 600;

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AppLog.info(TAG, "@onCreate");
        super.onCreate();
        shutdownReceiver = new ShutdownReceiver();
        AppLog.info(TAG, "@registerBroadcastReceiver");
        // Cancels any alarm left from an earlier run before screen events are listened for.
        stopIdleTimer();
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(screenReceiver, intentFilter);
        AppLog.info(TAG, "The default idle Timer length is: " + idleTimerSeconds + " seconds");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.info(TAG, "@onStartCommand");
        // Intents with any other action fall through untouched; only a null intent is handled
        // below.
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals("com.samsung.android.knox.kpu.ACTION_START_SERVICE")) {
            BatteryOptimizationPolicy.ShutdownEvent event = (BatteryOptimizationPolicy.ShutdownEvent)
                    intent.getSerializableExtra("KEY_KPU_EVENT_EXTRA");
            if (event == null) {
                // no event given, fall back to closing the shutdown timer
                event = BatteryOptimizationPolicy.ShutdownEvent.CLOSE_SHUT_DOWN;
            }
            // A missing extra gives 600 seconds, so OPEN_SHUT_DOWN without a param arms a
            // ten-minute timer.
            int timeInSeconds =
                    intent.getIntExtra("KEY_KPU_PARAM_EXTRA", DEFAULT_TIMER_SECONDS);
            switch(event) {
                case CLOSE_SHUT_DOWN:
                    AppLog.info(TAG, "@onStartCommand -> CLOSE_SHUT_DOWN");
                    timerEnabled = false;
                    ProfileParserUtils.setShutdownEnabled(timerEnabled);
                    stopIdleTimer();
                    // The pending alarm is cancelled before the receiver component is disabled;
                    // stopSelf then leads to onDestroy, which unregisters screenReceiver.
                    ProfileParserUtils.setComponentEnabled(false, ShutdownReceiver.class);
                    stopSelf();
                    break;
                case OPEN_SHUT_DOWN:
                    AppLog.info(TAG, "@onStartCommand -> OPEN_SHUT_DOWN");
                    timerEnabled = true;
                    ProfileParserUtils.setShutdownEnabled(timerEnabled);
                    idleTimerSeconds = timeInSeconds;
                    // The length goes to device protected storage, which can be read before the
                    // user first unlocks after boot.
                    Context directBootContext = DeviceInfo.getContext().createDeviceProtectedStorageContext();
                    SharedPreferences pref =
                            directBootContext.getSharedPreferences("BatteryOptimizationPreferences", MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putInt("SHUT_DOWN_TIME_LENGTH_KEY", timeInSeconds);
                    edit.apply();
                    // No alarm is set here; the countdown only begins on the next SCREEN_OFF
                    // broadcast.
                    ProfileParserUtils.setComponentEnabled(true, ShutdownReceiver.class);
                    break;
                case BOOT_UP_RESTART:
                    AppLog.info(TAG, "@onStartCommand -> BOOT_UP_RESTART revert");
                    // Takes both fields from stored values instead of from the intent.
                    timerEnabled = ProfileParserUtils.isShutdownEnabled();
                    idleTimerSeconds = ProfileParserUtils.getShutdownTimeLength();
                    break;
                default:
                    break;
            }
        }
        // Because START_STICKY is returned, the system can recreate the service with a null intent
        // after killing it; state is then restored the same way as BOOT_UP_RESTART.
        if(intent == null) {
            AppLog.info(TAG, "onStartCommand : intent == null handle service recovery case");
            timerEnabled = ProfileParserUtils.isShutdownEnabled();
            idleTimerSeconds = ProfileParserUtils.getShutdownTimeLength();
        }
        return START_STICKY;
    }

    /**
     * Broadcast receiver to handle screen on and user interactions.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && timerEnabled) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    AppLog.info(TAG, "Screen off");
                    // Cancelling first keeps a single pending alarm: with idleTimerSeconds at 600,
                    // power off comes 600 seconds after the latest screen off.
                    stopIdleTimer();
                    startIdleTimer(idleTimerSeconds);
                }

                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    AppLog.info(TAG, "Screen on");
                    // Screen on only cancels; nothing restarts until the next screen off.
                    stopIdleTimer();
                }

                if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    AppLog.info(TAG, "Screen on UNLOCKED by user");
                    stopIdleTimer();

                }
            }
        }
    };

    /**
     * Start device idle timer.
     */
    private void startIdleTimer(int timeInSeconds) {
        AppLog.info(TAG, "@startIdleTimer -> timeInSeconds = " + timeInSeconds);
        // setTimer schedules an exact RTC_WAKEUP alarm with request code 192874, the same code
        // stopIdleTimer cancels.
        shutdownReceiver.setTimer(this, timeInSeconds);
    }

    /**
     * Stop device idle timer if one exists.
     */
    public final void stopIdleTimer() {
        AppLog.info(TAG, "@stopIdleTimer");
        AppLog.info("ShutdownReceiver", "cancel timer intent");
        // Cancel finds the alarm only if this intent matches the one setTimer used in component;
        // extras are ignored when pending intents are matched.
        Intent intent = new Intent(this, ShutdownReceiver.class);
        // cancel the alarms of both request codes used for the shutdown timer
        PendingIntent timerIntent = PendingIntent.getBroadcast(this, 192874, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent otherTimerIntent = PendingIntent.getBroadcast(this, 192873, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(timerIntent);
        alarm.cancel(otherTimerIntent);
    }

    @Override
    public void onDestroy() {
        AppLog.info(TAG, "@onDestroy");
        super.onDestroy();
        // Undoes the registration made in onCreate.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
    }
}
