/*
 * Shows every fingerprint record from FingerprintDao as a list of ID, name and creation time. The
 * adapter starts empty and refresh loads it from the database. Refresh runs when the page is
 * built, whenever the page becomes visible in its pager, and on resume, so records added by
 * AcquireFragment appear without a restart.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rscja.ht.R;
import com.rscja.ht.adapter.BaseListAdapter;
import com.rscja.ht.adapter.ViewHolder;
import com.rscja.ht.dao.FingerprintDao;
import com.rscja.ht.model.FingerprintInfo;

/**
 * Lists the acquired fingers (FingerprintDao), reloaded whenever the page shows.
 */
public class HistoryFragment extends BaseFragment {
    private ListView listView;
    private BaseListAdapter<FingerprintInfo> adapter;
    private FingerprintDao dao;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint_history, container, false);
        listView = (ListView) view.findViewById(R.id.lvHistory);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dao = new FingerprintDao(getActivity());
        // Created with null data; the list is filled only by refresh.
        adapter = new BaseListAdapter<FingerprintInfo>(getActivity(), null, R.layout.item_fingerprint_history) {
            @Override
            public void bindItem(ViewHolder holder, FingerprintInfo item, int position) {
                holder.setText(R.id.tvPageId, "ID:" + item.getPageId())
                        .setText(R.id.tvName, item.getName())
                        .setText(R.id.tvCreateTime, item.getCreateTime());
            }
        };
        listView.setAdapter(adapter);
        refresh();
    }

    private void refresh() {
        // setUserVisibleHint can be called before onActivityCreated has built the adapter and DAO;
        // the guard makes that early call do nothing.
        if (adapter != null) {
            // Replaces the whole list with a fresh query, passing null for both query arguments.
            adapter.setData(dao.queryList(null, null));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }
}
