/*
 * Reads the application's label by its string resource id when one is set, and otherwise asks the
 * package manager to load the label.
 */
package com.elnolor.arianag;

import android.content.Context;

/**
 * The app's label from its manifest.
 */
public final class AppLabel
{
  private AppLabel()
  {
  }

  public static int getLabelId(Context aContext)
  {
    return aContext.getApplicationInfo().labelRes;
  }

  public static String getLabel(Context aContext, int aLabelId)
  {
    return (aLabelId > 0 ? aContext.getString(aLabelId)
        : aContext.getApplicationInfo().loadLabel(aContext.getPackageManager()).toString());
  }
}
