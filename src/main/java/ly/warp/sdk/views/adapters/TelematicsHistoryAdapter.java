/*
 * Lists past trips, one row each with a title and a start time. The title is built from a string
 * resource filled with the trip id. The start time is formatted as day/month/year and 24-hour
 * time. A tap on a row emits its TelematicsHistory on a PublishSubject.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.TelematicsHistory;

/** One row per past trip: its number and start time; a tap emits the trip on getPositionClicks(). */
public class TelematicsHistoryAdapter extends RecyclerView.Adapter<TelematicsHistoryAdapter.TripViewHolder> {
    private final Context mContext;
    /**
     * The caller's list, held as it is, so rows follow it whenever the adapter is notified.
     */
    private final ArrayList<TelematicsHistory> mTrips;
    private final PublishSubject<TelematicsHistory> mClicks = PublishSubject.create();

    public TelematicsHistoryAdapter(Context context, ArrayList<TelematicsHistory> trips) {
        mContext = context;
        mTrips = trips;
    }

    public Observable<TelematicsHistory> getPositionClicks() {
        return mClicks;
    }

    @NonNull
    @Override
    public TripViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TripViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_telematics_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TripViewHolder holder, int position) {
        TelematicsHistory trip = mTrips.get(position);
        // The trip id is turned into text first, so the resource's placeholder receives a string.
        holder.mTvTitle.setText(mContext.getString(R.string.telematics_trip_title, String.valueOf(trip.getTripId())));
        // HH gives hours on the 24-hour clock, so an afternoon start shows as 14 and not 2.
        holder.mTvDate.setText(DateFormat.format("dd/MM/yyyy HH:mm", trip.getStartTime()));
        // Re-bound for each position, so a recycled holder emits the trip it currently shows.
        holder.itemView.setOnClickListener(v -> mClicks.onNext(trip));
    }

    @Override
    public int getItemCount() {
        return mTrips.size();
    }

    class TripViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTvTitle, mTvDate;

        TripViewHolder(View view) {
            super(view);
            mTvTitle = view.findViewById(R.id.tv_trip_title);
            mTvDate = view.findViewById(R.id.tv_trip_date);
        }
    }
}
