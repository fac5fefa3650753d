/*
 * Static helpers that read a colour, resource id or alpha from a context's theme, or wrap a
 * context in another theme.
 */
package com.elnolor.arianag;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeAttrs
{
  private ThemeAttrs()
  {
  }

  public static int resolveResourceId(Context aContext, int anAttr)
  {
    TypedValue value = new TypedValue();
    // Theme references are followed to their final value, and 0 means the attribute did not
    // resolve.
    return (aContext.getTheme().resolveAttribute(anAttr, value, true) ? value.resourceId : 0);
  }

  public static int resolveColor(Context aContext, int anAttr)
  {
    TypedArray array = aContext.obtainStyledAttributes(new int[] {anAttr});
    try
    {
      // Black is returned when the theme lacks the attribute.
      return array.getColor(0, Color.BLACK);
    }
    finally
    {
      // Recycling in finally returns the array even if reading the colour throws.
      array.recycle();
    }
  }

  public static Context createThemedContext(Context aContext, int aThemeId)
  {
    return new ContextThemeWrapper(aContext, aThemeId);
  }

  public static int getTextColor(Context aContext)
  {
    return resolveColor(aContext, android.R.attr.textColorPrimary);
  }

  /**
   * The active colour faded by the theme's disabled alpha.
   */
  public static int getInactiveColor(Context aContext, int anActiveColor)
  {
    TypedArray array = aContext.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
    try
    {
      // Only the alpha channel changes: an opaque colour with a disabled alpha of 0.5 gets
      // round(255 × 0.5) = 128. 0.5 is also the fallback when the theme has no value.
      float alpha = array.getFloat(0, 0.5f);
      return Color.argb(Math.round(Color.alpha(anActiveColor) * alpha), Color.red(anActiveColor),
          Color.green(anActiveColor), Color.blue(anActiveColor));
    }
    finally
    {
      array.recycle();
    }
  }
}
