/*
 * Sizes an ImageView so it follows the drawable's own proportions: height from the available
 * width, width from the available height, or both by fitting inside the available box. The
 * constructor reads the mode flags, a reference view id and two ratios from styled attributes
 * once. onMeasure first narrows the available content size to a fraction of a matching ancestor.
 * It then picks an aspect branch and hands exact specs to ImageView's measurement. With no
 * drawable, no usable intrinsic size or no mode set, the incoming specs pass through unchanged.
 */
package com.miritix.titi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that maintains its image aspect ratio, optionally limited to a fraction
 * of the size of a referenced ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Set from bits of the aspectMode flags attribute. When both are set, the image is fitted
     * inside the available width and height.
     */
    private final boolean widthAspect;
    /**
     * Set by bit 2 of aspectMode; on its own it derives the width from the available height.
     */
    private final boolean heightAspect;
    /**
     * Matched against the ids of ancestors during measuring, not siblings; View.NO_ID turns the
     * ancestor limit off.
     */
    private final int referenceViewId;
    /**
     * Multiplies the reference ancestor's width; 0.5 gives half of it, before this view's padding
     * is taken off.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute, so a theme style can supply these
        // values when the layout omits them.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // Flags value 1 sets widthAspect, 2 sets heightAspect, and 3 sets both.
        widthAspect = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        heightAspect = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // View.NO_ID means there is no reference view. Ratios default to 1, and the ancestor limit
        // is skipped while both stay at 1.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Every value is read into a final field above, so the array can be returned to the pool
        // here and is never touched again.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content space inside the padding, taken from the spec size whatever the mode; it goes
        // negative when the padding is larger than the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Limit the available size to a fraction of the referenced ancestor's size.
        if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent viewParent = getParent();
            // Climbs the parent chain until a parent is not a View, as at the view root, or an
            // ancestor with the reference id is found.
            while (viewParent instanceof View) {
                View parent = (View) viewParent;
                if (parent.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A fixed positive layout width is preferred; otherwise the ancestor's
                        // last measured width is used, which may come from an earlier pass.
                        // Example: lp.width 1000, widthRatio 0.5, padding 20 gives 480.
                        double parentMaxWidth = ((lp.width > 0 ? lp.width :
                                parent.getMeasuredWidth()) * widthRatio) - horizontalPadding;
                        double parentMaxHeight = ((lp.height > 0 ? lp.height :
                                parent.getMeasuredHeight()) * heightRatio) - verticalPadding;
                        // The limit only ever shrinks the space, and a limit of zero or less is
                        // ignored, so an unmeasured ancestor leaves the spec size in force.
                        if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                    }
                    // Only the nearest ancestor with the id counts, even when it has no layout
                    // params.
                    break;
                }
                viewParent = parent.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        if (null != drawable) {
            if (widthAspect && heightAspect) {
                // Start off by getting the declared dimensions of the drawable.
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Math.abs turns a negative space into a positive scale. Example: drawable
                    // 200x100 in 400x400 gives scales 2 and 4; the smaller, 2, yields 400x200 plus
                    // padding, and the 0.5 rounds to the nearest pixel.
                    double widthScale = Math.abs(maxWidth / drawableWidth);
                    double heightScale = Math.abs(maxHeight / drawableHeight);
                    double scaleFactor = Math.min(widthScale, heightScale);
                    widthSize = (int)(0.5 + (drawableWidth * scaleFactor)) + horizontalPadding;
                    heightSize = (int)(0.5 + (drawableHeight * scaleFactor)) + verticalPadding;
                    // Both dimensions are forced, so the parent's mode and size are overridden by
                    // the fitted size.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    // Fallback option.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthAspect) {
                // Derive the height from the available width
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // Example: maxWidth 300 and a 200x100 drawable give 150 plus vertical padding;
                    // the width spec passes on unchanged, so a reference limit narrows only the
                    // derived height.
                    heightSize = (int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / drawableWidth)
                            + verticalPadding;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    // Fallback option.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightAspect) {
                // Derive the width from the available height
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Example: maxHeight 300 and a 200x100 drawable give 600 plus horizontal
                    // padding; the height spec passes on unchanged.
                    widthSize = (int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / drawableHeight)
                                    + horizontalPadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // Fallback option.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Fallback option.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // With no drawable there is nothing to keep in proportion, so ImageView measures as
            // usual.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
