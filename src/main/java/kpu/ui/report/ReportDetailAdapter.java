/*
 * Adapts a list of report entries to a RecyclerView, inflating one report_detail_item row per
 * entry and filling its title and message views from the entry's title and description.
 */
package kpu.ui.report;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.knox.kpu.demo.R;

import java.util.List;

public class ReportDetailAdapter extends RecyclerView.Adapter<ReportDetailAdapter.ViewHolder>
{
    public List<ReportEntry> items = null;

    public ReportDetailAdapter( List<ReportEntry> items )
    {
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        return new ViewHolder( LayoutInflater.from( parent.getContext() ).inflate( R.layout.report_detail_item, parent, false ) );
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position )
    {
        ReportEntry entry = items.get( position );
        holder.titleView.setText( entry.title );
        holder.messageView.setText( entry.description );
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as zero rows, so onBindViewHolder is never asked to read from it.
        return items != null ? items.size() : 0;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;

        public TextView messageView;

        /**
         * Both text views are looked up once when the holder is created and reused on every bind.
         */
        public ViewHolder( View view )
        {
            super( view );
            titleView = view.findViewById( R.id.txt_key_title_item );
            messageView = view.findViewById( R.id.txt_message );
        }
    }
}
