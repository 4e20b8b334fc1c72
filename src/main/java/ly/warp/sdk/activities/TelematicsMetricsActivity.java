/*
 * Shows the metrics of one trip and lets the user rate that trip up or down. onCreate reads the
 * trip id from the launching intent and binds seven cards that share one inner layout. It requests
 * metrics only when an id was passed. The success callback stores the metrics and calls initViews,
 * which styles each card's three text views and fills in the value and subtitle. Rating taps call
 * rateTrip with the stored id and report the outcome in a Snackbar.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.snackbar.Snackbar;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.TripMetrics;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyManager;

public class TelematicsMetricsActivity extends Activity implements View.OnClickListener {
    private LinearLayout mLlTelematicsMetricsMain;
    private ImageView mIvClose;
    private ImageView mIvRatePositive;
    private ImageView mIvRateNegative;
    /**
     * -1 means no trip id was supplied, and it is the default used when reading the intent extra.
     */
    private int mTripId = -1;
    private TripMetrics mTripMetrics;
    private CardView mCvAvgSpeed;
    private CardView mCvTrips;
    private CardView mCvAccScore;
    private CardView mCvFocusScore;
    private CardView mCvReadinessScore;
    private CardView mCvSmoothnessScore;
    private CardView mCvTotalDistance;
    private TextView mFontHeader;
    private TextView mFontSafeDrivingLabel;
    private TextView mFontRatingLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telematics_metrics);
        // Intents without "trip_id" yield -1, which skips the metrics request below.
        mTripId = getIntent().getIntExtra("trip_id", -1);
        mLlTelematicsMetricsMain = findViewById(R.id.ll_telematics_metrics_main);
        mIvClose = findViewById(R.id.iv_metrics_close);
        mIvClose.setOnClickListener(this);
        mIvRatePositive = findViewById(R.id.iv_rate_positive);
        mIvRateNegative = findViewById(R.id.iv_rate_negative);
        mIvRatePositive.setOnClickListener(this);
        mIvRateNegative.setOnClickListener(this);
        // All seven cards hold the same child view ids, so initViews looks up each text view
        // within its own card rather than through the activity.
        mCvAvgSpeed = findViewById(R.id.ly_avg_speed);
        mCvTrips = findViewById(R.id.ly_trips);
        mCvAccScore = findViewById(R.id.ly_acc_score);
        mCvFocusScore = findViewById(R.id.ly_focus_score);
        mCvReadinessScore = findViewById(R.id.ly_readiness_score);
        mCvSmoothnessScore = findViewById(R.id.ly_smoothness_score);
        mCvTotalDistance = findViewById(R.id.ly_total_distance);
        mFontHeader = findViewById(R.id.textView3);
        mFontSafeDrivingLabel = findViewById(R.id.safe_driving_label);
        mFontRatingLabel = findViewById(R.id.rating_label);

        // Render custom fonts
        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader);
        // Both labels get the same medium font in a single call.
        WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, mFontSafeDrivingLabel, mFontRatingLabel);

        // With no id, no request is made, mTripMetrics stays null and the cards keep their layout
        // defaults.
        if(mTripId > -1) WarplyManager.getTripMetrics(mTripId, mTripMetricsCallback);
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the superclass; the screen is refreshed only through the metrics
        // callback.
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_metrics_close) {
            onBackPressed();
        } else if (view.getId() == R.id.iv_rate_positive) {
            // true sends a positive rating and false a negative one; both use mTripId as read in
            // onCreate and share mRateTripCallback.
            WarplyManager.rateTrip(mTripId, true, mRateTripCallback);
        } else if (view.getId() == R.id.iv_rate_negative) {
            WarplyManager.rateTrip(mTripId, false, mRateTripCallback);
        }
    }

    private void initViews() {
        // mTripMetrics is set only by a successful callback, so this guard keeps the cards
        // untouched until data arrives.
        if (mTripMetrics != null) {
            // Average speed
            TextView avgSpeedTitleText = mCvAvgSpeed.findViewById(R.id.tv_telematics_metric_title);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_regular, avgSpeedTitleText);
            TextView avgSpeedText = mCvAvgSpeed.findViewById(R.id.tv_telematics_metric_title_value);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_bold, avgSpeedText);
            TextView avgSpeedSubtitleText = mCvAvgSpeed.findViewById(R.id.tv_telematics_metric_subtitle);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, avgSpeedSubtitleText);
            // String.valueOf prints the raw value with no rounding or unit appended.
            avgSpeedText.setText(String.valueOf(mTripMetrics.getAvgSpeed()));
            avgSpeedSubtitleText.setText("Average Speed");

            // Nums of trips
            TextView tripsTitleText = mCvTrips.findViewById(R.id.tv_telematics_metric_title);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_regular, tripsTitleText);
            TextView tripsText = mCvTrips.findViewById(R.id.tv_telematics_metric_title_value);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_bold, tripsText);
            TextView tripsSubtitleText = mCvTrips.findViewById(R.id.tv_telematics_metric_subtitle);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, tripsSubtitleText);
            tripsText.setText(String.valueOf(mTripMetrics.getNumOfTrips()));
            tripsSubtitleText.setText("Trips");

            // Acceleration score
            TextView accScoreTitleText = mCvAccScore.findViewById(R.id.tv_telematics_metric_title);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_regular, accScoreTitleText);
            TextView accScoreText = mCvAccScore.findViewById(R.id.tv_telematics_metric_title_value);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_bold, accScoreText);
            TextView accScoreSubtitleText = mCvAccScore.findViewById(R.id.tv_telematics_metric_subtitle);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, accScoreSubtitleText);
            // The value comes from getOverallScore and appears under the "Acceleration Score"
            // label.
            accScoreText.setText(String.valueOf(mTripMetrics.getOverallScore()));
            accScoreSubtitleText.setText("Acceleration Score");

            // Focus score
            TextView focusScoreTitleText = mCvFocusScore.findViewById(R.id.tv_telematics_metric_title);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_regular, focusScoreTitleText);
            TextView focusScoreText = mCvFocusScore.findViewById(R.id.tv_telematics_metric_title_value);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_bold, focusScoreText);
            TextView focusScoreSubtitleText = mCvFocusScore.findViewById(R.id.tv_telematics_metric_subtitle);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, focusScoreSubtitleText);
            // The value comes from getOverallFocus.
            focusScoreText.setText(String.valueOf(mTripMetrics.getOverallFocus()));
            focusScoreSubtitleText.setText("Focus Score");

            // Readiness score
            TextView readinessScoreTitleText = mCvReadinessScore.findViewById(R.id.tv_telematics_metric_title);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_regular, readinessScoreTitleText);
            TextView readinessScoreText = mCvReadinessScore.findViewById(R.id.tv_telematics_metric_title_value);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_bold, readinessScoreText);
            TextView readinessScoreSubtitleText = mCvReadinessScore.findViewById(R.id.tv_telematics_metric_subtitle);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, readinessScoreSubtitleText);
            readinessScoreText.setText(String.valueOf(mTripMetrics.getReadinessScore()));
            readinessScoreSubtitleText.setText("Readiness Score");

            // Smoothness score
            TextView smoothnessScoreTitleText = mCvSmoothnessScore.findViewById(R.id.tv_telematics_metric_title);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_regular, smoothnessScoreTitleText);
            TextView smoothnessScoreText = mCvSmoothnessScore.findViewById(R.id.tv_telematics_metric_title_value);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_bold, smoothnessScoreText);
            TextView smoothnessScoreSubtitleText = mCvSmoothnessScore.findViewById(R.id.tv_telematics_metric_subtitle);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, smoothnessScoreSubtitleText);
            smoothnessScoreText.setText(String.valueOf(mTripMetrics.getSmoothnessScore()));
            smoothnessScoreSubtitleText.setText("Smoothness Score");

            // Total distance
            TextView totalDistanceTitleText = mCvTotalDistance.findViewById(R.id.tv_telematics_metric_title);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_regular, totalDistanceTitleText);
            TextView totalDistanceText = mCvTotalDistance.findViewById(R.id.tv_telematics_metric_title_value);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_bold, totalDistanceText);
            TextView totalDistanceSubtitleText = mCvTotalDistance.findViewById(R.id.tv_telematics_metric_subtitle);
            WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, totalDistanceSubtitleText);
            // The value comes from getTotalKM and is shown without a unit suffix, the same as the
            // other cards.
            totalDistanceText.setText(String.valueOf(mTripMetrics.getTotalKM()));
            totalDistanceSubtitleText.setText("Total Distance");
        }
    }

    private final CallbackReceiver<TripMetrics> mTripMetricsCallback = new CallbackReceiver<TripMetrics>() {
        @Override
        public void onSuccess(TripMetrics result) {
            // The field must be assigned before initViews, which reads it and does nothing while
            // it is null.
            mTripMetrics = result;
            Snackbar.make(mLlTelematicsMetricsMain, "Success getting history", Snackbar.LENGTH_SHORT).show();
            initViews();
        }

        @Override
        public void onFailure(int errorCode) {
            // mTripMetrics keeps its previous value, null on the first attempt, and no card is
            // changed.
            Snackbar.make(mLlTelematicsMetricsMain, "Error getting history", Snackbar.LENGTH_SHORT).show();
        }
    };

    /**
     * The Integer result is ignored; the user sees only a success or error message, which does not
     * say which rating was sent.
     */
    private final CallbackReceiver<Integer> mRateTripCallback = new CallbackReceiver<Integer>() {
        @Override
        public void onSuccess(Integer result) {
            Snackbar.make(mLlTelematicsMetricsMain, "Success rate trip", Snackbar.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(int errorCode) {
            Snackbar.make(mLlTelematicsMetricsMain, "Error rate trip", Snackbar.LENGTH_SHORT).show();
        }
    };
}
