/*
 * ViewPager whose swiping can be switched off: with pagingEnabled false it neither intercepts nor
 * consumes touches, so pages change only through setCurrentItem.
 */
package com.video.floating.play;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

  private boolean pagingEnabled = true;

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (pagingEnabled) {
      return super.onTouchEvent(event);
    }

    // Returning false leaves the touch to the child views.
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (pagingEnabled) {
      return super.onInterceptTouchEvent(event);
    }

    return false;
  }

  public void setPagingEnabled(boolean enabled) {
    this.pagingEnabled = enabled;
  }

}
