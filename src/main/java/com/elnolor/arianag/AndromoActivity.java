/*
 * Abstract base for the app's screens. onCreate calls the subclass's setContentView, then shows
 * the up arrow on the support action bar when the toolbar is enabled and a parent is reachable, or
 * hides the bar otherwise. onPostCreate resolves the primary colour and the toolbar theme's text
 * colour and passes both to onToolbarSwatchReady for the subclass to apply. Pressing home finishes
 * the screen only when isParentReachable is true, so that method must give the same answer in both
 * places. ParentChecker lets a subclass work out that answer once, by asking the package manager
 * about each parent class name.
 */
package com.elnolor.arianag;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content and the toolbar, offers the up button when a
 * parent screen exists, and hands the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  /**
   * Finds out once whether any of a screen's parent activities is part of this app.
   */
  public static class ParentChecker
  {
    /**
     * Null until the first isReachable call; after that the stored answer is returned and the
     * parent list is never probed again, whichever activity is passed in.
     */
    private Boolean reachable;

    /**
     * The style names the look of the up navigation; this app has only the material toolbar.
     */
    public boolean isReachable(AndromoActivity anActivity, String aStyle)
    {
      if (reachable == null)
      {
        // Starting at false means an empty parent list, or one where no class is found, yields
        // false.
        reachable = false;
        for (String className : anActivity.getParentClassNamesArray())
        {
          try
          {
            // getActivityInfo throws NameNotFoundException for a component this package does not
            // declare, so reaching the next line proves the class is one of this app's activities,
            // and the first hit ends the search.
            anActivity.getPackageManager().getActivityInfo(new ComponentName(anActivity, className), 0);
            reachable = true;
            break;
          }
          catch (PackageManager.NameNotFoundException e)
          {
            // Not an activity of this app.
          }
        }
      }
      return reachable;
    }
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /**
   * Sets the screen's layout.
   */
  protected abstract void setContentView();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      if (isToolbarEnabled())
      {
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
      else
      {
        actionBar.hide();
      }
    }
  }

  /**
   * The screen's own onCreate has built its views by now, so they can take the toolbar's colours.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    // When the toolbar theme id is 0, no themed context is built and -1 is passed as the text
    // colour.
    onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary),
        (themeId != 0 ? ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, themeId)) : -1));
  }

  protected void setToolbarTitle(int aTitleId)
  {
    setTitle(aTitleId);
  }

  /**
   * Called with the toolbar's colour and its text colour; -1 where there is none.
   */
  protected void onToolbarSwatchReady(int aSwatchColor, int aTextColor)
  {
  }

  /**
   * Called when an ad that was held back may load.
   */
  public void onDelayedAdLoad()
  {
  }

  /**
   * The screen's menu is inflated by the caller; appMenu asks for the app's shared menu items,
   * which this app doesn't have.
   */
  protected boolean onCreateOptionsMenu(MenuInflater anInflater, Menu aMenu, boolean anAppMenu)
  {
    // The inflater and the app-menu flag are ignored; the result is whatever the framework's
    // onCreateOptionsMenu returns for the menu.
    return super.onCreateOptionsMenu(aMenu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem anItem)
  {
    // Home is handled here only when a parent is reachable, and finishing this activity serves as
    // up navigation instead of starting the parent; in every other case the framework handles the
    // item.
    if (anItem.getItemId() == android.R.id.home && isParentReachable())
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(anItem);
  }
}
