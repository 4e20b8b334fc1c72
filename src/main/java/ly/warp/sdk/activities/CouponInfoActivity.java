/*
 * Looks up one coupon by the code passed in the intent and fills the name, discount, expiry and
 * code views from it. When nothing matches, the activity closes before any text is set. With
 * isUnified, the lookup searches the coupons of unified coupons whose barcode matches the
 * unifiedCoupon extra. Otherwise it searches the supermarket coupon list followed by the active
 * coupon list. The first coupon whose code equals the one given is returned.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;

/**
 * One coupon of the wallet: name, discount, expiry and code. Extras: "coupon" (the code),
 * "isFromWallet", and "isUnified" with "unifiedCoupon" (the barcode of the unified coupon that
 * holds it) or "isActiveUnified" (a single supermarket coupon).
 */
public class CouponInfoActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mTvName, mTvDiscount, mTvExpiry, mTvCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_info);

        mIvBack = findViewById(R.id.iv_coupon_info_back);
        mTvName = findViewById(R.id.tv_coupon_name);
        mTvDiscount = findViewById(R.id.tv_coupon_discount);
        mTvExpiry = findViewById(R.id.tv_coupon_expiry);
        mTvCode = findViewById(R.id.tv_coupon_code);
        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mTvName);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mTvDiscount, mTvExpiry, mTvCode);
        mIvBack.setOnClickListener(this);

        // The lookup runs after the views and fonts are prepared. On a miss, finish is called and
        // onCreate returns at once.
        Coupon coupon = findCoupon(getIntent().getStringExtra("coupon"));
        if (coupon == null) {
            finish();
            return;
        }
        mTvName.setText(coupon.getName());
        // Discount and expiry go into formatted string resources as text. The expiry shown is the
        // server's raw string, not the parsed date.
        mTvDiscount.setText(getString(R.string.cos_coupon_discount, coupon.getDiscount()));
        mTvExpiry.setText(getString(R.string.cos_coupon_date, coupon.getExpiration()));
        mTvCode.setText(coupon.getCoupon());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_coupon_info_back) {
            onBackPressed();
        }
    }

    /**
     * Builds a candidate list and scans it in order. With isUnified, every unified coupon whose
     * barcode matches adds its coupons, so a repeated barcode adds its coupons again. Without
     * isUnified, supermarket coupons come first, so if both lists hold the same code the
     * supermarket one is returned. A null code matches nothing, because equals(null) is false.
     */
    private Coupon findCoupon(String code) {
        ArrayList<Coupon> candidates = new ArrayList<>();
        if (getIntent().getBooleanExtra("isUnified", false)) {
            for (UnifiedCoupon unified : WarplyManagerHelper.getMarketCoupons()) {
                if (unified.getBarcode().equals(getIntent().getStringExtra("unifiedCoupon"))) {
                    candidates.addAll(unified.getCoupons());
                }
            }
        } else {
            candidates.addAll(WarplyManagerHelper.getSmCouponsList());
            candidates.addAll(WarplyManagerHelper.getCouponList());
        }
        for (Coupon coupon : candidates) {
            if (coupon.getCoupon().equals(code)) {
                return coupon;
            }
        }
        return null;
    }
}
