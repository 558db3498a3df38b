/*
 * Shows the report screen, where a spinner switches the content area between configuration results
 * and received policies, and the options menu exports either of them to a text file. onCreate
 * builds the spinner labels, attaches an adapter whose selection listener swaps fragments, and
 * starts a background HandlerThread that carries out file exports. On R and later, export goes
 * through a create-document picker and onActivityResult writes to the chosen URI. On earlier
 * versions it checks the write-storage permission, requests it if missing and exports once the
 * grant arrives. While started, the activity is registered with UiManager and listens on RxBus for
 * report updates that reload the shown report fragment.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.disposables.Disposable;

import app.kpu.storage.KpuPreferences;
import app.profile.parser.ProfileParserUtils;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.ui.fragment.PolicyReceivedFragment;
import app.ui.fragment.ReportDetailFragment;
import kpu.ui.UiCallback;
import kpu.ui.UiManager;

import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

/**
 * This is the main activity which appears as a part of Report
 */
public class KPUReportActivity extends AppCompatActivity implements UiCallback {
    private static String TAG = "KPUReportActivity";
    /**
     * Intent extra key whose value, when present and non-empty, replaces the action bar title.
     */
    private static final String VERBOSE_TITLE = "VERBOSE TITLE";
    private static final String POLICICES_FILE_NAME = "ReceivedPolicies_";
    private static final String REPORT_FILE_NAME = "ConfigurationResults_";
    /**
     * Set to this in onCreate and used for toasts and as the Activity for permission requests.
     */
    public Context mContext;
    /**
     * Bound to mHandlerThread's looper in onCreate; every export is posted here so file work stays
     * off the UI thread.
     */
    private Handler mHandler;
    /**
     * Request codes for the document picker, kept apart from the permission request codes 0 and 1
     * used in isStoragePermissionGranted.
     */
    private static final int REQUEST_KSP_REPORT_CODE = 2;
    private static final int REQUEST_KSP_POLICY_CODE = 3;
    private HandlerThread mHandlerThread = null;
    /**
     * Created lazily under lock by getCallbackInstance, because it is reached from the handler
     * thread; cleared in onDestroy.
     */
    private ExportCallback mExportCallback = null;
    private final Object lock = new Object();
    /**
     * RxBus subscription that is live only between onStart and onStop.
     */
    private Disposable disposable = null;

    /**
     * Spinner for drop down menu
     */
    public Spinner mSpinner;
    /**
     * Spinner labels, whose positions match the cases in refreshFragment.
     */
    public String[] spinnerItems = null;
    /**
     * Last selected spinner position, which the adapter uses to colour that row in the drop-down.
     */
    private int currentItem = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        mContext = this;
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_verbose_main_layout);

        /*
         * Action bar related code
         */
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Runs before changeSpinner because the adapter is built from spinnerItems.
        initArray();
        mSpinner = findViewById(R.id.spinner_policy);
        changeSpinner();

        // Background thread for exports; it is quit in onDestroy.
        mHandlerThread = new HandlerThread("KPUReportActivity");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra(VERBOSE_TITLE);
            if (title != null && !TextUtils.isEmpty(title)) {
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.debug(TAG, "onCreateOptionsMenu()");
        // Returning true makes the inflated export menu visible.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.verbose_menu, menu);
        return true;
    }

    /**
     * Intentionally empty; export feedback comes through ExportCallback toasts instead.
     */
    @Override
    public void showToast(String message) {

    }

    /**
     * Callback to get the result of the export to file.
     */
    public class ExportCallback {
        /**
         * Gives export code that holds this callback access to the enclosing activity.
         */
        public final KPUReportActivity activity = KPUReportActivity.this;

        /**
         * Provides Policie/ConfigurationResult description and corresponding error
         *
         * @param errorMessage for the file type
         */
        public void showExportError(String errorMessage) {
            // A message containing "ConfigurationResult" selects the result-specific text; any
            // other message selects the policy text.
            if (errorMessage.contains("ConfigurationResult"))
                Toast.makeText(mContext, getResources().getString(R.string.export_result_error), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(mContext, getResources().getString(R.string.export_policy_error), Toast.LENGTH_SHORT).show();
        }

        /**
         * Provides Policie/ConfigurationResult description and corresponding success data
         *
         * @param successMessage for the file type
         */
        public void showExportSuccess(String successMessage) {
            if (successMessage.contains("ConfigurationResult"))
                Toast.makeText(mContext, getResources().getString(R.string.export_configuration_success), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(mContext, getResources().getString(R.string.export_received_policy_success), Toast.LENGTH_SHORT).show();
        }
    }

    private void initArray() {
        // Labels are built only once per instance.
        if (spinnerItems == null) {
            if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                // Three items appear only in PO mode below R, when a cross-profile policy is
                // stored and transfer is not stopped. Example: PO on API 29 with a stored policy
                // gives 3 labels, and index 2 opens the cross-profile view. Every other case gives
                // two labels.
                if (!ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R) && KpuPreferences.getInstance().getCrossProfilePolicy() != null
                        && !KpuPreferences.getInstance().isCrossProfileTransferStopped()) {
                    spinnerItems = new String[]{getApplicationContext().getResources().getString(R.string.configuration_results),
                            getApplicationContext().getResources().getString(R.string.po_policies_received),
                            getApplicationContext().getResources().getString(R.string.do_policies_received)};
                } else {
                    spinnerItems = new String[]{getApplicationContext().getResources().getString(R.string.configuration_results),
                            getApplicationContext().getResources().getString(R.string.policies_received)};
                }
            } else {
                spinnerItems = new String[]{getApplicationContext().getResources().getString(R.string.configuration_results),
                        getApplicationContext().getResources().getString(R.string.policies_received)};
            }
        }
    }


    public class SpinnerItemAdapter extends ArrayAdapter<String> {

        public String[] items = null;

        public SpinnerItemAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            // Kept so that getCustomView can look up the text for a position.
            items = objects;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, prnt, true);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, prnt, false);
        }

        public View getCustomView(int position, ViewGroup parent, boolean isDropDownView) {
            LayoutInflater inflater = getLayoutInflater();
            // A new view is inflated on every call; the convert view is not reused.
            View mySpinner = inflater.inflate(R.layout.spinnerlayout, parent, false);
            TextView main_text = (TextView) mySpinner.findViewById(R.id.item);
            // Only drop-down rows highlight the current item; the closed spinner view always uses
            // the unselected colour.
            if (currentItem == position && isDropDownView) {
                main_text.setTextColor(ContextCompat.getColor(KPUReportActivity.this, R.color.spinner_item_selected));
            } else {
                main_text.setTextColor(ContextCompat.getColor(KPUReportActivity.this, R.color.spinner_item_unselected));
            }
            main_text.setText(items[position]);
            return mySpinner;
        }
    }

    private void changeSpinner() {
        // A fixed offset moves the drop-down 300 px to the left.
        mSpinner.setDropDownHorizontalOffset(-300);
        mSpinner.setDropDownVerticalOffset(0);
        SpinnerItemAdapter itemsAdapter = new SpinnerItemAdapter(
                this, R.layout.spinnerlayout, spinnerItems);
        mSpinner.setAdapter(itemsAdapter);
        // The spinner also reports its initial selection, so this listener loads the first
        // fragment without a separate call.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentItem = position;
                AppLog.info(TAG, "currentItem: " + currentItem);
                refreshFragment(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Method to refresh the fragment UI based on selected item in the Spinner
     * <p>
     * Item and Fragment are mapped as
     * 0 - {@link ReportDetailFragment}
     * 1 - {@link PolicyReceivedFragment}
     * 2 - {@link PolicyReceivedFragment} for the cross profile
     *
     * @param itemId Selected Item position from drop down menu
     */
    private void refreshFragment(int itemId) {
        AppLog.debug(TAG, "refreshFragment() - index:  " + itemId);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Positions 1 and 2 both open PolicyReceivedFragment and differ only in the
        // isCrossProfileKey argument; position 0 and any other index show ReportDetailFragment.
        switch (itemId) {
            case 1:
                Bundle welcome1 = new Bundle();
                welcome1.putBoolean("isCrossProfileKey", false);
                Fragment f1 = new PolicyReceivedFragment();
                f1.setArguments(welcome1);
                transaction.replace(R.id.content, f1);
                break;
            case 2:
                Bundle welcome2 = new Bundle();
                welcome2.putBoolean("isCrossProfileKey", true);
                Fragment f2 = new PolicyReceivedFragment();
                f2.setArguments(welcome2);
                transaction.replace(R.id.content, f2);
                break;
            default:
                transaction.replace(R.id.content, new ReportDetailFragment(mContext));
                break;

        }
        // replace keeps just one fragment in R.id.content at a time.
        transaction.commit();
    }

    @Override
    public void onStart() {
        AppLog.info(TAG, "@onStart");
        super.onStart();
        // Registered as the UI callback only while started; onStop deregisters it.
        UiManager.getInstance().registerActivity(this);

        disposable = RxBus.getInstance().register(UpdateReportEvent.class).subscribe(event -> {
                AppLog.info(TAG, "@KPUReportActivity -> UpdateReportEvent received");
                Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
                // When the policies fragment is shown instead, the update event is ignored.
                if (fragment instanceof ReportDetailFragment) {
                    ReportDetailFragment reportDetailFragment = (ReportDetailFragment) fragment;
                    // reload the report shown in the fragment
                    AppLog.info("ReportDetailFragment", "updateReport");
                    // Loader 0 is destroyed and then restarted so the fragment reloads fresh
                    // report data, with itself as the loader callbacks.
                    reportDetailFragment.getLoaderManager().destroyLoader(0);
                    reportDetailFragment.getLoaderManager().restartLoader(0, null, reportDetailFragment);
                }
        });
    }

    @Override
    public void onStop() {
        AppLog.info(TAG, "@onStop");
        super.onStop();
        UiManager.getInstance().deregisterActivity(this);

        // Disposing and nulling the subscription lets the next onStart subscribe again without
        // leaving the old listener attached.
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
            disposable = null;
        }
    }

    @Override
    public void onDestroy() {
        AppLog.debug(TAG, "onDestroy");
        super.onDestroy();

        if (mHandlerThread != null) {
            // quitSafely still runs messages that are already due, so an export posted just before
            // closing can finish.
            mHandlerThread.quitSafely();
        }
        if (mExportCallback != null)
            mExportCallback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returning true for every item, including unknown IDs, marks the event as consumed.
        super.onOptionsItemSelected(menuItem);
        switch (menuItem.getItemId()) {
            case R.id.action_export_result:
                exportConfigurationResultToFile();
                break;
            case R.id.action_export_policy_received:
                exportReceivedPoliciesToFile();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    private void exportConfigurationResultToFile() {
        AppLog.info(TAG, "exportConfigurationResultToFile");
        // On R and later the user picks the location; the actual write happens in onActivityResult
        // with request code 2.
        if (ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/txt");
            // The suggested name looks like ConfigurationResults_<timestamp>.txt.
            intent.putExtra(Intent.EXTRA_TITLE, REPORT_FILE_NAME + ProfileParserUtils.getTimestamp() + ".txt");
            startActivityForResult(intent, REQUEST_KSP_REPORT_CODE);
        } else {
            // Below R, both the permission check and the write run on the handler thread, not the
            // UI thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isStoragePermissionGranted(KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT)) {
                        ReportManager.getInstance().exportFile(KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT, getCallbackInstance());
                    }
                }
            });
        }
    }

    /**
     * Returns the same instance on every call until onDestroy clears it; the lock stops two
     * handler tasks from creating two instances.
     */
    private ExportCallback getCallbackInstance() {
        synchronized (lock) {
            if (mExportCallback == null)
                mExportCallback = new ExportCallback();
            return mExportCallback;
        }
    }


    private void exportReceivedPoliciesToFile() {
        AppLog.info(TAG, "exportReceivedPoliciesToFile");
        if (ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/txt");
            intent.putExtra(Intent.EXTRA_TITLE, POLICICES_FILE_NAME + ProfileParserUtils.getTimestamp() + ".txt");
            startActivityForResult(intent, REQUEST_KSP_POLICY_CODE);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If the permission is missing, the export is skipped here and retried from
                    // onRequestPermissionsResult with code 1.
                    if (isStoragePermissionGranted(KPUConstants.VERBOSE_EXPORT_TYPE.RECEIVED_POLICIES))
                        ReportManager.getInstance().exportFile(KPUConstants.VERBOSE_EXPORT_TYPE.RECEIVED_POLICIES, getCallbackInstance());
                }
            });
        }
    }

    /**
     * Both UiCallback hooks close this screen; updateProgress ignores its result text.
     */
    @Override
    public void hide() {
        finish();
    }

    @Override
    public void updateProgress(String result) {
        finish();
    }

    @Override
    public void stopProgress() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.info(TAG, "Result code after saving file name = " + resultCode + " for req = " + requestCode);

        // A cancelled picker, or a result without a URI, exports nothing.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        Uri uri = data.getData();

        switch (requestCode) {
            case REQUEST_KSP_REPORT_CODE:
                mHandler.post(new Runnable() {
                    public void run() {
                        AppLog.info(TAG, "Saving report");
                        // Writes the stored report from preferences to the picked URI on the
                        // handler thread.
                        ReportManager.getInstance().exportFile(KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT, uri, KpuPreferences.getInstance().getReport(),  getCallbackInstance());
                    }
                });
                break;
            case REQUEST_KSP_POLICY_CODE:
                mHandler.post(new Runnable() {
                    public void run() {
                        AppLog.info(TAG, "Saving policies received");
                        // Writes the currently stored policy to the picked URI instead of the
                        // report.
                        ReportManager.getInstance().exportFile(KPUConstants.VERBOSE_EXPORT_TYPE.RECEIVED_POLICIES, uri, KpuPreferences.getInstance().getCurrentPolicy(), getCallbackInstance());
                    }
                });
                break;
        }
    }

    /**
     * This is to check the write permission
     *
     * @param type export type
     * @return check wheather permission granted or not
     */
    private boolean isStoragePermissionGranted(KPUConstants.VERBOSE_EXPORT_TYPE type) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            AppLog.info(TAG, "Permission is granted");
            return true;
        } else {
            AppLog.info(TAG, "Permission is revoked");
            // Request code 0 marks a configuration-result export and 1 a received-policies export;
            // onRequestPermissionsResult uses these codes to retry the matching export.
            if (type == KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT) {
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            } else {
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return false;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // An empty grantResults array, which happens when the request is cancelled, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ReportManager.getInstance().exportFile(KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT, getCallbackInstance());
                        }
                    });
                } else {
                    AppLog.info(TAG, "Permission denied Do nothing");
                }
                break;

            case 1:
                // Same as code 0, but retries the received-policies export after the grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ReportManager.getInstance().exportFile(KPUConstants.VERBOSE_EXPORT_TYPE.RECEIVED_POLICIES, getCallbackInstance());
                        }
                    });
                } else {
                    AppLog.info(TAG, "Permission denied Do nothing");
                }
        }
    }
}
