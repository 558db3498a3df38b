/*
 * Runs the agent's main screen: it shows the app version and an owner-mode suffix on the app name,
 * opens KPUReportActivity when the summary is tapped, and hands the apply button to
 * ApplyPoliciesClickListener. As a UiCallback it is registered with UiManager from onStart to
 * onStop, so the flow can drive it through updateProgress, stopProgress, showToast and hide. The
 * one piece of shared state is progressDialog: it is non-null while a progress dialog exists, and
 * it decides whether onResume starts a ReportUpdater. stopProgress dismisses the dialog and then
 * always starts a ReportUpdater on a fresh background thread.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.policy.util.PolicyUtils;
import app.profile.parser.ProfileParserUtils;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.kpu.demo.R;
import kpu.ui.ApplyPoliciesClickListener;
import kpu.ui.ReportUpdater;
import kpu.ui.UiCallback;
import kpu.ui.UiManager;

public class KPUStartActivity extends Activity implements UiCallback {

    public static final int DEFAULT_RESULT = Activity.RESULT_CANCELED;
    private static final String TAG = "KPUStartActivity";
    public TextView configDateView;
    public TextView appNameView;
    public TextView appVersionView;
    public Button applyPolicyButton;
    public TextView packageNameView;
    public TextView resultView;
    public TextView profileNameView;
    public View configDetailLayout;

    /**
     * Millisecond timestamp string set in onCreate; toString embeds it so log lines can tell
     * activity instances apart.
     */
    public String createdAt;
    /**
     * Built lazily by updateProgress and reused for later messages; hide and stopProgress dismiss
     * it and set it back to null, so the next updateProgress builds a new one.
     */
    public AlertDialog progressDialog;

    @Override
    public void hide() {
        AppLog.debug(TAG, "Closing activity");
        // The dialog is dismissed before finish() so its window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(TAG, "LAUNCH_ADMIN: " + requestCode + " @resultCode: " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 2 is handled; any result code other than OK or CANCELED for it is
        // logged and otherwise ignored.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            AppLog.debug(TAG, "Starting KPU policy check");
            UiManager.getInstance().startFlow();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_CANCELED) {
            AppLog.debug(TAG, "Refused to activate Admin");
            AppLog.debug("UIManager", "User disagree activate admin");
            // The error text is the localized refusal string passed through formatBracketed with
            // 11004, and it is then sent as a SEND_ERROR_REPORT event instead of being shown here.
            String errorMessage = ProfileParserUtils.formatBracketed(DeviceInfo.getContext().getResources()
                    .getString(R.string.error_disagree_activate_admin), 11004, null);
            PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT,
                    new ErrorParams.Builder("profileName", errorMessage).build());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(TAG, "@onCreate");
        createdAt = Long.toString(System.currentTimeMillis());

        setContentView(R.layout.kpu_start);
        LinearLayout summaryLayout = findViewById(R.id.summary_layout);
        // Tapping the summary opens the report screen, and passes the config date text as "VERBOSE
        // TITLE" only when that view exists and holds non-empty text.
        summaryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),
                        KPUReportActivity.class);
                if (configDateView != null && !TextUtils.isEmpty(configDateView.getText())) {
                    intent.putExtra("VERBOSE TITLE", configDateView.getText());
                }

                startActivity(intent);
            }
        });
        applyPolicyButton = (Button) findViewById(R.id.btn_apply_policy);
        appVersionView = (TextView) findViewById(R.id.app_version);

        configDetailLayout = (View) findViewById(R.id.config_detail_layout);
        profileNameView = (TextView) findViewById(R.id.text_config_profile_name);
        configDateView = (TextView) findViewById(R.id.config_date);
        packageNameView = (TextView) findViewById(R.id.pkg);
        resultView = (TextView) findViewById(R.id.result);

        applyPolicyButton.setOnClickListener(new ApplyPoliciesClickListener(this));

        Resources resources = getResources();
        String packageName = getPackageName();
        // The version lookup falls back to an empty string on NameNotFoundException or a null
        // PackageInfo, so the app_version text is always set.
        PackageManager packageManager = DeviceInfo.getContext().getPackageManager();
        String versionName;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            versionName = packageInfo != null ? packageInfo.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("Utils", e.getMessage());
            versionName = "";
        }
        appVersionView.setText(resources.getString(R.string.app_version, versionName));

        appNameView = (TextView) findViewById(R.id.customized_app_name_do_po);
        // WP-C needs both an organization-owned managed profile and PO mode; otherwise DO gets " -
        // DO", and every other mode, including UNKNOWN, falls through to " - PO".
        if(DeviceInfo.isOrganizationOwnedManagedProfile() && DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO)
            appNameView.setText(appNameView.getText() + " - WP-C");
        else if(DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO)
            appNameView.setText(appNameView.getText() + " - DO");
        else
            appNameView.setText(appNameView.getText() + " - PO");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(TAG, "@onResume");

        // While a progress dialog exists, no refresh is started on resume, because stopProgress
        // starts one once the dialog is closed.
        if (progressDialog == null) {
            Thread thread = new Thread(new ReportUpdater(this));
            thread.start();
        }
    }

    @Override
    public void stopProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // This runs even when no dialog was showing, so every stopProgress call triggers one
        // report refresh on its own thread.
        Thread thread = new Thread(new ReportUpdater(this));
        thread.start();
    }

    @Override
    public void onDestroy() {
        AppLog.debug(TAG, "@onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AppLog.debug(TAG, "@onPause");
        super.onPause();
    }

    @Override
    public void onStart() {
        AppLog.debug(TAG, "@onStart");
        super.onStart();
        // Registering here and deregistering in onStop ties this activity's UiManager registration
        // to its started state.
        UiManager.getInstance().registerActivity(this);
    }

    @Override
    public void onStop() {
        AppLog.debug(TAG, "@onStop");
        super.onStop();
        UiManager.getInstance().deregisterActivity(this);
    }



    @Override
    public void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * For example, a createdAt of "12345" gives "KPUActivity(12345)".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KPUActivity(");
        sb.append(createdAt);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void updateProgress(String msg) {

        // The dialog is built only once; it cannot be cancelled, so back cannot dismiss it, and it
        // has a transparent background and is centered.
        if (progressDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(KPUStartActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setCancelable(false);
            builder.setView(R.layout.layout_dialog);
            progressDialog = builder.create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams wlp = progressDialog.getWindow().getAttributes();
            wlp.gravity = Gravity.CENTER;
            progressDialog.getWindow().setAttributes(wlp);
        }

        // show() comes before findViewById because the AlertDialog installs the custom layout only
        // when it is first shown; looking up the text view earlier would return null.
        progressDialog.show();
        TextView status = (TextView) progressDialog.findViewById(R.id.progress_dialog_text);
        status.setText(msg);
    }
}
