package com.selvevo.mp3;

import android.widget.Toast;

final class Audio452029$19 implements Runnable
{
  final Audio452029 this$0;
  
  Audio452029$19(Audio452029 outer)
  {
    this$0 = outer;
  }
  
  @Override
  public final void run()
  {
    // Dismisses dialog 3 and shows a toast instead of opening the info dialog.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
;
}
