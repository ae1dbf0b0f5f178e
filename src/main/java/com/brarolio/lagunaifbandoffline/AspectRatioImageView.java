/*
 * Measures an ImageView so that its drawable keeps its own proportions along the axes chosen by
 * the fit attribute. The constructor reads the attributes once into final fields. onMeasure takes
 * the parent's sizes minus padding as the space available and may shrink that space to a fraction
 * of a named ancestor's size. It then sizes the view from the drawable's intrinsic proportions.
 * When there is no drawable, when the intrinsic size it divides by is not positive, or when no fit
 * flag is set, measurement falls back to ImageView's own.
 */
package com.brarolio.lagunaifbandoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int referenceViewId;
	/**
	 * Fractions of the reference view's width and height, both 1.0 by default; when both are 1.0
	 * the reference view is never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0 holds the fit flags: bit 1 adjusts the width, bit 2 the height.
        this.adjustWidth  = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio      = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio     = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int padding = this.getPaddingLeft() + this.getPaddingRight();
        final int vpadding = this.getPaddingTop() + this.getPaddingBottom();
        
        // The spec mode is ignored here: the size is taken as the space available even when the
        // mode is UNSPECIFIED.
        double widthConstraint = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double heightConstraint = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        if ((this.referenceViewId != View.NO_ID) &&
        	((this.widthRatio != 1.0f) || (this.heightRatio != 1.0f))) {
	        ViewParent viewParent = this.getParent();
	        // Walks up the parents to the nearest ancestor with the reference id. The loop ends at
	        // the first parent that is not a View, so if none matches, the constraints stay as the
	        // specs gave them.
	        while (viewParent instanceof View) {
	        	View view = (View) viewParent;
	        	if (view.getId() == this.referenceViewId) {
	        		final ViewGroup.LayoutParams rvlp = view.getLayoutParams();
	        		if (rvlp != null) {
	        			// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed layout width
	        			// is used directly, and otherwise the ancestor's last measured width.
	        			// Example: layout width 400, widthRatio 0.5 and horizontal padding 20 give
	        			// a widthLimit of 180.
	        			double referenceViewDimension = 
	        				((rvlp.width > 0)?
		        				rvlp.width:
		        				view.getMeasuredWidth()) * this.widthRatio;
	        			final double widthLimit = referenceViewDimension - padding;
	        			
	        			referenceViewDimension = 
	        				((rvlp.height > 0)?
		        				rvlp.height:
		        				view.getMeasuredHeight()) * this.heightRatio;
	        			final double heightLimit = referenceViewDimension - vpadding;
	        			
	        			// A limit only lowers a constraint and never raises it, and a limit of
	        			// zero or less is ignored. With the limit of 180, a spec width of 300 less
	        			// 20 padding, 280, becomes 180.
	        			if (widthLimit > 0)
	        				if (widthConstraint > widthLimit)
	        					widthConstraint = widthLimit;
	        			if (heightLimit > 0)
	        				if (heightConstraint > heightLimit)
	        					heightConstraint = heightLimit;
	        		}
	        		
	        		break;
	        	}
	        	viewParent = view.getParent();
	        }
        }

        final Drawable d = this.getDrawable();
        
        // Avoid crashing!
        if (d == null) {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	return;
        }
        
        if (this.adjustWidth && this.adjustHeight) {
        	double displayWidth = d.getIntrinsicWidth();
	        double displayHeight = d.getIntrinsicHeight();
	
	        if ((displayWidth <= 0) || (displayHeight <= 0)) {
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec); // set with original values
	        	return;
	        }

	        // Both axes share one scale, the smaller of the two fits, so the image fills one
	        // constraint and stays inside the other. A 200x100 drawable in 300x300 gets min(1.5,
	        // 3.0) = 1.5 and becomes 300x150 before padding.
	        final double scaleX = Math.min(Math.abs(widthConstraint / displayWidth), 
	        	Math.abs(heightConstraint / displayHeight));
	        
	        displayWidth = displayWidth * scaleX;
	        displayHeight = displayHeight * scaleX;

	        // Adding 0.5 before the cast rounds non-negative sizes to the nearest pixel, so 149.6
	        // becomes 150. Padding is added back because the constraints left it out.
	        final int width = ((int) (displayWidth + 0.5d)) + padding;
	        final int height = ((int) (displayHeight + 0.5d)) + vpadding;
	        
	        super.onMeasure(
	        	MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
	        	MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	        
	        return;
        }
        else if (this.adjustWidth) {
        	final double displayWidth = d.getIntrinsicWidth();
	        final double displayHeight = d.getIntrinsicHeight();
	
	        if (displayWidth <= 0) {
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec); // set with original values
	        	return;
	        }

	        // The height follows the width constraint at the drawable's proportions: width 300
	        // with a 200x100 drawable gives 150. The width spec passes on unchanged, so here a
	        // reference-view limit only changes the height.
	        final double dispHeight = (widthConstraint * displayHeight) / displayWidth;
	        final int height = ((int) (dispHeight + 0.5d)) + vpadding;
	        
	        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	        return;
        }
        else if (this.adjustHeight) {
        	final double displayWidth = d.getIntrinsicWidth();
	        final double displayHeight = d.getIntrinsicHeight();
	
	        if (displayHeight <= 0) {
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec); // set with original values
	        	return;
	        }

	        // Mirror of the width case: height 300 with a 200x100 drawable gives width 600, and
	        // the height spec passes through unchanged.
	        final double dispWidth = (heightConstraint * displayWidth) / displayHeight;
	        final int width = ((int) (dispWidth + 0.5d)) + padding;

	        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
	        return;
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec); // set with original values
    }
}
