// Stand-in for admobadapter (com.github.clockbyte:admobadapter) AdmobRecyclerAdapterWrapper: a
// RecyclerView adapter that wraps the app's adapter and places fetched native ads among its rows.
// The stand-in ad service serves no ad, so none is ever fetched: the wrapper shows the app's rows,
// with their view types, and passes on their changes.
package com.clockbyte.admobadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.EnumSet;
import java.util.List;

public class AdmobRecyclerAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final AdmobAdapterCalculator adapterCalculator = new AdmobAdapterCalculator();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Forwards the wrapped adapter's changes (notifyDataSetChanged and notifyItemChanged). With no
     * ad in the list, its positions are the wrapper's.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

    };

    /**
     * No ad request goes out, so the unit id and the ad types are not kept.
     */
    public AdmobRecyclerAdapterWrapper(Context context, String admobReleaseUnitId, EnumSet<EAdType> adTypesToShow) {
    }

    public void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(observer);
        notifyDataSetChanged();
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return adapter;
    }

    /**
     * The layouts of ad rows are not kept: none is shown, as no ad is ever fetched.
     */
    public void setInstallAdsLayoutContext(InstallAppAdLayoutContext installAdsLayoutContext) {
    }

    public void setContentAdsLayoutContext(ContentAdLayoutContext contentAdsLayoutContext) {
    }

    public void setLimitOfAds(int limitOfAds) {
        adapterCalculator.limitOfAds = limitOfAds;
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
        adapterCalculator.noOfDataBetweenAds = noOfDataBetweenAds;
    }

    public void setFirstAdIndex(int firstAdIndex) {
        adapterCalculator.firstAdIndex = firstAdIndex;
    }

    /**
     * The number of ads fetched: always 0, as the stand-in ad service serves none.
     */
    public int getFetchingAdsCount() {
        return 0;
    }

    public AdmobAdapterCalculator getAdapterCalculator() {
        return adapterCalculator;
    }

    @Override
    public int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        adapter.onBindViewHolder(holder, position, payloads);
    }
}
