/*
 * Tints an image view with a ColorStateList, applied as a color filter. The list and mode can come
 * from the tint layout attribute at inflation or from the static setTint. The color matching the
 * view's current drawable state is applied, and drawableStateChanged reapplies it when a stateful
 * list's state changes. A state with no matching color gets 0, which is transparent.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * This constructor skips init, so a view built in code gets a tint only through setTint.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet, defStyleAttr);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyleAttr) {
        if (context != null) {
            try {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
                // The tint is read first as a resource id so selector files resolve through
                // AppCompatResources, then as an inline color. A missing resource leaves tintList
                // null.
                int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                // The typed array is recycled before the color filter is applied. Colors already
                // resolved into tintList are not affected.
                typedArray.recycle();
                if (this.tintList != null) {
                    setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
                }
            } catch (Resources.NotFoundException ignored) {
            }
        }
    }

    /**
     * Sets the image and tint together. An image id of 0 clears the drawable, and a null list
     * removes any color filter. The mode is always reset to SRC_IN. A null view throws
     * IllegalArgumentException.
     */
    public static void setTint(TintableImageView tintableImageView, int imageResId, ColorStateList colorStateList) {
        if (tintableImageView != null) {
            if (imageResId != 0) {
                tintableImageView.setImageResource(imageResId);
            } else {
                tintableImageView.setImageDrawable(null);
            }
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            tintableImageView.tintList = colorStateList;
            tintableImageView.tintMode = mode;
            if (colorStateList != null) {
                tintableImageView.setColorFilter(colorStateList.getColorForState(tintableImageView.getDrawableState(), 0), mode);
                tintableImageView.invalidate();
                return;
            }
            tintableImageView.clearColorFilter();
            return;
        }
        throw new IllegalArgumentException("target tintableImageView is null");
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists are reapplied. A list with a single color already got its filter
        // when set, so re-filtering would not change anything. A pressed/default selector, for
        // example, swaps colors here on touch.
        if (this.tintList != null && this.tintList.isStateful()) {
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }
}
