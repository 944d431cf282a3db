package com.rscja.ht.adapter;

import android.content.Context;

import com.rscja.ht.R;
import com.rscja.ht.model.ModuleEntry;

import java.util.List;

/**
 * Grid of entries: the label in R.id.tvTitle and the icon (the entry's order slot, a drawable
 * id) in R.id.ivIcon of the given item layout.
 */
public class AppGridAdapter extends BaseListAdapter<ModuleEntry> {

	public AppGridAdapter(Context context, List<ModuleEntry> items, int layoutId) {
		super(context, items, layoutId);
	}

	@Override
	public void bindItem(ViewHolder holder, ModuleEntry item, int position) {
		holder.setText(R.id.tvTitle, item.getLabel());
		holder.setImageResource(R.id.ivIcon, item.getOrder());
	}
}
