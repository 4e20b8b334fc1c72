/*
 * Sums the discounts of redeemed coupons whose couponset uuid matches one of
 * WarplyManagerHelper.getCouponsetsDeals and shows the total with two decimals. The sum comes from
 * a nested loop over couponsets and redeemed coupons, run once in onCreate.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;

/**
 * What the user has saved with supermarket coupons: the discounts of every redeemed coupon of the
 * supermarket couponsets, summed.
 */
public class LoyaltyMarketAnalysisActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mTvHeader, mTvValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_market_analysis);

        mIvBack = findViewById(R.id.iv_market_analysis_back);
        mTvHeader = findViewById(R.id.tv_market_analysis_header);
        mTvValue = findViewById(R.id.tv_market_analysis_value);
        mIvBack.setOnClickListener(this);

        float sum = 0;
        // A coupon is added once for each matching couponset, so a couponset listed twice counts
        // its coupons twice. For example, deals A and B with redeemed coupons of A at 2.5 and 1.0
        // give 3.50.
        for (Couponset couponset : WarplyManagerHelper.getCouponsetsDeals()) {
            for (Coupon coupon : WarplyManagerHelper.getCouponRedeemedList()) {
                if (coupon.getCouponsetUuid().equals(couponset.getUuid())) {
                    // Each discount string is parsed with Float.parseFloat, which reads a dot
                    // decimal such as 2.5.
                    sum += Float.parseFloat(coupon.getDiscount());
                }
            }
        }
        mTvValue.setText(getString(R.string.cos_market_analysis_value, String.format(Locale.US, "%.2f", sum)));

        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mTvHeader);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mTvValue);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_market_analysis_back) {
            onBackPressed();
        }
    }
}
