/*
 * Repeats a toggle on the main thread every 500 ms: start schedules the first run half a second
 * later, and each run schedules the next until stop removes it.
 */
package com.elnolor.arianag;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every half second on the main thread until stopped.
 */
public class BlinkHelper
{
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable toggle;
  private final Runnable tick = new Runnable()
  {
    @Override
    public void run()
    {
      toggle.run();
      handler.postDelayed(this, 500);
    }
  };

  public BlinkHelper(Runnable aToggle)
  {
    toggle = aToggle;
  }

  public void start()
  {
    // Removing first means that calling start twice restarts the timing instead of running two
    // loops.
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, 500);
  }

  public void stop()
  {
    handler.removeCallbacks(tick);
  }
}
