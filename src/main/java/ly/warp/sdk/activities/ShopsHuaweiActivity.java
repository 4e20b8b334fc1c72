/*
 * Shows a Huawei map of merchant locations, either for the merchant of one coupon or, when no
 * coupon matches, for all merchants in a fixed category, and opens a detail sheet when a pin is
 * tapped. Control runs in a set order: onCreate finds the coupon and asks for the map, onMapReady
 * configures it and registers onMapLoaded, and onMapLoaded fits the camera and sends the merchant
 * request whose callback adds the markers. The callbacks fill mMerchantList and
 * mMerchantParentList, which onMarkerClick reads to match a marker's snippet to a merchant and its
 * parent. Merchants with a zero latitude or longitude are kept as parents and get no marker.
 * Dialogs kept in fields are dismissed in onDestroy.
 */
package ly.warp.sdk.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.huawei.hms.maps.CameraUpdate;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.MapsInitializer;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * Acts as its own click, map-ready, map-loaded and marker-click listener, so every callback runs
 * on the same instance and shares its fields.
 */
public class ShopsHuaweiActivity extends FragmentActivity implements View.OnClickListener,
        OnMapReadyCallback, HuaweiMap.OnMapLoadedCallback, HuaweiMap.OnMarkerClickListener {
    private ImageView mIvBack;
    private TextView mFontHeader;
    /**
     * Set only in onMapReady. The merchant callbacks use it with no null check, which works
     * because the request is only sent from onMapLoaded, and that callback is registered on this
     * map.
     */
    private HuaweiMap mMap;
    private SupportMapFragment mSupportMapFragment;
    /**
     * Replaced by each non-empty result, including merchants without coordinates; onMarkerClick
     * scans it by uuid, so a marker whose snippet matches nothing here opens no sheet.
     */
    private MerchantList mMerchantList = new MerchantList();
    /**
     * Shared by both alert dialogs, so it holds only the one shown last, and that is the one
     * onDestroy dismisses.
     */
    private AlertDialog mAlertDialogNoShopsAvailable;
    /**
     * Holds the last detail sheet shown so onDestroy can close it; earlier sheets are not tracked.
     */
    private BottomSheetDialog mPinDialog;
    /**
     * Stays null when the intent's coupon code matches no coupon; a null mCoupon switches
     * onMapLoaded to the category request, and a null mMerchant makes openWebsite only log the
     * click.
     */
    private Coupon mCoupon;
    private Merchant mMerchant;
    private Merchant mMerchantParent;
    // mMerchantParentList includes the Merchants with no coordinates
    private ArrayList<Merchant> mMerchantParentList = new ArrayList<>();

    /**
     * Used as the map's minimum zoom preference, so the user cannot zoom out past this level.
     */
    public static final float DEFAULT_LOCATION_ZOOM = 6.2f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, which inflates the layout holding the map fragment, so the
        // map SDK is set up before that fragment is created.
        MapsInitializer.initialize(this);
        // Set content view
        setContentView(R.layout.activity_shops_huawei);
        // Get intent extras
        String couponCode = getIntent().getStringExtra("coupon");
        // Get Coupon and Merchant details
        for (Coupon cpn : WarplyManagerHelper.getCouponList()) {
            // The first coupon whose code equals the extra wins and ends the loop; when the extra
            // is absent, equals receives null and returns false, so mCoupon and mMerchant stay
            // null.
            if (cpn.getCoupon().equals(couponCode)) {
                mCoupon = cpn;
                mMerchant = cpn.getMerchantDetails();
                break;
            }
        }
        // Init views
        mIvBack = findViewById(R.id.iv_shops_back);
        // The fragment is looked up only after setContentView, since it comes from the inflated
        // layout.
        mSupportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mv_shops_huawei);
        // The map arrives later in onMapReady; until then mMap is null and no markers can be
        // added.
        mSupportMapFragment.getMapAsync(this); // Init Huawei Map

        mIvBack.setOnClickListener(this);

        mFontHeader = findViewById(R.id.textView3);
        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader);

    }

    /**
     * Logs the screen event on every resume, so coming back from the directions app or the browser
     * logs it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Log Event on Trackers
        WarplyAnalyticsManager.logTrackersEvent(this, "screen", "ShopsScreen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes dialogs still showing so their windows do not outlive the activity; each field
        // holds only the latest dialog of its kind.
        if (mAlertDialogNoShopsAvailable != null) {
            mAlertDialogNoShopsAvailable.dismiss();
        }
        if (mPinDialog != null) {
            mPinDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow is registered with this listener, so any other id is ignored.
        if (view.getId() == R.id.iv_shops_back) {
            onBackPressed();
        }
    }

    /**
     * Configures the map once it exists and registers the load and marker callbacks; no markers
     * are added here, since that waits for the merchant request started in onMapLoaded.
     */
    @Override
    public void onMapReady(HuaweiMap huaweiMap) {
        // Init Huawei Map references
        mMap = huaweiMap;
        // Check location permission
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        } else {
            mMap.setMyLocationEnabled(false);
        }
        // Configure Map UI
        mMap.setMyLocationEnabled(false);
        mMap.setMapType(HuaweiMap.MAP_TYPE_NORMAL);
        // Together with the bounds below, keeps the camera target inside the fixed bounds constant
        // and stops zooming out past the default level.
        mMap.setMinZoomPreference(DEFAULT_LOCATION_ZOOM);
        mMap.setLatLngBoundsForCameraTarget(WarpConstants.GREECE_BOUNDS_HUAWEI);
        // Zoom buttons and pinch zoom stay on, while compass, location button, toolbar, tilt and
        // rotation are turned off so the map stays flat and north-up.
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        // Init Map callbacks
        mMap.setOnMapLoadedCallback(this);
        // Routes pin taps to onMarkerClick, which matches them by the snippet set on each marker.
        mMap.setOnMarkerClickListener(this);

        // Lets nearby markers group into clusters; each marker added later sets clusterable(true)
        // to take part.
        mMap.setMarkersClustering(true);
    }

    /**
     * Runs after the map finishes loading, so the camera can be fitted and the request sent; the
     * request callbacks depend on mMap being set by this point.
     */
    @Override
    public void onMapLoaded() {
        // Animate Camera
        if (mMap != null) {
            // Fits the fixed bounds into the view with 48 pixels of padding on each side.
            CameraUpdate camUpdate = CameraUpdateFactory.newLatLngBounds(
                    WarpConstants.GREECE_BOUNDS_HUAWEI, 48);
            mMap.animateCamera(camUpdate);
        }
        // Get Merchants for given Coupon if is available,
        // otherwise get all Merchants with Deals available
        if (mCoupon != null) {
            // Sends a one-element list holding the coupon's merchant uuid, and the answer goes to
            // mMerchantsCallback.
            ArrayList<String> uuids = new ArrayList<>();
            uuids.add(mCoupon.getMerchantUuid());
            WarplyManager.getMerchantsMultilingual(true, uuids, mMerchantsCallback);
        } else {
            ArrayList<String> catuuids = new ArrayList<>();
            // Picks one of two fixed category ids by comparing the app uuid with a fixed string;
            // the chosen id is the only entry sent.
            catuuids.add(WarplyProperty.getAppUuid(this).equals("PREPROD_APP_UUID_PLACEHOLDER") ?
                    "2a6adade35f1484994a3d4c8f006b909" :
                    "adcace6cab6049c7b7271bc85bc2b26d");
            // Results go to mMerchantsDealsCallback, which also copies parent logos onto their
            // child merchants before drawing pins.
            WarplyManager.getMerchantsMultilingual(catuuids, mMerchantsDealsCallback);
        }
    }

    /**
     * Finds the merchant whose uuid equals the marker's snippet, logs the tap and shows a bottom
     * sheet with its details; the first match ends the loop.
     */
    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        for (Merchant merch : mMerchantList) {
            // Markers carry the merchant uuid in their snippet, set when they were added, which is
            // what makes this lookup work.
            if (merch.getUuid().equals(marker.getSnippet())) {
                // Log Event on Trackers
                WarplyAnalyticsManager.logTrackersEvent(this, "click",
                        "ShopsScreenMarker"
                                .concat(":").concat(marker.getSnippet()));

                // Show dialog with POI details
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this,
                        R.style.BottomSheetDialog);
                // The sheet's views all come from this layout, so every findViewById below reads
                // from the dialog, not the activity.
                bottomSheetDialog.setContentView(R.layout.dl_map_pin);

                // Init Dialog views and listeners
                ImageView dialogClose = bottomSheetDialog.findViewById(R.id.iv_map_pin_close);
                // The close button only dismisses the sheet; mPinDialog keeps pointing at it
                // afterwards.
                dialogClose.setOnClickListener(view -> bottomSheetDialog.dismiss());
                // Set Parent Name for POI
                TextView pinTitle = bottomSheetDialog.findViewById(R.id.tv_pin_title);
                WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_bold, pinTitle);
                // mMerchantParentList Access to Parent
                if (mMerchantParentList != null && mMerchantParentList.size() > 0) {
                    for (Merchant parentMerch : mMerchantParentList) {
                        if (parentMerch.getUuid().equals(merch.getParent())) {
                            pinTitle.setText(parentMerch.getAdminName());
                            break;
                        }
                    }
                }
                // Set Logo for POI
                ImageView pinLogo = bottomSheetDialog.findViewById(R.id.iv_pin_logo);
                // An empty image url leaves the layout's default logo; DATA caches the fetched
                // source data on disk.
                if (!TextUtils.isEmpty(merch.getImgPreview())) {
                    Glide.with(this).load(merch.getImgPreview()).diskCacheStrategy(DiskCacheStrategy.DATA).into(pinLogo);
                }
                TextView pinName = bottomSheetDialog.findViewById(R.id.tv_pin_name);
                WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, pinName);
                pinName.setText(merch.getName());
                TextView pinDays = bottomSheetDialog.findViewById(R.id.tv_pin_days);
                WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_regular, pinDays);
                // Fills the days line from the merchant's own snippet field, which differs from
                // the marker snippet that holds the uuid.
                pinDays.setText(merch.getSnippet());
                TextView pinTel = bottomSheetDialog.findViewById(R.id.tv_pin_tel);
                WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, pinTel);
                pinTel.setText(merch.getTelephone());
                TextView pinAddress = bottomSheetDialog.findViewById(R.id.tv_pin_address);
                WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, pinAddress);
                pinAddress.setText(merch.getAddress());
                TextView pinDirectionsText = bottomSheetDialog.findViewById(R.id.tv_directions);
                WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, pinDirectionsText);
                LinearLayout pinDirections = bottomSheetDialog.findViewById(R.id.ll_directions);
                pinDirections.setOnClickListener(view -> {
                    Uri hmmIntentUri = Uri.parse("petalmaps://navigation?daddr="
                            + merch.getLatitude()
                            + ","
                            + merch.getLongitude());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, hmmIntentUri);
                    // resolveActivity returns null when no installed app handles the URI, so the
                    // error dialog is shown instead of calling startActivity.
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        noMapAvailableDialog();
                    }
                });

                bottomSheetDialog.show();
                // Stored so onDestroy can dismiss it if the sheet is still up.
                mPinDialog = bottomSheetDialog;
                break;
            }
        }
        // Returning false leaves the map's default marker handling in place after the sheet opens.
        return false;
    }

    /**
     * Shows {@link androidx.appcompat.app.AlertDialog} when there are no Shops available.
     */
    private void showNoShopsAvailableDialog() {
        // Skips while the activity is finishing, since a dialog shown then has no live window to
        // attach to.
        if (!isFinishing()) {
            // Not cancelable, so the user must pick between opening the website and leaving the
            // screen.
            mAlertDialogNoShopsAvailable = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_no_shops_title)
                    .setMessage(R.string.cos_dlg_no_shops)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cos_dlg_no_shops_positive,
                            (dialogPositive, whichPositive) -> {
                                dialogPositive.dismiss();
                                // Opens the coupon merchant's website; when no coupon matched,
                                // this only logs the click.
                                openWebsite();
                            }
                    )
                    .setNegativeButton(R.string.cos_dlg_negative_button2,
                            (dialogNegative, whichNegative) -> {
                                dialogNegative.dismiss();
                                // Leaves the screen, since there are no pins to show.
                                onBackPressed();
                            }
                    )
                    .show();
        }
    }

    /**
     * Shows {@link androidx.appcompat.app.AlertDialog} when there are no Map implemented.
     */
    private void noMapAvailableDialog() {
        if (!isFinishing()) {
            // Reuses the no-shops field, replacing any earlier dialog reference, so onDestroy
            // dismisses this one; its only button just closes it.
            mAlertDialogNoShopsAvailable = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_error_title)
                    .setMessage(R.string.cos_dlg_no_map)
                    .setCancelable(false)
                    .setPositiveButton("\u039f\u039a",
                            (dialogPositive, whichPositive) -> dialogPositive.dismiss()
                    )
                    .show();
        }
    }

    /**
     * Used for opening the browser with the Merchant's website.
     */
    private void openWebsite() {
        // Log Event on Trackers
        WarplyAnalyticsManager.logTrackersEvent(this, "click", "SeeShopWebsite");
        // Needs a coupon merchant with a non-empty website; otherwise only the click is logged.
        if (mMerchant != null && !TextUtils.isEmpty(mMerchant.getWebsite())) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mMerchant.getWebsite()));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app to open the link the exception is printed and the screen stays as it
                // is.
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the coupon request: it stores the result, sets aside merchants without coordinates
     * and adds one marker for each located merchant, drawn from that merchant's own image.
     */
    private final CallbackReceiver<MerchantList> mMerchantsCallback
            = new CallbackReceiver<MerchantList>() {
        @Override
        public void onSuccess(MerchantList result) {
            // An answer that comes after the screen closed has no map or images to load.
            if (isDestroyed()) {
                return;
            }
            // An empty answer shows the no-shops dialog and leaves the map empty.
            if (result.size() == 0) {
                showNoShopsAvailableDialog();
            } else {
                mMerchantList.clear();
                // All results, located or not, go into mMerchantList so marker taps can find them.
                mMerchantList.addAll(result);
                int nonNullCoords = 0;
                for (Merchant merchCoords : result) {
                    // Both coordinates must be non-zero; for A at (0.0, 23.7), B at (37.9, 23.7)
                    // and C at (40.6, 22.9), nonNullCoords ends at 2 and A goes to the parent
                    // list.
                    if (merchCoords.getLatitude() != 0.0 && merchCoords.getLongitude() != 0.0) {
                        nonNullCoords++;
                    } else {
                        // Keep Parent Merchant
                        mMerchantParentList.add(merchCoords);
                    }
                }
                // Only located merchants count, so a result made only of parents still shows the
                // no-shops dialog.
                if (nonNullCoords == 0) {
                    showNoShopsAvailableDialog();
                } else {
                    // Unlocated merchants (the parents) get no marker, as in mMerchantsDealsCallback.
                    for (Merchant merch : result) {
                        // Uses the same test as the count above, so exactly the counted merchants
                        // reach the marker code.
                        if (merch.getLatitude() == 0.0 || merch.getLongitude() == 0.0) {
                            continue;
                        }
                        if (!TextUtils.isEmpty(merch.getImgPreview())) {
                            // Loads the pin first and the logo only after the pin arrives, so that
                            // both bitmaps exist when they are combined. If either load fails, a
                            // plain marker is added at the same spot.
                            Glide.with(ShopsHuaweiActivity.this)
                                    .asBitmap()
                                    .load(R.drawable.map_pin)
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap staticImage, @Nullable Transition<? super Bitmap> transition) {
                                            Glide.with(ShopsHuaweiActivity.this)
                                                    .asBitmap()
                                                    .load(merch.getImgPreview())
                                                    .into(new CustomTarget<Bitmap>() {
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap poiImage, @Nullable Transition<? super Bitmap> transition) {
                                                            // Shrinks the logo to a fifth of its size and draws
                                                            // it on the pin; the 48 sizes apply only when the
                                                            // scale is zero.
                                                            Bitmap combinedBitmap = overlayBitmaps(staticImage, poiImage, 48, 48, 0.2f);
                                                            // The uuid snippet ties this marker to its merchant
                                                            // for onMarkerClick.
                                                            mMap.addMarker(new MarkerOptions()
                                                                    .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                                    .icon(BitmapDescriptorFactory.fromBitmap(combinedBitmap))
                                                                    .anchor(0.5f, 0.5f)
                                                                    .title(merch.getTitle())
                                                                    .snippet(merch.getUuid())
                                                                    .clusterable(true)
                                                            );
                                                        }

                                                        @Override
                                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                                            // Cleared as the screen stops or closes: a restarted load adds the marker.
                                                        }

                                                        @Override
                                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                            mMap.addMarker(new MarkerOptions()
                                                                    .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                                    .anchor(0.5f, 0.5f)
                                                                    .title(merch.getTitle())
                                                                    .snippet(merch.getUuid())
                                                                    .clusterable(true)
                                                            );
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                            // Cleared as the screen stops or closes: a restarted load adds the marker.
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            mMap.addMarker(new MarkerOptions()
                                                    .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                    .anchor(0.5f, 0.5f)
                                                    .title(merch.getTitle())
                                                    .snippet(merch.getUuid())
                                                    .clusterable(true)
                                            );
                                        }
                                    });
                        } else {
                            // Add default marker
                            mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                    .anchor(0.5f, 0.5f)
                                    .title(merch.getTitle())
                                    .snippet(merch.getUuid())
                                    .clusterable(true)
                            );
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(int errorCode) {
            // Failures are only logged; no dialog is shown and the map keeps no markers.
            Log.v("SHOPS_HUAWEI_ACTIVITY", String.valueOf(errorCode));
        }
    };

    /**
     * Handles the category request: like mMerchantsCallback it stores the result and sets aside
     * unlocated parents, but when parents exist it gives markers only to children of a listed
     * parent and draws them with that parent's logo.
     */
    private final CallbackReceiver<MerchantList> mMerchantsDealsCallback
            = new CallbackReceiver<MerchantList>() {
        @Override
        public void onSuccess(MerchantList result) {
            // An answer that comes after the screen closed has no map or images to load.
            if (isDestroyed()) {
                return;
            }
            if (result.size() == 0) {
                showNoShopsAvailableDialog();
            } else {
                mMerchantList.clear();
                mMerchantList.addAll(result);
                int nonNullCoords = 0;
                for (Merchant merchCoords : result) {
                    if (merchCoords.getLatitude() != 0.0 && merchCoords.getLongitude() != 0.0) {
                        nonNullCoords++;
                    } else {
                        // Keep Parent Merchant
                        mMerchantParentList.add(merchCoords);
                    }
                }
                // A category answer with no located merchant gets the no-shops dialog even when
                // parents came back.
                if (nonNullCoords == 0) {
                    showNoShopsAvailableDialog();
                } else {
                    // With parents present, markers follow parent links; a merchant whose parent
                    // field matches no listed parent gets no marker in this branch.
                    if (mMerchantParentList != null && mMerchantParentList.size() > 0) {
                        for (Merchant parentMerch : mMerchantParentList) {
                            // Visits every result for each parent, so the work grows with parents
                            // times results.
                            for (Merchant merch : result) {
                                if (parentMerch.getUuid().equals(merch.getParent())) {
                                    // Overwrites the child's image with the parent's, even an
                                    // empty one, so the parent's logo decides the marker icon and
                                    // an empty parent image leads to a plain marker below.
                                    merch.setImg_preview(parentMerch.getImgPreview());
                                    // A parent-linked merchant still needs both coordinates
                                    // non-zero before it gets a marker.
                                    if (merch.getLatitude() != 0.0 && merch.getLongitude() != 0.0) {
                                        if (!TextUtils.isEmpty(merch.getImgPreview())) {
                                            // Loads the pin first and the logo inside its
                                            // callback, so both bitmaps exist when overlayBitmaps
                                            // combines them.
                                            Glide.with(ShopsHuaweiActivity.this)
                                                    .asBitmap()
                                                    .load(R.drawable.map_pin)
                                                    .into(new CustomTarget<Bitmap>() {
                                                        @Override
                                                        public void onResourceReady(@NonNull Bitmap staticImage, @Nullable Transition<? super Bitmap> transition) {
                                                            Glide.with(ShopsHuaweiActivity.this)
                                                                    .asBitmap()
                                                                    .load(merch.getImgPreview())
                                                                    .into(new CustomTarget<Bitmap>() {
                                                                        @Override
                                                                        public void onResourceReady(@NonNull Bitmap poiImage, @Nullable Transition<? super Bitmap> transition) {
                                                                            // Same overlay as the coupon path: the logo at one
                                                                            // fifth of its size, drawn on the pin.
                                                                            Bitmap combinedBitmap = overlayBitmaps(staticImage, poiImage, 48, 48, 0.2f);
                                                                            mMap.addMarker(new MarkerOptions()
                                                                                    .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                                                    .icon(BitmapDescriptorFactory.fromBitmap(combinedBitmap))
                                                                                    .anchor(0.5f, 0.5f)
                                                                                    .title(merch.getTitle())
                                                                                    .snippet(merch.getUuid())
                                                                                    .clusterable(true)
                                                                            );
                                                                        }

                                                                        @Override
                                                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                                                            // Cleared as the screen stops or closes: a restarted load adds the marker.
                                                                        }

                                                                        @Override
                                                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                                            // The logo failed to load, so the merchant still
                                                                            // gets a pin, with the map's default icon.
                                                                            mMap.addMarker(new MarkerOptions()
                                                                                    .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                                                    .anchor(0.5f, 0.5f)
                                                                                    .title(merch.getTitle())
                                                                                    .snippet(merch.getUuid())
                                                                                    .clusterable(true)
                                                                            );
                                                                        }
                                                                    });
                                                        }

                                                        @Override
                                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                                            // Cleared as the screen stops or closes: a restarted load adds the marker.
                                                        }

                                                        @Override
                                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                            // The pin drawable itself failed, so the logo is
                                                            // never requested and a default marker is added.
                                                            mMap.addMarker(new MarkerOptions()
                                                                    .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                                    .anchor(0.5f, 0.5f)
                                                                    .title(merch.getTitle())
                                                                    .snippet(merch.getUuid())
                                                                    .clusterable(true)
                                                            );
                                                        }
                                                    });
                                        } else {
                                            // Add default marker
                                            mMap.addMarker(new MarkerOptions()
                                                    .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                    .anchor(0.5f, 0.5f)
                                                    .title(merch.getTitle())
                                                    .snippet(merch.getUuid())
                                                    .clusterable(true)
                                            );
                                        }
                                    }
                                }

                            }

                        }
                    } else {
                        // No parents at all: every located merchant gets a marker from its own
                        // image, as in the coupon path.
                        for (Merchant merch : result) {
                            if (merch.getLatitude() != 0.0 && merch.getLongitude() != 0.0) {
                                if (!TextUtils.isEmpty(merch.getImgPreview())) {
                                    Glide.with(ShopsHuaweiActivity.this)
                                            .asBitmap()
                                            .load(R.drawable.map_pin)
                                            .into(new CustomTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap staticImage, @Nullable Transition<? super Bitmap> transition) {
                                                    Glide.with(ShopsHuaweiActivity.this)
                                                            .asBitmap()
                                                            .load(merch.getImgPreview())
                                                            .into(new CustomTarget<Bitmap>() {
                                                                @Override
                                                                public void onResourceReady(@NonNull Bitmap poiImage, @Nullable Transition<? super Bitmap> transition) {
                                                                    // Same overlay as the other branches, using the
                                                                    // merchant's own logo.
                                                                    Bitmap combinedBitmap = overlayBitmaps(staticImage, poiImage, 48, 48, 0.2f);
                                                                    mMap.addMarker(new MarkerOptions()
                                                                            .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                                            .icon(BitmapDescriptorFactory.fromBitmap(combinedBitmap))
                                                                            .anchor(0.5f, 0.5f)
                                                                            .title(merch.getTitle())
                                                                            .snippet(merch.getUuid())
                                                                            .clusterable(true)
                                                                    );
                                                                }

                                                                @Override
                                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                                    // Cleared as the screen stops or closes: a restarted load adds the marker.
                                                                }

                                                                @Override
                                                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                                    // A failed logo load still places a default marker
                                                                    // at the merchant's coordinates.
                                                                    mMap.addMarker(new MarkerOptions()
                                                                            .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                                            .anchor(0.5f, 0.5f)
                                                                            .title(merch.getTitle())
                                                                            .snippet(merch.getUuid())
                                                                            .clusterable(true)
                                                                    );
                                                                }
                                                            });
                                                }

                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                    // Cleared as the screen stops or closes: a restarted load adds the marker.
                                                }

                                                @Override
                                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                    // A failed pin load skips the logo and places a
                                                    // default marker instead.
                                                    mMap.addMarker(new MarkerOptions()
                                                            .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                                            .anchor(0.5f, 0.5f)
                                                            .title(merch.getTitle())
                                                            .snippet(merch.getUuid())
                                                            .clusterable(true)
                                                    );
                                                }
                                            });
                                } else {
                                    // Add default marker
                                    mMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(merch.getLatitude(), merch.getLongitude()))
                                            .anchor(0.5f, 0.5f)
                                            .title(merch.getTitle())
                                            .snippet(merch.getUuid())
                                            .clusterable(true)
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(int errorCode) {
            // Logs the error code only, under a different tag from the coupon callback; the map
            // keeps no markers.
            Log.v("SHOPS_ACTIVITY", String.valueOf(errorCode));
        }
    };
    /* Overlays the Merchant image on the PIN image */
    private Bitmap overlayBitmaps(Bitmap staticImage, Bitmap poiImage, int poiImageWidth,
                                  int poiImageHeight, float scale) {
        // Draws the pin into a new bitmap of the pin's size and config, then draws the resized
        // logo on top, centred across and placed a third of the way down.
        int poiImageWidthScale = 0;
        int poiImageHeightScale = 0;
        Bitmap resizedPoiImage;
        // A zero scale uses the given width and height; any other scale multiplies the logo's own
        // size and truncates, so a 200x100 logo at 0.2 becomes 40x20. Each scaled side must come
        // out at least 1, so at 0.2 the logo needs sides of at least 5 pixels.
        if (scale == 0) {
            resizedPoiImage = Bitmap.createScaledBitmap(poiImage,
                    poiImageWidth, poiImageHeight, false);
        } else {
            poiImageWidthScale = (int) (poiImage.getWidth() * scale);
            poiImageHeightScale = (int) (poiImage.getHeight() * scale);
            resizedPoiImage = Bitmap.createScaledBitmap(poiImage,
                    poiImageWidthScale, poiImageHeightScale, false);
        }
        // Drawing into a new bitmap leaves the loaded pin bitmap itself unchanged.
        Bitmap combinedBitmap = Bitmap.createBitmap(staticImage.getWidth(),
                staticImage.getHeight(), staticImage.getConfig());
        Canvas canvas = new Canvas(combinedBitmap);
        canvas.drawBitmap(staticImage, 0, 0, null);
        // For a 96x120 pin and a 40x20 logo, left is (96-40)/2 = 28 and top is (120-20)/3 = 33
        // after integer division. A logo wider than the pin gives a negative left, and the canvas
        // clips whatever falls outside.
        int left = (staticImage.getWidth() - resizedPoiImage.getWidth()) / 2;
        int top = (staticImage.getHeight() - resizedPoiImage.getHeight()) / 3;
        canvas.drawBitmap(resizedPoiImage, left, top, null);
        return combinedBitmap;
    }
}
