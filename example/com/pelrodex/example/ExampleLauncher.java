// Starts the example under Robolectric, the Android host here, with the stand-in ad server
// (started here when it is not running), and writes a picture of the screen under target/.
// Run from the project's root: mvn -q test -Dtest=ExampleLauncher
package com.pelrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher
{
   @Test
   public void run() throws Exception
   {
      // This is null when something already answers on port 80; that server is then left running
      // at the end.
      Process adServer = startAdServerIfNotRunning();
      try
      {
         ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
         // until the banner is shown beside the activity's window and the editorial's two popup windows
         for (int i = 0; i < 300 && (activity.banner.getDrawable() == null || windows().size() < 3); i++)
         {
            Thread.sleep(100);
            // Robolectric runs posted main-thread tasks only when the test idles the looper, so
            // nothing appears without this.
            shadowOf(Looper.getMainLooper()).idle();
         }
         // let the list's fade-in end before the picture
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
         // FileOutputStream creates no folders; target/ already exists once Maven has compiled the
         // tests.
         File picture = new File("target/example-screen.png");
         try (FileOutputStream out = new FileOutputStream(picture))
         {
            drawScreen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
         }
         System.out.println(picture.getAbsolutePath());
      } finally
      {
         if (adServer != null)
            adServer.destroy();
      }
   }

   /** Each window drawn where the window manager places it, on a display-sized bitmap. */
   private static List<View> windows()
   {
      return WindowManagerGlobal.getInstance().getWindowViews();
   }

   private static Bitmap drawScreen(ExampleActivity activity)
   {
      DisplayMetrics display = activity.getResources().getDisplayMetrics();
      Bitmap screen = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(screen);
      canvas.drawColor(Color.BLACK);
      Rect frame = new Rect();
      // Windows are drawn in list order, so a later window covers an earlier one where they
      // overlap.
      for (View window : windows())
      {
         WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
         // This gives the window's frame on the screen, for example a 100×50 window with
         // Gravity.CENTER on a 480×800 screen, offsets 0, gets left 190 and top 375.
         Gravity.apply(params.gravity, window.getWidth(), window.getHeight(),
               new Rect(0, 0, screen.getWidth(), screen.getHeight()), params.x, params.y, frame);
         canvas.save();
         canvas.translate(frame.left, frame.top);
         window.draw(canvas);
         canvas.restore();
      }
      return screen;
   }

   private static Process startAdServerIfNotRunning() throws IOException, InterruptedException
   {
      // Any listener on port 80 is taken as the ad server; nothing checks what it is.
      try (Socket running = new Socket("127.0.0.1", 80))
      {
         return null;
      } catch (IOException notRunning)
      {
         // This runs the single source file with this JDK's launcher. With no argument it reads
         // stubs/adserver/ads.txt.
         Process adServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
               "stubs/adserver/src/adserver/AdServer.java")
               .redirectErrorStream(true).redirectOutput(new File("target/adserver.log")).start();
         // It waits up to 100 × 100 ms = 10 s for the port to accept a connection.
         for (int i = 0; i < 100; i++)
         {
            try (Socket started = new Socket("127.0.0.1", 80))
            {
               return adServer;
            } catch (IOException notYet)
            {
               Thread.sleep(100);
            }
         }
         // This leaves no process behind when startup fails.
         adServer.destroy();
         throw new IOException("the stand-in ad server did not start; see target/adserver.log");
      }
   }
}
