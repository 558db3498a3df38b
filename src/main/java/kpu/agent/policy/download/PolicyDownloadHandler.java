/*
 * Runs on the looper it is given and drives a two-step flow. Message 0 downloads the policy file
 * from the URL in msg.obj; when the path is non-empty, it stores that path in preferences and
 * posts message 1. Message 1 then starts the KPU flow with the KES_PCT policy source. A failed
 * download is re-posted to the same handler after a delay.
 */
package kpu.agent.policy.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.common.AppLog;
import app.kpu.storage.KpuPreferences;
import app.policy.util.PolicyUtils;
import net.beldelix.NetUtils;

import com.samsung.android.knox.kpu.common.KPUConstants;

public class PolicyDownloadHandler extends Handler {
    /**
     * Holds the last downloaded path across messages; it is not cleared before a new download.
     */
    public String policyPath;
    /**
     * Shared by every download message and never reset, so one handler makes at most four
     * attempts, the first plus three retries, each 60 seconds apart.
     */
    public int retryCount = 3;

    public PolicyDownloadHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        AppLog.debug("PolicyDownloadHandler", "@handleMessage");
        // what 0 downloads the XML policy, what 1 starts applying the downloaded policy
        switch (msg.what) {
            case 0:
                AppLog.debug("PolicyDownloadHandler", "@handleMessage " +
                        "msg: DOWNLOAD_XML_POLICY");
                String policyUrl = (String) msg.obj;
                // Any exception is printed and swallowed; the path check below then decides
                // between success and retry.
                try {
                    policyPath = NetUtils.downloadFile(policyUrl, "PCTPolicy.xml");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(policyPath)) {
                    KpuPreferences kpuPreferences = KpuPreferences.getInstance();
                    kpuPreferences.editor.putString("PCT_POLICY_SAVE_PATH", policyPath);
                    kpuPreferences.editor.apply();
                    // Applying is queued as its own message instead of being called here, so it
                    // starts only after this message has been handled.
                    Message message = Message.obtain(PolicyDownloadHandler.this, 1);
                    sendMessage(message);
                } else if (retryCount > 0) {
                    AppLog.error("PolicyDownloadHandler",
                            "Download app " + "failure, retrying again" + retryCount);
                    retryCount--;
                    Message message = Message.obtain(PolicyDownloadHandler.this, 0, policyUrl);
                    sendMessageDelayed(message, 60000L);
                } else {
                    AppLog.error("PolicyDownloadHandler", "Download app failure");
                }
                break;
            case 1:
                AppLog.debug("PolicyDownloadHandler", "@handleMessage " +
                        "msg: START_KSP_POLICY_APPLY");
                PolicyUtils.initiateKpuFlow(
                        KPUConstants.POLICY_SOURCE.KES_PCT, null);
                break;
        }
    }
}
