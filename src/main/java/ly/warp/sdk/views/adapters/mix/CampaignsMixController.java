/*
 * Interleaves campaign rows fetched from the inbox with the rows of a host adapter and maps each
 * mix position either to a campaign slot or to a user-adapter position. The host supplies its row
 * count, ids and view types through MixControllerListener. The host is told through
 * onMixControllerUpdate when a fetch succeeds. Construction starts a fetch, and each success
 * replaces the list, recomputes the cached slot count and notifies both listeners. Set the mix
 * bounds and the repeatable flag before campaigns arrive, because mSlots changes only in
 * resetCampaignsPositions, which divides by mFrequency. Views and clicks are logged to analytics,
 * and clicked campaigns count as read.
 */
package ly.warp.sdk.views.adapters.mix;

import android.content.Context;
import android.view.View;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.CampaignItemViewHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * Places campaign rows among a user adapter's rows: slot k sits at mix position
 * start + k * (frequency + 1), i.e. after start + k * frequency user rows, as long as that many
 * user rows exist and (unless the set is repeatable) there is a k-th campaign.
 */
public class CampaignsMixController {

    /**
     * Implemented by the host adapter; the positions it receives are computed by
     * getUserAdapterPosition.
     */
    public interface MixControllerListener {
        void onMixControllerUpdate();

        int getUserAdapterCount();

        long getUserAdapterItemId(int userAdapterPosition);

        int getUserAdapterViewTypeCount();

        int getUserAdapterItemViewType(int userAdapterPosition);
    }

    private final Context mContext;
    private final MixControllerListener mListener;
    /**
     * Starts empty, so mSlots stays 0 and every position is a user row until a fetch succeeds; a
     * success replaces the whole list.
     */
    private CampaignList mCampaigns = new CampaignList();
    private SimpleCallbackReceiver<CampaignList> mCampaignsListener;
    /**
     * Session UUIDs already logged as viewed; the set keeps each campaign to one view event per
     * controller.
     */
    private final Set<String> mViewed = new HashSet<>();
    /**
     * Session UUIDs clicked through this controller, so getCurrentUnreadMessages counts them as
     * read before the campaign's own opened flag changes.
     */
    private final Set<String> mOpened = new HashSet<>();
    private boolean mRepeatable;
    private int mStart;
    private int mFrequency;
    /**
     * Number of campaign rows placed; cached, and changed only by resetCampaignsPositions.
     */
    private int mSlots;

    public CampaignsMixController(Context context, WarplyInboxRequest request, MixControllerListener listener) {
        mContext = context;
        mListener = listener;
        // The fetch starts with start 0 and frequency 0 unless setMixBounds is called before the
        // answer arrives.
        updateCampaigns(request);
    }

    public void setRepeatableSet(boolean repeatable) {
        mRepeatable = repeatable;
    }

    /**
     * The new bounds take effect only at the next resetCampaignsPositions.
     */
    public void setMixBounds(int startPosition, int frequency) {
        mStart = startPosition;
        mFrequency = frequency;
    }

    public void resetCampaignsPositions() {
        int users = mListener.getUserAdapterCount();
        // Example: 10 user rows, start 2, frequency 3 gives (10 - 2) / 3 + 1 = 3 slots, at mix
        // positions 2, 6 and 10, for 13 rows in all; with fewer user rows than start there are
        // none.
        mSlots = mCampaigns.isEmpty() || users < mStart ? 0 : (users - mStart) / mFrequency + 1;
        if (!mRepeatable) {
            // With 2 campaigns the 3 slots above drop to 2; a repeatable set keeps 3 and cycles
            // through the list in getCampaignItem.
            mSlots = Math.min(mSlots, mCampaigns.size());
        }
    }

    public int getCount() {
        return mListener.getUserAdapterCount() + mSlots;
    }

    private int slotAt(int mixPosition) {
        int offset = mixPosition - mStart;
        // With start 2 and frequency 3, position 6 gives offset 4, slot 1 and remainder 0, so it
        // is a campaign row; position 7 leaves remainder 1 and is a user row. Negative offsets
        // truncate toward zero, so the offset >= 0 test rejects them.
        int slot = offset / (mFrequency + 1);
        return offset >= 0 && offset % (mFrequency + 1) == 0 && slot < mSlots ? slot : -1;
    }

    /** The user row at a mix position: the position less the campaign rows before it. */
    public int getUserAdapterPosition(int mixPosition) {
        // Counts campaign rows strictly before the position, capped at mSlots: with the example
        // above, position 7 has (7 - 2 - 1) / 4 + 1 = 2 before it, giving user row 5, and position
        // 12 gives 12 - 3 = 9, the last user row.
        int before = mixPosition <= mStart ? 0 : Math.min(mSlots, (mixPosition - mStart - 1) / (mFrequency + 1) + 1);
        return mixPosition - before;
    }

    public long getItemId(int mixPosition) {
        // Every campaign row shares the id -1.
        return slotAt(mixPosition) >= 0 ? -1 : mListener.getUserAdapterItemId(getUserAdapterPosition(mixPosition));
    }

    public int getViewTypeCount() {
        // One extra type for campaign rows, appended after the host's types.
        return mListener.getUserAdapterViewTypeCount() + 1;
    }

    /**
     * Its index equals the host's type count, so it cannot clash with host types 0 to n-1.
     */
    public int getCampaignItemViewType() {
        return mListener.getUserAdapterViewTypeCount();
    }

    public int getItemViewType(int mixPosition) {
        return slotAt(mixPosition) >= 0 ? getCampaignItemViewType() : mListener.getUserAdapterItemViewType(getUserAdapterPosition(mixPosition));
    }

    public Campaign getCampaignItem(int mixPosition) {
        int slot = slotAt(mixPosition);
        // The modulo cycles a repeatable set; size is nonzero here because a slot exists only when
        // the list was non-empty at the last reset.
        return slot < 0 ? null : mCampaigns.get(slot % mCampaigns.size());
    }

    /** Logs each campaign row between the two mix positions (inclusive), once per campaign. */
    public void trackCampaignsView(int first, int last) {
        for (int position = first; position <= last; position++) {
            Campaign campaign = getCampaignItem(position);
            // add returns false for a UUID already seen, so rescrolling the same rows logs nothing
            // new.
            if (campaign != null && mViewed.add(campaign.getSessionUUID())) {
                WarplyAnalyticsManager.logTrackersEvent(mContext, "view", "Campaign:" + campaign.getSessionUUID());
            }
        }
    }

    /** A click on the holder's row logs it and opens the campaign bound to the holder. */
    public View.OnClickListener getTrackCampaignClickListener(final CampaignItemViewHolder holder) {
        return view -> {
            // The campaign is read from the holder at click time, so a recycled holder opens
            // whatever it is bound to now.
            String uuid = holder.getCampaign().getSessionUUID();
            WarplyAnalyticsManager.logTrackersEvent(mContext, "click", "Campaign:" + uuid);
            mOpened.add(uuid);
            view.getContext().startActivity(WarpViewActivity.createIntentFromSessionUUID(view.getContext(), uuid));
        };
    }

    public CampaignList getCampaigns() {
        return mCampaigns;
    }

    public int getCurrentUnreadMessages() {
        int unread = 0;
        for (Campaign campaign : mCampaigns) {
            // A campaign counts as unread only if neither its own flag nor a click here marks it
            // opened; each list entry is counted separately.
            if (!campaign.isOpened() && !mOpened.contains(campaign.getSessionUUID())) {
                unread++;
            }
        }
        return unread;
    }

    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> campaignsListener) {
        mCampaignsListener = campaignsListener;
    }

    /** Fetches the campaigns of the request; on arrival the rows are placed again and the listeners told. */
    public void updateCampaigns(WarplyInboxRequest request) {
        WarplyManager.getInbox(request, new CallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                // Rows are repositioned before the host is notified, so the host reads the new
                // count.
                mCampaigns = result;
                resetCampaignsPositions();
                mListener.onMixControllerUpdate();
                if (mCampaignsListener != null) {
                    mCampaignsListener.onSuccess(result);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (mCampaignsListener != null) {
                    mCampaignsListener.onFailure(errorCode);
                }
            }
        });
    }
}
