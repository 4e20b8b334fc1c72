/*
 * Lists the user's redeemed coupons from WarplyManagerHelper.getCouponRedeemedList under a history
 * header, showing the empty text only when that list is empty. It reuses the active-coupons
 * layout. Unlike ActiveCouponsActivity it subscribes to no row clicks, and it gives the adapter
 * true as its first flag.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;

/**
 * The user's redeemed coupons.
 */
public class LoyaltyHistoryActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mTvHeader, mTvEmpty;
    private RecyclerView mRvCoupons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares activity_wallet_coupons and its view ids with ActiveCouponsActivity, so a change
        // to that layout affects both screens.
        setContentView(R.layout.activity_wallet_coupons);

        mIvBack = findViewById(R.id.iv_wallet_coupons_back);
        mTvHeader = findViewById(R.id.tv_wallet_coupons_header);
        mTvEmpty = findViewById(R.id.tv_wallet_coupons_empty);
        mRvCoupons = findViewById(R.id.rv_wallet_coupons);
        mIvBack.setOnClickListener(this);
        mTvHeader.setText(R.string.cos_history);

        mTvEmpty.setVisibility(WarplyManagerHelper.getCouponRedeemedList().isEmpty() ? View.VISIBLE : View.GONE);
        mRvCoupons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRvCoupons.setAdapter(new ActiveCouponAdapter(this, WarplyManagerHelper.getCouponRedeemedList(), true, false));

        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mTvHeader);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mTvEmpty);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_wallet_coupons_back) {
            onBackPressed();
        }
    }
}
