/*
 * List adapter that shows FileItem entries as FileItemView rows. When a row view is recycled, it
 * resets that view's text and icon instead of building a new one.
 */
package com.rscja.ht.filebrowser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends BaseAdapter {
	private Context context = null;
	private List<FileItem> items = new ArrayList<FileItem>();

	public FileAdapter(Context c) {    
	    context = c;
	}

	/**
	 * The list is kept by reference, not copied, and no change notification is sent here.
	 */
	public void setItems(List<FileItem> lItems) {
	    this.items = lItems;
	}

	public int getCount() {
	    return items.size();
	}

	public Object getItem(int position) {
	    return items.get(position);
	}

	/**
	 * The position doubles as the id, so an id names a slot rather than a particular file across
	 * setItems calls.
	 */
	public long getItemId(int position) {
	    return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    FileItemView fileItemView;
	    if(convertView == null) {
	        fileItemView = new FileItemView(context, items.get(position));
	    } else {
	        fileItemView = (FileItemView) convertView;
	        fileItemView.setText(items.get(position).getName());
	        fileItemView.setIcon(items.get(position).getIcon());
	    }
	    
	    return fileItemView;
	}
}
