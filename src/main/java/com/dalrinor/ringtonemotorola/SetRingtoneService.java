/*
 * Handles one request at a time on the IntentService worker thread. The ringtone type picks both
 * the target folder and the media store flag column, the track is opened as an asset or a file, a
 * media store entry is made for the copy, and the bytes are copied in. Only after that is the
 * entry made the default, and any exception along the way becomes the ERROR broadcast.
 */
package com.dalrinor.ringtonemotorola;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound. From the AUDIO_ITEM
 * (an {@link AudioItem}), AUDIO_FOLDER (the asset folder of the playlist) and RINGTONE_TYPE (one of
 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM) extras it copies the track, from
 * the assets or from its file, into the shared Ringtones, Notifications or Alarms folder (written
 * through the media store since Android 10), registers the copy with the media store as that kind
 * of sound and makes it the default for the type. It
 * then broadcasts RINGTONE_SET, or ERROR with the reason in the extra ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.dalrinor.ringtonemotorola.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.dalrinor.ringtonemotorola.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE, and any value other than the notification or
        // alarm constants also takes the ringtone branch below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            String directory;
            String column;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
            }
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            }
            // Before Android 10 the copy's file name is this last segment, so two tracks with the
            // same name are written to the same file.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the extension: "beep.mp3" gives "mp3" and so "audio/mpeg";
            // an unknown extension stores null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(column, true);
            Uri sound;
            // Stays null if nothing was opened, so the finally block closes only a stream that
            // exists.
            OutputStream out = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Since Android 10 the shared folders are written through the media store.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    sound = resolver.insert(table, values);
                    if (sound != null) {
                        out = resolver.openOutputStream(sound);
                    }
                } else {
                    File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // A folder that cannot be made shows up as the exception from opening the
                    // FileOutputStream.
                    target.getParentFile().mkdirs();
                    out = new FileOutputStream(target);
                    // A copy set before is registered again, with this track's details.
                    resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {target.getAbsolutePath()});
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    sound = resolver.insert(table, values);
                }
                // Either branch gets a null sound when the insert is refused; the IOException is
                // caught below and reported as ERROR.
                if (sound == null) {
                    throw new IOException("The media store did not take " + name);
                }
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            // Reached only after the copy and both closes succeeded, so the default is set only to
            // a fully written copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
