/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio along the width, the height or
 * both, optionally capped by a fraction of an ancestor's size. The constructor reads the styled
 * attributes once into final fields. onMeasure turns the incoming specs into a desired content
 * size and shrinks it against the ancestor whose id matches parentId. It then picks one of three
 * branches and passes EXACTLY specs to ImageView.onMeasure, falling back to the original specs
 * when no branch applies.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {  
  
	// bit flags of the adjustDimension attribute
	private static final int ADJUST_WIDTH = 1;
	private static final int ADJUST_HEIGHT = 2;

	/**
	 * Resource id of the ancestor used as the size cap; -1 means no cap, and it is compared
	 * against getId() of each ancestor in turn.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean useWidth;
	private final boolean useHeight;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {  
        this(context, attrs, 0);
    } 
    
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
        TypedArray attributes = context.obtainStyledAttributes(attrs, 
        	R.styleable.AspectRatioImageView, defStyle, 0);
        int type = attributes.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0);
        // Both flags come from one integer, so a value of 3 sets both, while the default 0 sets
        // neither and onMeasure falls through to the plain ImageView measurement.
        useWidth =  (type & ADJUST_WIDTH) == ADJUST_WIDTH;
    	useHeight =  (type & ADJUST_HEIGHT) == ADJUST_HEIGHT;
    	parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
    	widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    	heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    	attributes.recycle();
    }

    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) 
                - horizontalPadding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec)
                - verticalPadding;
        
        // The ancestor search runs only when an id is given and at least one ratio differs from
        // 1.0; with both ratios at their 1.0 default no cap is applied at all.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
	        View v = (View)getParent();
	        while (v != null) {
	        	// The first ancestor with a matching id ends the walk; if none matches, the
	        	// desired sizes stay as the specs gave them.
	        	if (v.getId() == parentId) {
	        		ViewGroup.LayoutParams params = v.getLayoutParams();
	        		if (params != null) {
	        			// A positive layout width is a fixed size and is used directly; otherwise
	        			// the ancestor's measured width is used. For example, a 400 px ancestor
	        			// with ratio 0.5 and 20 px padding gives 180, and the cap can only shrink
	        			// the desired size, never grow it.
	        			double width = 
			        		((params.width > 0)?params.width:v.getMeasuredWidth())
			        			* widthRatio - horizontalPadding;
	        			double height = 
			        		((params.height > 0)?params.height:v.getMeasuredHeight())
			        			* heightRatio - verticalPadding;
			            if (width > 0 && desiredWidth > width)
			            	desiredWidth = width;
			            if ( height > 0 && desiredHeight > height)
			            	desiredHeight = height;
			        }
	        		break;
	        	}
	        	v = (View)v.getParent();
			}
		}
    	
		Drawable d = getDrawable();
		if (d != null) {
			// ImageView is bounded on both sides
			if (useWidth && useHeight) {
		        double intrinsicWidth = d.getIntrinsicWidth();
		        double intrinsicHeight = d.getIntrinsicHeight();
		        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
		            // Takes the smaller scale so the drawable fits inside both bounds. For
		            // example, desired 300x300 with a 200x100 drawable gives scaleX 1.5 and scaleY
		            // 3, so min 1.5 yields 300x150; the +0.5 rounds before the int cast.
		            double scaleX = Math.abs(
		            	desiredWidth / intrinsicWidth);
		            double scaleY = Math.abs(
		            	desiredHeight / intrinsicHeight);
		            double minScale = Math.min(scaleX, scaleY);
		            double scaledWidth =  
		            	intrinsicWidth * minScale + 0.5;
		            double scaledHeight =  
		            	intrinsicHeight * minScale + 0.5;
		            super.onMeasure(
		            	MeasureSpec.makeMeasureSpec(
		            		(int)scaledWidth + horizontalPadding, 
		            		MeasureSpec.EXACTLY),
		            	MeasureSpec.makeMeasureSpec(
		            		(int)scaledHeight + verticalPadding, 
		            		MeasureSpec.EXACTLY));
		            return;
		        }
		    // ImageView is only bounded in width
			} else if (useWidth) {  
		        double intrinsicWidth = d.getIntrinsicWidth();  
		        // Drawables without an intrinsic size report a non-positive value, so this branch
		        // is skipped and default measurement is used.
		        if (intrinsicWidth > 0) {
		        	double intrinsicHeight = d.getIntrinsicHeight();
		        	// The width spec passes through unless the cap shrank it; e.g. desiredWidth 300
		        	// with a 200x100 drawable forces a height of 150 plus padding.
		        	double scaledHeight =  
		                desiredWidth * intrinsicHeight / intrinsicWidth + 0.5;
		        	super.onMeasure(desiredWidth < widthSize - horizontalPadding
		        		? MeasureSpec.makeMeasureSpec(
		        			(int)(desiredWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY)
		        		: widthMeasureSpec, 
		        		MeasureSpec.makeMeasureSpec(
		        			(int)scaledHeight + verticalPadding, 
		        			MeasureSpec.EXACTLY));
		            return;
		        }
		    // ImageView is only bounded in height
			} else if (useHeight) {  
		        double intrinsicHeight = d.getIntrinsicHeight();  
		        if (intrinsicHeight > 0) {
		        	double intrinsicWidth = d.getIntrinsicWidth();
		        	// This mirrors the width branch. For example, desiredHeight 200 with a 200x100
		        	// drawable forces a width of 400 plus padding, and the height spec passes
		        	// through unless the ancestor cap shrank it.
		        	double scaledWidth =  
		                desiredHeight * intrinsicWidth / intrinsicHeight + 0.5;
		        	super.onMeasure(MeasureSpec.makeMeasureSpec(
		        		(int)scaledWidth + horizontalPadding, MeasureSpec.EXACTLY), 
		        		desiredHeight < heightSize - verticalPadding
		        		? MeasureSpec.makeMeasureSpec(
		        			(int)(desiredHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
		        		: heightMeasureSpec);
		            return;
		        }
		    }
			
		}
    	// Reached when there is no drawable, no adjust flag is set, or the relevant intrinsic size
    	// is not positive.
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
