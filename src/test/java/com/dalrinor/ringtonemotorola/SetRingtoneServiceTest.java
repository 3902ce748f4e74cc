/*
 * Checks that the ringtone service reports a source it cannot find by broadcasting one ERROR
 * intent whose message names the path it tried. Each request builds and creates a fresh service
 * and calls onHandleIntent on the test thread. It then idles the main looper so the local
 * broadcast arrives, and the receiver registered before every test collects the intents.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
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
    /**
     * Filled by the receiver; set clears it first, so each request is judged only on its own
     * broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Listens for both the success and the error action, so a wrong outcome still shows up
        // rather than being missed.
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
        // Calling onHandleIntent directly runs the request synchronously instead of on the
        // service's worker thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast is expected per request, whether it succeeds or fails.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void missingFileOrAssetIsReportedAsError() {
        // A FILE source uses its path as given; with an empty folder, the message must contain the
        // absolute path.
        Intent result = set(new AudioItem("/sdcard/none.mp3", "None", "", AudioItem.SourceType.FILE), "",
                RingtoneManager.TYPE_ALARM);
        assertEquals("com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR", result.getAction());
        assertTrue(result.getStringExtra("com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE").contains("/sdcard/none.mp3"));

        // An ASSET source is looked up under the folder, so the message names "sounds/none.mp3".
        result = set(new AudioItem("none.mp3", "None", "", AudioItem.SourceType.ASSET), "sounds",
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR", result.getAction());
        assertTrue(result.getStringExtra("com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE").contains("sounds/none.mp3"));
        // The failed request must leave the default notification sound unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
