/*
 * Robolectric's context shadow is replaced only for bindService and unbindService: the parent
 * shadow still does the binding, while AppHost hears of each connection before the bind and after
 * the unbind.
 */
package com.elnolor.arianag;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Android creates a bound service without starting it, but Robolectric also records each bind as
 * a start. This takes that record back, so that AppHost runs only what the app really starts, and
 * tells AppHost of each bind and unbind.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBindingContext extends ShadowContextImpl
{
  @Override
  @Implementation
  protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
  {
    // AppHost.current must be set before any bind, or this line throws a NullPointerException.
    AppHost.current.bind(intent, connection);
    boolean bound = super.bindService(intent, connection, flags);
    if (bound)
    {
      // Relies on the parent shadow having just appended this bind at the end of the
      // instrumentation shadow's private startedServices list, so only the last entry is dropped,
      // and only when the bind succeeded; the field is reached by name.
      List<?> started = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedServices");
      started.remove(started.size() - 1);
    }
    return bound;
  }

  @Override
  @Implementation
  protected void unbindService(ServiceConnection connection)
  {
    super.unbindService(connection);
    // Unbound first, then AppHost is told, the reverse of bindService's order.
    AppHost.current.unbind(connection);
  }
}
