/*
 * Hands out increasing request codes from a shared atomic counter, starting at 1001, so concurrent
 * callers receive distinct codes.
 */
package com.elnolor.arianag;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, each one new so that no two are merged. They start above the
 * activity's own request codes.
 */
public final class RequestCodes
{
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  private RequestCodes()
  {
  }

  public static int next()
  {
    return lastCode.incrementAndGet();
  }
}
