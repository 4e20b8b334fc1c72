/*
 * Shows two lists: the user's unified coupons, and the active coupons that can be combined into a
 * new unified coupon. Both lists are read from WarplyManagerHelper's shared lists by filterItems,
 * which runs on every resume and again after an EventBus refresh event triggers a fetch. Checks in
 * the active list and the choose-all toggle fill mSelectedItems. The activate button sends the
 * selected coupons to WarplyManager.createUnifiedCoupon, and mIsActivatePressed blocks repeat taps
 * until a callback clears it. The activity registers with EventBus in onStart and unregisters only
 * in onDestroy, so refresh events still arrive while it is stopped.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;
import ly.warp.sdk.views.adapters.MarketCouponAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveUnifiedCouponsActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack, mIvInfo, mIvInfoClose, mIvChooseAll;

    private RecyclerView mRecyclerUnifiedCoupons;

    private RecyclerView mRvActiveUnifiedCoupons;

    private MarketCouponAdapter mAdapterUnifiedCoupons;
    private TextView mTvEmptyUnifiedCoupons;

    private TextView mFontHeader, mTvInnerTitle, mTvInnerSubtitle, mTvInnerClose, mTvUnifiedCouponsTitle,
    mTvActiveUnifiedCouponsTitle, mTvChooseAll, mTvActivate;

    /**
     * Tap guards for the two lists: once a tap opens a details screen, further taps are ignored
     * until onResume clears the flags on return.
     */
    private boolean mUnifiedPressed = false;
    private boolean mActiveUnifiedPressed = false;
    /**
     * Set just before the create request is sent. It is cleared in either create callback, or at
     * once when nothing is selected, so the button never stays locked without a request in flight.
     */
    private boolean mIsActivatePressed = false;

    private ConstraintLayout mClInfoView, mClActiveCouponsHeader;

    private RelativeLayout mRlUnifiedCoupons, mRlActiveUnifiedCoupons;

    private ActiveCouponAdapter mAdapterCoupons;

    /**
     * Holds Coupon objects emitted by the active adapter. Because it is a HashSet, the contains
     * and remove calls depend on Coupon's equals and hashCode.
     */
    private Set<Coupon> mSelectedItems = new HashSet<>();

    private LinearLayout mLlActivateUnified;

    private AlertDialog mAlertDialog;
    private RelativeLayout mPbLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_unified_coupons);

        mIvBack = findViewById(R.id.iv_coupons_close);
        mTvEmptyUnifiedCoupons = findViewById(R.id.tv_no_unified_coupons);
        mRecyclerUnifiedCoupons = findViewById(R.id.rv_active_unified_coupons);
        mFontHeader = findViewById(R.id.textView3);
        mIvInfo = findViewById(R.id.iv_coupons_info);
        mClInfoView = findViewById(R.id.cl_info_view);
        // Consumes every touch so that, while the info overlay is visible, taps don't fall through
        // to the lists and buttons beneath it.
        mClInfoView.setOnTouchListener((v, event) -> true);
        mTvInnerTitle = mClInfoView.findViewById(R.id.tv_inner_title);
        mTvInnerSubtitle = mClInfoView.findViewById(R.id.tv_inner_subtitle);
        mIvInfoClose = mClInfoView.findViewById(R.id.iv_loyalty_history_close);
        mTvInnerClose = mClInfoView.findViewById(R.id.tv_inner_close);
        mRlUnifiedCoupons = findViewById(R.id.rl_unified_coupons);
        mRecyclerUnifiedCoupons = mRlUnifiedCoupons.findViewById(R.id.rv_active_unified_coupons);
        mTvUnifiedCouponsTitle = mRlUnifiedCoupons.findViewById(R.id.tv_sm_coupons_title);
        mRlActiveUnifiedCoupons = findViewById(R.id.rl_active_unified_coupons);
        mRvActiveUnifiedCoupons = mRlActiveUnifiedCoupons.findViewById(R.id.rv_active_single_unified_coupons);
        mClActiveCouponsHeader = findViewById(R.id.cl_active_sm_coupons_title);
        mTvActiveUnifiedCouponsTitle = mClActiveCouponsHeader.findViewById(R.id.tv_active_sm_coupons_title);
        mTvChooseAll = mClActiveCouponsHeader.findViewById(R.id.tv_choose_all);
        mIvChooseAll = mClActiveCouponsHeader.findViewById(R.id.iv_choose_all);
        mLlActivateUnified = findViewById(R.id.ll_activate_unified);
        mTvActivate = mLlActivateUnified.findViewById(R.id.button_activate);
        mPbLoading = findViewById(R.id.pb_loading);
        // The loading overlay swallows touches in the same way, so the lists can't be used while a
        // request is running.
        mPbLoading.setOnTouchListener((v, event) -> true);

        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader, mTvInnerTitle, mTvUnifiedCouponsTitle,
                mTvActiveUnifiedCouponsTitle);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mTvEmptyUnifiedCoupons, mTvInnerSubtitle);
        WarpUtils.renderCustomFont(this, R.font.peridot_bold, mTvInnerClose);
        WarpUtils.renderCustomFont(this, R.font.peridot_semi_bold, mTvChooseAll, mTvActivate);

        // Must run after all the view lookups above, because it attaches listeners to those
        // fields.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning from a details screen counts as another screen
        // view.
        WarplyAnalyticsManager.logTrackersEvent(this, "screen", "ActiveUnifiedCouponsScreen");

        // Re-enables taps that were locked when a details screen was opened.
        mUnifiedPressed = false;
        mActiveUnifiedPressed = false;
        mIsActivatePressed = false;

        // Passing false skips notifyDataSetChanged, because a new adapter is set on each call
        // anyway.
        filterItems(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the activity returns to the foreground, so the check stops the
        // same subscriber from being registered again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here rather than in onStop keeps refresh events arriving in the
        // background. Dismissing the dialog keeps it from outliving the destroyed window.
        EventBus.getDefault().unregister(this);
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Reacts only when the event carries a unified-coupons-added or vouchers refresh. The work is
     * posted to the main looper because it touches views, and EventBus's default delivery happens
     * on the posting thread.
     */
    @Subscribe
    public void onMessageEvent(final WarplyEventBusManager event) {
        if (event.getRefreshUnifiedCouponsAdded() != null || event.getRefreshVouchersEventModel() != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                mPbLoading.setVisibility(View.VISIBLE);
                WarplyManager.getUnifiedCouponsDeals(mUnifiedCallback);
            });
        }
    }

    private final CallbackReceiver<ArrayList<UnifiedCoupon>> mUnifiedCallback =
            new CallbackReceiver<ArrayList<UnifiedCoupon>>() {
                @Override
                public void onSuccess(ArrayList<UnifiedCoupon> result) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mPbLoading.setVisibility(View.GONE);
                        filterItems(true);
                    });
                }

                @Override
                public void onFailure(int errorCode) {
                    // On failure only the spinner is hidden, and the lists keep whatever they
                    // showed before.
                    new Handler(Looper.getMainLooper()).post(() -> mPbLoading.setVisibility(View.GONE));
                }
            };

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_coupons_close) {
            onBackPressed();
        } else if (view.getId() == R.id.iv_coupons_info) {
            mClInfoView.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.iv_loyalty_history_close || view.getId() == R.id.tv_inner_close) {
            mClInfoView.setVisibility(View.GONE);
        } else if (view.getId() == R.id.iv_choose_all) {
            // Choose-all works as a toggle. For example, with 3 items and 2 selected, the else
            // branch selects all 3 and turns the icon and button on. A second tap finds 3 == 3, so
            // it clears the selection and greys both again.
            if (!mSelectedItems.isEmpty() && mSelectedItems.size() == mAdapterCoupons.
                    getItemCount()) {
                if (mSelectedItems.size() == mAdapterCoupons.getItemCount()) {
                    mSelectedItems.clear();
                    mIvChooseAll.setBackgroundResource(R.drawable.ic_circle_gray);
                    mLlActivateUnified.setBackgroundResource(R.drawable.selector_button_grey_dark);
                    mAdapterCoupons.updateChecked(mSelectedItems);
                }
            } else {
                mSelectedItems.clear();
                mSelectedItems.addAll(mAdapterCoupons.getItems());
                mIvChooseAll.setBackgroundResource(R.drawable.ic_circle_checked_skyblue);
                mLlActivateUnified.setBackgroundResource(R.drawable.selector_button_green);
                mAdapterCoupons.updateChecked(mSelectedItems);
            }
        } else if (view.getId() == R.id.ll_activate_unified && !mIsActivatePressed) {
            mIsActivatePressed = true;
            if (!mSelectedItems.isEmpty()) {
                JSONArray tempArray = new JSONArray();
                for (Coupon selectedCoupon : mSelectedItems) {
                    // Each selected coupon contributes its getCoupon() value. The HashSet gives no
                    // defined iteration order, so the array order is arbitrary.
                    tempArray.put(selectedCoupon.getCoupon());
                }
                mPbLoading.setVisibility(View.VISIBLE);
                WarplyManager.createUnifiedCoupon(tempArray, mCreateUnifiedCallback);
            } else {
                mIsActivatePressed = false;
            }
        }
    }

    /**
     * inits onClicklisteners for views of this activity
     */
    private void initViews() {
        mIvBack.setOnClickListener(this);
        mIvInfo.setOnClickListener(this);
        mIvInfoClose.setOnClickListener(this);
        mTvInnerClose.setOnClickListener(this);
        mIvChooseAll.setOnClickListener(this);
        mLlActivateUnified.setOnClickListener(this);
    }

    /**
     * Handles the create-unified response. Both paths release the activate lock and hide the
     * spinner. Only success clears the selection and resets the choose-all icon and button, and
     * neither path reloads the lists itself.
     */
    private final CallbackReceiver<JSONObject> mCreateUnifiedCallback =
            new CallbackReceiver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    mIsActivatePressed = false;
                    mPbLoading.setVisibility(View.GONE);

                    mIvChooseAll.setBackgroundResource(R.drawable.ic_circle_gray);
                    mLlActivateUnified.setBackgroundResource(R.drawable.selector_button_grey_dark);
                    mSelectedItems.clear();
                    mAdapterCoupons.updateChecked(mSelectedItems);

                    // The dialog is skipped when the activity is finishing, because showing a
                    // dialog against a finishing window can fail.
                    if (!isFinishing()) {
                        mAlertDialog = new AlertDialog.Builder(ActiveUnifiedCouponsActivity.this).setTitle(R.string.
                                cos_dlg_success_unified_title).
                                setMessage(R.string.cos_dlg_success_unified_subtitle).
                                        setPositiveButton(R.string.cos_dlg_positive_button2, (dialogPositive, whichPositive)
                                -> dialogPositive.dismiss()).show();
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    mIsActivatePressed = false;
                    mPbLoading.setVisibility(View.GONE);

                    if (!isFinishing()) {
                        mAlertDialog = new AlertDialog.Builder(ActiveUnifiedCouponsActivity.this).
                                setTitle(R.string.cos_dlg_error_unified_title).
                                setMessage(R.string.cos_dlg_error_subtitle).
                                        setPositiveButton(R.string.cos_dlg_positive_button2, (dialogPositive, whichPositive
                                        ) -> dialogPositive.dismiss()).show();
                    }
                }
            };

    /**
     * Rebuilds both sections from WarplyManagerHelper's current lists. Every call first closes the
     * info overlay and clears the selection, so any checks made before leaving the screen are lost
     * on return. A fresh adapter and fresh click subscriptions are created on each call.
     */
    private void filterItems(boolean isFromEvent) {
        mClInfoView.setVisibility(View.GONE);
        mIvChooseAll.setBackgroundResource(R.drawable.ic_circle_gray);
        mLlActivateUnified.setBackgroundResource(R.drawable.selector_button_grey_dark);
        mSelectedItems.clear();

        // The empty message shows only when both lists are non-null and empty. If one list is null
        // and the other is empty, the else branch runs and the activate button stays visible.
        if (WarplyManagerHelper.getMarketCouponsList() != null && WarplyManagerHelper.getMarketCouponsList().
                isEmpty() &&
                WarplyManagerHelper.getSmCouponsList() != null && WarplyManagerHelper.getSmCouponsList().isEmpty()) {
            mLlActivateUnified.setVisibility(View.GONE);
            mTvEmptyUnifiedCoupons.setVisibility(View.VISIBLE);
        } else {
            mTvEmptyUnifiedCoupons.setVisibility(View.GONE);
            mLlActivateUnified.setVisibility(View.VISIBLE);
        }

        if (WarplyManagerHelper.getMarketCouponsList() != null && !WarplyManagerHelper.getMarketCouponsList().
                isEmpty()) {
            ArrayList<UnifiedCoupon> unilist = new ArrayList<>();
            for (UnifiedCoupon unicpn : WarplyManagerHelper.getMarketCouponsList()) {
                // Each coupon's created timestamp is parsed in this pattern and stored as its
                // expiration date, which the sort below uses. On a ParseException the value stays
                // as new Date(), which is the current time.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                Date newDate = new Date();
                try {
                    newDate =
                            simpleDateFormat.parse(unicpn.getCreated());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                unicpn.setExpirationDate(newDate);
                unilist.add(unicpn);
            }
            // The comparator compares coupon2 against coupon1, so the sort is descending and the
            // latest date comes first.
            Collections.sort(unilist, (coupon1, coupon2) -> coupon2.getExpirationDate().
                    compareTo(coupon1.getExpirationDate()));
            mRecyclerUnifiedCoupons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.
                    VERTICAL, false));

            mAdapterUnifiedCoupons = new MarketCouponAdapter(this, unilist);
            mRecyclerUnifiedCoupons.setAdapter(mAdapterUnifiedCoupons);
            mAdapterUnifiedCoupons.getPositionClicks().
                    doOnNext(coupon -> {
                        // Only the first tap opens UnifiedCouponInfoActivity, and that tap is
                        // logged with the coupon's barcode.
                        if (!mUnifiedPressed) {
                            mUnifiedPressed = true;

                            WarplyAnalyticsManager.logTrackersEvent(this, "click", "UnifiedCoupon".concat(":").
                                    concat(coupon.getBarcode()));

                            Intent intent = new Intent(this, UnifiedCouponInfoActivity.class);
                            intent.putExtra("coupon", coupon);
                            startActivity(intent);
                        }
                    }).
                    doOnError(error -> { }).
                    subscribe();
            mRlUnifiedCoupons.setVisibility(View.VISIBLE);
        } else {
            mRlUnifiedCoupons.setVisibility(View.GONE);
        }

        if (WarplyManagerHelper.getSmCouponsList() != null && !WarplyManagerHelper.getSmCouponsList().isEmpty()) {
            // Sorts the shared helper list in place, latest expiration first, so any other reader
            // of getSmCouponsList sees the new order too.
            Collections.sort(WarplyManagerHelper.getSmCouponsList(), (coupon1, coupon2) -> coupon2.getExpirationDate().
                    compareTo(coupon1.getExpirationDate()));
            mRvActiveUnifiedCoupons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.
                    VERTICAL, false));
            mAdapterCoupons = new ActiveCouponAdapter(this,
                    WarplyManagerHelper.getSmCouponsList(), false, false, true);
            mRvActiveUnifiedCoupons.setAdapter(mAdapterCoupons);
            mAdapterCoupons.getPositionClicks().
                    doOnNext(coupon -> {
                        // The same single-open guard as the unified list. Here the intent carries
                        // the inner getCoupon() value along with the two true flags.
                        if (!mActiveUnifiedPressed) {
                            mActiveUnifiedPressed = true;

                            WarplyAnalyticsManager.logTrackersEvent(this, "click", "MarketCoupon".concat(":").
                                    concat(coupon.getName()));

                            Intent intent = new Intent(this, CouponInfoActivity.class);
                            intent.putExtra("coupon", coupon.getCoupon());
                            intent.putExtra("isFromWallet", true);
                            intent.putExtra("isActiveUnified", true);
                            startActivity(intent);
                        }
                    }).
                    doOnError(error -> { }).
                    subscribe();

            // Each check event flips that coupon's membership in the selection. For example, with
            // 2 items, checking one gives size 1 ≠ 2, so the choose-all icon is grey but the
            // activate button turns green. Checking the second gives 2 == 2, so the choose-all
            // icon turns blue.
            mAdapterCoupons.getPositionCheck().
                    doOnNext(coupon -> {
                        if (mSelectedItems.contains(coupon)) {
                            mSelectedItems.remove(coupon);
                        } else {
                            mSelectedItems.add(coupon);
                        }

                        if (mSelectedItems.size() != mAdapterCoupons.getItemCount()) {
                            mIvChooseAll.setBackgroundResource(R.drawable.ic_circle_gray);
                        } else {
                            mIvChooseAll.setBackgroundResource(R.drawable.ic_circle_checked_skyblue);
                        }

                        if (mSelectedItems.isEmpty()) {
                            mLlActivateUnified.setBackgroundResource(R.drawable.selector_button_grey_dark);
                        } else {
                            mLlActivateUnified.setBackgroundResource(R.drawable.selector_button_green);
                        }
                    }).
                    doOnError(error -> { }).
                    subscribe();

            // Only the event path calls notifyDataSetChanged on the new adapter, so a refresh that
            // arrives through EventBus redraws straight away.
            if (isFromEvent) {
                mAdapterCoupons.notifyDataSetChanged();
            }
            mRlActiveUnifiedCoupons.setVisibility(View.VISIBLE);
        } else {
            // With no active coupons this section is hidden, but mAdapterCoupons keeps the adapter
            // from any earlier call.
            mRlActiveUnifiedCoupons.setVisibility(View.GONE);
        }
    }
}
