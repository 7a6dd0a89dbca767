/*
 * Exercises several custom widgets under Robolectric with native graphics, so views really
 * rasterize into bitmaps and the tests can read back pixel colours. Each test builds its widget on
 * a freshly set-up plain Activity, and every drawing check goes through one helper that measures,
 * lays out and paints a view at an exact size. The checks cover a dialog's text and listener
 * dispatch, a progress view's drawn coverage and its rebuild from a saved value, circular image
 * cropping, a pager that ignores touches when locked, and a list view that measures to the full
 * height of its items.
 */
package com.alvilix.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels, which every getPixel assertion
 * below depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiControlsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Measure and layout must come before draw, otherwise the view keeps a zero size and paints
     * nothing; laying out at 0,0 makes bitmap coordinates equal view coordinates.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void commonDialogShowsItsTextAndHandsClicksToTheListeners() {
        CommonDialog dialog = new CommonDialog(activity);
        // Index 0 records the positive listener and index 1 the negative one; an array lets the
        // lambdas write to it.
        final boolean[] clicked = new boolean[2];
        dialog.setContent("确定删除？");
        dialog.setOnPositiveListener(v -> { clicked[0] = true; dialog.dismiss(); });
        dialog.setOnNegativeListener(v -> clicked[1] = true);
        dialog.show();
        assertEquals("确定删除？", dialog.contentView.getText().toString());
        // The negative listener only records the click, so the dialog must stay open afterwards;
        // only the positive listener dismisses it.
        dialog.getNegativeButton().performClick();
        assertTrue(dialog.isShowing());
        dialog.getPositiveButton().performClick();
        assertTrue(clicked[0] && clicked[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void measureProgressViewDrawsAndRestoresTheCoverage() {
        MeasureProgressView view = new MeasureProgressView(activity);
        // At 200 px wide, the point 300000 of the 0 to 600000 range falls at x = 100; the test
        // expects the covered colour just right of it at x = 101 and grey at x = 50.
        assertTrue(view.setRanger(0, 600000));
        assertTrue(view.setCompletePoint(300000));
        assertEquals(1, view.getPercent());
        Bitmap bitmap = draw(view, 200, 10);
        assertEquals(Color.rgb(34, 255, 255), bitmap.getPixel(101, 5));
        assertEquals(Color.GRAY, bitmap.getPixel(50, 5));

        MeasureProgressView restored = new MeasureProgressView(activity);
        // The saved value is applied before the range is set, and the coverage must still come
        // back with the same percent and unit 50 completed.
        assertTrue(restored.setValue(view.getValue(), 100));
        assertTrue(restored.setRanger(0, 600000));
        assertEquals(1, restored.getPercent());
        assertTrue(restored.coverage.isCompleted(50));
    }

    @Test
    public void circleImageViewCropsTheImageToACircle() {
        CircleImageView view = new CircleImageView(activity);
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        view.setImageBitmap(red);
        // The 40 x 40 image is drawn into a 100 x 100 circle centred at (50, 50) with radius 50:
        // (50, 3) lies 47 from the centre and stays red, while (3, 3) lies about 66.5 away and is
        // cut to transparent.
        Bitmap bitmap = draw(view, 100, 100);
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        assertEquals(Color.RED, bitmap.getPixel(50, 3));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(3, 3));
    }

    @Test
    public void circleImageViewTakesAShapeWithoutASize() {
        CircleImageView view = new CircleImageView(activity);
        // Without setSize a GradientDrawable reports an intrinsic width and height of -1, so the
        // view must handle a drawable with no size of its own.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.BLUE);
        view.setImageDrawable(shape);
        assertEquals(Color.BLUE, draw(view, 100, 100).getPixel(50, 50));
    }

    @Test
    public void customViewPagerIgnoresSwipesWhenLocked() {
        CustomViewPager pager = new CustomViewPager(activity);
        // A single ACTION_DOWN is enough: with scrolling off, both intercept and touch handling
        // must decline it, so no swipe can start.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
        pager.setScanScroll(false);
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));
    }

    @Test
    public void measureListviewTakesTheHeightOfAllItems() {
        MeasureListview list = new MeasureListview(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10")));
        View item = list.getAdapter().getView(0, null, list);
        // One item is measured at the list's width to learn its height h.
        item.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // The list is offered at most 2h but must report at least 10h, the height of all ten
        // items, so it ignores the AT_MOST cap.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2 * item.getMeasuredHeight(), View.MeasureSpec.AT_MOST));
        assertTrue(list.getMeasuredHeight() >= 10 * item.getMeasuredHeight());
    }
}
