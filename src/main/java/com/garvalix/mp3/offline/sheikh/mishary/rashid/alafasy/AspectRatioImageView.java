package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} that constrains the specified dimension or dimensions to maintain the
 * aspect ratio of the Drawable assigned. You also have the option of setting whether to match
 * width or height.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * The constructor for the particular view that is used in the inflate() step in a xml layout.
     */
    public AspectRatioImageView (Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    /**
     * Reads the match mode, the reference view id and the ratios from the styled attributes.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMatch is a bit mask: 1 matches width, 2 matches height, 3 matches both. The
        // default 0 measures the view like a plain ImageView.
        matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0 /* Default val. */) & 1) == 1;
        matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0 /* Default val. */) & 2) == 2;
        // View.NO_ID means no reference view. Both ratios default to 1.0.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Always recycle the typed-array.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int [] defaultSpec = {
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
        };

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double widthBoundary = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double heightBoundary = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Narrow the boundaries to the scaled size of the reference ancestor view, if one is set.
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {
                int id = parent.getId();
                if (id == referenceViewId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double newWidth, newHeight;
                        // A fixed size (> 0) is preferred. MATCH_PARENT and WRAP_CONTENT fall back
                        // to the parent's last measured size. Example: width 400, ratio 0.5 and
                        // padding 20 give 180.
                        if (lp.width > 0) {
                            newWidth = lp.width * widthRatio - horizontalPadding;
                        } else {
                            newWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        if (lp.height > 0) {
                            newHeight = lp.height * heightRatio - verticalPadding;
                        } else {
                            newHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // The boundary can only shrink. A result of zero or less is ignored.
                        if (newWidth > 0 && widthBoundary > newWidth) {
                            widthBoundary = newWidth;
                        }
                        if (newHeight > 0 && heightBoundary > newHeight) {
                            heightBoundary = newHeight;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable drawable = getDrawable();

        // Without a drawable there is no aspect ratio, so the incoming specs are used unchanged.
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (matchWidth && matchHeight) {
            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Takes the smaller scale so both bounds are met. Example: bounds 300x400 and drawable
            // 100x200 give min(3, 2) = 2, so 200x400 plus padding.
            double scalingRatio = Math.min(Math.abs(widthBoundary / drawableWidth), Math.abs(heightBoundary / drawableHeight));

            // Adding 0.5 before the int cast rounds to the nearest pixel.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth * scalingRatio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (drawableHeight * scalingRatio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
            return;
        }

        if (matchWidth) {
            double drawableWidth = drawable.getIntrinsicWidth();
            if (drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double drawableHeight = drawable.getIntrinsicHeight();

            // The width spec is kept and the height follows the drawable's ratio. Example: bound
            // 300 and drawable 100x50 give 150 plus vertical padding.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + (widthBoundary * drawableHeight) / drawableWidth) + verticalPadding, MeasureSpec.EXACTLY));
            return;
        }

        if (matchHeight) {
            double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double drawableWidth = drawable.getIntrinsicWidth();

            // Mirror of the width case: the height spec is kept and the width is derived from it.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + (heightBoundary * drawableWidth) / drawableHeight) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            return;
        }

        // Using default values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
