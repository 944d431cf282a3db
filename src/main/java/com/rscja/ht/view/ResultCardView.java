/*
 * A FrameLayout that inflates the card layout into itself and exposes its result text, card frame
 * and image button through getters for callers to fill and wire.
 */
package com.rscja.ht.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rscja.ht.R;

public class ResultCardView extends FrameLayout {

	private Context context;
	private TextView tv_Result;
	private FrameLayout flCard ;
	private ImageButton ibCard ;

	public ResultCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		this.context = context;
		// With this as root, the layout is attached as a child and the returned view is this view
		// itself.
		View view = LayoutInflater.from(context).inflate(R.layout.view_card, this);
		this.tv_Result = view.findViewById(R.id.tv_result);
		this.flCard = (FrameLayout) view.findViewById(R.id.flCard);
		this.ibCard = (ImageButton) view.findViewById(R.id.ibCard);
	}

	public FrameLayout getFlCard() {
		return flCard;
	}

	public ImageButton getIbCard() {
		return ibCard;
	}

	public TextView getTv_Result() {
		return tv_Result;
	}
}
