package com.elnolor.arianag;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not part of this build: no ad is ever shown. loadAd
 * leaves the screen's ad area empty and hidden, and refresh has nothing to refresh.
 */
public final class AdHelper
{
  private AdHelper()
  {
  }

  public static void loadAd(Activity anActivity, LinearLayout anAdLayout)
  {
    if (anAdLayout != null)
    {
      anAdLayout.removeAllViews();
      anAdLayout.setVisibility(View.GONE);
    }
  }

  public static void refresh()
  {
  }
}
