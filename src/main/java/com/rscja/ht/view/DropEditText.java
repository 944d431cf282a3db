package com.rscja.ht.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * An edit field with a drop-down button: the button opens a list (WrapListView) of the adapter's
 * entries under the field, and picking one puts its text into the field.
 */
public class DropEditText extends LinearLayout {

	private EditText edit;
	private WrapListView list;
	private PopupWindow popup;

	public DropEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		edit = new EditText(context);
		edit.setSingleLine(true);
		addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		ImageView drop = new ImageView(context);
		drop.setImageResource(android.R.drawable.arrow_down_float);
		addView(drop, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		list = new WrapListView(context, null);
		list.setBackgroundColor(Color.WHITE);
		popup = new PopupWindow(list, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);

		drop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.setWidth(getWidth());
				popup.showAsDropDown(DropEditText.this);
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				edit.setText(String.valueOf(parent.getItemAtPosition(position)));
				edit.setSelection(edit.getText().length());
				popup.dismiss();
			}
		});
	}

	/** The entries of the drop-down. */
	public void setAdapter(BaseAdapter adapter) {
		list.setAdapter(adapter);
	}

	public Editable getText() {
		return edit.getText();
	}
}
