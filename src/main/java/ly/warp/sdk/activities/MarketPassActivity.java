/*
 * Shows the user's market pass. onCreate binds the views, applies fonts, shows the loading overlay
 * and calls initViews, which reads the pass details held by WarplyManagerHelper. With details
 * present, initViews draws an EAN-13 barcode, a title with the discount in bold and one logo per
 * supermarket, then reveals the card and hides the overlay. Without details it hides the overlay
 * and shows an error dialog. Clicks close the screen, open the supermarket campaign in
 * WarpViewActivity when online, or post an analytics event and open MarketPassInfoActivity;
 * onResume logs the screen and clears the double-tap flags.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Locale;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.CustomTypefaceSpan;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.io.models.MarketPassDetailsModel;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;

import org.greenrobot.eventbus.EventBus;

public class MarketPassActivity extends Activity implements View.OnClickListener
{
    private ImageView mIvBack;
    private ImageView mIvInfo;
    private ImageView mIvBarcode;
    private TextView mFontHeader;
    private TextView mPassHeader;
    private TextView mPassSubtitle;
    private TextView mTvBarcode;
    private TextView mTvPassCount;
    private TextView mTvButtonMap;
    private LinearLayout mLlMap;
    private LinearLayout mLlParentLogosView;

    /**
     * Guards against double taps starting a second screen; both flags are cleared in onResume, so
     * they hold until the user comes back (the map flag also when there is no connection).
     */
    private boolean mMapPressed = false;
    private boolean mPassInfoPressed = false;
    private MarketPassDetailsModel mMarketPassDetails;

    private RelativeLayout mPbLoading;
    /**
     * Created only on the missing-details path and kept so onDestroy can dismiss it, since a
     * dialog still showing when its activity is destroyed leaks its window.
     */
    private AlertDialog mAlertDialog;

    private CardView mCvMarketDetails;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_pass);

        mIvBack = findViewById(R.id.iv_coupons_close);
        mFontHeader = findViewById(R.id.textView3);

        mIvInfo = findViewById(R.id.iv_coupons_info);
        mPassHeader = findViewById(R.id.tv_market_header);
        mPassSubtitle = findViewById(R.id.tv_market_subtitle);
        mTvBarcode = findViewById(R.id.tv_barcode_value);
        mIvBarcode = findViewById(R.id.iv_barcode);
        mTvPassCount = findViewById(R.id.tv_total_pass_title);
        mTvButtonMap = findViewById(R.id.tv_button_map);
        mLlMap = findViewById(R.id.ll_map);
        mLlParentLogosView = findViewById(R.id.ll_sm_logos);
        mPbLoading = findViewById(R.id.pb_loading);
        // Swallow touches while the loading overlay is shown
        mPbLoading.setOnTouchListener((v, event) -> true);

        mCvMarketDetails = findViewById(R.id.cv_market_details);

        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader, mPassHeader);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mPassSubtitle, mTvBarcode, mTvPassCount);
        WarpUtils.renderCustomFont(this, R.font.peridot_semi_bold, mTvButtonMap);

        // The overlay is shown before initViews runs, and both of initViews' branches hide it
        // again.
        mPbLoading.setVisibility(View.VISIBLE);
        initViews();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        WarplyAnalyticsManager.logTrackersEvent(this, "screen", "MarketPassScreen");
        mMapPressed = false;
        mPassInfoPressed = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Null on the success path, because the dialog is built only when the details are missing.
        if(mAlertDialog != null)
            mAlertDialog.dismiss();
    }

    @Override
    public void onClick(View view)
    {
        // Returns early so that a close tap never reaches the map or info branches below.
        if(view.getId() == R.id.iv_coupons_close)
        {
            onBackPressed();
            return;
        }

        // The flag is set before the connectivity check; with no connection it is cleared again,
        // so the map can be tried once the user is back online.
        if(view.getId() == R.id.ll_map && !mMapPressed)
        {
            mMapPressed = true;
            // A false result is handled as no connection: the single-argument overload is called,
            // the flag is released and no screen is opened.
            if(!WarplyManagerHelper.noInternetDialog(this, true))
            {
                WarplyManagerHelper.noInternetDialog(this);
                mMapPressed = false;
                return;
            }
            WarplyAnalyticsManager.logTrackersEvent(this, "click", "MarketPassInfoScreen");
            // The campaign URL built by openSupermarketCampaign is opened in the in-app web view
            // screen.
            startActivity(WarpViewActivity.createIntentFromURL(this, WarplyManagerHelper.openSupermarketCampaign(this)));
        }

        // This is a plain if, not an else-if; because each view has one id, at most one of these
        // branches runs per click.
        if(view.getId() == R.id.iv_coupons_info && !mPassInfoPressed)
        {
            mPassInfoPressed = true;
            WarplyAnalyticsManager.logTrackersEvent(this, "click", "MarketPassScreen" + ":" + "MarketPassInfo");

            LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
            analyticsEvent.setEventName("did_tap_market_pass_info");
            analyticsEvent.setParameter("screen", "Market Pass Screen");
            EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

            Intent intent = new Intent(this, MarketPassInfoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Wires all three click targets to onClick, then fills the card from
     * WarplyManagerHelper.getMarketPassDetails(), which is read again at each use rather than
     * cached.
     */
    private void initViews()
    {
        mIvBack.setOnClickListener(this);
        mIvInfo.setOnClickListener(this);
        mLlMap.setOnClickListener(this);
        if(WarplyManagerHelper.getMarketPassDetails() != null)
        {
            createBarcodeBitmap(WarplyManagerHelper.getMarketPassDetails().getBarcode());

            // Locale.US fixes the decimal point, so 12.5 becomes "12.50" whatever the device
            // locale; the same string is then searched for in the formatted title.
            String passValue = String.format(Locale.US, "%.2f", WarplyManagerHelper.getMarketPassDetails().getTotalDiscount());
            String fullText = String.format(getString(R.string.cos_market_pass_coupons_title), passValue);

            // The span covers the first occurrence of the value, so if "12.50" starts at index 10
            // the bold span runs from 10 to 15.
            int startIndex = fullText.indexOf(passValue);
            int endIndex = startIndex + passValue.length();
            SpannableStringBuilder sBuilder = new SpannableStringBuilder(fullText);
            Typeface typefaceBold = ResourcesCompat.getFont(this, R.font.peridot_bold);
            CustomTypefaceSpan typefaceBoldSpan = new CustomTypefaceSpan(typefaceBold);
            sBuilder.setSpan(typefaceBoldSpan,startIndex,endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvPassCount.setText(sBuilder, TextView.BufferType.SPANNABLE);

            for(int i = 0; i < WarplyManagerHelper.getMarketPassDetails().getSupermarkets().size(); i++)
            {
                LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the root's XML layout params are not applied;
                // addView supplies WRAP_CONTENT params instead.
                RelativeLayout v = (RelativeLayout) vi.inflate(R.layout.item_sheet_image, null);
                ImageView merchantLogo = v.findViewById(R.id.iv_market_logo);
                // DiskCacheStrategy.DATA keeps the downloaded source data on disk, so reopening
                // the screen can decode the logo without fetching it again.
                Glide.with(this)
                        .load(WarplyManagerHelper.getMarketPassDetails().getSupermarkets().get(i).getLogo())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(merchantLogo);
                // Passing i as the index keeps the logos in the order of the supermarkets list.
                mLlParentLogosView.addView(v, i, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            // The card is revealed only after the barcode, title and logos are in place.
            mCvMarketDetails.setVisibility(View.VISIBLE);

            mPbLoading.setVisibility(View.GONE);
        }
        else
        {
            mPbLoading.setVisibility(View.GONE);
            // Building a dialog for an activity that is already finishing could fail to show, so
            // the error is skipped in that case.
            if(!isFinishing())
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.cos_dlg_error_subtitle)
                        .setPositiveButton(R.string.cos_dlg_positive_button2, (dialogPositive, whichPositive) -> {
                            dialogPositive.dismiss();
                        })
                        .show();
        }
    }

    /**
     * Encodes the string as EAN-13 into a matrix of at least 1024 by 512 and copies it module by
     * module into an RGB_565 bitmap. If the writer rejects the content, for example because it
     * contains non-digits, the exception is printed and neither the image nor the barcode text is
     * set.
     */
    private void createBarcodeBitmap(String barcodeString)
    {
        EAN13Writer writer = new EAN13Writer();
        try
        {
            BitMatrix bitMatrix = writer.encode(barcodeString, BarcodeFormat.EAN_13, 1024, 512);

            // The size is read back from the matrix so that the pixel loops match what the writer
            // produced.
            int width = bitMatrix.getWidth();

            int height = bitMatrix.getHeight();

            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++){

                for (int y = 0; y < height; y++){

                    bmp.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK: Color.WHITE);

                }

            }

            mIvBarcode.setImageBitmap(bmp);
            // The digits are shown only after encoding succeeds, so the text never appears without
            // its barcode.
            mTvBarcode.setText(barcodeString);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
