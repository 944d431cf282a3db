/*
 * A ListView whose measured width is that of its widest attached child, while its height comes
 * from the normal ListView measurement. contentWidth keeps the maximum across passes, so the width
 * only grows unless setListWidth resets it.
 */
package com.rscja.ht.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class WrapListView extends ListView{
	private int contentWidth = 0;
	public WrapListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WrapListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int contentHeight = getMeasuredHeight();

        // Only rows currently attached as children are measured, so rows outside the visible range
        // do not count toward the width.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        for(int i = 0; i < getChildCount(); i++){
            View view = getChildAt(i);
            int subItemWidth = view.getMeasuredWidth();
            contentWidth = Math.max(contentWidth, subItemWidth);
        }
        setMeasuredDimension(contentWidth, contentHeight);
    }


    /**
     * Resets the running maximum, so a smaller value lets the next measurement shrink the width.
     */
    protected void setListWidth(int width){
        contentWidth = width;
    }
}
