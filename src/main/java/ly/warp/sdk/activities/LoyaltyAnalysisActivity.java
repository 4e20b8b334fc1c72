/*
 * Shows two figures computed once in onCreate from WarplyManagerHelper. The first is the loyalty
 * badge's value with two decimals, or 0 when no badge is held. The second is the count of redeemed
 * coupons whose couponset type is anything but supermarket.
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
 * What the user has gained from loyalty coupons: the loyalty badge's value and how many of the
 * redeemed coupons are not supermarket ones.
 */
public class LoyaltyAnalysisActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mTvHeader, mTvValue, mTvCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_analysis);

        mIvBack = findViewById(R.id.iv_analysis_back);
        mTvHeader = findViewById(R.id.tv_analysis_header);
        mTvValue = findViewById(R.id.tv_analysis_value);
        mTvCount = findViewById(R.id.tv_analysis_count);
        mIvBack.setOnClickListener(this);

        // Falls back to 0 when getLoyaltyBadge returns null, so the screen still shows a value.
        float value = WarplyManagerHelper.getLoyaltyBadge() != null ? WarplyManagerHelper.getLoyaltyBadge().getValue() : 0;
        int count = 0;
        for (Coupon coupon : WarplyManagerHelper.getCouponRedeemedList()) {
            // The constant is compared first, so an empty type counts as non-supermarket. For
            // example, types supermarket, "" and gift give a count of 2.
            if (!Couponset.TYPE_SUPERMARKET.equals(coupon.getCouponset().getType())) {
                count++;
            }
        }
        // Locale.US fixes the decimal point, so 3.5 shows as 3.50 whatever the device language.
        mTvValue.setText(getString(R.string.cos_analysis_value, String.format(Locale.US, "%.2f", value)));
        mTvCount.setText(getString(R.string.cos_analysis_count, String.valueOf(count)));

        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mTvHeader);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mTvValue, mTvCount);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_analysis_back) {
            onBackPressed();
        }
    }
}
