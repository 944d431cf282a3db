/*
 * Horizontal row view built in code, with an icon on the left and a large name label beside it.
 * Its setters let the adapter refill a recycled row.
 */
package com.rscja.ht.filebrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FileItemView extends LinearLayout {
	private TextView nameView = null;
	private ImageView iconView = null;
	
	public FileItemView(Context context, FileItem fileItem) {
		super(context);
		
		this.setOrientation(HORIZONTAL);
		
		iconView = new ImageView(context);
		iconView.setImageDrawable(fileItem.getIcon());
		
		// Padding values are in pixels, in the order left, top, right, bottom.
		iconView.setPadding(6, 14, 6, 14);
		
		this.addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		nameView = new TextView(context);
		nameView.setText(fileItem.getName());
		nameView.setPadding(4, 6, 4, 6);
		// The single-argument setTextSize takes scaled pixel units.
		nameView.setTextSize(24F);
		
		nameView.setWidth(LayoutParams.WRAP_CONTENT);
		nameView.setHeight(LayoutParams.WRAP_CONTENT);
		
		// The label is laid out to fill the rest of the row's width and height.
		this.addView(nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setIcon(Drawable d) {
		iconView.setImageDrawable(d);
    }

	public void setText(String n) {
		nameView.setText(n);
	}
}
