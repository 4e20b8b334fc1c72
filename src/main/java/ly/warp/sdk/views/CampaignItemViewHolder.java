package ly.warp.sdk.views;

import android.view.View;

import ly.warp.sdk.io.models.Campaign;

/**
 * The holder of a campaign row in CampaignsMixListAdapter. A host's own holder declares a public
 * (ViewGroup) constructor and calls super.bindData, which keeps the campaign a click opens.
 */
public class CampaignItemViewHolder {

    public final View itemView;
    /**
     * The campaign of the last bindData; null until the first bind.
     */
    private Campaign mCampaign;

    public CampaignItemViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * The position is unused here and left to subclasses.
     */
    public void bindData(Campaign campaign, int position) {
        mCampaign = campaign;
    }

    public Campaign getCampaign() {
        return mCampaign;
    }
}
