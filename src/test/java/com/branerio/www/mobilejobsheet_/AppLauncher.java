/*
 * Starts the replacement server and then the app's launcher activity, and follows the first screen
 * the launcher starts. That screen's visible texts go to standard output, and a 480 by 800 PNG of
 * it goes under target. Native graphics mode is what lets the view tree draw real pixels into the
 * bitmap.
 */
package com.branerio.www.mobilejobsheet_;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ReplacementServer;

/**
 * The start command (README): the replacement server, then the app from its launcher in
 * Robolectric, its host here. Prints the texts of the screen that opens and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ReplacementServer server = AppTestSupport.startServer();
        // The launcher is expected to start another screen at once. Robolectric does not start it
        // by itself, so its intent is read back and used to build that screen.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // The screen's class name heads the printed texts, one text per line.
        System.out.println("== " + screen.getClass().getSimpleName() + "\n" + AppTestSupport.texts(screen));
        View root = screen.getWindow().getDecorView();
        // Nothing attaches the decor view to a real window, so it is measured and laid out by hand
        // at exactly 480 by 800; otherwise it would draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // ARGB_8888 gives four bytes a pixel, 480 × 800 × 4 = 1,536,000 bytes before compression.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist for the stream to open.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
        server.stop();
    }
}
