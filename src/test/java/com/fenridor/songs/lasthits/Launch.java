/*
 * Starts the launcher screen through Device and prints its action bar title, each track-list row,
 * the track title and the current and total times. It then draws the decor view into a bitmap of
 * its laid-out size and saves that as PNG. The NATIVE graphics mode makes the draw produce real
 * pixels.
 */
package com.fenridor.songs.lasthits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays Android and starts the launcher activity; this prints what the
 * screen shows and writes a screenshot to target/screen.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Device device = new Device();
        Audio573499 activity = device.start();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        for (String row : device.rows()) {
            System.out.println("Row:   " + row);
        }
        System.out.println("Track: " + device.text(R.id.track_title));
        System.out.println("Time:  " + device.text(R.id.time_current) + " / " + device.text(R.id.time_total));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; FileOutputStream fails if the
        // target folder is missing.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
