/*
 * Robolectric tests for the app's custom views and its image-loading setup, each building a view
 * or screen under the app theme and checking one behaviour. The two aspect-ratio tests give a 100
 * x 50 bitmap, measure the view under fixed specs and compare the measured size. The other tests
 * check the tint view's colour filter before and after pressing, whether the recycler keeps its
 * adapter after removal from its parent, and the Glide module read from the manifest together with
 * its decode format.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Wrapping the application in AppTheme lets theme attributes used by the views resolve. JUnit
     * builds a new test instance for each method, so every test gets its own wrapper.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void aspectRatioImageViewMatchingWidthTakesItsHeightFromTheDrawable() {
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // Width is fixed at exactly 300 and height is left open, so the height must come from the
        // drawable's 100 x 50 shape: 300 * 50 / 100 = 150.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewMatchingBothFitsTheReferenceViewScaledByTheRatios() {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        android.widget.FrameLayout parent = new android.widget.FrameLayout(context);
        // The parent carries the id named by referenceView, so its 800 x 800 size is what the 0.5
        // and 0.25 ratios scale.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(800, 800));
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        // Bounds 400 x 200: the drawable scales by min(4, 4).
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewRetintsWhenPressed() {
        TintableImageView view = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/abc_tint_default").build());
        // The expected pressed filter is the accent colour in SRC_IN mode. The view must start
        // with some other filter and switch to this one once pressed.
        PorterDuffColorFilter pressedFilter = new PorterDuffColorFilter(context.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);
        assertNotNull(view.getColorFilter());
        assertNotEquals(pressedFilter, view.getColorFilter());
        view.setPressed(true);
        assertEquals(pressedFilter, view.getColorFilter());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        AdsTest.bindServices(RuntimeEnvironment.getApplication());
        Audio449029 screen = Robolectric.buildActivity(Audio449029.class).setup().get();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideReadsTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
        // ManifestParser reads the Glide modules declared in the manifest's meta-data. Exactly one
        // is expected, the app's GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // decodeFormat is a private field of Glide, so reflection is needed to read what the
        // module set. Glide.get builds the instance, which applies the module.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(context)));
    }
}
