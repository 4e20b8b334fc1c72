/*
 * Sets the paint's typeface both when text is measured and when it is drawn, so the span's width
 * and its rendering use the same face.
 */
package ly.warp.sdk.io.models;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Draws its text in the typeface given. */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    /**
     * Fixed at construction, so using another face needs a new span.
     */
    private final Typeface mTypeface;

    public CustomTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
