/*
 * Checks two UI pieces under Robolectric: how many columns ColumnGridLayoutManager ends with on a
 * large screen and on a normal screen, and that CustomCheckboxPreference lets its title run past
 * one line.
 */
package com.ralronia.alkahefmoaqly44;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Lays out a RecyclerView of three columns in the activity, its layout manager set before or
     * after the layout and then attached once more, and gives the column count that it ends with.
     */
    private int columns(boolean beforeLayout) {
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        if (beforeLayout) {
            view.setLayoutManager(layout);
        }
        activity.setContentView(view);
        // Idling the main looper runs the pending layout, so the view has been laid out before the
        // later attaches.
        shadowOf(Looper.getMainLooper()).idle();
        if (!beforeLayout) {
            view.setLayoutManager(layout);
        }
        // Detaching and reattaching the same manager shows the count holds across a fresh attach.
        view.setLayoutManager(null);
        view.setLayoutManager(layout);
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-xlarge-xhdpi")
    public void largeScreenColumnsComeFromTheWidth() {
        assertEquals(6, columns(false));
        assertEquals(6, columns(true));
    }

    @Test
    public void normalScreenKeepsTheColumns() {
        // With default qualifiers the 3 passed to the constructor stays.
        assertEquals(3, columns(false));
    }

    @Test
    public void checkboxTitleWraps() {
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to take more than one line on a narrow screen");
        final View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        // The view is inflated from the preference's own layout with no parent and bound through a
        // test view holder, the way a list would bind it.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }
}
