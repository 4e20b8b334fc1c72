/*
 * Shows a list of coupons, each row with its name, discount and expiry put through string
 * resources. Row taps and check-mark taps go out on two separate PublishSubjects. The adapter
 * keeps its own set of checked coupons. A check-mark tap flips that set, redraws the row and then
 * emits the coupon. updateChecked replaces the whole set, so a screen can bring the marks in line
 * with its own selection.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;

/**
 * Rows of coupons (name, discount, expiry). A tap on a row is emitted by getPositionClicks; when the
 * last constructor flag is set, rows carry a check mark whose taps are emitted by getPositionCheck.
 */
public class ActiveCouponAdapter extends RecyclerView.Adapter<ActiveCouponAdapter.CouponViewHolder> {

    private final Context mContext;
    private final CouponList mCoupons;
    private final boolean mSelectable;
    /**
     * The coupons drawn with a filled check mark. HashSet lookups go through Coupon's equals and
     * hashCode. The set is flipped by check taps and replaced by updateChecked.
     */
    private Set<Coupon> mChecked = new HashSet<>();
    /**
     * A PublishSubject has no replay, so a subscriber only gets taps made after it subscribes.
     */
    private final PublishSubject<Coupon> mClicks = PublishSubject.create();
    private final PublishSubject<Coupon> mChecks = PublishSubject.create();

    public ActiveCouponAdapter(Context context, CouponList coupons, boolean isPast, boolean isUnified) {
        // Passes selectable as false, so rows made this way never show the check mark.
        this(context, coupons, isPast, isUnified, false);
    }

    public ActiveCouponAdapter(Context context, CouponList coupons, boolean isPast, boolean isUnified, boolean selectable) {
        mContext = context;
        mCoupons = coupons;
        mSelectable = selectable;
    }

    public Observable<Coupon> getPositionClicks() {
        return mClicks;
    }

    public Observable<Coupon> getPositionCheck() {
        return mChecks;
    }

    public CouponList getItems() {
        return mCoupons;
    }

    public void updateChecked(Set<Coupon> checked) {
        // Copies the set, so the caller's set and this one don't change each other later. Every
        // row is then redrawn, since any mark may have changed.
        mChecked = new HashSet<>(checked);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCoupons.size();
    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CouponViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_active_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        Coupon coupon = mCoupons.get(position);
        holder.mTvName.setText(coupon.getName());
        holder.mTvDiscount.setText(mContext.getString(R.string.cos_coupon_discount, coupon.getDiscount()));
        holder.mTvExpiry.setText(mContext.getString(R.string.cos_coupon_date, coupon.getExpiration()));
        // The image is still set when the mark is hidden, so a recycled holder never keeps a stale
        // mark from its last coupon.
        holder.mIvCheck.setVisibility(mSelectable ? View.VISIBLE : View.GONE);
        holder.mIvCheck.setImageResource(mChecked.contains(coupon) ? R.drawable.ic_circle_checked_skyblue : R.drawable.ic_circle_gray);
        // Both listeners are set again on every bind. They capture this row's coupon and replace
        // the ones left from the holder's previous coupon.
        holder.itemView.setOnClickListener(view -> mClicks.onNext(coupon));
        holder.mIvCheck.setOnClickListener(view -> {
            // Toggled here as the screen toggles its own selection on the emitted coupon.
            if (!mChecked.remove(coupon)) {
                mChecked.add(coupon);
            }
            // Uses the holder's current adapter position, since the position given to
            // onBindViewHolder can be out of date by the time of the tap.
            notifyItemChanged(holder.getAdapterPosition());
            mChecks.onNext(coupon);
        });
    }

    /**
     * Finds the row's four views once, when the holder is made, so binding doesn't search the
     * layout again.
     */
    static class CouponViewHolder extends RecyclerView.ViewHolder {
        final TextView mTvName, mTvDiscount, mTvExpiry;
        final ImageView mIvCheck;

        CouponViewHolder(View view) {
            super(view);
            mTvName = view.findViewById(R.id.tv_coupon_name);
            mTvDiscount = view.findViewById(R.id.tv_coupon_discount);
            mTvExpiry = view.findViewById(R.id.tv_coupon_expiry);
            mIvCheck = view.findViewById(R.id.iv_coupon_check);
        }
    }
}
