/*
 * Copies the policy document behind the content URI that PCTPolicyTransferReceiver stored under
 * PCT_POLICY_CONTENT_URI_KEY into device-protected storage, then starts the KPU flow with source
 * KES_PCT. doWork enables the transfer activity and calls readAndSavePCTPolicyToLocal. It starts
 * the flow only when that method reports a finished copy. It returns success either way, so
 * WorkManager never retries a failed copy.
 */
package com.samsung.android.knox.kpu.agent.pct;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;

import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.agent.ui.PctPolicyTransferActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PCTPolicyReceiveWorker extends Worker {

    public PCTPolicyReceiveWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        AppLog.debug("PCTPolicyReceiveWorker", "@PCTPolicyReceiveWorker >> doWork() ");
        ProfileParserUtils.setComponentEnabled(true, PctPolicyTransferActivity.class);
        boolean isPolicySaved = readAndSavePCTPolicyToLocal();
        if (isPolicySaved) {
            PolicyUtils.initiateKpuFlow(KPUConstants.POLICY_SOURCE.KES_PCT, null);
        }
        return Result.success();
    }

    /**
     * Streams the URI's content into pct/PCTPolicy.xml under the device-protected files directory.
     * The failure flag starts true and is cleared only after flush, so a missing URI or any
     * exception returns false.
     */
    private boolean readAndSavePCTPolicyToLocal() {

        boolean isPolicyFileSaveFailed = true;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {

            KpuPreferences kpuPreferences = KpuPreferences.getInstance();
            String uri = kpuPreferences.prefs.getString("PCT_POLICY_CONTENT_URI_KEY", null);

            if (uri == null) {

                AppLog.debug("PCTPolicyReceiveWorker", "@readAndSavePCTPolicyToLocal: No URI found");

            } else {

                // Device-protected storage can be read before the user unlocks the device, which
                // lets the copy be reached early.
                Context dpsContext = DeviceInfo.getContext().createDeviceProtectedStorageContext();

                File fileDir = new File(dpsContext.getFilesDir(), "pct");
                // A failed mkdir is only logged; the FileOutputStream below then throws, and the
                // catch turns that into a false result.
                if (!fileDir.exists()) {
                    if (!fileDir.mkdir()) {
                        AppLog.error("PCTPolicyReceiveWorker", "Failed to create directory");
                    }
                }

                String pctPolicyFilePath = fileDir.getAbsolutePath() + "/PCTPolicy.xml";
                AppLog.debug("PCTPolicyReceiveWorker", "Received KES_PCT policy saved to the file:  " + pctPolicyFilePath);
                // The path is recorded before copying, so it is set even when the copy later
                // fails.
                kpuPreferences.editor.putString("PCT_POLICY_SAVE_PATH", pctPolicyFilePath);
                kpuPreferences.editor.apply();

                File file = new File(pctPolicyFilePath);

                // The URI is opened before the old file is deleted, so if opening throws, a
                // previously saved PCTPolicy.xml is left in place.
                inputStream = DeviceInfo.getContext().getContentResolver().openInputStream(Uri.parse(uri));

                if (file.exists()) {
                    if (!file.delete()) {
                        AppLog.error("PCTPolicyReceiveWorker", "Failed to delete");
                    }
                }

                outputStream = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int length;

                if (inputStream != null) {

                    // read returns -1 at end of stream, and each chunk is written with its real
                    // length; a 2500-byte policy, for example, is copied as 1024, 1024 and 452
                    // bytes.
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }

                }

                outputStream.flush();
                isPolicyFileSaveFailed = false;

            }

        } catch (Throwable e) {

            AppLog.error("PCTPolicyReceiveWorker", e.getMessage() != null ? e.getMessage() : "");
            e.printStackTrace();

        } finally {

            // Each stream is closed in its own try, so a failure closing the output still lets the
            // input be closed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return !isPolicyFileSaveFailed;
    }
}
