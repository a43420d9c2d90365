/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads the
 * stretch mode, an optional ancestor id and two ratios from XML attributes once. onMeasure first
 * lowers the available content size using those ratios against the named ancestor's size. It then
 * replaces one or both incoming measure specs with EXACTLY specs derived from the drawable's
 * intrinsic dimensions. When no drawable is set, no stretch bit is set, or a needed intrinsic size
 * is not positive, the incoming specs reach ImageView unchanged.
 */
package com.selvevo.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Ensures that images are scaled while maintaining the image's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Id of the ancestor whose size, scaled by the ratios, limits the content area; View.NO_ID
     * turns the lookup off.
     */
    private final int parentViewId;
    /**
     * Bit flags from aspectStretch: bit 1 lets the width drive the height, bit 2 lets the height
     * drive the width, and value 3 sets both so the image is fitted inside both limits.
     */
    private final boolean widthDriven,
                              heightDriven;
    /**
     * Fractions of the ancestor's width and height allowed for this view; when both are 1.0 (the
     * default), the ancestor lookup is skipped entirely.
     */
    private final double heightRatio,
                               widthRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        widthDriven = (1 == (a.getInt(R.styleable.AspectRatioImageView_aspectStretch, 0) & 1));
        heightDriven = (2 == (a.getInt(R.styleable.AspectRatioImageView_aspectStretch, 0) & 2));
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }


    @Override
    protected void onMeasure(final int originalWidthMeasureSpec, final int originalHeightMeasureSpec) {
        // Padding is removed from the spec sizes here and added back to every EXACTLY spec built
        // below, so all ratio math works on the content area only.
        final int widthMode = MeasureSpec.getMode(originalWidthMeasureSpec),
                       heightMode = MeasureSpec.getMode(originalHeightMeasureSpec),
                       originalWidth = MeasureSpec.getSize(originalWidthMeasureSpec),
                       originalHeight = MeasureSpec.getSize(originalHeightMeasureSpec),
                       horizontalPadding = this.getPaddingLeft() + this.getPaddingRight(),
                       verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        double maxDesiredWidth = MeasureSpec.getSize(originalWidthMeasureSpec) - horizontalPadding,
                 maxDesiredHeight = MeasureSpec.getSize(originalHeightMeasureSpec) - verticalPadding;

        // If a reference view and a ratio are set, the values for maxDesiredHeight and maxDesiredWidth
        // are limited by the width/height ratio applied to the height/width of that ancestor view.
        if ((NO_ID != this.parentViewId) && ((1.0 != this.widthRatio) || (1.0 != this.heightRatio))) {
            // Walks up the parent chain and stops at the first ancestor whose id matches.
            View parentView = (View)this.getParent();
            ViewGroup.LayoutParams layoutParams;

            while (null != parentView) {
                if (parentView.getId() == this.parentViewId) {
                    layoutParams = parentView.getLayoutParams();

                    if (null != layoutParams) {
                        // An explicit positive layout size wins over the measured size, because
                        // MATCH_PARENT and WRAP_CONTENT are negative constants; example: width
                        // 400, widthRatio 0.5 and 20 px of horizontal padding give maxWidth 180.
                        final double width = (0 < layoutParams.width) ? (double)layoutParams.width : (double)parentView.getMeasuredWidth(),
                                         height = (0 < layoutParams.height) ? (double)layoutParams.height : (double)parentView.getMeasuredHeight(),
                                         maxWidth = (width * this.widthRatio - (double)horizontalPadding),
                                         maxHeight = (height * this.heightRatio - (double)verticalPadding);

                        // Don't modify the maximum desired dimensions if computed
                        // values are intolerable.
                        if (0 < maxWidth) {
                            // The ancestor can only lower the limit taken from the spec: a 300
                            // spec with maxWidth 180 becomes 180, while a 150 spec stays 150.
                            if (maxDesiredWidth > maxWidth) maxDesiredWidth = maxWidth;
                        }

                        if (0 < maxHeight) {
                            if (maxDesiredHeight > maxHeight) maxDesiredHeight = maxHeight;
                        }
                    }

                    break;
                } else {
                    parentView = (View)parentView.getParent();
                }
            }
        }

        final Drawable d = this.getDrawable();

        if (null != d) {
            if (this.widthDriven && this.heightDriven) {
                // Adhere to original measures if the dimensions intrinsic to the drawable
                // are illegal (e.g. 0x0), otherwise insure that the image doesn't grow beyond
                // the computed bounds.
                final double intrinsicWidth = d.getIntrinsicWidth(),
                             intrinsicHeight = d.getIntrinsicHeight();

                if ((0 < intrinsicWidth) && (0 < intrinsicHeight)) {
                    // The smaller scale fits the image inside both limits; example: limits 300x300
                    // and a 600x400 drawable give scales 0.5 and 0.75, so 0.5 yields 300x200
                    // content before padding is added, and the + 0.5 rounds to nearest.
                    final double widthScale = Math.abs(maxDesiredWidth / intrinsicWidth),
                                 heightScale = Math.abs(maxDesiredHeight / intrinsicHeight),
                                 scale = Math.min(widthScale, heightScale);

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((scale * intrinsicWidth) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)((scale * intrinsicHeight) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                }
            } else if (this.widthDriven) {
                // Adjust the height of the view to match the original aspect ratio
                // of the drawable.
                final double intrinsicWidth = (double)d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    // Height is the width limit times intrinsic height over intrinsic width, so a
                    // 300 limit and a 600x400 drawable give 200 plus vertical padding; the width
                    // spec passes through unchanged.
                    super.onMeasure(originalWidthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(((maxDesiredWidth * (double)d.getIntrinsicHeight()) / intrinsicWidth) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                }
            } else if (this.heightDriven) {
                // Adjust the width of the view to match the original aspect ratio
                // of the drawable.
                final double intrinsicHeight = (double)d.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // Mirrors the width-driven case: a 200 height limit and a 600x400 drawable
                    // give a width of 300 plus horizontal padding, and the height spec is kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(((maxDesiredHeight * (double)d.getIntrinsicWidth()) / intrinsicHeight) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), originalHeightMeasureSpec);
                } else {
                    super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                }
            } else {
                // With neither stretch bit set, the view measures like a plain ImageView.
                super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
            }
        } else {
            super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
        }
    }
}
