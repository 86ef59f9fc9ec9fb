/*
 * Turns a handle view into a splitter that resizes the sibling views just before and after it in
 * their parent. On the first touch, onTouch finds those two panes and records the parent's space
 * the panes don't fill, which it keeps as `offset`. A drag then feeds the pointer's raw position,
 * less a grab offset taken on touch down, into setTopHeight (or setTopWidth for a horizontal
 * orientation). That method writes pixel sizes into the panes' layout params.
 */
package com.quaridor.ccmd.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import app.actiondata.JsonData;

public class DraggableSplitter extends LayoutNode implements View.OnTouchListener
{
  private float    downX;
  private float    downY;
  private long     downTime;
  private int      offset;
  private View     topPane;
  private View     bottomPane;
  private View     handle;
  private float    touchOffset;
  private boolean  dragging;

  DraggableSplitter(JsonData jsonData, UiComponent parent)
  {
    super(jsonData, parent);
  }

  private boolean setTopHeight(int h)
  {
    // The top height is clamped between 0 and the handle's parent height minus the handle
    // height.
    h           = Math.max(0, h);
    int maxHeight  = ((ViewGroup) handle.getParent()).getMeasuredHeight() - handle.getMeasuredHeight();
    h = Math.min(h, maxHeight);
    // A pane whose measured height is below 1 (the bottom pane squeezed to nothing) blocks any
    // growth of the top pane, but shrinking is still allowed.
    final LinearLayout.LayoutParams topParams    = (PercentLinearLayout.PercentLayoutParams) topPane.getLayoutParams();
    final LinearLayout.LayoutParams bottomParams = (PercentLinearLayout.PercentLayoutParams) bottomPane.getLayoutParams();


    if (bottomPane.getMeasuredHeight() < 1 && h > topParams.height)
      return false;

    if (h > 0)
    {
      topParams.height    = h;
      // The bottom pane gets whatever the top pane and the non-pane space leave. For example, a
      // parent of 1000, offset 20 and h 600 give 380.
      bottomParams.height = ((ViewGroup) handle.getParent()).getMeasuredHeight() - h - offset;
      topPane.setLayoutParams(topParams);
    }

    return true;
  }

  private boolean setTopWidth(int w)
  {
    w = Math.max(0, w);
    final LinearLayout.LayoutParams topParams   = (PercentLinearLayout.PercentLayoutParams) topPane.getLayoutParams();

    if (bottomPane.getMeasuredWidth() < 1 && w > topParams.width)
      return false;

    if (w >= 0)
    {
      topParams.width  = w;
      // Zero weight with a fixed width pins the top pane, and restoreBottomWeight gives the bottom
      // pane weight 1 so it takes the remaining width.
      topParams.weight = 0;
    }

    restoreBottomWeight();
    topPane.setLayoutParams(topParams);
    return true;
  }

  private void restoreBottomWeight()
  {
    final LinearLayout.LayoutParams bottomParams = (PercentLinearLayout.PercentLayoutParams) bottomPane.getLayoutParams();
    bottomParams.weight = 1;
    bottomPane.setLayoutParams(bottomParams);
  }

  public int getOrientation()
  {
    return LinearLayout.VERTICAL;
  }

  /**
   * Returns the top pane's current size along the drag axis, which onTouch uses as the starting
   * size for a drag.
   */
  public int getHandleSize()
  {
    if (getOrientation() == LinearLayout.VERTICAL)
      return topPane.getMeasuredHeight();

    return topPane.getMeasuredWidth();
  }

  @Override
  public View createView(CcmdActivity act, JsonData jsonData)
  {
    handle = super.createView(act, jsonData);
    handle.setOnTouchListener(this);
    return handle;
  }
 
  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // The panes are looked up lazily, so the handle must already sit between two siblings when it
    // is first touched.
    if (topPane == null)
    {
      ViewGroup     parent = (ViewGroup)    view.getParent();

      topPane    = parent.getChildAt(parent.indexOfChild(view) - 1);
      bottomPane = parent.getChildAt(parent.indexOfChild(view) + 1);

      offset = (parent.getMeasuredHeight() - topPane.getMeasuredHeight())
      - bottomPane.getMeasuredHeight();

      PercentLinearLayout.PercentLayoutParams topParams = (PercentLinearLayout.PercentLayoutParams) topPane.getLayoutParams();
      // Setting both panes' percent heights to -1 lets the pixel heights that setTopHeight writes
      // decide their size.
      topParams.getPercentLayoutInfo().heightPercent = -1;

      PercentLinearLayout.PercentLayoutParams bottomParams = (PercentLinearLayout.PercentLayoutParams) bottomPane.getLayoutParams();
      bottomParams.getPercentLayoutInfo().heightPercent = -1;
    }

    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      dragging = true;
 
      downTime  = SystemClock.elapsedRealtime();
      downX     = event.getX();
      downY     = event.getY();

      // The grab offset is the pointer position minus the top pane's size. For example, a top
      // height of 300 touched at rawY 500 gives 200, so moving to 560 asks for a height of 360.
      if (getOrientation() == LinearLayout.VERTICAL)
        touchOffset = event.getRawY() - getHandleSize();
      else
        touchOffset = event.getRawX() - getHandleSize();

      // Consuming the down event is what makes the later move events of the gesture reach this
      // listener.
      return true;
    }
    else if (event.getAction() == MotionEvent.ACTION_MOVE)
    {
      if (getOrientation() == LinearLayout.VERTICAL)
      {
        float h = event.getRawY() - touchOffset;
        setTopHeight((int)h);
      }
      else
      {
        float w = event.getRawX() - touchOffset;
        setTopWidth((int) w);
      }
    }
    return false;
  }
}
