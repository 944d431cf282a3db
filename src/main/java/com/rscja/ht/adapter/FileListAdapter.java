package com.rscja.ht.adapter;

import android.content.Context;
import android.widget.TextView;

import com.rscja.ht.R;
import com.rscja.ht.model.FileEntry;

import java.util.List;

/**
 * Rows of server files: the title shows the name and carries the file's path (its URL) as tag.
 */
public class FileListAdapter extends BaseListAdapter<FileEntry> {

	public FileListAdapter(Context context, List<FileEntry> items, int layoutId) {
		super(context, items, layoutId);
	}

	@Override
	public void bindItem(ViewHolder holder, FileEntry item, int position) {
		TextView title = holder.getView(R.id.tvTitle);
		title.setText(item.getName());
		title.setTag(item.getPath());
	}
}
