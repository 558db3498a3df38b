package app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;

import app.common.AppLog;

import com.samsung.android.knox.kpu.demo.R;

import java.util.List;

import kpu.ui.report.ReportDetailAdapter;
import kpu.ui.report.ReportDetailLoader;
import kpu.ui.report.ReportEntry;

/**
 * Lists report entries in a vertical RecyclerView. onCreateView attaches an adapter that has no
 * items yet. onActivityCreated, which runs after it, starts loader 0. The loader builds the list
 * of ReportEntry, and onLoadFinished hands that list to the adapter and refreshes the view. The
 * adapter therefore has to exist before the load finishes, which this lifecycle order ensures.
 */
public class ReportDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Null when the fragment came from the no-argument constructor. The framework uses that
     * constructor when it recreates a fragment.
     */
    public Context context;
    public ReportDetailAdapter adapter;


    @SuppressLint("ValidFragment")
    public ReportDetailFragment(Context context) {
        this.context = context;
    }

    public ReportDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug("ReportDetailFragment", "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug("ReportDetailFragment", "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // If a loader with id 0 already exists, initLoader reuses it and delivers its last result
        // instead of calling onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

    }

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("ReportDetailFragment", "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reset the pending scroll position to the first item
        layoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring.
        recyclerView.setHasFixedSize(true);

        // The adapter starts with null items and gets the loaded list in onLoadFinished.
        adapter = new ReportDetailAdapter(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    @Override
    public void onDestroy() {
        AppLog.info("ReportDetailFragment", "@onDestroy");
        super.onDestroy();
    }

    @Override
    public Loader<List<ReportEntry>> onCreateLoader(int id, Bundle args) {
        // Falls back to the host activity when no context was passed in.
        Loader<List<ReportEntry>> loader = new ReportDetailLoader(context != null ? context : getActivity());
        // Starts loading right away so results arrive without waiting for a content change.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unchecked cast, because this class implements LoaderCallbacks without a type argument.
        List<ReportEntry> reportEntries = (List<ReportEntry>) data;
        // adapter is null if the view was never created. The result is then dropped.
        if (adapter != null) {
            adapter.items = reportEntries;
            // Notify the adapter's observers that the data set changed
            adapter.notifyDataSetChanged();
        }
    }
}
