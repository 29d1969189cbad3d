package com.pelrodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import adserver.AdServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Starts the stand-in ad server on the data that a test gives, and runs the main looper while waiting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AdServerSupport
{
   /**
    * The trailing slash turns "img:name" into a full path; the server resolves image names against
    * the data file's folder, and an absolute name resolves to itself.
    */
   static final String IMAGES = new File("stubs/adserver/images").getAbsolutePath() + "/";
   AdServer server;

   /** Data lines as in stubs/adserver/ads.txt, image names taken from stubs/adserver/images. */
   void startServer(String... lines) throws Exception
   {
      Path data = Files.createTempFile("ads", ".txt");
      Files.writeString(data, String.join("\n", lines).replace("|img:", "|" + IMAGES));
      // The port is fixed at 80, so only one server can run at a time, and each test must stop its
      // own.
      server = AdServer.start(data);
   }

   @After
   public void stopServer()
   {
      // This is null when a test failed before startServer.
      if (server != null)
         server.stop();
   }

   long requests(String scriptAndQuery)
   {
      // A prefix match: "lg.php" counts every impression, and a given query must match from its
      // start in the order sent.
      return server.requests().stream().filter(r -> r.startsWith("/www/delivery/" + scriptAndQuery)).count();
   }

   static Activity startActivity()
   {
      return Robolectric.buildActivity(Activity.class).setup().get();
   }

   static void grant(String... permissions)
   {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
   }

   /** A connected Wi-Fi network, as a device has. */
   static void connectWifi()
   {
      NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, true);
      // The type name is set by hand to "WIFI", the name a device gives for TYPE_WIFI.
      ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
      shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
            .setActiveNetworkInfo(wifi);
   }

   static Intent nextStartedActivity()
   {
      return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
   }

   /** Runs the main looper until the condition holds, for up to ten seconds. */
   static boolean waitFor(BooleanSupplier condition) throws InterruptedException
   {
      // This makes up to 200 rounds of 50 ms, about 10 s of sleeping.
      for (int i = 0; i < 200; i++)
      {
         shadowOf(Looper.getMainLooper()).idle();
         if (condition.getAsBoolean())
            return true;
         Thread.sleep(50);
      }
      return false;
   }

   /** Lets the background tasks that are under way finish and post their results. */
   static void settle() throws InterruptedException
   {
      // There is no condition here, only 4 × 100 ms for threads to finish, with the looper idled
      // after each sleep.
      for (int i = 0; i < 4; i++)
      {
         Thread.sleep(100);
         shadowOf(Looper.getMainLooper()).idle();
      }
   }
}
