/*
 * Tests the PelroDex banner against a local AdServer. It checks the avw.php and mobile.php
 * requests the banner sends, the image it shows, and the click URL it opens. It also checks how
 * the refresh period is picked: from the host activity's refresh field, from the server's
 * mobileRefresh, or the 30000 ms default. Each test writes its own data lines, starts an activity,
 * and waits for background loading by polling the main looper with waitFor and settle. Some tests
 * fill the ActivityManager shadow's task list so that a chosen activity is on top.
 */
package com.pelrodex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The server, the request counts and the looper polling all come from AdServerSupport.
 */
public class PelroDexTest extends AdServerSupport
{
   /**
    * Expected click URLs are this prefix plus zone and bannerid, then mac when permitted, then the
    * fingerprint.
    */
   private static final String CLICK = "http://ads.adserver.example/www/delivery/dck.php?zoneid=";
   /**
    * Granted only in tests that expect the refresh lookup. Without it, getRefresh gives 30000 and
    * no mobile.php request is sent.
    */
   private static final String TASKS = "android.permission.GET_TASKS";

   /** A host activity that sets the banner's refresh period. */
   public static class RefreshingActivity extends Activity
   {
      /**
       * A static int: with this activity on top, the banner refreshes often enough to make four
       * avw.php requests inside waitFor's ten seconds.
       */
      public static int refresh = 300;
   }

   /** A host activity whose refresh is a view, an instance field. */
   public static class ViewRefreshActivity extends Activity
   {
      /**
       * With this class on top, whose refresh is an instance field of type View, the test expects
       * getRefresh to give 30000.
       */
      public View refresh;
   }

   private static int pixel(PelroDex banner)
   {
      // Throws ClassCastException if the banner's drawable is not a BitmapDrawable.
      return ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(5, 5);
   }

   private static String fingerprint(Activity activity) throws Exception
   {
      // The advertising id that click URLs end with.
      return "&fingerprint=" + AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
   }

   private static void setTopActivity(Activity activity, ComponentName top)
   {
      // A single running task whose top activity is the given component.
      ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
      task.topActivity = top;
      shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(List.of(task));
   }

   @Test
   public void showsTheZonesBannerAndBuildsItsClickUrlFromTheCookie() throws Exception
   {
      // The "*" line sets the period for every zone; banner 42 is the only one in zone 7.
      startServer("refresh|*|30000", "banner|7|42|img:red-banner.png|Red|A red banner.");
      Activity activity = startActivity();
      PelroDex banner = new PelroDex(activity);
      banner.loadZoneId("7");

      assertTrue(waitFor(() -> banner.getDrawable() != null));
      assertEquals(Color.rgb(0xD3, 0x2F, 0x2F), pixel(banner));
      // n=a4g_7 names the cookie; the server answers with OAVARS[a4g_7], holding the banner and
      // zone ids.
      assertEquals(1, requests("avw.php?zoneid=7&n=a4g_7&os=android&osver=15"));
      settle();
      banner.performClick();
      assertEquals(CLICK + "7&bannerid=42" + fingerprint(activity), nextStartedActivity().getDataString());
   }

   @Test
   public void clickOpensTheAdsPageOnlyOnceAnAdIsShown() throws Exception
   {
      startServer("refresh|*|30000", "banner|8|5|img:blue-banner.png|Blue|A blue banner.");
      Activity activity = startActivity();
      PelroDex banner = new PelroDex(activity);
      // A click before any ad is shown opens nothing.
      banner.performClick();
      assertNull(nextStartedActivity());

      banner.loadZoneId("8");
      assertTrue(waitFor(() -> banner.getDrawable() != null));
      settle();
      banner.performClick();
      Intent opened = nextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
      assertEquals(CLICK + "8&bannerid=5" + fingerprint(activity), opened.getDataString());
   }

   @Test
   public void refreshesEveryPeriodOfTheHostActivitysRefreshField() throws Exception
   {
      // The server hands out zone 21's banners in turn, red first, so blue can only show after a
      // refresh.
      startServer("refresh|*|30000", "banner|21|1|img:red-banner.png|Red|Red.",
            "banner|21|2|img:blue-banner.png|Blue|Blue.");
      Activity activity = Robolectric.buildActivity(RefreshingActivity.class).setup().get();
      grant(TASKS);
      // The host activity itself is on top, so the static refresh field of RefreshingActivity
      // applies.
      setTopActivity(activity, new ComponentName(activity, activity.getClass()));
      PelroDex banner = new PelroDex(activity, null);
      banner.loadZoneId("21");
      activity.setContentView(banner);

      assertTrue(waitFor(() -> banner.getDrawable() != null && pixel(banner) == Color.rgb(0x19, 0x76, 0xD2)));
      assertTrue(waitFor(() -> requests("avw.php?zoneid=21") >= 4));
      // With a refresh field in use, the server's mobile.php is never asked.
      assertEquals(0, requests("mobile.php"));

      // detached, it stops; attached again, it goes on
      activity.setContentView(new View(activity));
      // settle() lets in-flight requests land before the count is taken; an unchanged count one
      // second later shows the refresh has stopped.
      settle();
      long detached = requests("avw.php?zoneid=21");
      Thread.sleep(1000);
      assertEquals(detached, requests("avw.php?zoneid=21"));
      activity.setContentView(banner);
      assertTrue(waitFor(() -> requests("avw.php?zoneid=21") >= detached + 2));

      setTopActivity(activity, new ComponentName(activity, ViewRefreshActivity.class));
      assertEquals(30000, banner.getRefresh(activity));
   }

   @Test
   public void refreshesEveryMobileRefreshOfTheServerWithoutARefreshField() throws Exception
   {
      // Zone 23 has an empty period, and zone 22 falls back to the "*" value of 300.
      startServer("refresh|*|300", "refresh|23|", "banner|22|1|img:red-banner.png|Red|Red.");
      Activity activity = startActivity();
      grant(TASKS);
      setTopActivity(activity, new ComponentName(activity, activity.getClass()));
      PelroDex banner = new PelroDex(activity, null);
      banner.loadZoneId("22");
      activity.setContentView(banner);

      // The lookup carries the zone set by loadZoneId and never zoneid=null.
      assertEquals(1, requests("mobile.php?zoneid=22"));
      assertEquals(0, requests("mobile.php?zoneid=null"));
      assertTrue(waitFor(() -> requests("avw.php?zoneid=22") >= 4));

      // another app's activity on top, a class that can't be loaded here: the server's period, without a fixed wait
      setTopActivity(activity, new ComponentName("com.example.other", "com.example.other.MainActivity"));
      long start = System.nanoTime();
      assertEquals(300, banner.getRefresh(activity));
      // The lookup must answer within 1.5 seconds.
      assertTrue(System.nanoTime() - start < 1_500_000_000L);

      // a zone with an empty period on the server: 30 s, and no crash of the lookup
      List<Throwable> crashes = new CopyOnWriteArrayList<>();
      Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
      // Exceptions thrown on background threads are collected instead of being lost; the original
      // handler is restored in finally.
      Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
      try
      {
         PelroDex unset = new PelroDex(activity);
         unset.loadZoneId("23");
         assertEquals(30000, unset.getRefresh(activity));
         settle();
      } finally
      {
         Thread.setDefaultUncaughtExceptionHandler(handler);
      }
      assertEquals(List.of(), crashes);
   }

   @Test
   public void refreshPeriodIs30SecondsWithoutGetTasks() throws Exception
   {
      startServer("refresh|*|300");
      Activity activity = startActivity();
      // No permission is granted.
      assertEquals(30000, new PelroDex(activity).getRefresh(activity));
      assertEquals(0, requests("mobile.php"));
   }

   @Test
   public void fetchesNothingWhileNoZoneIsSet() throws Exception
   {
      // A banner filed under zone "null" means a request with zoneid=null would succeed, so the
      // lack of both a request and a drawable proves nothing was fetched.
      startServer("refresh|*|30000", "banner|null|1|img:red-banner.png|Red|Red.");
      PelroDex banner = new PelroDex(startActivity());
      banner.startAdUpdate();
      settle();
      assertEquals(0, requests("avw.php?zoneid=null"));
      assertNull(banner.getDrawable());
   }

   @Test
   @Config(qualifiers = "large")
   public void tabletsAskForTabletAds() throws Exception
   {
      startServer("refresh|*|30000", "banner|9|1|img:red-banner.png|Red|Red.");
      PelroDex banner = new PelroDex(startActivity());
      banner.loadZoneId("9");
      assertTrue(waitFor(() -> banner.getDrawable() != null));
      assertEquals(1, requests("avw.php?zoneid=9&n=a4g_9&os=AndroidTablet&osver=15"));
   }

   @Test
   public void sendsConnectionTypeAndMacOnlyWithTheirPermissions() throws Exception
   {
      startServer("refresh|*|30000", "banner|30|1|img:red-banner.png|Red|Red.",
            "banner|31|2|img:blue-banner.png|Blue|Blue.");
      Activity activity = startActivity();
      connectWifi();
      PelroDex without = new PelroDex(activity);
      without.loadZoneId("30");
      assertTrue(waitFor(() -> without.getDrawable() != null));

      // The permissions are granted only after the first banner has loaded, so only the second
      // banner's requests carry conntype and mac.
      grant("android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE");
      PelroDex with = new PelroDex(activity);
      with.loadZoneId("31");
      assertTrue(waitFor(() -> with.getDrawable() != null));
      settle();

      assertEquals(1, requests("avw.php?zoneid=30&n=a4g_30&os=android&osver=15"));
      // requests() matches by prefix, so a zero count here means no request for zone 30 had any
      // conntype parameter.
      assertEquals(0, requests("avw.php?zoneid=30&n=a4g_30&os=android&osver=15&conntype"));
      assertEquals(1, requests("avw.php?zoneid=31&n=a4g_31&os=android&osver=15&conntype=wifi"));
      without.performClick();
      assertEquals(CLICK + "30&bannerid=1" + fingerprint(activity), nextStartedActivity().getDataString());
      with.performClick();
      assertEquals(CLICK + "31&bannerid=2&mac=02:00:00:00:00:00" + fingerprint(activity),
            nextStartedActivity().getDataString());
   }
}
