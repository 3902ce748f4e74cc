/*
 * Robolectric tests of the Audio368175 screen's context-menu jobs: setting a track as a ringtone
 * or notification sound, the permission steps in front of that, and sharing. A track reaches
 * SetRingtoneService only after two grants, given in order. The first is the write-settings
 * app-op, asked for through a dialog and the settings screen; the second is the storage
 * permission. Each test feeds the answer to each step back by hand through receiveResult and
 * onRequestPermissionsResult, then checks which service intent, if any, was started. The
 * context-menu groups used here are 1 for ringtone, 2 for notification, 3 in the permission test
 * and 4 for sharing.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio368175 built by Robolectric, with its SoundboardService bound: setting a track as a
 * ringtone, notification or alarm sound from the row's context menu (job 5), and sharing (job 6).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio368175ScreenTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> soundboard;
    private ActivityController<Audio368175> controller;
    private Audio368175 screen;

    @Before
    public void setUp() {
        // Every track reports 5000 ms, so playback can start on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Makes the shadow report external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent bind = new Intent("com.dalrinor.ringtonemotorola.soundboard.action.START", null, app, SoundboardService.class);
        soundboard = Robolectric.buildService(SoundboardService.class, bind).create();
        // Any bindService to that component receives the service's binder, whatever the intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                soundboard.get().onBind(bind));
        controller = Robolectric.buildActivity(Audio368175.class).setup();
        screen = controller.get();
        idle();
        // Drops the intents sent during setup, so getNextStartedService in a test sees only what
        // that test caused.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        soundboard.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Settings.System.canWrite answers: the app-op of the write-settings grant. */
    private void setCanWrite(boolean canWrite) {
        // MODE_ERRORED stands for a refused grant and MODE_ALLOWED for a given one.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the row's context menu and returns its entry of the group. */
    private MenuItem contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        // Null when the menu has no entry of that group, which the telephony test relies on.
        return null;
    }

    private void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the tasks that the button's click posts to the main looper.
        idle();
    }

    private Intent nextShared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent;
    }

    @Test
    public void ringtoneFromContextMenuBecomesTheDefaultRingtone() throws Exception {
        // Without the write-settings grant, the ringtone entry first shows a dialog whose positive
        // button opens the system's manage-write-settings screen for a result.
        setCanWrite(false);
        screen.onContextItemSelected(contextItem(1, 1));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The grant is set before the result is delivered, so the result finds it given.
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // With settings writable, the screen goes on to ask for the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent runs on this thread, so the ringtone is set before the next line.
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        idle();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        Cursor row = app.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(row.moveToFirst());
        // Row 1 is Siren; the new MediaStore row is flagged as a ringtone and filed under the
        // Ringtones directory.
        assertEquals("Siren", row.getString(0));
        assertEquals(1, row.getInt(1));
        assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_RINGTONES));
        row.close();
    }

    @Test
    public void refusedWriteSettingsGrantStartsNothingAndForgetsTheRequest() {
        setCanWrite(false);
        screen.onContextItemSelected(contextItem(0, 2));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Granted later, a second result finds no pending request.
        setCanWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
        // This second OK result, with both grants now given, finds nothing pending: no storage
        // request and no service start follow.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void deniedStoragePermissionStartsNothingAndRationaleAsksFirst() {
        // With no rationale to show, the screen asks for storage straight away, with no dialog
        // first.
        screen.onContextItemSelected(contextItem(2, 3));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNull(ShadowDialog.getLatestDialog());
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());

        // Once a rationale is due, the next attempt shows the explanation dialog before asking
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen.onContextItemSelected(contextItem(2, 3));
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadowOf(screen).getLastRequestedPermission());
        // The dialog's positive button makes a new request that reuses the request code, and still
        // no service starts until that request is answered.
        assertEquals(request.requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutTelephonyOnlyTheRingtoneIsRefused() {
        shadowOf(app).grantPermissions(STORAGE);
        // Taken while the phone can still ring, so the stale item can be selected after telephony
        // is gone.
        MenuItem ringtone = contextItem(0, 1);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A phone type of none removes the ringtone entry from a freshly built menu.
        assertNull(contextItem(0, 1));

        screen.onContextItemSelected(ringtone);
        // Selecting the stale item only shows a toast and starts no service.
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        screen.onContextItemSelected(contextItem(0, 2));
        // The notification entry still works; -1 is what getIntExtra returns when the type extra
        // is missing.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadowOf(app).getNextStartedService()
                .getIntExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void sharesTheRowsTrackOrWhatIsPlaying() {
        // Row 2 is Buzzer; its play intent is fed to the service by hand, since nothing here runs
        // started services.
        screen.onItemClick(2);
        soundboard.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
        assertTrue(soundboard.get().isPlaying());

        // The row's share entry shares that row's track, while the options-menu share names what
        // is playing.
        screen.onContextItemSelected(contextItem(1, 4));
        assertEquals("Listening to Siren", nextShared().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Buzzer", nextShared().getStringExtra(Intent.EXTRA_TEXT));
    }
}
