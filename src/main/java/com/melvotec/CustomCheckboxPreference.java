/*
 * Checkbox preference whose title can wrap over several lines: after the row is bound, it finds
 * the standard title view and turns off single-line mode, and leaves everything else to
 * CheckBoxPreference.
 */
package com.melvotec;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference  extends CheckBoxPreference
{
  public CustomCheckboxPreference(Context context)
  {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder)
  {
    super.onBindViewHolder(holder);

    // The title is found by the platform id android.R.id.title, and the null check leaves rows
    // whose layout lacks that id unchanged.
    TextView titleTV = (TextView) holder.findViewById(android.R.id.title);
    if (titleTV != null) titleTV.setSingleLine(false);
  }
}
