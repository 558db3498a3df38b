/*
 * Acts as a pass-through entry point: it reads a "url" query parameter from the launching intent's
 * data URI and, if that is non-empty, hands it to PolicyDownloadHandler on a new HandlerThread. It
 * shows a short toast, then finishes immediately whether or not a URL was found, with transition
 * animations turned off.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import app.common.AppLog;
import kpu.agent.policy.download.PolicyDownloadHandler;

public class PctPolicyTransferActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug("PctPolicyTransferActivity", "@PctPolicyTransferActivity - > onCreate() ");
        super.onCreate(savedInstanceState);

        Toast.makeText(this,"Applying policies ...", Toast.LENGTH_SHORT).show();

        Intent intent = getIntent();
        AppLog.debug("PctPolicyTransferActivity", "@handleIntent");
        if (intent != null) {
            Uri uri = intent.getData();
            String downloadURL = null;
            if (uri != null) {
                downloadURL = uri.getQueryParameter("url");
            }

            // A missing URI, a missing parameter or an empty value skips the download, but the
            // toast has already been shown and the activity still finishes.
            if (!TextUtils.isEmpty(downloadURL)) {
                AppLog.error("PctPolicyTransferActivity", "url == " + downloadURL);
                // A separate looper thread lets the download message be handled off the main
                // thread and after this activity has finished.
                HandlerThread thread = new HandlerThread("policy download",
                        android.os.Process.THREAD_PRIORITY_DEFAULT);
                thread.start();
                AppLog.debug("PolicyDownloadManager", "@startDownloadPolicy:  downloadUrl == " + downloadURL);
                Handler policyDownloadHandler = new PolicyDownloadHandler(thread.getLooper());
                // The message carries what 0 and the URL string as its obj.
                Message policyDownloadMessage = Message.obtain(policyDownloadHandler, 0, downloadURL);
                policyDownloadHandler.sendMessage(policyDownloadMessage);
            }
        } else {
            AppLog.error("PctPolicyTransferActivity", "getIntent() == null");
        }
        this.finish();
    }
    /**
     * Disables the transition animation when the activity finishes.
     */
    @Override
    public void finish() {
        overridePendingTransition(0, 0);
        super.finish();
    }

    /**
     * Disables the transition animation when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }
}
