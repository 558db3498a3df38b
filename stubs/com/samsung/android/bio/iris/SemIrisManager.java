// Stand-in for the device's SemIrisManager: whether the device has an iris scanner is the public
// field hardwareDetected (none by default).
package com.samsung.android.bio.iris;

import android.content.Context;

public class SemIrisManager {
    private static final SemIrisManager instance = new SemIrisManager();

    public boolean hardwareDetected;

    public static SemIrisManager getInstance(Context context) {
        return instance;
    }

    public boolean isHardwareDetected() {
        return hardwareDetected;
    }
}
