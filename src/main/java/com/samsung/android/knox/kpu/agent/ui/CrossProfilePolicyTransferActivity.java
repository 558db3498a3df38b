/*
 * Takes requests coming from the other profile and dispatches them into the policy flow, without
 * showing any UI. A POLICY_TRANSFER action logs the policy bundle as JSON and starts the flow with
 * the cross-profile source. START_APP_INSTALL_LISTEN disables the KPUStartActivity component and
 * starts an app-install listener for the given packages. Any other action, or a null intent, just
 * finishes.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.policy.util.PolicyUtils;

import app.util.LogHelper;
import app.profile.parser.ProfileParserUtils;
import app.common.AppLog;

import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * The class responsible for calling the appropriate services based on the policy Transfer.
 */
public class CrossProfilePolicyTransferActivity extends Activity {

    private static final String TAG = "CrossProfilePolicyTransferActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppLog.info(TAG, "@CrossProfilePolicyTransferActivity - > onCreate() ");
        super.onCreate(savedInstanceState);
        // The branches below read getIntent() again; both refer to the same launch intent.
        Intent intent = getIntent();

        if (getIntent() != null && getIntent().getAction() != null
                && (getIntent().getAction()).equals("com.samsung.android.knox.kpu.action.POLICY_TRANSFER")) {
            Bundle policyBundle = intent.getBundleExtra(KPUConstants.policyBundleKey);
            // The JSON form is used only for the log line; the whole intent, not the bundle, is
            // what goes to initiateKpuFlow.
            String jsonString = ProfileParserUtils.bundleToJsonString(policyBundle);
            LogHelper.logMessage("@KPUPocCrossProfilePolicyTransferActivity - > policyBundle == ", jsonString, TAG);
            PolicyUtils.initiateKpuFlow(KPUConstants.POLICY_SOURCE.CROSS_PROFILE, intent);
            finish();
            // Returning avoids a second call to finish() below.
            return;

        } else if (getIntent() != null && getIntent().getAction() != null
                && (getIntent().getAction()).equals("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN")) {
            ProfileParserUtils.setComponentEnabled(false, KPUStartActivity.class);
            // This side reads a String array, while the response activity reads the same extra key
            // as a single String.
            String[] appsComponentNames = getIntent().getStringArrayExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES");
            PolicyUtils.startAppInstallListener(KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY, appsComponentNames);
        }

        finish();
    }

    /**
     * Method to handle the animation when app finishes
     */
    @Override
    public void finish(){
        // Zero resource IDs suppress the closing animation.
        overridePendingTransition(0, 0);
        super.finish();
    }

    /**
     * onPause callback for disabling the animations
     */
    @Override
    public void onPause() {
        super.onPause();
        // Also suppresses the animation when the activity is paused.
        overridePendingTransition(0, 0);
    }
}
