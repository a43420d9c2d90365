package com.selvevo.mp3;

import android.widget.Toast;

final class Audio452033ErrorToastRunnable implements Runnable {
   final Audio452033 owner;

   Audio452033ErrorToastRunnable(Audio452033 activity) {
      this.owner = activity;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Closes dialog 3 first so it is not left open.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
