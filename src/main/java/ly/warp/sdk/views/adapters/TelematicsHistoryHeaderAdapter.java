/*
 * Gives a single fixed row, inflated from the trip-history header layout. The row has no data to
 * bind and no click handling.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;

/** The one header row above the trip history. */
public class TelematicsHistoryHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;

    public TelematicsHistoryHeaderAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_telematics_history_header, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed to wrap
        // the view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /**
     * Nothing to bind, because the header's content comes entirely from its layout.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // Always exactly one row, whatever the number of trips.
        return 1;
    }
}
