/*
 * Tests two UI pieces under Robolectric: ColumnGridLayoutManager, which picks its column count
 * from the width of the RecyclerView it is attached to, and the binding of
 * CustomCheckboxPreference. attachGrid builds a real activity, places a RecyclerView with a fixed
 * 1600 px width in it, and idles the main looper so layout has happened before the span count is
 * read. Only the screen qualifiers change between the grid tests.
 */
package com.melvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
  /** Attaches a 1600 px wide RecyclerView with a three-column grid and lets it lay out. */
  private static ColumnGridLayoutManager attachGrid()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
    recyclerView.setLayoutManager(layoutManager);
    FrameLayout frame = new FrameLayout(activity);
    // The fixed width does not depend on the screen, so only the qualifiers decide the ideal
    // column width.
    frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 100));
    activity.setContentView(frame);
    // Layout is posted to the main looper; the width assertion confirms it ran.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1600, recyclerView.getWidth());
    return layoutManager;
  }

  @Test
  @Config(qualifiers = "w1200dp-h900dp-mdpi")
  public void wideScreenGetsTheColumnCountClosestToTheIdealWidth()
  {
    // 1200 px / 3 gives an ideal column of 400 px; 1600 px / 4 columns is exactly that.
    ColumnGridLayoutManager layoutManager = attachGrid();
    assertEquals(4, layoutManager.getSpanCount());

    // Attached again, the grid starts from the requested count, not from the one it computed.
    RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
    ViewGroup frame = (ViewGroup) recyclerView.getParent();
    frame.removeView(recyclerView);
    // Re-adding the view attaches it again and runs layout again, so the span count is computed
    // anew.
    frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 100));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, layoutManager.getSpanCount());
  }

  @Test
  public void narrowScreenKeepsTheRequestedColumnCount()
  {
    // Without the wide qualifiers the requested 3 columns are kept.
    assertEquals(3, attachGrid().getSpanCount());
  }

  @Test
  public void boundCheckboxPreferenceLetsItsTitleWrap()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LinearLayout row = new LinearLayout(activity);
    TextView title = new TextView(activity);
    title.setId(android.R.id.title);
    // Starts as a single line, so a max line count above 1 shows that the bind changed it.
    title.setSingleLine(true);
    row.addView(title);
    CheckBox checkBox = new CheckBox(activity);
    checkBox.setId(android.R.id.checkbox);
    row.addView(checkBox);
    // The row is 300 px wide, far narrower than the title text.
    row.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));

    CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
    preference.setTitle("A long title that does not fit on one line of a narrow preference row");
    // createInstanceForTests wraps the row, so the bind finds the title and checkbox by their
    // android ids.
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

    assertTrue(title.getMaxLines() > 1);
  }
}
