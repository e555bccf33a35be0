/*
 * Starts the stub server on stubs/data, stores its URL in the "settings" Paper book, starts
 * MainActivity3 through AppDriver, and prints the toolbar title, the drawer entries and the
 * fragment in content_frame. It then saves the screen twice, first as shown and then with the
 * drawer open. The URL is written before the activity starts, and the server is stopped only after
 * both screenshots.
 */
package de.lorvenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.stub.StubServer;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the stub server on stubs/data, the app pointed at it, the launcher
 * followed to the main screen; prints what the screen shows and writes target/screen.png and
 * target/drawer.png. Run by name only: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File("stubs/data"));
        Paper.book("settings").write("server_url", server.url());
        System.out.println("stub server: " + server.url() + " (stubs/data)");
        MainActivity3 main = AppDriver.start(new Intent()).get();
        Fragment opened = main.getFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("toolbar title: " + main.getTitle());
        System.out.println("drawer: " + StartTest.visibleEntries(main));
        // Throws NullPointerException, failing the test, if content_frame holds no fragment or the
        // fragment has no arguments.
        System.out.println("opened: " + opened.getArguments().getString("componentTitle") + " (" + opened.getClass().getSimpleName() + ")");
        screenshot(main, "target/screen.png");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        screenshot(main, "target/drawer.png");
        server.stop();
    }

    private static void screenshot(MainActivity3 main, String file) throws Exception {
        // Runs pending main-looper work first, so layout and the drawer change are applied before
        // drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        // A decor view with zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
