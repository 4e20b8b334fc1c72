/*
 * Shows the static market pass explanation screen. onCreate binds the header, three title and
 * subtitle pairs and a back row, applies three fonts, and calls initViews to route the close icon
 * and the back row to onClick. Both of those targets call onBackPressed, so the screen can only
 * return to whatever opened it.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ly.warp.sdk.R;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

public class MarketPassInfoActivity extends Activity implements View.OnClickListener
{
    private ImageView mIvBack;
    private TextView mFontHeader;
    private TextView mTvPassInfoHeader;
    private TextView mTvBasketTitle;
    private TextView mTvBasketSubtitle;
    private TextView mTvEshopTitle;
    private TextView mTvEshopSubtitle;
    private TextView mTvAbTitle;
    private TextView mTvAbSubtitle;
    private TextView mTvPassBack;
    private TextView mTvBasketProductTitle;

    private LinearLayout mLlPassReturn;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_pass_info);

        mIvBack = findViewById(R.id.iv_coupons_close);
        mFontHeader = findViewById(R.id.textView3);
        mTvPassInfoHeader = findViewById(R.id.tv_pass_info_header);
        mTvBasketTitle = findViewById(R.id.tv_pass_info_basket_title);
        mTvBasketProductTitle = findViewById(R.id.tv_pass_info_basket_product_title);
        mTvBasketSubtitle = findViewById(R.id.tv_pass_info_basket_subtitle);
        mTvEshopTitle = findViewById(R.id.tv_pass_info_eshop_title);
        mTvEshopSubtitle = findViewById(R.id.tv_pass_info_eshop_subtitle);
        mTvAbTitle = findViewById(R.id.tv_pass_info_ab_title);
        mTvAbSubtitle = findViewById(R.id.tv_pass_info_ab_subtitle);
        mTvPassBack = findViewById(R.id.tv_button_back);
        mLlPassReturn = findViewById(R.id.ll_return_back);

        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader, mTvPassInfoHeader);
        // Titles and the back label use the bold face, while the subtitles below use the regular
        // one.
        WarpUtils.renderCustomFont(this, R.font.peridot_bold, mTvBasketTitle, mTvEshopTitle, mTvAbTitle, mTvPassBack, mTvBasketProductTitle);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mTvBasketSubtitle, mTvEshopSubtitle, mTvAbSubtitle);

        initViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logged on every resume, not only on creation, so each return to this screen counts as a
        // view.
        WarplyAnalyticsManager.logTrackersEvent(this, "screen", "MarketPassInfoScreen");
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.iv_coupons_close)
        {
            onBackPressed();
            return;
        }

        // The back row and the close icon do the same thing; the early return above just keeps the
        // two checks apart.
        if(view.getId() == R.id.ll_return_back)
        {
            onBackPressed();
        }
    }

    /**
     * Only sets listeners, because all text on this screen comes from the layout.
     */
    private void initViews()
    {
        mIvBack.setOnClickListener(this);
        mLlPassReturn.setOnClickListener(this);
    }


}
