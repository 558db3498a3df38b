package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

/**
 * Package name, intent actions and extras used for MS Teams push-to-talk
 */

public final class MSTeams {

    /**
     * Intent actions and extras match by exact string, so any change here stops receivers from
     * matching.
     */
    public static String ACTION_KEY_PRESS_DOWN = "com.microsoft.teams.action.PTT_DOWN";
    public static String ACTION_KEY_PRESS_UP = "com.microsoft.teams.action.PTT_UP";
    public static String APP_PACKAGE_NAME = "com.microsoft.teams";
    public static String EXTRA_KEY_PRESS_TIMESTAMP = "com.microsoft.teams.extra.PTT_PRESS_TIMESTAMP";
}
