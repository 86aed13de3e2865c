/*
 * Launches the screen as the other tests do and waits for the saved playlist. It then prints the
 * title, each row's track title, the now-playing line, and the state of the play button and seek
 * bar. Finally it draws the window's root view into a bitmap and saves it as a PNG. The drawing
 * relies on the native graphics mode and the fixed 360 by 640 dp xhdpi screen set on the class.
 */
package com.velsafen.ro9ya_char3iya;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as the launcher does: prints what the screen shows
 * and writes a screenshot to target/screenshot.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio54462 screen = host.launch().get();
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // A further idle runs any layout or view update still queued on the main looper before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only laid-out children are printed, so rows below the visible area are left out.
        for (int k = 0; k < list.getChildCount(); ++k) {
            System.out.println("Track " + (k + 1) + ": " + ((TextView) list.getChildAt(k).findViewById(R.id.track_title)).getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        System.out.println("Play button: " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", seek bar " + (((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size in pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
