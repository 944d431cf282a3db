/*
 * Shows a separate view when the adapter has no items and hides it otherwise. setAdapter moves one
 * shared observer from the old adapter to the new one. That observer re-runs the visibility check,
 * which also runs whenever the empty view is set.
 */
package com.rscja.ht.lfilepickerlibrary.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * description：空view
 */

public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only onChanged is overridden, so only notifyDataSetChanged refreshes the empty view; range
     * notifications such as item inserts leave it as it is.
     */
    RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            EmptyRecyclerView.this.updateEmptyView();
        }
    };

    private void updateEmptyView(){
        // Nothing happens until both an empty view and an adapter are present; a count of 0 gives
        // VISIBLE, and any other count gives GONE.
        if( emptyView != null && getAdapter() != null ){
            final boolean emptyViewVisible =
                    getAdapter().getItemCount() > 0 ? false : true ;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        final RecyclerView.Adapter oldAdapter = getAdapter();
        if( oldAdapter != null ){
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if( adapter != null ){
            adapter.registerAdapterDataObserver(observer);
        }
    }

    public void setmEmptyView(View view){
        this.emptyView = view ;
        updateEmptyView();
    }

}
