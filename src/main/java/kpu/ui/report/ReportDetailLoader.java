/*
 * Loads the verbose report entries off the main thread by asking the ReportManager singleton for
 * its report model, then passes the result on through the loader's normal delivery.
 */
package kpu.ui.report;

import android.content.AsyncTaskLoader;
import android.content.Context;

import app.common.AppLog;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import java.util.List;

/**
 * An {@link AsyncTaskLoader} that is responsible for loading the verbose report entries
 * for the UI.
 */
public class ReportDetailLoader extends AsyncTaskLoader
{
    public ReportDetailLoader( Context context )
    {
        super( context );
    }

    @Override
    public Object loadInBackground()
    {
        AppLog.info( "ReportDetailDataLoader", "loadInBackground" );
        return ReportManager.getInstance().generateVerboseReportModelV2();
    }

    @Override
    public void deliverResult( Object data )
    {
        // The cast is unchecked, and a null result passes through as null.
        List<ReportEntry> array = ( List<ReportEntry> ) data;
        AppLog.info( "ReportDetailDataLoader", "deliverResult" );
        super.deliverResult( array );
    }
}
