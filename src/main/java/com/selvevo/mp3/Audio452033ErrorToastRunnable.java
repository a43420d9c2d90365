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
      // 1 is Toast.LENGTH_LONG; closes dialog 3 first so it is not left open.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
