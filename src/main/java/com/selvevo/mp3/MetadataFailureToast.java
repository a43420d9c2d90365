/*
 * Runnable that removes the activity's dialog with ID 3 and shows a long toast saying track info
 * could not be retrieved.
 */
package com.selvevo.mp3;

import android.widget.Toast;

final class MetadataFailureToast implements Runnable {
    final Audio452027 outer;

	MetadataFailureToast(Audio452027 activity)
    {
		outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
