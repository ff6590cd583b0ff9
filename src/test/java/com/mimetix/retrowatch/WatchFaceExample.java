/*
 * Drives the face as the watch's system would and writes two PNG snapshots. The face service is
 * resolved from the manifest, and its meta-data names the action that then resolves the
 * configuration activity. The engine callbacks keep this order: onSurfaceChanged creates the frame
 * bitmap that invalidate draws into, so the looper is idled only after it.
 */
package com.mimetix.retrowatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * The start: plays the watch's system (the host). It finds the watch face and its configuration
 * screen through the manifest, runs the face on a 320 x 320 round screen at the current time,
 * and saves the frame and the screen as target/watchface.png and target/config.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceExample {
    /**
     * The face's service intent filter must carry this category; if nothing in the package
     * matches, face is null and reading face.serviceInfo throws.
     */
    static final String WATCH_FACE = "com.google.android.wearable.watchface.category.WATCH_FACE";
    static final String CONFIG_ACTION =
            "com.google.android.wearable.watchface.wearableConfigurationAction";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        // GET_META_DATA fills serviceInfo.metaData, which the configuration lookup reads; without
        // the flag it is null.
        ResolveInfo face = packageManager.resolveService(
                new Intent(WallpaperService.SERVICE_INTERFACE).addCategory(WATCH_FACE)
                        .setPackage(app.getPackageName()), PackageManager.GET_META_DATA);

        // Whole seconds, so every run draws at the same point within the second.
        SystemClock.setCurrentTimeMillis(
                Instant.now().truncatedTo(ChronoUnit.SECONDS).toEpochMilli());
        WallpaperService service = (WallpaperService) Robolectric.setupService(
                Class.forName(face.serviceInfo.name).asSubclass(Service.class));
        CanvasWatchFaceService.Engine engine =
                (CanvasWatchFaceService.Engine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 320, 320);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onVisibilityChanged(true);
        // Runs the tasks the engine posted on the main looper, so a frame is drawn before it is
        // saved.
        shadowOf(Looper.getMainLooper()).idle();
        save(engine.getFrame(), "target/watchface.png");

        Intent configIntent = new Intent(face.serviceInfo.metaData.getString(CONFIG_ACTION))
                .setPackage(app.getPackageName());
        ResolveInfo config = packageManager.resolveActivity(configIntent, 0);
        // setup() creates, resumes and shows the activity so the decor view gets a real size; a
        // zero width would make createBitmap throw.
        Activity activity = Robolectric.buildActivity(
                Class.forName(config.activityInfo.name).asSubclass(Activity.class), configIntent)
                .setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(
                screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        save(bitmap, "target/config.png");
    }

    /**
     * The target folder must exist or FileOutputStream throws; PNG is lossless, so the quality of
     * 100 is ignored.
     */
    private static void save(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + new File(path).getAbsolutePath());
    }
}
