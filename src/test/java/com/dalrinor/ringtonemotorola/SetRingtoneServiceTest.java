package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the service on one request and returns what it broadcast. */
    private Intent set(AudioItem item, String folder, int type) {
        broadcasts.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        String folder = "Audio368174/playlist_835200_495624_368174";
        byte[] tone = new byte[(int) app.getAssets().openFd(folder + "/ding.ogg").getLength()];
        assertEquals(tone.length, app.getAssets().open(folder + "/ding.ogg").read(tone));

        Intent result = set(new AudioItem("ding.ogg", "Ding", "", AudioItem.SourceType.ASSET), folder,
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(result.getStringExtra("com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE"),
                "com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_SET", result.getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        byte[] copy = new byte[tone.length];
        assertEquals(tone.length, app.getContentResolver().openInputStream(ringtone).read(copy));
        assertArrayEquals(tone, copy);
        Cursor row = app.getContentResolver().query(ringtone, new String[] {MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_RINGTONES));
        assertEquals("Ding", row.getString(2));
        row.close();
    }

    @Test
    public void missingFileOrAssetIsReportedAsError() {
        Intent result = set(new AudioItem("/sdcard/none.mp3", "None", "", AudioItem.SourceType.FILE), "",
                RingtoneManager.TYPE_ALARM);
        assertEquals("com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR", result.getAction());
        assertTrue(result.getStringExtra("com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE").contains("/sdcard/none.mp3"));

        result = set(new AudioItem("none.mp3", "None", "", AudioItem.SourceType.ASSET), "sounds",
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR", result.getAction());
        assertTrue(result.getStringExtra("com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE").contains("sounds/none.mp3"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
