/*
 * A RelativeLayout that shrinks itself to the largest box of a fixed aspect ratio (4:3 by default)
 * that fits the size the parent offers, then measures its children to exactly that box. The longer
 * offered side is treated as the width. In portrait the two results are swapped back so that the
 * long side is vertical. setAspectRatio changes the ratio and requests a new layout.
 */
package com.rscja.ht.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class PreviewFrameLayout extends RelativeLayout {
	private Context context = null;

	private double aspectRatio = 4.0 / 3.0;

	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int previewWidth = MeasureSpec.getSize(widthSpec);
		int previewHeight = MeasureSpec.getSize(heightSpec);
		Log.d("PreviewFrameLayout", "previewWidth=" + previewWidth + " previewHeight=" + previewHeight);

		// Keep the longer side in previewWidth.
		if (previewWidth < previewHeight) {
			int tmp = previewWidth;
			previewWidth = previewHeight;
			previewHeight = tmp;
		}

		// Resize the preview frame with correct aspect ratio.
		if (previewWidth > previewHeight * aspectRatio) {
			// Example: an offer of 1280x720 gives 1280 > 720*1.333 = 960, so the width becomes 960
			// and the box is 960x720. Adding 0.5 before the int cast rounds to the nearest pixel.
			previewWidth = (int) ((previewHeight * aspectRatio) + 0.5);
		} else {
			previewHeight = (int) ((previewWidth / aspectRatio) + 0.5);
		}

		// Ask children to follow the new preview dimension.
		if (context.getResources().getConfiguration().orientation == 1) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY));
			Log.d("PreviewFrameLayout", "previewWidth2=" + previewWidth + " previewHeight2=" + previewHeight);
		} else {
			super.onMeasure(MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
		}
	}

	public void setAspectRatio(double ratio) {
		if (ratio <= 0.0)
			throw new IllegalArgumentException();

		// A non-positive ratio throws. requestLayout is called only when the value actually
		// changes.
		if (aspectRatio != ratio) {
			aspectRatio = ratio;
			requestLayout();
		}
	}
}
