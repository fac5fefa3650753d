/*
 * Gives a bound client the service through a weak reference, which is null once the service has
 * been collected.
 */
package com.elnolor.arianag;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service go when it ends.
 */
public class LocalBinder<T> extends Binder
{
  public final WeakReference<T> reference;

  public LocalBinder(T aService)
  {
    reference = new WeakReference<>(aService);
  }
}
