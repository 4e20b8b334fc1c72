/*
 * Shows one unified market coupon: its code, an EAN-13 barcode image, the latest expiry among its
 * active coupons, its terms and a collapsible list of the coupons it bundles. onCreate takes the
 * coupon from the intent, looks up the matching entry in the helper's market list, binds views and
 * fonts, then initViews fills the screen and routes clicks to onClick. The shops button opens
 * bottom sheets leading to a shops screen or to merchant web pages, and tapping a bundled coupon
 * opens CouponInfoActivity. Cancelling runs a confirmation dialog, then cancelUnified, then the
 * WarplyManager callback, which shows a success dialog (posting a refresh event and leaving) or an
 * error dialog. Boolean pressed flags, cleared in onResume and on the dialog and callback paths,
 * stop repeated taps from launching the same action twice.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.RefreshUnifiedCouponsEventModel;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnifiedCouponInfoActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack, mIvBarcode, mIvMarketExpand;
    private TextView mTvTerms, mTvCouponCode, mTvCouponDate, mTvMarketExpand, mFontSMLabel, mTvTermsValue, mTvFullBarcode,
            mTvActiveValue, mFontHeader, mFontCouponLabel, mFontShopsLabel, mFontCancelLabel, mTvBarcodeTitle;
    /**
     * The cancel row, terms row and market-expand row all use this activity as their click
     * listener, so onClick tells them apart by view id.
     */
    private LinearLayout mLlShops, mLlBarcodeContainer, mLlTerms, mLlMarketCoupons, mLlMarketExpand, mLlCancelUnified;
    private UnifiedCoupon mCoupon;
    private boolean mIsBarcodeShown = false;
    private boolean mIsTermsShown = false;
    private boolean mIsFromWallet = false;
    /**
     * Tracks whether the bundled-coupon list is visible. initViews overrides this initializer, so
     * the list always starts collapsed and this starts false.
     */
    private boolean mIsMarketExpand = true;
    /**
     * These three flags block a second launch from rapid taps. Each is set when its action starts,
     * and all three are cleared in onResume when the user comes back. mCancelPressed is also
     * cleared by the cancel dialog and the cancel callback.
     */
    private boolean mShopsPressed = false;
    private boolean mCouponPressed = false;
    private boolean mCancelPressed = false;
    private RecyclerView mRecyclerCoupons;
    private ActiveCouponAdapter mAdapterCoupons;
    private AlertDialog mErrorAlertDialog, mSuccessAlertDialog, mAskCancelUnifiedAlertDialog;
    /**
     * Rebuilt from scratch each time the e-shop sheet opens, so it only holds the entries of the
     * latest sheet.
     */
    private JSONArray mBottomSheetData;
    /**
     * Loading overlay shown while a cancel request is in flight, hidden again by either callback
     * path.
     */
    private RelativeLayout mPbLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unified_coupon_info);

        // The extra is used only for its barcode. mCoupon is the first entry in the helper's
        // market list with an equal barcode, so later code works on that shared instance. If
        // nothing matches, mCoupon keeps its previous value.
        UnifiedCoupon tempCoupon = (UnifiedCoupon) getIntent().getSerializableExtra("coupon");
        if(tempCoupon != null) {
            for (UnifiedCoupon couponItem : WarplyManagerHelper.getMarketCoupons()) {
                if (couponItem.getBarcode().equals(tempCoupon.getBarcode())) {
                    mCoupon = couponItem;
                    break;
                }
            }
        }

        mIvBack = findViewById(R.id.iv_coupon_info_back);
        mTvTerms = findViewById(R.id.tv_terms);
        mTvCouponCode = findViewById(R.id.textView16);
        mTvCouponDate = findViewById(R.id.textView17);
        mIvBarcode = findViewById(R.id.iv_barcode);
        mLlShops = findViewById(R.id.ll_shops);
        mLlBarcodeContainer = findViewById(R.id.ll_barcode_container_items);
        mLlTerms = findViewById(R.id.ll_terms_inner);
        mTvTermsValue = findViewById(R.id.tv_terms_value);
        mTvFullBarcode = findViewById(R.id.tv_full_barcode);
        mLlMarketCoupons = findViewById(R.id.ll_market_coupons);
        mLlMarketExpand = findViewById(R.id.ll_market_expand);
        mTvMarketExpand = findViewById(R.id.tv_market_expand);
        mIvMarketExpand = findViewById(R.id.iv_market_expand);
        mRecyclerCoupons = findViewById(R.id.rv_active_market_coupons);
        mTvActiveValue = findViewById(R.id.textView14);
        mLlCancelUnified = findViewById(R.id.ll_cancel_coupon);
        mFontHeader = findViewById(R.id.textView3);
        mFontSMLabel = findViewById(R.id.textView13);
        mFontCouponLabel = findViewById(R.id.textView15);
        mFontShopsLabel = findViewById(R.id.shops_label);
        mFontCancelLabel = findViewById(R.id.cancel_label);
        mTvBarcodeTitle = findViewById(R.id.tv_barcode_title);
        mPbLoading = findViewById(R.id.pb_loading);

        // Returning true consumes every touch on the overlay, so while it is visible, taps never
        // reach the buttons underneath it.
        mPbLoading.setOnTouchListener((v, event) -> {
            return true;
        });

        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader, mFontSMLabel);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mTvActiveValue, mTvTermsValue);
        WarpUtils.renderCustomFont(this, R.font.peridot_bold, mFontCouponLabel, mTvCouponCode, mTvMarketExpand, mTvTerms, mTvCouponDate, mTvBarcodeTitle);
        WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_regular, mTvFullBarcode);
        WarpUtils.renderCustomFont(this, R.font.peridot_semi_bold, mFontShopsLabel, mFontCancelLabel);

        // Nested scrolling is turned off so the list scrolls with its enclosing layout instead of
        // handling drags on its own.
        mRecyclerCoupons.setNestedScrollingEnabled(false);
        mRecyclerCoupons.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // initViews needs mCoupon and all the view fields above, so it must run last.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen event is logged on every resume, including each return from a screen this one
        // launched.
        WarplyAnalyticsManager.logTrackersEvent(this, "screen", "UnifiedCouponScreen");
        mShopsPressed = false;
        mCouponPressed = false;
        mCancelPressed = false;
    }

    @Override
    public void onClick(View view) {
        // Back returns at once. The other checks below compare against distinct ids, so at most
        // one of them matches a given view.
        if (view.getId() == R.id.iv_coupon_info_back) {
            onBackPressed();
            return;
        }

        if (view.getId() == R.id.ll_shops) {
            showChooseMerchantCategoryDialog();
        }

        // Each tap flips the terms text between shown and hidden and swaps the arrow icon to
        // match, using mIsTermsShown as the current state.
        if (view.getId() == R.id.ll_terms_inner) {
            if(mIsTermsShown) {
                mTvTermsValue.setVisibility(View.GONE);
                ImageView termsButtonArrow = mLlTerms.findViewById(R.id.iv_terms_arrow);
                termsButtonArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_down_dark_new));
                mIsTermsShown = false;
            } else {
                mTvTermsValue.setVisibility(View.VISIBLE);
                ImageView termsButtonArrow = mLlTerms.findViewById(R.id.iv_terms_arrow);
                termsButtonArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_up_dark_new));
                mIsTermsShown = true;
            }
        }

        // This works like the terms toggle, but it also switches the label between the show and
        // hide strings.
        if (view.getId() == R.id.ll_market_expand) {
            if(mIsMarketExpand) {
                mLlMarketCoupons.setVisibility(View.GONE);
                mTvMarketExpand.setText(getString(R.string.cos_show_market_coupons));
                mIvMarketExpand.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_down_dark_new));
                mIsMarketExpand = false;
            } else {
                mLlMarketCoupons.setVisibility(View.VISIBLE);
                mTvMarketExpand.setText(getString(R.string.cos_hide_market_coupons));
                mIvMarketExpand.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_up_dark_new));
                mIsMarketExpand = true;
            }
        }

        if (view.getId() == R.id.ll_cancel_coupon) {
            // Only one cancel confirmation at a time. The flag is cleared when the dialog closes
            // (any button, back or an outside tap), by either cancel callback, or by onResume.
            if (!mCancelPressed) {
                mCancelPressed = true;
                askCancelUnifiedDialog();
            }
        }
    }

    /**
     * The first sheet offers physical shops or e-shops. Choosing e-shops closes this sheet and
     * opens the merchant sheet built by showChooseMerchantDialog.
     */
    private void showChooseMerchantCategoryDialog() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(UnifiedCouponInfoActivity.this, R.style.BottomSheetDialog);
        bottomSheetDialog.setContentView(R.layout.dl_bottom_sheet_categories);
        bottomSheetDialog.setOnDismissListener(dialog -> {
            bottomSheetDialog.dismiss();
        });

        ImageView dialogClose = bottomSheetDialog.findViewById(R.id.iv_sm_sheet_category_close);
        dialogClose.setOnClickListener(view -> {
            bottomSheetDialog.dismiss();
        });

        TextView sheetButtonShops = bottomSheetDialog.findViewById(R.id.shops_label);
        TextView sheetButtonEShops = bottomSheetDialog.findViewById(R.id.eshops_label);
        WarpUtils.renderCustomFont(this, R.font.peridot_semi_bold, sheetButtonShops);
        WarpUtils.renderCustomFont(this, R.font.peridot_bold, sheetButtonEShops);

        LinearLayout buttonShops = bottomSheetDialog.findViewById(R.id.ll_unified_shops);
        LinearLayout buttonEshops = bottomSheetDialog.findViewById(R.id.ll_unified_eshops);
        buttonShops.setOnClickListener(view -> {
            // mShopsPressed stays true until onResume, so only the first tap opens a shops screen.
            if (!mShopsPressed) {
                mShopsPressed = true;
                bottomSheetDialog.dismiss();
                WarplyAnalyticsManager.logTrackersEvent(UnifiedCouponInfoActivity.this, "click", "SeeShops");
                // Any result other than SUCCESS, such as missing or outdated Play services, opens
                // the Huawei variant of the shops screen.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                    Intent intent = new Intent(this, ShopsActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ShopsHuaweiActivity.class);
                    startActivity(intent);
                }
            }
        });
        buttonEshops.setOnClickListener(view -> {
            bottomSheetDialog.dismiss();
            showChooseMerchantDialog();
        });

        bottomSheetDialog.show();
    }

    private void showChooseMerchantDialog() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(UnifiedCouponInfoActivity.this, R.style.BottomSheetDialog);
        bottomSheetDialog.setContentView(R.layout.dl_bottom_sheet_merchants);
        bottomSheetDialog.setOnDismissListener(dialog -> {
            bottomSheetDialog.dismiss();
        });

        TextView sheetTitle = bottomSheetDialog.findViewById(R.id.tv_sm_sheet_title);
        sheetTitle.setText(R.string.cos_markets_eshop);
        TextView sheetSubtitle = bottomSheetDialog.findViewById(R.id.tv_sm_sheet_subtitle);
        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, sheetTitle);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, sheetSubtitle);
        LinearLayout parent = bottomSheetDialog.findViewById(R.id.ll_sm_sheet_view_inner);

        ImageView dialogClose = bottomSheetDialog.findViewById(R.id.iv_sm_sheet_close);
        dialogClose.setOnClickListener(view -> {
            bottomSheetDialog.dismiss();
        });

        // The merchant list is built locally as two key/url pairs and stored in mBottomSheetData.
        // The loop below turns each pair into a row, so adding a pair here adds a row.
        JSONObject tempObject = new JSONObject();
        mBottomSheetData = new JSONArray();
        try {
            tempObject.put("merchant_key", "ab");
            tempObject.put("merchant_url", "https://www.merchant-one.example");
            mBottomSheetData.put(tempObject);

            tempObject = new JSONObject();
            tempObject.put("merchant_key", "masoutis");
            tempObject.put("merchant_url", "https://www.merchant-two.example");
            mBottomSheetData.put(tempObject);
        } catch (JSONException e) {
            // The puts use literal keys and non-null strings, so this wrap only turns the checked
            // exception into an unchecked one.
            throw new RuntimeException(e);
        }

        for (int i = 0; i < mBottomSheetData.length(); i++) {
            String merchantUrl = "";
            String merchantKey = "";

            // optString gives an empty string for a missing key, so a malformed entry yields a row
            // with no logo and an empty URL.
            try {
                JSONObject bottomSheetData = (JSONObject) mBottomSheetData.get(i);
                merchantUrl = bottomSheetData.optString("merchant_url");
                merchantKey = bottomSheetData.optString("merchant_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The lambda below needs an effectively final copy, because merchantUrl is reassigned
            // inside the try.
            String finalMerchantUrl = merchantUrl;
            LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout v = (LinearLayout) vi.inflate(R.layout.item_sheet_merchant_category, null);

            TextView textView = v.findViewById(R.id.button_sm_buy_it);
            textView.setText(R.string.cos_markets_eshop_item);
            WarpUtils.renderCustomFont(this, R.font.peridot_semi_bold, textView);
            ImageView buttonIcon = v.findViewById(R.id.iv_merchant_sheet_logo);
            // Only the two known keys get a logo. Any other key leaves the icon as it was
            // inflated.
            if (merchantKey.equals("ab")) {
                Glide.with(this).load(R.drawable.ic_merchant_ab).into(buttonIcon);
            } else if (merchantKey.equals("masoutis")) {
                Glide.with(this).load(R.drawable.ic_merchant_masoutis).into(buttonIcon);
            }
            ConstraintLayout buyButton = v.findViewById(R.id.cl_button_sm_buy_it);
            // The tap closes the sheet and hands the URL to whichever app handles ACTION_VIEW for
            // it, usually a browser.
            buyButton.setOnClickListener(view -> {
                bottomSheetDialog.dismiss();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalMerchantUrl));
                startActivity(browserIntent);
            });
            // Inserting at index i keeps the rows in array order, ahead of any children the layout
            // already holds.
            parent.addView(v, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        bottomSheetDialog.show();
    }

    private void initViews() {
        // This dereferences mCoupon, so it relies on the lookup in onCreate having found a match.
        mTvCouponCode.setText(mCoupon.getBarcode());

        // These lines force the collapsed state regardless of the field's initializer. The first
        // tap on the expand row then opens the list.
        mLlMarketCoupons.setVisibility(View.GONE);
        mTvMarketExpand.setText(getString(R.string.cos_show_market_coupons));
        mIvMarketExpand.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_down_dark_new));
        mIsMarketExpand = false;

        if(mCoupon.getCoupons() != null && mCoupon.getCoupons().size() > 0) {
            float activeValue = 0;
            CouponList cpnlist = new CouponList();
            // Each bundled coupon gets its expiration string parsed into a Date. If parsing fails,
            // the date falls back to the time of parsing, so the sort below still has a non-null
            // value to compare.
            for(Coupon cpn : mCoupon.getCoupons()) {
                if(cpn.getStatus() == 1) {
                    activeValue += (Float.parseFloat(cpn.getDiscount()));
                }
                // The pattern's hh is the 12-hour field. The sort only compares the parsed results
                // with each other.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                Date newDate = new Date();
                try {
                    newDate = simpleDateFormat.parse(cpn.getExpiration());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cpn.setExpirationDate(newDate);
                cpnlist.add(cpn);
            }

            mTvActiveValue.setText(getString(R.string.cos_unified_subtitle2));

            // The comparator swaps the operands, so the list is sorted newest expiration first.
            Collections.sort(cpnlist, (coupon1, coupon2) -> coupon2.getExpirationDate().compareTo(coupon1.getExpirationDate()));
            // Because the list is sorted newest first, the first coupon with status 1 is the
            // active one that expires last. Its date, reformatted as day/month/year, becomes the
            // displayed validity date.
            for (Coupon tempItem : cpnlist) {
                if (tempItem.getStatus() == 1) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
                    Date newDate = new Date();
                    try {
                        newDate = simpleDateFormat.parse(tempItem.getExpiration());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    mTvCouponDate.setText(String.format(getResources().getString(R.string.cos_coupon_date), simpleDateFormat.format(newDate != null ? newDate : "")));
                    break;
                }
            }

            mAdapterCoupons = new ActiveCouponAdapter(UnifiedCouponInfoActivity.this, cpnlist, false, true);
            mRecyclerCoupons.setAdapter(mAdapterCoupons);
            // The click stream opens the detail screen for the tapped coupon. The extras mark it
            // as coming from the wallet and from a unified coupon, and pass this coupon's barcode.
            // mCouponPressed stays set until onResume, which blocks a second launch.
            mAdapterCoupons.getPositionClicks()
                    .doOnNext(coupon -> {
                        if (!mCouponPressed) {
                            mCouponPressed = true;
                            WarplyAnalyticsManager.logTrackersEvent(this, "click", "MarketCoupon".concat(":").concat(coupon.getName()));
                            Intent intent = new Intent(this, CouponInfoActivity.class);
                            intent.putExtra("coupon", coupon.getCoupon());
                            intent.putExtra("isFromWallet", true);
                            intent.putExtra("isUnified", true);
                            intent.putExtra("unifiedCoupon", mCoupon.getBarcode());
                            startActivity(intent);
                        }
                    })
                    .doOnError(error -> {

                    })
                    .subscribe();
        }

        mIvBack.setOnClickListener(this);
        mLlShops.setOnClickListener(this);
        mLlTerms.setOnClickListener(this);
        mLlMarketExpand.setOnClickListener(this);
        mLlCancelUnified.setOnClickListener(this);

        // Pad the barcode to 12 digits and append an EAN-13 style check digit
        String tempCoupon = "";
        // The exception handlers keep a missing or bad barcode from crashing the screen. A failure
        // leaves tempCoupon empty, or leaves result as the sum so far.
        try {
            tempCoupon = mCoupon.getBarcode();
            for (int i = 0; i < (12 - mCoupon.getBarcode().length()); i++) {
                tempCoupon += "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int result = 0;
        try {
            // The weights go by index from the left: even indices count once and odd indices count
            // three times. Padding zeros add nothing, so summing the unpadded code gives the same
            // total. For example, "12345" gives 1 + 6 + 3 + 12 + 5 = 27.
            for (int i = mCoupon.getBarcode().length() - 1; i >= 0; i--) {
                // The loop runs right to left, so a non-digit character ends the sum with only the
                // digits to its right counted.
                final int digit = Integer.parseInt(String.valueOf(mCoupon.getBarcode().charAt(i)));
                result += (i % 2 == 0) ? digit : 3 * digit;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The outer modulo maps a remainder of 0 to check digit 0 instead of 10. Continuing the
        // example, 27 % 10 = 7 gives (10 - 7) % 10 = 3, so "12345" is drawn as "1234500000003".
        final int checkDigit = (10 - (result % 10)) % 10;

        tempCoupon += checkDigit;
        // A code shorter than 12 digits is drawn padded and with its check digit.
        createBarcodeBitmap(mCoupon.getBarcode().length() < 12 ? tempCoupon : mCoupon.getBarcode());
    }

    /**
     * Draws the EAN-13 pattern for barcodeString into the barcode image and prints the same digits
     * under it.
     */
    private void createBarcodeBitmap(String barcodeString) {
        EAN13Writer writer = new EAN13Writer();
        try {
            // 1024x512 is the requested size. The loops below use the matrix's own width and
            // height, so they stay within its bounds whatever size it comes back with.
            BitMatrix bitMatrix = writer.encode(barcodeString, BarcodeFormat.EAN_13, 1024, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 is enough here, because every pixel is either pure black or pure white.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            mIvBarcode.setImageBitmap(bmp);
            mTvFullBarcode.setText(barcodeString);
        } catch (Exception e) {
            e.printStackTrace();
            mLlBarcodeContainer.setVisibility(View.GONE);
            mIvBarcode.setVisibility(View.GONE);
        }
    }

    /**
     * The whole unified coupon is cancelled through the transaction id of its first bundled
     * coupon. With no coupons or no id, nothing is sent and no dialog follows.
     */
    private void cancelUnified() {
        if (mCoupon.getCoupons() == null || mCoupon.getCoupons().size() == 0) return;
        String transactionID = mCoupon.getCoupons().get(0).getTransactionUuid();
        if (TextUtils.isEmpty(transactionID)) return;

        // The overlay blocks further taps until one of the callback methods hides it.
        mPbLoading.setVisibility(View.VISIBLE);
        WarplyManager.cancelUnifiedCoupon(transactionID, mCancelUnifiedCallback);
    }

    private void askCancelUnifiedDialog() {
        // Skipping the dialog while the activity is finishing avoids showing a window on a closing
        // screen.
        if (!isFinishing()) {
            mAskCancelUnifiedAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_cancel_unified_coupon_success_title)
                    .setMessage(R.string.cos_dlg_cancel_unified_coupon_success_subtitle2)
                    .setPositiveButton(R.string.cos_dlg_positive_button3, (dialog, which) -> cancelUnified())
                    .setNegativeButton(R.string.cos_dlg_negative_button4, (dialog, which) -> {
                        mCancelPressed = false;
                        dialog.dismiss();
                    })
                    .setOnDismissListener(dialog -> mCancelPressed = false)
                    .show();
        }
    }

    private void errorDialog() {
        if (!isFinishing()) {
            // The dialog is not cancelable, so only its button closes it. The screen stays open
            // afterwards, and the user can try cancelling again.
            mErrorAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_cancel_unified_coupon_success_title)
                    .setMessage(R.string.cos_dlg_error_subtitle)
                    .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                    .setCancelable(false)
                    .show();
        }
    }

    private void successDialog() {
        if (!isFinishing()) {
            // The dialog is not cancelable, so its button is the only way forward. That button
            // posts the refresh event and then leaves the screen.
            mSuccessAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_cancel_unified_coupon_success_title)
                    .setMessage(R.string.cos_dlg_cancel_unified_coupon_success_subtitle)
                    .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                        // The event is wrapped in WarplyEventBusManager and sent on the default
                        // EventBus, so any subscribers can reload unified coupons after this one
                        // has been cancelled.
                        RefreshUnifiedCouponsEventModel couponsRefreshed = new RefreshUnifiedCouponsEventModel();
                        EventBus.getDefault().post(new WarplyEventBusManager(couponsRefreshed));
                        dialog.dismiss();
                        onBackPressed();
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Both outcomes clear the cancel flag and hide the overlay before showing their dialog. The
     * cancelled count passed to onSuccess is not used.
     */
    private final CallbackReceiver<Integer> mCancelUnifiedCallback = new CallbackReceiver<Integer>() {
        @Override
        public void onSuccess(Integer couponsCanceled) {
            mCancelPressed = false;
            mPbLoading.setVisibility(View.GONE);
            successDialog();
        }

        @Override
        public void onFailure(int errorCode) {
            mCancelPressed = false;
            mPbLoading.setVisibility(View.GONE);
            errorDialog();
        }
    };
}
