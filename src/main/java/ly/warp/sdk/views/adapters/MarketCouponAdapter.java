/*
 * Shows unified coupons, one row each with the barcode and created text as the model gives them. A
 * tap on a row emits that coupon on a PublishSubject for the screen to act on.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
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
import ly.warp.sdk.io.models.UnifiedCoupon;

/** Rows of unified coupons (barcode, when created); a tap on a row is emitted by getPositionClicks. */
public class MarketCouponAdapter extends RecyclerView.Adapter<MarketCouponAdapter.UnifiedViewHolder> {

    private final Context mContext;
    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes show up after the
     * adapter is notified.
     */
    private final ArrayList<UnifiedCoupon> mCoupons;
    /**
     * No replay: only subscribers present at the time of a tap receive it.
     */
    private final PublishSubject<UnifiedCoupon> mClicks = PublishSubject.create();

    public MarketCouponAdapter(Context context, ArrayList<UnifiedCoupon> coupons) {
        mContext = context;
        mCoupons = coupons;
    }

    public Observable<UnifiedCoupon> getPositionClicks() {
        return mClicks;
    }

    @Override
    public int getItemCount() {
        return mCoupons.size();
    }

    @NonNull
    @Override
    public UnifiedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UnifiedViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_market_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UnifiedViewHolder holder, int position) {
        UnifiedCoupon coupon = mCoupons.get(position);
        holder.mTvBarcode.setText(coupon.getBarcode());
        holder.mTvCreated.setText(coupon.getCreated());
        // Set on every bind, so a recycled row emits the coupon it now shows, not the one it
        // showed before.
        holder.itemView.setOnClickListener(view -> mClicks.onNext(coupon));
    }

    static class UnifiedViewHolder extends RecyclerView.ViewHolder {
        final TextView mTvBarcode, mTvCreated;

        UnifiedViewHolder(View view) {
            super(view);
            mTvBarcode = view.findViewById(R.id.tv_unified_barcode);
            mTvCreated = view.findViewById(R.id.tv_unified_created);
        }
    }
}
