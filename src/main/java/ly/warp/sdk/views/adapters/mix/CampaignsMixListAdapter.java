/*
 * Interleaves campaign rows with the rows of a caller-supplied BaseAdapter inside one ListView.
 * Row count, item ids and view types come from a CampaignsMixController, which reads the wrapped
 * adapter back through the listener methods implemented here; each mix position is either a
 * campaign row or maps to a position in the wrapped adapter. Building through the Builder
 * registers a data-set observer on the wrapped adapter, installs a scroll listener for view
 * tracking and sets this adapter on the ListView, so construction changes the list's state.
 * Campaign rows use a view holder created by reflection from the configured holder class.
 */
package ly.warp.sdk.views.adapters.mix;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

/**
 * The VH bound only restricts the holder class given to the Builder; rows are handled as plain
 * CampaignItemViewHolder.
 */
public class CampaignsMixListAdapter<VH extends CampaignItemViewHolder> extends BaseAdapter implements CampaignsMixController.MixControllerListener {

    private ListView mListView;
    private BaseAdapter mUserAdapter;
    protected CampaignsMixController mMixController;
    private Class<VH> mViewHolderClass;

    /**
     * Width and height default to 0 and are passed only when the holder class is exactly
     * CampaignItemWebHolder.
     */
    private int mWebItemWidth = 0;
    private int mWebItemHeight = 0;
    /**
     * The controller is created first because the observer, the scroll listener and start() all
     * call into it; start() runs last so the ListView's first queries see the configured bounds.
     */
    protected CampaignsMixListAdapter(Builder<VH> builder) {
        mListView = builder.listView;
        mMixController = new CampaignsMixController(mListView.getContext(), builder.campaignsRequest, this);
        mMixController.setRepeatableSet(builder.isRepeatableSet);
        mMixController.setMixBounds(builder.startPosition, builder.frequency);
        mWebItemHeight = builder.webItemHeight;
        mWebItemWidth = builder.webItemWidth;
        mViewHolderClass = builder.viewHolderClass;
        mUserAdapter = builder.userAdapter;
        mUserAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // The controller's positions are reset before notifying, so the ListView's requery
                // happens after the reset.
                mMixController.resetCampaignsPositions();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                notifyDataSetInvalidated();
            }
        });
        // AbsListView keeps a single OnScrollListener, so this replaces any listener already set
        // on the list.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount > 0) {
                    // Passes an inclusive range: first 3 with 4 visible tracks 3 to 6. Zero
                    // visible items is skipped, since it would give the empty range 3 to 2.
                    mMixController.trackCampaignsView(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
                }
            }
        });
        start();
    }

    @Override
    public int getCount() {
        return mMixController.getCount();
    }

    @Override
    public Object getItem(int mixPosition) {
        // The mix position is translated by the controller, and the item is always read from the
        // wrapped adapter.
        return mUserAdapter.getItem(mMixController.getUserAdapterPosition(mixPosition));
    }

    @Override
    public long getItemId(int mixPosition) {
        return mMixController.getItemId(mixPosition);
    }

    @Override
    public int getViewTypeCount() {
        return mMixController.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int mixPosition) {
        return mMixController.getItemViewType(mixPosition);
    }

    @Override
    public void onMixControllerUpdate() {
        notifyDataSetChanged();
    }

    @Override
    public int getUserAdapterCount() {
        return mUserAdapter.getCount();
    }

    @Override
    public long getUserAdapterItemId(int userAdapterPosition) {
        return mUserAdapter.getItemId(userAdapterPosition);
    }

    @Override
    public int getUserAdapterViewTypeCount() {
        return mUserAdapter.getViewTypeCount();
    }

    @Override
    public int getUserAdapterItemViewType(int userAdapterPosition) {
        return mUserAdapter.getItemViewType(userAdapterPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Campaign rows are picked by comparing against the controller's campaign view type; every
        // other type goes to the wrapped adapter at its translated position.
        if (getItemViewType(position) == mMixController.getCampaignItemViewType()) {
            return getCampaignView(position, convertView, parent);
        } else {
            return getUserAdapterView(mMixController.getUserAdapterPosition(position), convertView, parent);
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows are built exactly like normal rows.
        return getView(position, convertView, parent);
    }

    protected void start() {
        mListView.setAdapter(this);
    }

    /**
     * A recycled view is reused only when its tag is a campaign holder; any other convertView is
     * ignored and a new holder is built.
     */
    private View getCampaignView(int position, View convertView, ViewGroup parent) {
        CampaignItemViewHolder viewHolder = null;
        View rv = convertView;
        if (convertView != null && convertView.getTag() instanceof CampaignItemViewHolder) {
            viewHolder = (CampaignItemViewHolder) rv.getTag();
        } else {
            try {
                // This is an exact class match, so a subclass of CampaignItemWebHolder goes
                // through the one-argument ViewGroup constructor.
                if (mViewHolderClass == CampaignItemWebHolder.class) {
                    viewHolder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class, int.class, int.class).newInstance(parent, mWebItemWidth, mWebItemHeight);
                } else {
                    viewHolder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class).newInstance(parent);
                }
                rv = viewHolder.itemView;
                rv.setTag(viewHolder);
            } catch (Exception e) {
                // A missing constructor or any failure while constructing is rethrown unchecked,
                // so the holder class must declare the matching constructor.
                throw new RuntimeException(e);
            }
        }
        Campaign campaign = mMixController.getCampaignItem(position);
        // When the controller returns no campaign, the view is returned without binding or a click
        // listener.
        if (campaign != null && viewHolder != null) {
            viewHolder.bindData(campaign, position);
            // The click listener is replaced on every bind, so a recycled view tracks the campaign
            // bound last.
            viewHolder.itemView.setOnClickListener(mMixController.getTrackCampaignClickListener(viewHolder));
            rv = viewHolder.itemView;
        }
        return rv;
    }

    private View getUserAdapterView(int position, View convertView, ViewGroup parent) {
        // A recycled campaign row is never handed to the wrapped adapter; it gets null and must
        // create its own view.
        boolean hasCampaignsTag = convertView != null && convertView.getTag() instanceof CampaignItemViewHolder;
        return mUserAdapter.getView(position, hasCampaignsTag ? null : convertView, parent);
    }

    public CampaignList getCampaigns() {
        return mMixController.getCampaigns();
    }

    public int getCurrentUnreadMessages() {
        return mMixController.getCurrentUnreadMessages();
    }

    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> campaignsListener) {
        mMixController.setCampaignsListener(campaignsListener);
    }

    public void updateCampaigns(WarplyInboxRequest campaignsRequest) {
        mMixController.updateCampaigns(campaignsRequest);
    }

    /**
     * Defaults are start position 1, frequency 5, a non-repeatable set and web item sizes of 0.
     */
    public static class Builder<VH extends CampaignItemViewHolder> {
        private ListView listView;
        private Class<VH> viewHolderClass;
        private WarplyInboxRequest campaignsRequest;
        private BaseAdapter userAdapter;
        private int webItemWidth = 0;
        private int webItemHeight = 0;
        private boolean isRepeatableSet = false;

        private int startPosition = 1;
        private int frequency = 5;

        /**
         * Constructing the adapter also attaches it to the ListView, so calling this twice
         * attaches a second adapter.
         */
        public CampaignsMixListAdapter adapt() {
            return new CampaignsMixListAdapter<>(this);
        }

        public Builder(@NonNull ListView listView, WarplyInboxRequest campaignsRequest, BaseAdapter userAdapter) {
            // Defaults the holder class to CampaignItemWebHolder through an unchecked cast via the
            // raw Class type.
            this(listView, campaignsRequest, (Class<VH>) (Class) CampaignItemWebHolder.class, userAdapter);
        }

        public Builder(@NonNull ListView listView, WarplyInboxRequest campaignsRequest, BaseAdapter userAdapter, int webItemWidth, int webItemHeight) {
            // The sizes are set after delegating, because the delegated constructors leave them at
            // 0.
            this(listView, campaignsRequest, userAdapter);
            this.webItemWidth = webItemWidth;
            this.webItemHeight = webItemHeight;
        }

        public Builder(@NonNull ListView listView, WarplyInboxRequest campaignsRequest, Class<VH> viewHolderClass, @NonNull BaseAdapter userAdapter) {
            this.listView = listView;
            this.campaignsRequest = campaignsRequest;
            this.viewHolderClass = viewHolderClass;
            this.userAdapter = userAdapter;
        }

        /**
         * Both values are passed unchanged to the controller's setMixBounds when the adapter is
         * built.
         */
        public Builder setMixBounds(int startPosition, int frequency) {
            this.startPosition = startPosition;
            this.frequency = frequency;
            return this;
        }

        public Builder setRepeatableSet(boolean isRepeatableSet) {
            this.isRepeatableSet = isRepeatableSet;
            return this;
        }
    }
}
