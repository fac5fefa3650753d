/*
 * Measures AspectRatioImageViews with a 200×100 drawable and padding, and checks the derived side
 * both when the other side is exact and when it is unspecified.
 */
package com.elnolor.arianag;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The side that the view derives from the other follows the drawable's ratio, and is never negative.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
  private static AspectRatioImageView view(String aFlags)
  {
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, aFlags).build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    // 20 px of padding on the left and right and 1 px on the top and bottom, which the expected
    // numbers below account for.
    view.setPadding(20, 1, 20, 1);
    return view;
  }

  @Test
  public void theDerivedSideFollowsTheRatioAndIsNeverNegative()
  {
    int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    AspectRatioImageView byWidth = view("heightFromWidth");
    byWidth.measure(MeasureSpec.makeMeasureSpec(340, MeasureSpec.EXACTLY), unspecified);
    // 340 minus 40 of horizontal padding leaves 300. Half of that is 150 for the 2:1 drawable, and
    // 2 of vertical padding makes 152.
    assertEquals(152, byWidth.getMeasuredHeight());
    // In a horizontal scroller the width is unspecified, and the padding alone exceeds it.
    byWidth.measure(unspecified, unspecified);
    // The expected 2 is the vertical padding alone, so the content height derived from a width
    // smaller than the padding stays at 0.
    assertEquals(2, byWidth.getMeasuredHeight());

    AspectRatioImageView byHeight = view("widthFromHeight");
    byHeight.setPadding(1, 20, 1, 20);
    byHeight.measure(unspecified, unspecified);
    // The same case with the sides swapped: 1 + 1 of horizontal padding around a content width of
    // 0.
    assertEquals(2, byHeight.getMeasuredWidth());
  }
}
