/*
 * Checks two picker dialogs, an hour picker with a scrolling wheel and a weekday picker with check
 * boxes, by showing them on a plain Activity and clicking their yes and no views. Each dialog is
 * configured with chained init, initData and setOnYesCallBack calls before show, and the same
 * instance can be shown again with new data. shown() idles the main looper so the dialog is laid
 * out and showing, then hands it back for view lookups. Answers are read from the yes callback: an
 * hour number, or a comma-terminated string of day numbers plus the same days as a set.
 */
package com.miremex.iosdialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miremex.iosdialog.library.adapter.ScrollPickerAdapter;
import com.miremex.iosdialog.library.view.ScrollPickerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The picker dialogs as the README's example uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChoiceDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idling first lets show() and its layout complete; the assertion guards against reading a
     * dialog that was never shown or already dismissed.
     */
    private Dialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void hourDialogReturnsTheHourScrolledIntoTheMiddle() {
        // -1 marks that the yes callback never ran.
        final int[] chosen = {-1};
        new HourChoiceDialog(activity).init("开始时间").initData(5)
                .setOnYesCallBack(hour -> chosen[0] = hour).show();
        Dialog dialog = shown();
        assertEquals("开始时间", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        ScrollPickerView picker = dialog.findViewById(R.id.scroll_picker_view);
        ScrollPickerAdapter<?> adapter = (ScrollPickerAdapter<?>) picker.getAdapter();
        // The wheel is exactly three items tall, so the selected hour is the one in the middle
        // row.
        assertEquals(3 * adapter.getItemHeight(), picker.getHeight());

        // Scrolling three item heights moves the middle row on three hours, from 5 to 8; idling
        // two seconds lets the smooth scroll and its settling finish before yes is read.
        picker.smoothScrollBy(0, 3 * adapter.getItemHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dialog.findViewById(R.id.tv_yes).performClick();
        assertEquals(8, chosen[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hourDialogCanStartAtTheLastHourAndCancelWithoutAnswer() {
        final int[] chosen = {-1};
        // A null title is accepted; 23 is the last hour, so the wheel must be able to start there.
        HourChoiceDialog hourDialog = new HourChoiceDialog(activity).init(null).initData(23)
                .setOnYesCallBack(hour -> chosen[0] = hour);
        hourDialog.show();
        Dialog dialog = shown();
        // No dismisses without calling the yes callback, so chosen stays -1.
        dialog.findViewById(R.id.tv_no).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(-1, chosen[0]);

        // The same instance is shown again and still holds 23 as its selection.
        hourDialog.show();
        shown().findViewById(R.id.tv_yes).performClick();
        assertEquals(23, chosen[0]);
    }

    @Test
    public void weekDialogReturnsCheckedDaysAsStringAndSet() {
        final String[] allDay = {null};
        final Set<Integer> days = new HashSet<>();
        // "0,3," checks days 0 and 3; clicking the Friday box adds 5, and the answer lists the
        // days in ascending order with a trailing comma.
        new WeekChoiceDialog(activity).init().initData("0,3,", false)
                .setOnYesCallBack((text, set) -> { allDay[0] = text; days.addAll(set); }).show();
        Dialog dialog = shown();
        ((CheckBox) dialog.findViewById(R.id.cb_friday)).performClick();
        dialog.findViewById(R.id.tv_yes).performClick();
        assertEquals("0,3,5,", allDay[0]);
        assertEquals(new HashSet<>(Arrays.asList(0, 3, 5)), days);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void weekStringReplacesTheCheckedDaysAndAllCheckedWins() {
        final String[] allDay = {null};
        // A null string with the all-days flag set checks every day, giving 0 to 6.
        WeekChoiceDialog weekDialog = new WeekChoiceDialog(activity).init().initData(null, true)
                .setOnYesCallBack((text, set) -> allDay[0] = text);
        weekDialog.show();
        shown().findViewById(R.id.tv_yes).performClick();
        assertEquals("0,1,2,3,4,5,6,", allDay[0]);

        // a new string clears the boxes first; numbers outside 0..6 are ignored
        weekDialog.initData("6,9,2", false).show();
        shown().findViewById(R.id.tv_yes).performClick();
        // The input "6,9,2" comes back sorted as "2,6," with 9 dropped.
        assertEquals("2,6,", allDay[0]);

        // an empty string leaves the boxes as they are
        weekDialog.initData("", false).show();
        shown().findViewById(R.id.tv_yes).performClick();
        assertEquals("2,6,", allDay[0]);
    }
}
