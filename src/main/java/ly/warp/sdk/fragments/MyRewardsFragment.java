/*
 * Runs a loyalty wallet screen with four parts: a scrolling row of count tiles, a vouchers card, a
 * user badge or questionnaire prompt, and entry points to history, market and deals screens.
 * onViewCreated builds the tiles once per view, ordered by count and then by a fixed weight. Each
 * onResume writes the counts, sets the badge and vouchers state, and starts a per-second counter
 * that onPause reports as an analytics event. EventBus messages received between onStart and
 * onDestroy are moved to the main thread and refresh the counts and the vouchers state. Each tap
 * target has a pressed flag that blocks repeat taps until the next onResume clears it.
 */
package ly.warp.sdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.ActiveCouponsActivity;
import ly.warp.sdk.activities.LoyaltyAnalysisActivity;
import ly.warp.sdk.activities.LoyaltyHistoryActivity;
import ly.warp.sdk.activities.LoyaltyMarketAnalysisActivity;
import ly.warp.sdk.activities.MarketPassActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.ActiveBoxCouponEventModel;
import ly.warp.sdk.io.models.ActiveDFYCouponEventModel;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.io.models.SortTileModel;
import ly.warp.sdk.io.models.VouchersActivityEventModel;
import ly.warp.sdk.io.models.WarplyDealsAnalysisEventModel;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The single onClick handles every view from the fragment layout, picking the action by view id.
 * Tiles inflated in createTiles get their own lambda listeners instead.
 */
public class MyRewardsFragment extends Fragment implements View.OnClickListener {

    /**
     * Both the questionnaire prompt and the user badge have a plain and a centered version. The
     * centered ones are used while the empty-wallet block is visible, and only one of the four is
     * shown at a time.
     */
    private ConstraintLayout mLlQuestionnaire, mLlQuestionnaireCentered, mLlUserBadge, mLlUserBadgeCentered;
    /**
     * The tile count views (the deals, unified, gifts and box count and title fields) are assigned
     * only in createTiles. initViews and onMessageEvent write to them, so they are usable only
     * after the tiles exist.
     */
    private TextView mFontHeader, mFontEmptyText, mFontQuestionnaire, mFontQuestionnaireCentered,
            mTvUserBadge, mTvUserBadgeCentered, mTvGiftsCountBadge, mTvBoxCountBadge, mTvUnifiedCountBadge,
            mFontDealsCountBadge, mFontBoxCountBadge, mFontUnifiedCountBadge, mFontGiftsCountBadge,
            mFontCountDisabled, mTvDealsCountBadge, mTvVouchersDisabledTitle, mTvVouchersDisabledSubtitle, mTvVouchersTitle, mTvVouchersSubtitle;
    private ImageView mIvHistory;
    private LinearLayout mLlEmptyWallet, mLlBannerInfo, mLlVouchers, mLlVouchersSpinner, mLlVouchersDisabled, mLlTilesParent;
    private RelativeLayout mRlGifts, mRlBox, mRlUnified, mRlDeals;
    /**
     * Each pressed flag is set on the first tap of its target, so a fast double tap cannot start
     * the same screen or event twice. onResume clears them. The three is-empty flags hold the last
     * results of checkHistoryEmpty.
     */
    private boolean mQuestionnairePressed, mHistoryPressed, mUnifiedCountPressed, mHistoryMarketPressed, mGiftsCountPressed, mBoxCountPressed, mHistoryBadgePressed, mDfyPressed, mDealsBannerPressed, mIsDealsEmpty,
            mIsMarketsEmpty, mIsCouponsEmpty;
    /**
     * Both dialogs are kept so that onDestroy can dismiss whichever one is still showing.
     */
    private AlertDialog mAlertDialogNonTelco, mAlertDialogVouchersService;
    /**
     * Counts seconds spent on the screen while it is resumed. It is reset in onResume and read in
     * onPause.
     */
    private int mTimer = 0;
    private Handler mSecondsHandler;
    private CardView mCvVouchers, mCvVouchersDisabled;
    private HorizontalScrollView mTilesScroll;
    /**
     * Edge indicator views for the tile row. The scroll listener swaps them when the row reaches
     * its first or last scroll position.
     */
    private View mFirstStart, mFirstEnd, mSecondStart, mSecondEnd;
    /**
     * Holds one entry per tile type. The weight identifies the type: 3 deals, 2 unified, 1
     * coupons, 0 box. The count decides the order, and the weight breaks ties.
     */
    private final ArrayList<SortTileModel> mSortTileList = new ArrayList<>();

    public static Fragment newInstance() {
        return new MyRewardsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_rewards, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, before onResume and onPause first run, because both use it to drive and
        // stop the seconds counter.
        mSecondsHandler = new Handler();

        mLlQuestionnaire = view.findViewById(R.id.ll_user_questionnaire);
        mLlQuestionnaireCentered = view.findViewById(R.id.ll_user_questionnaire_centered);
        mLlUserBadge = view.findViewById(R.id.ll_user_badge);
        mTvUserBadge = view.findViewById(R.id.tv_type);
        mLlUserBadgeCentered = view.findViewById(R.id.ll_user_badge_centered);
        mTvUserBadgeCentered = view.findViewById(R.id.tv_type_centered);
        mLlEmptyWallet = view.findViewById(R.id.ll_empty_wallet);
        mIvHistory = view.findViewById(R.id.iv_loyalty_history);
        mLlBannerInfo = view.findViewById(R.id.ll_banner_info_new);
        mCvVouchers = view.findViewById(R.id.cv_vouchers);
        mCvVouchersDisabled = view.findViewById(R.id.cv_vouchers_disabled);
        mLlVouchers = view.findViewById(R.id.ll_vouchers);
        mLlVouchersDisabled = view.findViewById(R.id.ll_vouchers_disabled);
        mLlVouchersSpinner = view.findViewById(R.id.ll_vouchers_spinner);
        mTvVouchersDisabledTitle = view.findViewById(R.id.tv_vouchers_title_disabled);
        mTvVouchersDisabledSubtitle = view.findViewById(R.id.tv_vouchers_info_title_disabled);
        mTvVouchersTitle = view.findViewById(R.id.tv_vouchers_title);
        mTvVouchersSubtitle = view.findViewById(R.id.tv_vouchers_info_title);
        mTilesScroll = view.findViewById(R.id.scr_tiles);
        mLlTilesParent = view.findViewById(R.id.ll_tiles_parent);
        mFirstStart = view.findViewById(R.id.v_first_start);
        mFirstEnd = view.findViewById(R.id.v_first_end);
        mSecondStart = view.findViewById(R.id.v_second_start);
        mSecondEnd = view.findViewById(R.id.v_second_end);

        mFontHeader = view.findViewById(R.id.tv_coupons_header);
        mFontEmptyText = view.findViewById(R.id.empty_text);
        mFontQuestionnaire = view.findViewById(R.id.tv_questionnaire);
        mFontQuestionnaireCentered = view.findViewById(R.id.tv_questionnaire_centered);
        mFontCountDisabled = view.findViewById(R.id.tv_vouchers_count_disabled);

        // Fonts are applied only while the fragment is attached to a context.
        if (getContext() != null) {
            WarpUtils.renderCustomFont(getContext(), R.font.bt_cosmo_bold, mFontHeader, mTvVouchersTitle, mTvVouchersDisabledTitle);
            WarpUtils.renderCustomFont(getContext(), R.font.peridot_regular, mFontEmptyText, mTvVouchersSubtitle, mTvVouchersDisabledSubtitle);
            WarpUtils.renderCustomFont(getContext(), R.font.peridot_bold, mTvUserBadge, mTvUserBadgeCentered, mFontQuestionnaire, mFontQuestionnaireCentered);
            WarpUtils.renderCustomFont(getContext(), R.font.peridot_semi_bold, mFontCountDisabled);
        }

        // The view may be created again for the same fragment instance: its tiles start anew.
        mSortTileList.clear();
        // defineAndSortTiles must run first because createTiles walks the sorted list. Both must
        // finish before onResume, since initViews writes to the count views that createTiles
        // assigns.
        defineAndSortTiles();
        createTiles();

        // Indicators change only at the two scroll ends. Between them, the last end state stays on
        // screen.
        mTilesScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {

            // The scroll view's single child is the tile row. For example, a row 900 px wide in a
            // 600 px viewport gives a maximum scroll of 300, so the end-state branch runs when
            // scrollX reaches 300.
            int maxScrollX = mTilesScroll.getChildAt(0).getWidth() - mTilesScroll.getWidth();

            if (scrollX == 0) {
                mFirstStart.setVisibility(View.VISIBLE);
                mFirstEnd.setVisibility(View.GONE);
                mSecondStart.setVisibility(View.GONE);
                mSecondEnd.setVisibility(View.VISIBLE);
            } else if (scrollX == maxScrollX) {
                mFirstStart.setVisibility(View.GONE);
                mFirstEnd.setVisibility(View.VISIBLE);
                mSecondStart.setVisibility(View.VISIBLE);
                mSecondEnd.setVisibility(View.GONE);
            }
        });

        // Shown on every view creation for a non-telco user, not just once per fragment.
        if (WarpUtils.getUserNonTelco(getContext())) {
            nonTelcoDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible, but registration lasts until
        // onDestroy. EventBus throws if the same subscriber registers twice, so the check prevents
        // that.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Only calls super. The EventBus subscription stays active while the fragment is stopped, so
     * events can still update its views.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared vouchers-banner flag. Until it is set again, checkForEmpty treats an
        // empty flag as still loading and shows the spinner.
        WarplyManagerHelper.clearShowVouchersBanner();

        // Matches the registration made in onStart. Dismissing the dialogs afterwards keeps them
        // from outliving the fragment.
        EventBus.getDefault().unregister(this);
        if (mAlertDialogNonTelco != null) {
            mAlertDialogNonTelco.dismiss();
        }
        if (mAlertDialogVouchersService != null) {
            mAlertDialogVouchersService.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WarplyAnalyticsManager.logTrackersEvent(getContext(),"screen", "LoyaltyWalletScreen");

        // The runnable runs once at once and then reposts itself every 1000 ms, so mTimer is about
        // elapsed seconds plus one. A 5-second stay gives roughly 6. onPause stops it by removing
        // all callbacks.
        mTimer = 0;
        mSecondsHandler.post(new Runnable() {
            @Override
            public void run() {
                mTimer++;
                mSecondsHandler.postDelayed(this, 1000);
            }
        });

        // The user may return here from a screen a tap started. Clearing every pressed flag makes
        // all tap targets work again.
        mDfyPressed = false;
        mDealsBannerPressed = false;
        mQuestionnairePressed = false;
        mHistoryPressed = false;
        mHistoryMarketPressed = false;
        mHistoryBadgePressed = false;
        mGiftsCountPressed = false;
        mUnifiedCountPressed = false;
        mBoxCountPressed = false;

        // Runs on every resume, so counts and visibility reflect whatever WarplyManagerHelper
        // holds now.
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSecondsHandler != null) {
            // Stops the seconds runnable before reading mTimer, so the value posted is final for
            // this resumed period.
            mSecondsHandler.removeCallbacksAndMessages(null);

            LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
            analyticsEvent.setEventName("time_spent_on_loyalty_sdk");
            analyticsEvent.setParameter("name", "MyRewards");
            analyticsEvent.setParameter("seconds", String.valueOf(mTimer));
            EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
        }
    }

    @Override
    public void onClick(View view) {
        // The four questionnaire and badge views share one action. When the two-argument
        // noInternetDialog call returns false, the one-argument overload is called instead, if the
        // activity is still usable, and nothing is opened.
        if (view.getId() == R.id.ll_user_questionnaire || view.getId() == R.id.ll_user_badge || view.getId() == R.id.ll_user_badge_centered
                || view.getId() == R.id.ll_user_questionnaire_centered) {
            if (!WarplyManagerHelper.noInternetDialog(getContext(), true)) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    WarplyManagerHelper.noInternetDialog(getActivity());
                }
                return;
            }

            if (!mQuestionnairePressed) {
                mQuestionnairePressed = true;
                WarplyAnalyticsManager.logTrackersEvent(getContext(),"click", "LoyaltyWalletScreen".concat(":").concat("Questionnaire"));
                // Request code 1000 is the value onActivityResult checks to refresh the badge
                // after the questionnaire closes.
                startActivityForResult(WarpViewActivity.createIntentFromURL(getContext(), WarplyManagerHelper.openQuestionnaire()), 1000);
            }
        } else if (view.getId() == R.id.cl_deals_win_inner_cos) {
            // This banner starts no screen itself. It posts a WarplyDealsAnalysisEventModel marked
            // pressed, and the event's subscribers decide what happens.
            if (!mDealsBannerPressed) {
                mDealsBannerPressed = true;
                WarplyAnalyticsManager.logTrackersEvent(getContext(),"click", "LoyaltyWalletScreen".concat(":").concat("DealsBanner"));

                WarplyDealsAnalysisEventModel warplyDealsAnalysisEventModel = new WarplyDealsAnalysisEventModel();
                warplyDealsAnalysisEventModel.setPressed(true);
                EventBus.getDefault().post(new WarplyEventBusManager(warplyDealsAnalysisEventModel));

                //Firebase Event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_deals_for_you_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
            }
        } else if (view.getId() == R.id.cl_deals_win_inner) {
            // The view id is the gifts banner, but the flag reused here is mHistoryPressed. The
            // tap logs a loyalty-banner event and opens LoyaltyAnalysisActivity.
            if (!mHistoryPressed) {
                mHistoryPressed = true;
                WarplyAnalyticsManager.logTrackersEvent(getContext(),"click", "LoyaltyWalletScreen".concat(":").concat("LoyaltyBanner"));

                //Firebase Event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_gifts_for_you_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

                Intent intent = new Intent(getContext(), LoyaltyAnalysisActivity.class);
                startActivity(intent);
            }
        } else if (view.getId() == R.id.cl_market_inner) {
            if (!mHistoryMarketPressed) {
                mHistoryMarketPressed = true;
                WarplyAnalyticsManager.logTrackersEvent(getContext(),"click", "LoyaltyWalletScreen".concat(":").concat("MarketBanner"));

                //Firebase Event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_market_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

                Intent intent = new Intent(getContext(), LoyaltyMarketAnalysisActivity.class);
                startActivity(intent);
            }
        } else if (view.getId() == R.id.iv_loyalty_history) {
            if (!mHistoryBadgePressed) {
                mHistoryBadgePressed = true;
                WarplyAnalyticsManager.logTrackersEvent(getContext(),"click", "LoyaltyWalletScreen".concat(":").concat("LoyaltyHistoryBadge"));

                //Firebase Event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_history_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

                Intent intent = new Intent(getContext(), LoyaltyHistoryActivity.class);
                startActivity(intent);
            }
        } else if (view.getId() == R.id.cv_vouchers || view.getId() == R.id.cv_vouchers_disabled) {
            // The vouchers cards have no pressed flag, so every tap posts both events again. The
            // enabled and disabled cards act the same way.
            WarplyAnalyticsManager.logTrackersEvent(getContext(),"click", "LoyaltyWalletScreen".concat(":").concat("VouchersBadge"));

            //Firebase Event
            LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
            analyticsEvent.setEventName("did_tap_vouchers_badge");
            analyticsEvent.setParameter("screen", "Loyalty Wallet");
            EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

            VouchersActivityEventModel vouchersActivity = new VouchersActivityEventModel();
            // The vouchers screen is opened by whichever subscriber handles this event, not by the
            // fragment. The fragment is also subscribed to WarplyEventBusManager, but its handler
            // acts only on the getters it checks.
            EventBus.getDefault().post(new WarplyEventBusManager(vouchersActivity));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Runs only for the questionnaire request with RESULT_OK. It picks the centered or plain
        // badge by the same empty-wallet test initViews uses, but does not check getConsumer
        // first.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // When the user tag is now non-empty, the matching badge shows it. Otherwise the
                // matching questionnaire prompt stays visible, so the user can try again.
                if (mLlEmptyWallet.getVisibility() == View.VISIBLE) {
                    if (!TextUtils.isEmpty(WarplyManagerHelper.getUserTag(getContext()))) {
                            mTvUserBadgeCentered.setText(WarplyManagerHelper.getUserTag(getContext()));
                            mLlQuestionnaire.setVisibility(View.GONE);
                            mLlQuestionnaireCentered.setVisibility(View.GONE);
                            mLlUserBadge.setVisibility(View.GONE);
                            mLlUserBadgeCentered.setVisibility(View.VISIBLE);
                    } else {
                        mLlUserBadge.setVisibility(View.GONE);
                        mLlUserBadgeCentered.setVisibility(View.GONE);
                        mLlQuestionnaire.setVisibility(View.GONE);
                        mLlQuestionnaireCentered.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!TextUtils.isEmpty(WarplyManagerHelper.getUserTag(getContext()))) {
                            mTvUserBadge.setText(WarplyManagerHelper.getUserTag(getContext()));
                            mLlQuestionnaire.setVisibility(View.GONE);
                            mLlQuestionnaireCentered.setVisibility(View.GONE);
                            mLlUserBadgeCentered.setVisibility(View.GONE);
                            mLlUserBadge.setVisibility(View.VISIBLE);
                    } else {
                        mLlUserBadge.setVisibility(View.GONE);
                        mLlUserBadgeCentered.setVisibility(View.GONE);
                        mLlQuestionnaireCentered.setVisibility(View.GONE);
                        mLlQuestionnaire.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread. Each branch therefore
     * moves its view work to the main looper. The branches are tested in order, and only the first
     * whose getter is non-null runs.
     */
    @Subscribe
    public void onMessageEvent(WarplyEventBusManager event) {
        if (event.getVouchersServiceUnavailableEventModel() != null) {
            // A vouchers-service failure hides the spinner and shows the retry dialog.
            new Handler(Looper.getMainLooper()).post(this::vouchersServiceUnavailableDialog);
        } else if (event.getVouchersFetched() != null) {
            new Handler(Looper.getMainLooper()).post(this::checkForEmpty);
        } else if (event.getUnifiedCouponsAdded() != null || event.getRefreshUnifiedCouponsAdded() != null || event.getRefreshVouchersEventModel() != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The unified count is always shown as 1, as in initViews, before the vouchers
                // state is checked again.
                mTvUnifiedCountBadge.setText(String.valueOf(1));
                checkForEmpty();
            });
        } else if (event.getCouponsAdded() != null || event.getRewardsCouponsEventModel() != null) {
            new Handler(Looper.getMainLooper()).post(() -> {

                // Shows the coupon list size, or "0" when the list is null or empty, and then
                // rechecks the empty state.
                if (WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() > 0) {
                    mTvGiftsCountBadge.setText(String.valueOf(WarplyManagerHelper.getCouponList().size()));
                } else {
                    mTvGiftsCountBadge.setText("0");
                }

                checkForEmpty();
            });
        }
    }

    /**
     * Builds the four tile entries from the current coupon lists. Deals count is the active DFY
     * list size. Unified starts at 1 and adds the sm coupon list size. Coupons count is the coupon
     * list size. Box count is 0 in both branches. A null or empty list counts as 0.
     */
    private void defineAndSortTiles() {
        SortTileModel tileDeals = new SortTileModel();
        if (WarplyManagerHelper.getActiveDFYCoupons() != null && WarplyManagerHelper.getActiveDFYCoupons().size() > 0) {
            tileDeals.setCount(WarplyManagerHelper.getActiveDFYCoupons().size());
            tileDeals.setWeight(3);
        } else {
            tileDeals.setCount(0);
            tileDeals.setWeight(3);
        }
        mSortTileList.add(tileDeals);

        SortTileModel tileUnified = new SortTileModel();
        // Because unified starts at 1, its count is at least 1, so it always sorts ahead of any
        // tile whose count is 0.
        tileUnified.setCount(1);
        tileUnified.setWeight(2);

        if (WarplyManagerHelper.getSmCouponsList() != null && WarplyManagerHelper.getSmCouponsList().size() > 0) {
            tileUnified.setCount(tileUnified.getCount() + WarplyManagerHelper.getSmCouponsList().size());
        }

        mSortTileList.add(tileUnified);

        SortTileModel tileCoupons = new SortTileModel();
        if (WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() > 0) {
            tileCoupons.setCount(WarplyManagerHelper.getCouponList().size());
            tileCoupons.setWeight(1);
        } else {
            tileCoupons.setCount(0);
            tileCoupons.setWeight(1);
        }
        mSortTileList.add(tileCoupons);

        SortTileModel tileBoxCoupons = new SortTileModel();
        if (WarplyManagerHelper.getActiveBoxCoupons() != null && WarplyManagerHelper.getActiveBoxCoupons().size() > 0) {
            tileBoxCoupons.setCount(0);
            tileBoxCoupons.setWeight(0);
        } else {
            tileBoxCoupons.setCount(0);
            // With count 0 and weight 0, the box entry can never beat another entry on count or
            // weight, so it always ends up last in the row.
            tileBoxCoupons.setWeight(0);
        }
        mSortTileList.add(tileBoxCoupons);

            // Sorts by count, highest first, and by weight on ties. For example, DFY 0, sm 2 and
            // coupons 4 give counts 0, 3, 4 and 0. The order is then coupons (4), unified (3),
            // deals (0, weight 3), box (0, weight 0).
            Collections.sort(mSortTileList, (o1, o2) -> {
                int countComparison = Integer.compare(o2.getCount(), o1.getCount());
                if (countComparison != 0) {
                    return countComparison;
                }
                return Integer.compare(o2.getWeight(), o1.getWeight());
            });
    }

    /**
     * Inflates one tile per entry in sorted order, so the row's order on screen is the sort order.
     * The weight chooses the layout and the click action. Without a context, no tiles are added
     * and the count fields stay unassigned.
     */
    private void createTiles() {
        if (getContext() != null) {
            if (mSortTileList != null && mSortTileList.size() > 0) {
                for (SortTileModel sortModel : mSortTileList) {
                    if (sortModel.getWeight() == 3) {
                            // Inflated with attachToRoot false so the parent's layout params
                            // apply, then added explicitly by addView.
                            View view = LayoutInflater.from(getContext()).inflate(R.layout.tile_active_dfy, mLlTilesParent, false);
                            view.setOnClickListener(v -> {
                                if (!mDfyPressed) {
                                    mDfyPressed = true;
                                    WarplyAnalyticsManager.logTrackersEvent(getContext(),"click", "LoyaltyWalletScreen".concat(":").concat("ActiveDealsBanner"));

                                    //Firebase Event
                                    LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                                    analyticsEvent.setEventName("did_tap_deals_for_you_active_badge");
                                    analyticsEvent.setParameter("screen", "Loyalty Wallet");
                                    EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

                                    ActiveDFYCouponEventModel activeCouponEventModel = new ActiveDFYCouponEventModel();
                                    activeCouponEventModel.setPressed(true);
                                    // Like the box tile, the deals tile starts no screen itself.
                                    // It posts a pressed event model for its subscribers to act
                                    // on.
                                    EventBus.getDefault().post(new WarplyEventBusManager(activeCouponEventModel));
                                }
                            });

                            // These fields are reassigned on each call. They always point at the
                            // most recently inflated tile of this type, which initViews and
                            // onMessageEvent update.
                            mFontDealsCountBadge = view.findViewById(R.id.tv_deals_count_title);
                            mTvDealsCountBadge = view.findViewById(R.id.tv_deals_count);

                            if (getContext() != null) {
                                WarpUtils.renderCustomFont(getContext(), R.font.peridot_semi_bold, mTvDealsCountBadge, mFontDealsCountBadge);
                            }

                            mLlTilesParent.addView(view);
                    } else if (sortModel.getWeight() == 2) {
                            View view = LayoutInflater.from(getContext()).inflate(R.layout.tile_active_unified, mLlTilesParent, false);
                            view.setOnClickListener(v -> {
                                if (!mUnifiedCountPressed) {
                                    mUnifiedCountPressed = true;
                                    WarplyAnalyticsManager.logTrackersEvent(getContext(),"click", "LoyaltyWalletScreen".concat(":").concat("ActiveMarketBanner"));

                                    //Firebase Event
                                    LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                                    analyticsEvent.setEventName("did_tap_market_active_badge");
                                    analyticsEvent.setParameter("screen", "Loyalty Wallet");
                                    EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

                                    // The unified tile opens MarketPassActivity directly. Its
                                    // click is logged as an active market banner event.
                                    Intent intent = new Intent(getContext(), MarketPassActivity.class);
                                    startActivity(intent);
                                }
                            });

                            mFontUnifiedCountBadge = view.findViewById(R.id.tv_sm_count_title);
                            mTvUnifiedCountBadge = view.findViewById(R.id.tv_sm_count);

                            if (getContext() != null) {
                                WarpUtils.renderCustomFont(getContext(), R.font.peridot_semi_bold, mTvUnifiedCountBadge, mFontUnifiedCountBadge);
                            }

                            mLlTilesParent.addView(view);
                    } else if (sortModel.getWeight() == 1) {
                            View view = LayoutInflater.from(getContext()).inflate(R.layout.tile_active_coupons, mLlTilesParent, false);
                            view.setOnClickListener(v -> {
                                if (!mGiftsCountPressed) {
                                    mGiftsCountPressed = true;
                                    WarplyAnalyticsManager.logTrackersEvent(getContext(),"click", "LoyaltyWalletScreen".concat(":").concat("ActiveLoyaltyBanner"));

                                    //Firebase Event
                                    LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                                    analyticsEvent.setEventName("did_tap_gifts_for_you_active_badge");
                                    analyticsEvent.setParameter("screen", "Loyalty Wallet");
                                    EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

                                    // The coupons tile opens ActiveCouponsActivity. It uses the
                                    // gifts flag, so repeat taps are ignored until onResume.
                                    Intent intent = new Intent(getContext(), ActiveCouponsActivity.class);
                                    startActivity(intent);
                                }
                            });

                            mFontGiftsCountBadge = view.findViewById(R.id.tv_gifts_count_title);
                            mTvGiftsCountBadge = view.findViewById(R.id.tv_gifts_count);

                            if (getContext() != null) {
                                WarpUtils.renderCustomFont(getContext(), R.font.peridot_semi_bold, mTvGiftsCountBadge, mFontGiftsCountBadge);
                            }

                            mLlTilesParent.addView(view);
                    } else if (sortModel.getWeight() == 0) {
                            View view = LayoutInflater.from(getContext()).inflate(R.layout.tile_active_box, mLlTilesParent, false);
                            view.setOnClickListener(v -> {
                                if (!mBoxCountPressed) {
                                    mBoxCountPressed = true;
                                    WarplyAnalyticsManager.logTrackersEvent(getContext(),"click", "LoyaltyWalletScreen".concat(":").concat("ActiveBoxBanner"));

                                    //Firebase Event
                                    LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                                    analyticsEvent.setEventName("did_tap_box_active_badge");
                                    analyticsEvent.setParameter("screen", "Loyalty Wallet");
                                    EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

                                    ActiveBoxCouponEventModel activeBoxEventModel = new ActiveBoxCouponEventModel();
                                    activeBoxEventModel.setPressed(true);
                                    // Posts an ActiveBoxCouponEventModel marked pressed. The box
                                    // tile opens nothing directly.
                                    EventBus.getDefault().post(new WarplyEventBusManager(activeBoxEventModel));
                                }
                            });

                            mFontBoxCountBadge = view.findViewById(R.id.tv_box_count_title);
                            mTvBoxCountBadge = view.findViewById(R.id.tv_box_count);

                            if (getContext() != null) {
                                WarpUtils.renderCustomFont(getContext(), R.font.peridot_semi_bold, mTvBoxCountBadge, mFontBoxCountBadge);
                            }

                            mLlTilesParent.addView(view);

                    }
                }
            }
        }
    }

    /**
     * Writes the tile counts, then sets the vouchers state and the badge or questionnaire view,
     * then attaches the shared click listener. It needs the count views from createTiles and the
     * fragment's view from getView.
     */
    private void initViews() {
        if (WarplyManagerHelper.getActiveDFYCoupons() != null && WarplyManagerHelper.getActiveDFYCoupons().size() > 0) {
            mTvDealsCountBadge.setText(String.valueOf(WarplyManagerHelper.getActiveDFYCoupons().size()));
        } else {
            mTvDealsCountBadge.setText("0");
        }

        // The unified tile always shows 1 here, while its sort count also adds the sm coupon list
        // size.
        mTvUnifiedCountBadge.setText(String.valueOf(1));

        if (WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() > 0) {
            mTvGiftsCountBadge.setText(String.valueOf(WarplyManagerHelper.getCouponList().size()));
        } else {
            mTvGiftsCountBadge.setText("0");
        }

        if (WarplyManagerHelper.getActiveBoxCoupons() != null && WarplyManagerHelper.getActiveBoxCoupons().size() > 0) {
            // The box tile shows the real active box list size, although its sort entry uses count
            // 0.
            mTvBoxCountBadge.setText(String.valueOf(WarplyManagerHelper.getActiveBoxCoupons().size()));
        } else {
            mTvBoxCountBadge.setText("0");
        }

        // Must run before the badge block below, which reads mLlEmptyWallet's visibility, and that
        // visibility is set by checkForEmpty.
        checkForEmpty();

        // With a visible empty wallet the centered variants are used, otherwise the plain ones. If
        // getConsumer returns null, all four views keep their previous visibility.
        if (mLlEmptyWallet.getVisibility() == View.VISIBLE) {
            if (WarplyManagerHelper.getConsumer() != null) {
                if (!TextUtils.isEmpty(WarplyManagerHelper.getUserTag(getContext()))) {
                    mTvUserBadgeCentered.setText(WarplyManagerHelper.getUserTag(getContext()));
                    mLlQuestionnaire.setVisibility(View.GONE);
                    mLlQuestionnaireCentered.setVisibility(View.GONE);
                    mLlUserBadge.setVisibility(View.GONE);
                    mLlUserBadgeCentered.setVisibility(View.VISIBLE);
                } else {
                    mLlUserBadge.setVisibility(View.GONE);
                    mLlUserBadgeCentered.setVisibility(View.GONE);
                    mLlQuestionnaire.setVisibility(View.GONE);
                    mLlQuestionnaireCentered.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (WarplyManagerHelper.getConsumer() != null) {
                if (!TextUtils.isEmpty(WarplyManagerHelper.getUserTag(getContext()))) {
                    mTvUserBadge.setText(WarplyManagerHelper.getUserTag(getContext()));
                    mLlQuestionnaire.setVisibility(View.GONE);
                    mLlQuestionnaireCentered.setVisibility(View.GONE);
                    mLlUserBadgeCentered.setVisibility(View.GONE);
                    mLlUserBadge.setVisibility(View.VISIBLE);
                } else {
                    mLlUserBadge.setVisibility(View.GONE);
                    mLlUserBadgeCentered.setVisibility(View.GONE);
                    mLlQuestionnaireCentered.setVisibility(View.GONE);
                    mLlQuestionnaire.setVisibility(View.VISIBLE);
                }
            }
        }

        // Runs on every resume. setOnClickListener replaces the previous listener, so the
        // listeners are never doubled.
        mLlQuestionnaire.setOnClickListener(this);
        mLlQuestionnaireCentered.setOnClickListener(this);
        mLlUserBadge.setOnClickListener(this);
        mLlUserBadgeCentered.setOnClickListener(this);
        mIvHistory.setOnClickListener(this);
        mCvVouchers.setOnClickListener(this);
        mCvVouchersDisabled.setOnClickListener(this);
        getView().findViewById(R.id.cl_deals_win_inner).setOnClickListener(this);
        getView().findViewById(R.id.cl_market_inner).setOnClickListener(this);
        getView().findViewById(R.id.cl_deals_win_inner_cos).setOnClickListener(this);
    }

    private void nonTelcoDialog() {
        // The dialog is skipped when there is no activity or the activity is finishing, since
        // showing it then would fail. It cannot be cancelled: the button or onDestroy dismisses it.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAlertDialogNonTelco = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.cos_dlg_non_telco_title)
                    .setMessage(R.string.cos_dlg_non_telco)
                    .setPositiveButton(R.string.cos_dlg_positive_button2, (dialogPositive, whichPositive) -> dialogPositive.dismiss())
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Runs on the main thread through onMessageEvent. The spinner is hidden first, because the
     * failed service will not finish loading. The dialog is kept in a field so onDestroy can
     * dismiss it.
     */
    private void vouchersServiceUnavailableDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            mLlVouchersSpinner.setVisibility(View.GONE);

            mAlertDialogVouchersService = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.cos_dlg_try_again)
                    .setMessage(R.string.cos_dlg_service_unavailable)
                    .setPositiveButton(R.string.cos_dlg_return, (dialogPositive, whichPositive) -> dialogPositive.dismiss())
                    .setCancelable(false)
                    .show();

        }
    }

    /**
     * Reads the shared vouchers-banner flag as a string. "true" shows the enabled vouchers card.
     * "false" shows the disabled card. An empty flag shows the spinner, and the literal "null"
     * hides it. Any other non-empty value matches no branch and changes nothing. In this class the
     * empty-wallet block is only ever hidden, never made visible.
     */
    private void checkForEmpty() {
        if (!TextUtils.isEmpty(WarplyManagerHelper.getShowVouchersBanner()) && !WarplyManagerHelper.getShowVouchersBanner().equals("null")) {
            if (WarplyManagerHelper.getShowVouchersBanner().equals("true")) {
                mLlVouchersSpinner.setVisibility(View.GONE);
                mLlEmptyWallet.setVisibility(View.GONE);
                if (getContext() != null) {
                    // Uses the English strings when a language is set and it is not "el".
                    // Otherwise, including when no language is set, it uses the default strings.
                    if (!TextUtils.isEmpty(WarpUtils.getLanguage(getContext())) && !WarpUtils.getLanguage(getContext()).equals("el")) {
                        mTvVouchersTitle.setText(getContext().getString(R.string.cos_vouchers_title_en));
                        mTvVouchersSubtitle.setText(getContext().getString(R.string.cos_vouchers_info_title_en));
                    } else {
                        mTvVouchersTitle.setText(getContext().getString(R.string.cos_vouchers_title));
                        mTvVouchersSubtitle.setText(getContext().getString(R.string.cos_vouchers_info_title));
                    }
                }
                mLlVouchers.setVisibility(View.VISIBLE);
                mLlVouchersDisabled.setVisibility(View.GONE);
                // The combined test needs all four lists non-null, with DFY, market and coupon
                // lists empty and the sm coupon list non-empty. The same test appears in the other
                // two branches.
                if (WarplyManagerHelper.getActiveDFYCoupons() != null && WarplyManagerHelper.getActiveDFYCoupons().size() == 0 && WarplyManagerHelper.getMarketCouponsList() != null &&
                        WarplyManagerHelper.getMarketCouponsList().size() == 0 && WarplyManagerHelper.getSmCouponsList() != null && WarplyManagerHelper.getSmCouponsList().size() > 0 &&
                        WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() == 0) {
                    if (checkHistoryEmpty()) {

                    }
                }
            } else if (WarplyManagerHelper.getShowVouchersBanner().equals("false")) {
                mLlVouchersSpinner.setVisibility(View.GONE);
                mLlEmptyWallet.setVisibility(View.GONE);
                mLlVouchers.setVisibility(View.GONE);
                if (getContext() != null) {
                    if (!TextUtils.isEmpty(WarpUtils.getLanguage(getContext())) && !WarpUtils.getLanguage(getContext()).equals("el")) {
                        mTvVouchersDisabledTitle.setText(getContext().getString(R.string.cos_vouchers_title_en));
                        mTvVouchersDisabledSubtitle.setText(getContext().getString(R.string.cos_vouchers_info_title_disabled_en));
                    } else {
                        mTvVouchersDisabledTitle.setText(getContext().getString(R.string.cos_vouchers_title));
                        mTvVouchersDisabledSubtitle.setText(getContext().getString(R.string.cos_vouchers_info_title_disabled));
                    }
                }
                mLlVouchersDisabled.setVisibility(View.VISIBLE);

                // In the disabled-card case, a matching list state with empty history hides the
                // empty-wallet block.
                if (WarplyManagerHelper.getActiveDFYCoupons() != null && WarplyManagerHelper.getActiveDFYCoupons().size() == 0 && WarplyManagerHelper.getMarketCouponsList() != null &&
                        WarplyManagerHelper.getMarketCouponsList().size() == 0 && WarplyManagerHelper.getSmCouponsList() != null && WarplyManagerHelper.getSmCouponsList().size() > 0 &&
                        WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() == 0) {
                    if (checkHistoryEmpty()) {
                        mLlEmptyWallet.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // With no banner flag yet, or the "null" value, both vouchers cards stay in their
            // current state except the enabled one, which is hidden.
            mLlVouchers.setVisibility(View.GONE);

            if (TextUtils.isEmpty(WarplyManagerHelper.getShowVouchersBanner())) {
                mLlVouchersSpinner.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(WarplyManagerHelper.getShowVouchersBanner()) && WarplyManagerHelper.getShowVouchersBanner().equals("null")) {
                mLlVouchersSpinner.setVisibility(View.GONE);
            }

            if (WarplyManagerHelper.getActiveDFYCoupons() != null && WarplyManagerHelper.getActiveDFYCoupons().size() == 0 && WarplyManagerHelper.getMarketCouponsList() != null && WarplyManagerHelper.getMarketCouponsList().size() == 0 &&
                    WarplyManagerHelper.getSmCouponsList() != null && WarplyManagerHelper.getSmCouponsList().size() > 0 && WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() == 0) {
                // When the list test holds and history is empty, the empty-wallet block is left as
                // it is. Otherwise it is hidden, as it also is when the list test fails.
                if (checkHistoryEmpty()) {
                    mLlVouchers.setVisibility(View.GONE);
                } else {
                    mLlEmptyWallet.setVisibility(View.GONE);
                }
            } else {
                mLlEmptyWallet.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when deals, markets and coupons history are all empty, and stores each
     * part in its field. Deals use the deals coupon sum. Markets sum discounts of redeemed
     * coupons. Coupons use the loyalty badge value.
     */
    private boolean checkHistoryEmpty() {
        mIsDealsEmpty = WarplyManagerHelper.getDealsCouponsSum() == 0;
        if (WarplyManagerHelper.getMarketCoupons() != null && WarplyManagerHelper.getMarketCoupons().size() > 0) {
            float countValue = 0;
            if (WarplyManagerHelper.getCouponRedeemedList().size() > 0 && WarplyManagerHelper.getCouponsetsDeals().size() > 0) {
                // For each deals couponset, only the first redeemed coupon with the same couponset
                // uuid counts, because of the break. For example, sets A and B with redeemed
                // discounts "2.5" and "1.5" sum to 4.0, so markets are not empty. A discount that
                // is not a number makes parseFloat throw.
                for (Couponset couset : WarplyManagerHelper.getCouponsetsDeals()) {
                    for (Coupon cou : WarplyManagerHelper.getCouponRedeemedList()) {
                        if (cou.getCouponsetUuid().equals(couset.getUuid())) {
                            countValue += Float.parseFloat(cou.getDiscount());
                            break;
                        }
                    }
                }
            }
            // A positive market coupon list whose matching discounts sum to exactly 0 still counts
            // as empty.
            mIsMarketsEmpty = countValue == 0;
        } else {
            mIsMarketsEmpty = true;
        }

        // When the loyalty badge is null, mIsCouponsEmpty keeps its previous value. That is false
        // on the first call, which makes the method return false.
        if (WarplyManagerHelper.getLoyaltyBadge() != null) {
            mIsCouponsEmpty = WarplyManagerHelper.getLoyaltyBadge().getValue() == 0;
        }
        return mIsDealsEmpty && mIsMarketsEmpty && mIsCouponsEmpty;
    }
}
