package com.melvotec;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On wide screens this grid raises the column count until the column width comes closest to the
 * screen width divided by the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  protected int columnCount;

  public ColumnGridLayoutManager(Context context, int columnCount)
  {
    super(context, columnCount);
  }

  @Override
  public void setSpanCount(int columnCount)
  {
    super.setSpanCount(columnCount);
    this.columnCount = columnCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view)
  {
    super.onAttachedToWindow(view);
    this.recyclerViewRef = new WeakReference<RecyclerView>(view);
    // The span count is recomputed when the view is attached. If the view has no width yet, the
    // computation is deferred to the first layout. The computed count is set past the override,
    // so the requested count stays the one that each computation starts from.
    super.setSpanCount(this.computeSpanCount(this.columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(view, recycler);
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  protected final int computeSpanCount(final int defaultColumnCount)
  {
    int columnCount = defaultColumnCount;

    RecyclerView recyclerView = this.recyclerViewRef.get();
    if (recyclerView != null)
    {
      // Before the first layout the width is 0. The listener recomputes once and then removes
      // itself.
      if (recyclerView.getWidth() == 0)
      {
        // try again after width is determined
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      }
      else
      {
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isWideScreen(context))
        {
          final int recyclerViewWidth = recyclerView.getWidth();
          // For example, a screen 1200 px wide with 3 columns gives an ideal width of 400. A 1600
          // px view then tries 533 (error 133), 400 (error 0) and 320 (error 80), stops there and
          // picks 4.
          final int idealColumnWidth = ScreenUtils.getScreenWidth(context) / defaultColumnCount;

          // try to minimize error when calculating optimal column count
          // we do this by trying several potential new column sizes
          // and stop as soon as the error grows again
          int lastError = Integer.MAX_VALUE;
          // At most 9 candidates are tried, from the default up to the default plus 8, so the
          // result is never below the default. When the error stays the same the loop continues
          // without changing the choice.
          for (int k = 0; k < 9; k++)
          {
            final int col = defaultColumnCount + k;
            final int size = recyclerViewWidth / col;

            // calculate error and find minimum error approximation
            final int error = Math.abs(size - idealColumnWidth);
            if (error < lastError)
            {
              columnCount = col;
              lastError = error;
            }
            else if (error > lastError)
            {
              // done
              break;
            }
          }
        }
      }
    }

    return columnCount;
  }

  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView view)
    {
      this.recyclerView = view;
    }

    @Override
    public final void onGlobalLayout()
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      {
        // removeOnGlobalLayoutListener only exists from JELLY_BEAN on, so older versions need the
        // deprecated name.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else
      {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      // This cast assumes the view still uses a GridLayoutManager.
      GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
      int newSpanCount = computeSpanCount(columnCount);
      if (lm == ColumnGridLayoutManager.this)
      {
        ColumnGridLayoutManager.super.setSpanCount(newSpanCount);
      }
      else
      {
        lm.setSpanCount(newSpanCount);
      }
    }
  }
}
