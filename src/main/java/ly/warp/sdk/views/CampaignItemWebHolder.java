package ly.warp.sdk.views;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import ly.warp.sdk.io.models.Campaign;

/**
 * The default campaign row: the campaign's page in a row of the given size (0: the list's width,
 * the page's height). Touches go to the row, whose click opens the campaign.
 */
public class CampaignItemWebHolder extends CampaignItemViewHolder {

    private final WarpView mWebView;

    public CampaignItemWebHolder(ViewGroup parent, int width, int height) {
        super(new FrameLayout(parent.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Intercepting every touch keeps touches from the web view, so the row's click
                // handler gets them.
                return true;
            }
        });
        // AbsListView params, as the row sits in a list view; a size of 0 or less picks match or
        // wrap.
        itemView.setLayoutParams(new AbsListView.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
        mWebView = new WarpView(parent.getContext(), null, false);
        ((ViewGroup) itemView).addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void bindData(Campaign campaign, int position) {
        // Worked out before super.bindData replaces the kept campaign. Rebinding the same session
        // keeps the loaded page instead of reloading it.
        boolean changed = getCampaign() == null || !getCampaign().getSessionUUID().equals(campaign.getSessionUUID());
        super.bindData(campaign, position);
        if (changed) {
            mWebView.loadWarpSessionUUID(campaign.getSessionUUID());
        }
    }
}
