/*
 * Robolectric tests check three custom view behaviours and one library setting. A grid keeps its
 * preferred column count on a phone but widens it on a tablet, and it drops its adapter when
 * detached. A layout copies the canvas bitmap limits into the static BitmapLimits fields on its
 * first draw and then stops drawing. Glide is set to decode as ARGB_8888.
 */
package com.welriRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** An adapter with no items: the grid only needs one to lay out. */
    static final class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed; with
            // zero items this is never called.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            // With no items the grid lays out only itself, which is all the column count depends
            // on.
            return 0;
        }
    }

    /** Puts a 2000 px wide grid of 3 preferred columns in an activity's window and lays it out. */
    private static DetachingRecyclerView showGrid(FrameLayout root) {
        DetachingRecyclerView view = new DetachingRecyclerView(root.getContext());
        view.setLayoutManager(new ColumnGridLayoutManager(root.getContext(), 3));
        view.setAdapter(new EmptyAdapter());
        // A fixed 2000 by 500 px size makes the width the column logic sees fixed and known.
        root.addView(view, new FrameLayout.LayoutParams(2000, 500));
        // Width 0 when attached: the count is set once the global layout happens.
        assertEquals(3, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
        // Idling the main looper runs the pending layout and global-layout callbacks; without it
        // getWidth would still be 0 and the width asserts would fail.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static FrameLayout activityRoot() {
        // setupActivity drives the activity through its lifecycle, so views added to its content
        // are attached to a window.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        return root;
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void tabletGridAdaptsColumnsToWidthAndDropsAdapterWhenDetached() {
        FrameLayout root = activityRoot();
        DetachingRecyclerView view = showGrid(root);
        assertEquals(2000, view.getWidth());
        // On this tablet configuration the 2000 px width gives 5 columns instead of the preferred
        // 3.
        assertEquals(5, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());

        // Removing the view detaches it from the window, which is when the grid clears its
        // adapter.
        root.removeView(view);
        assertNull(view.getAdapter());
        // Attached again, the count is computed anew from the preferred 3 columns.
        root.addView(view);
        assertEquals(5, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    @Test
    public void phoneGridKeepsPreferredColumns() {
        DetachingRecyclerView view = showGrid(activityRoot());
        assertEquals(2000, view.getWidth());
        // Under the default qualifiers the same 2000 px width leaves the preferred 3 columns
        // unchanged.
        assertEquals(3, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
        assertNotNull(view.getAdapter());
    }

    /** A canvas that reports hardware acceleration and its bitmap limits. */
    static final class AcceleratedCanvas extends Canvas {
        AcceleratedCanvas() {
            // The small bitmap only gives the base Canvas a valid target; the overridden getters
            // supply the values under test.
            super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }

        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            // Width and height limits differ, so the asserts can tell if they are swapped.
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void layoutReadsBitmapLimitsOnFirstDrawOnly() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, null);
        // These fields are static and shared by every instance, so they are reset to make the
        // asserts see only this test's writes.
        BitmapLimits.maxBitmapWidth = 0;
        BitmapLimits.maxBitmapHeight = 0;
        assertFalse(software.willNotDraw());
        software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // A software canvas leaves the limits at 0, yet the layout still turns off drawing after
        // that first draw.
        assertEquals(0, BitmapLimits.maxBitmapWidth);
        assertTrue(software.willNotDraw());

        MaxTextureSizeLinearLayout accelerated = new MaxTextureSizeLinearLayout(activity, null);
        // A fresh instance is needed because the first has already stopped drawing.
        accelerated.draw(new AcceleratedCanvas());
        assertEquals(4096, BitmapLimits.maxBitmapWidth);
        assertEquals(2048, BitmapLimits.maxBitmapHeight);
        assertTrue(accelerated.willNotDraw());
    }

    @Test
    public void glideConfigurationPrefersArgb8888() throws Exception {
        // Glide finds the module through the manifest's meta-data, as it does in the app.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is private, so reflection reads it; a rename inside Glide would make this
        // throw NoSuchFieldException.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
