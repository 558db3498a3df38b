/*
 * Rate-limits policy pushes to at most one per 60 seconds for the whole process. It uses a lazily
 * created singleton that remembers when it last allowed a push.
 */
package app.common;

public class PushThrottle {
    public static final Object lock = new Object();
    public static PushThrottle instance;
    /**
     * Zero means no push has been allowed yet, so the first call always passes.
     */
    public long lastPushTime = 0L;

    public static PushThrottle getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new PushThrottle();
            }
        }
        return instance;
    }

    /**
     * synchronized so the time check and the update of lastPushTime happen as one step. Refused
     * calls leave the timer unchanged.
     */
    public synchronized boolean allowPolicyPush() {
        AppLog.debug("TimeLogger", "@allowPolicyPush");
        if (lastPushTime == 0) {
            AppLog.debug("TimeLogger", "mStartTime == 0");
            lastPushTime = System.currentTimeMillis();
        } else {
            long elapsedTime = System.currentTimeMillis() - lastPushTime;
            // Whole seconds by truncation: 59999 ms gives 59 and is refused, while 60000 ms gives
            // 60 and is allowed.
            long diff = elapsedTime / 1000;
            AppLog.debug("TimeLogger", "diff == " + diff);
            if (diff < 60) {
                AppLog.debug("TimeLogger", "Difference is less than a minute");
                return false;
            } else {
                lastPushTime = System.currentTimeMillis();
                AppLog.debug("TimeLogger", "diff >= 60 seconds");
            }
        }
        return true;
    }
}
