/*
 * Dismisses the owner's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.elnolor.arianag;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
  final Audio485337 owner;

  ShowTrackInfoErrorRunnable(final Audio485337 anOwner)
  {
    owner = anOwner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
};
