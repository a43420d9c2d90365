/*
 * Closes the owner's dialog 3 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.selvevo.mp3;

import android.widget.Toast;

final class Audio452029ErrorToastRunnable implements Runnable
{
  final Audio452029 owner;
  
  Audio452029ErrorToastRunnable(Audio452029 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
