/*
 * Handles one intent at a time on the IntentService worker thread. It opens the source, inserts an
 * external audio row flagged for the sound type, copies the bytes into that row through the
 * content resolver, and points the system default at it. Any exception replaces the success intent
 * with the error one. Either result goes out as a local broadcast in the default category.
 */
package com.selvevo.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist folder, or a remote file) into the media store as a
 * sound of RINGTONE_TYPE (1 ringtone, 2 notification, 4 alarm) and makes it the default sound of
 * that type, then broadcasts RINGTONE_SET, or ERROR with the failure in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result = new Intent("com.selvevo.mp3.SetRingtoneService.RINGTONE_SET");
        try {
            AudioItem item = intent.getParcelableExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.selvevo.mp3.SetRingtoneService.AUDIO_FOLDER");
            // Without the extra, the sound becomes the ringtone.
            int type = intent.getIntExtra("com.selvevo.mp3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // An asset is opened at folder/uri, or at the bare uri when the folder is null or
            // empty; any other track is read from its URL.
            InputStream in = item.isAsset() ? getAssets().open(folder != null && !"".equals(folder)
                    ? folder + "/" + item.uri : item.uri) : new URL(item.uri).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Only TYPE_RINGTONE and TYPE_NOTIFICATION are matched by name; every other type value
            // flags the row as an alarm.
            values.put(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                    : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                    : MediaStore.Audio.AudioColumns.IS_ALARM, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = getContentResolver().openOutputStream(uri);
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the copy.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = new Intent("com.selvevo.mp3.SetRingtoneService.ERROR");
            result.putExtra("com.selvevo.mp3.extra.ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
