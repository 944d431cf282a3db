/*
 * A LinearLayout that paints its own background as a GradientDrawable built from XML attributes: a
 * solid fill or a two-color gradient, an optional stroke, and one radius for all corners or for
 * selected corners only. Every constructor chains to the three-argument one, which sets defaults,
 * reads the attributes by styleable index and then builds the drawable once. Only the constructor
 * calls refreshBackground, so the fields take effect at construction.
 */
package com.rscja.ht.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.rscja.ht.R;

public class ShapeLinearLayout extends LinearLayout {
    /**
     * Bit flags for cornerPosition that can be combined; for example, 5 means top-left plus
     * bottom-left.
     */
    private int topLeftFlag = 1;
    private int topRightFlag = 2;
    private int bottomLeftFlag = 4;
    private int bottomRightFlag = 8;

    private int solidColor = Color.TRANSPARENT;// The color of the background fill
    /**
     * initDefaults sets this to transparent before the XML is read, so no stroke is drawn unless a
     * stroke color attribute is given.
     */
    private int strokeColor = 0xBBBBBB;
    private int strokeWidth = 0;
    private int cornerRadius = 0;
    /**
     * -1 gives all four corners cornerRadius; any other value is a bitmask of the corner flags
     * above.
     */
    private int cornerPosition = -1;
    private int gradientStartColor = Color.WHITE;
    private int gradientEndColor = Color.WHITE;
    private int gradientOrientation = 0;// 0-Vertical, 1-Horizontal

    private GradientDrawable backgroundDrawable = new GradientDrawable();

    public ShapeLinearLayout(Context context) {
        this(context, null);
    }

    public ShapeLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShapeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initDefaults(context);
        this.readAttributes(context, attrs);
        this.refreshBackground();
    }

    /**
     * Update the view according to the parameter
     */
    private void refreshBackground() {
        // Below API 16 the method returns without setting any background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        // White serves as "unset" for the gradient colors. A gradient is used only when both ends
        // differ from white; for example, white to blue falls back to solidColor.
        if (gradientStartColor != Color.WHITE && gradientEndColor != Color.WHITE) {
            backgroundDrawable.setColors(new int[] { gradientStartColor, gradientEndColor });
            if (gradientOrientation == 0) {
                backgroundDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            } else if (gradientOrientation == 1) {
                backgroundDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            }
        } else {
            backgroundDrawable.setColor(solidColor);
        }
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        if (cornerPosition == -1) {
            // COMPLEX_UNIT_PX leaves the value unchanged, since cornerRadius is already in pixels
            // from getDimensionPixelSize.
            backgroundDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, cornerRadius, getResources().getDisplayMetrics()));
        } else {
            float[] radius = getCornerRadiusByPosition();
            backgroundDrawable.setCornerRadii(radius);
        }
        // With a transparent stroke color no stroke is applied, even though a strokeWidth above 0
        // still causes the drawable to be installed below.
        if (strokeColor != Color.TRANSPARENT) {
            backgroundDrawable.setStroke(strokeWidth, strokeColor);
        }

        // The drawable is only installed when a stroke, radius, non-transparent fill or gradient
        // is set. Otherwise the layout keeps whatever background it already has.
        if (strokeWidth > 0 || cornerRadius > 0 || solidColor != Color.TRANSPARENT
                || (gradientStartColor != Color.WHITE && gradientEndColor != Color.WHITE)) {
            setBackground(backgroundDrawable);
        }
    }

    private void initDefaults(Context context) {
        strokeColor = Color.TRANSPARENT;
        strokeWidth = 0;
        cornerRadius = 0;
        cornerPosition = -1;
        gradientStartColor = Color.WHITE;
        gradientEndColor = Color.WHITE;
    }

    /**
     * Read properties from XML
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by raw index, so each index must match the position of that
        // attribute in the generated R.styleable.ShapeLinearLayout array. Unset attributes keep
        // the values from initDefaults or the field initializers.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShapeLinearLayout);
        solidColor = a.getColor(3, solidColor);
        strokeColor = a.getColor(6, strokeColor);
        strokeWidth = a.getDimensionPixelSize(7, strokeWidth);
        cornerRadius = a.getDimensionPixelSize(1, cornerRadius);
        cornerPosition = a.getInt(0, cornerPosition);
        gradientStartColor = a.getColor(5, gradientStartColor);
        gradientEndColor = a.getColor(2, gradientEndColor);
        gradientOrientation = a.getColor(4, gradientOrientation);
        a.recycle();
    }

    private boolean hasFlag(int params, int flag) {
        // True when every bit of flag is set in params. For example, params 5 with flag 4 gives
        // 5|4 = 5, so true; with flag 2 it gives 7, so false.
        return  (params | flag) == params;
    }

    private float[] getCornerRadiusByPosition(){
        // GradientDrawable takes four x/y radius pairs clockwise from top-left: top-left,
        // top-right, bottom-right, bottom-left. This is why bottom-left fills indexes 6 and 7 and
        // bottom-right fills indexes 4 and 5.
        float[] radius = new float[]{
                0,0,
                0,0,
                0,0,
                0,0,
        };
        if(hasFlag(cornerPosition, topLeftFlag)){
            radius[0] = cornerRadius;
            radius[1] = cornerRadius;
        }
        if(hasFlag(cornerPosition, topRightFlag)){
            radius[2] = cornerRadius;
            radius[3] = cornerRadius;
        }
        if(hasFlag(cornerPosition, bottomLeftFlag)){
            radius[6] = cornerRadius;
            radius[7] = cornerRadius;
        }
        if(hasFlag(cornerPosition, bottomRightFlag)){
            radius[4] = cornerRadius;
            radius[5] = cornerRadius;
        }
        return radius;
    }

}
