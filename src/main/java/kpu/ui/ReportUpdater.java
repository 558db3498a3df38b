/*
 * Refreshes the status screen of the start activity from the latest report. The report is fetched
 * on whichever thread runs this task, and every view change is then posted to the activity's UI
 * thread. A device-not-supported entry in the report replaces the whole summary with its message.
 * Otherwise the screen shows the profile name, the report time, the owner package and a combined
 * result status, which merges the main report with any cross-profile report.
 */
package kpu.ui;

import android.view.View;

import app.kpu.storage.KpuPreferences;
import app.profile.parser.ProfileParserUtils;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.KPUStartActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * A {@link Runnable} providing latest {@link Report} to {@link KPUStartActivity} to update the status of
 * policy application.
 */
public class ReportUpdater implements Runnable
{
    public final KPUStartActivity activity;

    public ReportUpdater( KPUStartActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // The report is fetched before posting so the UI thread only reads the captured value; a
        // null report leaves every view as it was.
        Report currentReport = ReportManager.getInstance().getReport();

        activity.runOnUiThread( () -> {
            if ( currentReport != null )
            {
                String message;
                activity.profileNameView.setVisibility( View.VISIBLE );
                activity.configDetailLayout.setVisibility( View.VISIBLE );
                HashMap<String, CategoryReport> categoryMap = currentReport.getCategoryMap();

                if ( categoryMap != null )
                {
                    // Only the KPU category's device-not-supported key is checked. When it is
                    // present, its message is the sole result shown, and the early return skips
                    // the rest of the summary.
                    CategoryReport kpuReport = categoryMap.get( "KPU_CATEGORY" );
                    if ( kpuReport != null )
                    {
                        KeyReport keyReport = kpuReport.getKeyReport( "DEVICE_NOT_SUPPORTED" );

                        if ( keyReport != null )
                        {
                            activity.profileNameView.setVisibility( View.INVISIBLE );
                            message = keyReport.getMessage();
                            activity.resultView.setText( message );
                            return;
                        }
                    }
                }

                // The stored profile name decides whether the name line stays visible; with no
                // stored name the line is hidden.
                String profileName =
                        KpuPreferences.getInstance().prefs.getString( "PROFILE_NAME_KEY", null );

                if ( profileName != null )
                {
                    message = activity.getResources()
                            .getString( R.string.configurations_for_profile_name, profileName );
                    activity.profileNameView.setText( message );
                }
                else
                {
                    activity.profileNameView.setVisibility( View.INVISIBLE );
                }

                // The timestamp is read as epoch milliseconds and formatted in the default time
                // zone; for example, 0 becomes 1970/01/01 00:00:00 in UTC.
                long ts = currentReport.getTimeStamp();
                String dateFormat = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" )
                        .format( new Date( ts ) );
                message = activity.getResources()
                        .getString( R.string.latest_configuration, dateFormat );
                activity.configDateView.setText( message );

                String pkg = ProfileParserUtils
                        .getOwnerPackageName( activity );
                message = activity.getResources().getString( R.string.msg_package, pkg );
                activity.packageNameView.setText( message );

                // This stays empty when the switch below matches no case, that is, for an ordinal
                // other than 0, 1 or 2, so the result line is still set but with a blank status.
                String statusStr = "";
                KPUConstants.KPU_STATUS status = currentReport.getStatus();
                Report crossProfileReport = ReportManager.getInstance().getCrossProfileReport();

                // With a cross-profile report the worse outcome wins: FAILURE on either side gives
                // FAILURE, otherwise POLICY_FAILURE on either side gives POLICY_FAILURE, otherwise
                // the main status is kept.
                if ( crossProfileReport != null )
                {
                    KPUConstants.KPU_STATUS crossProfileStatus = crossProfileReport.getStatus();

                    if ( status == KPUConstants.KPU_STATUS.FAILURE ||
                            crossProfileStatus == KPUConstants.KPU_STATUS.FAILURE )
                    {
                        status = KPUConstants.KPU_STATUS.FAILURE;
                    }
                    else if ( status == KPUConstants.KPU_STATUS.POLICY_FAILURE ||
                            crossProfileStatus == KPUConstants.KPU_STATUS.POLICY_FAILURE )
                    {
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    }
                }

                // Set appropriate result message, matched by the status' declaration order
                switch ( status.ordinal() )
                {
                    case 0:
                        statusStr = activity.getApplicationContext().getResources()
                                .getString( R.string.msg_completed );
                        break;
                    case 1:
                        statusStr = activity.getApplicationContext().getResources()
                                .getString( R.string.msg_completed_errors );
                        break;
                    case 2:
                        statusStr = activity.getApplicationContext().getResources()
                                .getString( R.string.msg_completed_fail );
                        break;
                }
                message = activity.getResources().getString( R.string.msg_result, statusStr );
                activity.resultView.setText( message );
            }
        } );
    }
}
