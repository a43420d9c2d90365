package com.selvevo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URL;

/**
 * Sets a screen's tracks as ringtone, notification sound and alarm and shares them from a row's
 * context menu, with ScreenHost running the services and serving the station.
 */
public class RingtoneScreenTest extends ScreenTestCase {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Override
    void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Clicks OK on the dialog the screen shows, which must ask that. */
    private void confirm(int messageRes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(messageRes), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(android.R.id.button1).performClick();
        host.pump();
    }

    private void allowWriteSettings(boolean allowed) {
        // Writing settings is checked as an app op, so MODE_IGNORED makes the screen ask for it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** The user grants the screen's storage request; the platform answers as the request's result. */
    private void grantStorage(int requestCode) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // Granted before the result arrives, so the screen's check after the result finds it held.
        shadowOf(app).grantPermissions(STORAGE);
        // The extras take the shape of a permission request result; 0 is PERMISSION_GRANTED.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        host.pump();
    }

    /** The title of the media store row that is the default sound of that type. */
    private String defaultSound(int type) {
        // The setting gives a media store URI, and the title is read from that row.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.TITLE}, null, null,
                null)) {
            row.moveToFirst();
            return row.getString(0);
        }
    }

    @Test
    public void eachSoundIsSetAfterItsPermissions() {
        // The media store takes the copies into the rows the service adds (1, 2, 3).
        for (int id = 1; id <= 3; id++) {
            // Without a registered stream, opening these URIs for writing would fail. There is one
            // row per sound, since each sound that is set adds one.
            shadowOf(app.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), new ByteArrayOutputStream());
        }
        // Ringtone: the write-settings screen (request 50), then the storage permission.
        allowWriteSettings(false);
        choose(0, R.string.audio_context_menu_ringtone);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // Allowed before the result, so the screen finds write-settings held on return.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The ringtone asks for storage with request code 1, the notification sound with 2.
        grantStorage(1);
        assertEquals(rowTitle(0), defaultSound(RingtoneManager.TYPE_RINGTONE));
        // Notification: storage access taken back, so the rationale comes first.
        shadowOf(app).denyPermissions(STORAGE);
        // With a rationale due, the screen explains before asking, hence the dialog to confirm.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, R.string.audio_context_menu_notification_sound);
        confirm(R.string.file_save_permission_request);
        grantStorage(2);
        assertEquals(rowTitle(0), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        // Alarm: both held, so it is set at once.
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(rowTitle(0), defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(app).grantPermissions(STORAGE);
        // Row 2 is the live stream.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Refusing leaves no default alarm set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        choose(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // A remote track's text ends with its URI: the station's M3U (ScreenHost) names it.
        URL station = new URL(app.getResources().getStringArray(res("_track_files", "array"))[1]);
        assertEquals(app.getString(R.string.listening_to, rowTitle(1) + " " + new URL(station, "tone.ogg")),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
