/*
 * Sends showDialog and removeDialog straight to Activity's own code through Robolectric's
 * reflector, so the framework's managed-dialog creation, preparation, dismissal and saved state
 * apply instead of ShadowActivity's.
 */
package com.elnolor.arianag;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs. Robolectric's ShadowActivity replaces them with its own, which
 * prepares a dialog only when it creates it, does not dismiss it on removal and leaves it out of
 * the saved state.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
  @Implementation
  protected boolean showDialog(int anId, Bundle someArgs)
  {
    return reflector(RealDialogs.class, realActivity).showDialog(anId, someArgs);
  }

  @Implementation
  protected void removeDialog(int anId)
  {
    reflector(RealDialogs.class, realActivity).removeDialog(anId);
  }

  @ForType(Activity.class)
  interface RealDialogs
  {
    @Direct
    boolean showDialog(int anId, Bundle someArgs);

    @Direct
    void removeDialog(int anId);
  }
}
