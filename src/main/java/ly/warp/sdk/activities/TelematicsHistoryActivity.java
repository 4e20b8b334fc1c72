/*
 * Fetches the user's telematics trip history and shows it as a list below a header row, opening
 * the trip metrics screen when a row is tapped. onCreate binds the views and starts the request.
 * The callback copies the result into the activity's list and calls initViews, which builds the
 * recycler only when that list has items. A press flag lets only the first tap launch a screen,
 * and onResume clears it again.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.TelematicsHistory;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.adapters.TelematicsHistoryAdapter;
import ly.warp.sdk.views.adapters.TelematicsHistoryHeaderAdapter;

public class TelematicsHistoryActivity extends Activity implements View.OnClickListener {
    private RecyclerView mRvTripHistory;
    private LinearLayout mLlTelematicsHistoryMain;
    /**
     * The same list instance is passed to the history adapter, so it is refilled with clear/addAll
     * and never reassigned.
     */
    private final ArrayList<TelematicsHistory> mTelematicsHistoryData = new ArrayList<>();
    private TelematicsHistoryAdapter mAdapterTelematicsHistory;
    private TelematicsHistoryHeaderAdapter mAdapterTelematicsHistoryHeader;
    /**
     * Set by the first row tap and cleared in onResume, so repeated taps before the new screen
     * appears launch only one TelematicsMetricsActivity.
     */
    private boolean mTelematicsHistoryItemPressed = false;
    private ImageView mIvClose;
    private TextView mFontHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telematics_history);
        mRvTripHistory = findViewById(R.id.rv_trip_history);
        mLlTelematicsHistoryMain = findViewById(R.id.ll_telematics_history_main);
        mIvClose = findViewById(R.id.iv_telematics_history_close);
        mIvClose.setOnClickListener(this);
        mFontHeader = findViewById(R.id.textView3);

        // The callback uses mLlTelematicsHistoryMain for its Snackbar and then builds the
        // recycler, so every view is bound above before this request starts.
        WarplyManager.getTelematicsHistory(mTelematicsHistoryCallback);

        // Render custom font
        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on return from the metrics screen, so rows can be tapped again.
        mTelematicsHistoryItemPressed = false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_telematics_history_close) onBackPressed();
    }

    private void initViews() {
        // An empty result leaves the recycler with no layout manager or adapter, so the screen
        // shows only the static layout.
        if (mTelematicsHistoryData != null && mTelematicsHistoryData.size() > 0) {
            // init recycler view
            mRvTripHistory.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            mAdapterTelematicsHistoryHeader = new TelematicsHistoryHeaderAdapter(this);
            mAdapterTelematicsHistory = new TelematicsHistoryAdapter(this, mTelematicsHistoryData);
            // The header adapter's items come before all history rows in the combined list.
            ConcatAdapter concatAdapter = new ConcatAdapter(mAdapterTelematicsHistoryHeader, mAdapterTelematicsHistory);
            mRvTripHistory.setAdapter(concatAdapter);
            mAdapterTelematicsHistory.getPositionClicks()
                    .doOnNext(historyItem -> {
                        if (!mTelematicsHistoryItemPressed) {
                            mTelematicsHistoryItemPressed = true;
                            Intent intent = new Intent(this, TelematicsMetricsActivity.class);
                            // "trip_id" is the key TelematicsMetricsActivity reads, with -1 as its
                            // default.
                            intent.putExtra("trip_id", historyItem.getTripId());
                            startActivity(intent);
                        }
                    })
                    .doOnError(error -> {

                    })
                    .subscribe();
        }
    }

    private final CallbackReceiver<ArrayList<TelematicsHistory>> mTelematicsHistoryCallback = new CallbackReceiver<ArrayList<TelematicsHistory>>() {
        @Override
        public void onSuccess(ArrayList<TelematicsHistory> result) {
            // Clearing first makes a later success replace the rows rather than append to them;
            // each success also rebuilds the adapters in initViews.
            mTelematicsHistoryData.clear();
            mTelematicsHistoryData.addAll(result);
            Snackbar.make(mLlTelematicsHistoryMain, "Success getting history", Snackbar.LENGTH_SHORT).show();
            initViews();
        }

        @Override
        public void onFailure(int errorCode) {
            // On failure the list and recycler are left untouched.
            Snackbar.make(mLlTelematicsHistoryMain, "Error getting history", Snackbar.LENGTH_SHORT).show();
        }
    };
}
