/*
 * Two static queries on the context's current resources; the class cannot be instantiated.
 */
package com.melvotec;

import android.content.Context;

/**
 * Screen facts that layouts need: whether the screen is wide, and how wide it is.
 */
public final class ScreenUtils
{
  private ScreenUtils()
  {
  }

  /**
   * A screen is wide when its smallest side is at least 600 dp, the usual tablet threshold.
   */
  public static boolean isWideScreen(Context context)
  {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  /**
   * The screen's width in pixels.
   */
  public static int getScreenWidth(Context context)
  {
    // widthPixels follows the current orientation, while the smallest width used above does not
    // change on rotation.
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
