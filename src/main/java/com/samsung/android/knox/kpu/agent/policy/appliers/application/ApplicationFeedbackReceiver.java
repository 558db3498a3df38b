/*
 * Handles the enrollment-request-received broadcast only once. It picks the owner mode from the
 * user id, records in the application policy store for that mode that a response has arrived, and
 * then disables its own component so later broadcasts of this action no longer reach it.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.policy.application.ApplicationPolicyMdmUtils;

import com.samsung.android.knox.kpu.common.KPUConstants;

public class ApplicationFeedbackReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null &&
        intent.getAction().equals("com.samsung.android.knox.dai.intent.action.ENROLLMENT_REQUEST_RECEIVED")) {
            AppLog.info("ApplicationFeedbackReceiver", "@onReceive action - " +intent.getAction());
            // User 0 is the primary user and selects the device-owner policy; any other user, such
            // as a work profile, selects the profile-owner policy.
            KPUConstants.POLICY_TARGET_MODE targetModel = (UserHandle.myUserId() == 0) ?
                    KPUConstants.POLICY_TARGET_MODE.DO_POLICY : KPUConstants.POLICY_TARGET_MODE.PO_POLICY;

            ApplicationPolicyMdmUtils policyMDMUtils = new ApplicationPolicyMdmUtils(targetModel);
            // The flag is written only when it is not already set, so a repeat delivery writes
            // nothing.
            if(!policyMDMUtils.getKaiResponseReceived()){
                policyMDMUtils.setKaiResponseReceived(true);
            }

            // disable the receiver
            ComponentName feedbackReceiver = new ComponentName(DeviceInfo.getContext(),
                    ApplicationFeedbackReceiver.class);
            // DONT_KILL_APP disables the component while leaving the running process alive.
            DeviceInfo.getContext().getPackageManager()
                    .setComponentEnabledSetting(feedbackReceiver,
                                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                PackageManager.DONT_KILL_APP);
        }
    }
}
