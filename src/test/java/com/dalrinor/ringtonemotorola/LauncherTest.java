/*
 * Finds the single launcher activity and hands SoundboardService's binder to every bindService the
 * screens make. Then it walks MainActivity.SCREENS in list order. For each row it clicks the item
 * and builds the activity the click started. It runs the intent services that screen started and
 * checks the screen's title against the row text. It then draws the window into a PNG and presses
 * Up, expecting MainActivity to start and the screen to finish. Native graphics mode makes the
 * drawing produce real pixels.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Starts the app as Android would, opens each audio screen from the launcher, saves a picture of it
 * under target/screens/ and goes Up again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherOpensEachAudioScreenAndUpReturns() throws Exception {
        // Restricted to this package; exactly one launcher activity is expected, and its class
        // becomes the explicit target of the launch intent.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // The host starts the playback service that the screens bind.
        Intent bind = new Intent("com.dalrinor.ringtonemotorola.soundboard.action.START", null,
                RuntimeEnvironment.getApplication(), SoundboardService.class);
        ServiceController<SoundboardService> player = Robolectric.buildService(SoundboardService.class, bind).create();
        // Any bindService to SoundboardService receives this binder, so the screens connect to the
        // player created above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SoundboardService.class), player.get().onBind(bind));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The list is taken to be the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        File screens = new File("target/screens");
        screens.mkdirs();

        // Row i must open SCREENS[i], so the list order and the array order must agree.
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            String title = (String) list.getItemAtPosition(i);
            // The click only records a started intent; the screen is then built by hand from that
            // intent.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i], opened.getComponent().getClassName());

            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(MainActivity.SCREENS[i]).asSubclass(Activity.class), opened).setup().visible();
            Activity screen = controller.get();
            runStartedIntentServices();
            assertEquals(title, screen.getTitle().toString());
            save(screen.getWindow().getDecorView(), new File(screens, screen.getClass().getSimpleName() + ".png"));

            // Up arrives as the home menu item; the screen must handle it, start MainActivity and
            // finish.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
            controller.pause().stop().destroy();
        }
        player.destroy();
    }

    /** Runs the intent services (the playlist managers) that the screen started, as Android would. */
    private static void runStartedIntentServices() throws Exception {
        // onHandleIntent is protected in IntentService, so it is reached by reflection and called
        // on the test thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            // Only IntentService subclasses are run; other started services are taken off the
            // queue and dropped.
            if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> service =
                        Robolectric.buildService(type.asSubclass(Service.class), started).create();
                onHandleIntent.invoke(service.get(), started);
                service.destroy();
            }
            // Idling after each service lets posted results reach the screen, and any services
            // started in turn are picked up by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void save(View view, File file) throws Exception {
        // Width and height are at least 1 because createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
