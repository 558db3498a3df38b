/*
 * Sends the reply back to the other profile. Valid input goes to
 * PolicyUtils.sendCrossProfileResponse. When INVALID_DATA is set, the worker builds the reply
 * itself, with a null response bundle, the STOP_TRANSFER flag and the cached flow ID.
 * CrossProfilePolicyResponseReceiver reads these back under the same extra keys.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserHandle;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;

import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.common.KPUConstants;

public class CrossProfileSendResponseWorker extends Worker {

    public CrossProfileSendResponseWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLog.debug("CrossProfileSendResponseWorker", "@CrossProfileSendResponseWorker >> doWork() >> Send response ");
       	boolean isRestore = getInputData().getBoolean(KPUConstants.WORKER_DATA_TYPE.STOP_TRANSFER.name(),false);
        
        boolean invalidData = getInputData().getBoolean(KPUConstants.WORKER_DATA_TYPE.INVALID_DATA.name(),false);
        
        if (!invalidData){
            PolicyUtils.sendCrossProfileResponse(null,isRestore);
        } else {
            AppLog.debug("KPUUtils", "@sendCrossProfileResponse");
        	boolean isAdminApiSdk29 = ProfileParserUtils.isSdkVersion(Build.VERSION_CODES.Q);
            try {
                Intent intent = null;
                if (isAdminApiSdk29) {
                    intent = new Intent(KPUConstants.POLICY_RESPONSE_ACTION);
                    // The cast selects putExtra(String, String); a bare null would match several
                    // overloads and not compile.
                    intent.putExtra(KPUConstants.policyResponseBundleKey, (String)null);
    				intent.putExtra("CROSS_PROFILE_STOP_TRANSFER", isRestore);
                    intent.putExtra("KEY_UNIQUE_FLOW_ID", PolicyUtils.cachedTag);
                	// On this path the reply is broadcast to the user ID stored when the
                	// cross-profile request arrived.
                	int userId = KpuPreferences.getInstance().getCrossProfileUserId();
                    UserHandle userHandle = UserHandle.of(userId);
                    PolicyUtils.sendBroadcastToContainer(intent, userHandle);
                } else {
                    intent = new Intent(KPUConstants.POLICY_RESPONSE_ACTION);
                    // Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(KPUConstants.policyResponseBundleKey, (String)null);
					intent.putExtra("CROSS_PROFILE_STOP_TRANSFER", isRestore);
					intent.putExtra("KEY_UNIQUE_FLOW_ID", PolicyUtils.cachedTag);

					DeviceInfo.getContext().startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        return Result.success();
    }
}
