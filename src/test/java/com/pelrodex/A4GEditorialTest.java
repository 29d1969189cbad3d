/*
 * Tests the editorial popup against a local AdServer that serves two editorials in zone 40. Before
 * each test the class's static flags and cached list are reset, the server and a plain activity
 * are started, and a fresh editorial is bound to a LinearLayout that is not yet attached. The
 * helpers find the popups among the window manager's windows and tell the header from the list by
 * the header text. They gather visible texts by walking view trees. Tests move time forward on the
 * paused main looper, then check what is shown, when it is shown, and which requests reach the
 * server.
 */
package com.pelrodex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class A4GEditorialTest extends AdServerSupport
{
   private static final String HEADER = "Free Games for your Phone";
   /**
    * Each line has the fields banner|zone|bannerid|image|title|description. startServer replaces
    * "img:" with the images folder, so both banners, 101 and 102, sit in zone 40.
    */
   private static final String[] EDITOS = { "banner|40|101|img:green-circle.png|Green Circles|Roll them home.",
         "banner|40|102|img:orange-triangle.png|Orange Peaks|Climb them all." };
   /**
    * The list popup's texts in tree order: title, description, "Install" and "FREE" for each
    * editorial. "Install" appears because texts() also picks up Buttons.
    */
   private static final List<String> ROWS = List.of("Green Circles", "Roll them home.", "Install", "FREE",
         "Orange Peaks", "Climb them all.", "Install", "FREE");

   private Activity activity;
   private LinearLayout content;
   private A4GEditorial editorial;

   @Before
   public void setUp() throws Exception
   {
      // the class's flags and cached list are static: each test starts as a fresh app does
      for (String flag : new String[] { "click", "displayed", "displayedClick" })
         ReflectionHelpers.setStaticField(A4GEditorial.class, flag, false);
      // A new empty list for each test, so editorials cached by an earlier test cannot satisfy
      // this one.
      ReflectionHelpers.setStaticField(A4GEditorial.class, "persistentEditos", new CopyOnWriteArrayList<>());
      startServer(EDITOS);
      activity = startActivity();
      content = new LinearLayout(activity);
      editorial = new A4GEditorial(activity);
      editorial.setZoneid("40");
      // content stays detached here; the tests attach it with setContentView when they want the
      // attach to happen.
      editorial.setVue(content);
   }

   /**
    * Keeps only TYPE_APPLICATION_PANEL windows, so the activity's own window is left out. When
    * both popups are shown the result has two entries.
    */
   private static List<View> popups()
   {
      List<View> popups = new ArrayList<>();
      for (View window : WindowManagerGlobal.getInstance().getWindowViews())
         if (((WindowManager.LayoutParams) window.getLayoutParams()).type
               == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
            popups.add(window);
      return popups;
   }

   /**
    * Pre-order walk: the root comes first, then each child's subtree from left to right, so
    * results follow layout order. A Button is also a TextView, so asking for TextView.class
    * returns Buttons too.
    */
   private static <T extends View> List<T> views(View root, Class<T> type)
   {
      List<T> found = new ArrayList<>();
      if (type.isInstance(root))
         found.add(type.cast(root));
      if (root instanceof ViewGroup group)
         for (int i = 0; i < group.getChildCount(); i++)
            found.addAll(views(group.getChildAt(i), type));
      return found;
   }

   /**
    * Skips TextViews with empty text. Button labels such as "Close" and "Install" are included.
    */
   private static List<String> texts(View root)
   {
      List<String> texts = new ArrayList<>();
      for (TextView view : views(root, TextView.class))
         if (view.getText().length() > 0)
            texts.add(view.getText().toString());
      return texts;
   }

   private static View header()
   {
      // orElseThrow fails the test with NoSuchElementException when no shown popup holds the
      // header text.
      return popups().stream().filter(p -> texts(p).contains(HEADER)).findFirst().orElseThrow();
   }

   private static View list()
   {
      // Any popup without the header text; while both are shown, that is the list.
      return popups().stream().filter(p -> !texts(p).contains(HEADER)).findFirst().orElseThrow();
   }

   private static void clickClose()
   {
      // The first Button in the header, which carries the "Close" text.
      views(header(), Button.class).get(0).performClick();
   }

   private static void idleFor(long ms)
   {
      // Moves the paused looper's clock forward by ms and runs every task that falls due. This
      // lets a 2000 ms delay be checked at 1999 ms and again at 2000 ms.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   private void reattach()
   {
      // Detaches content by putting a throwaway view in its place, then attaches it again, so a
      // fresh attach happens.
      activity.setContentView(new View(activity));
      activity.setContentView(content);
   }

   /** Both popups shown, the list laid out and faded in. */
   private void assertShown()
   {
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(2, popups().size());
      assertEquals(ROWS, texts(list()));
   }

   @Test
   public void showsTheZonesEditorialsWhenTheViewAttachesAndLogsEachOnce() throws Exception
   {
      // Called before content is attached; nothing is shown until the next line attaches it.
      editorial.showA4GEdito(activity);
      assertTrue(popups().isEmpty());
      activity.setContentView(content);

      assertShown();
      assertEquals(List.of(HEADER, "Close"), texts(header()));
      Bitmap image = ((BitmapDrawable) views(list(), ImageView.class).get(0).getDrawable()).getBitmap();
      // Samples one pixel of the first editorial's image and compares it with the colour expected
      // from green-circle.png.
      assertEquals(Color.rgb(0x38, 0x8E, 0x3C), image.getPixel(36, 36));
      DisplayMetrics display = activity.getResources().getDisplayMetrics();
      // The list is 85% of the display's width and 75% of its height, using integer arithmetic: a
      // 480-pixel-wide display gives 480 * 85 / 100 = 408.
      assertEquals(display.widthPixels * 85 / 100, list().getWidth());
      assertEquals(display.heightPixels * 75 / 100, list().getHeight());
      assertEquals(editorial.headerSize, header().getHeight());
      assertTrue(requests("edito-select.php?zoneid=40&limit=15&type=xml&os=android&osver=15") > 0);
      // Impressions are logged by background requests, so the test polls for them. settle() then
      // gives any extra request time to land, so a duplicate log would break the counts of exactly
      // one below.
      assertTrue(waitFor(() -> requests("lg.php") == 2));
      settle();
      assertEquals(1, requests("lg.php?bannerid=101&zoneid=40"));
      assertEquals(1, requests("lg.php?bannerid=102&zoneid=40"));

      // Detaching the view removes both popups.
      activity.setContentView(new View(activity));
      assertTrue(popups().isEmpty());
   }

   @Test
   public void showsTheWholeListOfASlowServer() throws Exception
   {
      server.stop();
      // The server reads its data only at start, so it is restarted with a delay record that makes
      // edito-select.php answer after 5000 ms.
      startServer(EDITOS[0], EDITOS[1], "delay|edito-select.php|5000");
      editorial.showA4GEdito(activity);
      activity.setContentView(content);
      assertShown();
   }

   @Test
   public void showsAfterTheStartTime()
   {
      editorial.showA4GEditoWithStartTime(activity, 2000);
      activity.setContentView(content);
      idleFor(1999);
      assertTrue(popups().isEmpty());
      idleFor(1);
      assertShown();
   }

   @Test
   public void closesItselfAfterTheEndTimeAndIsNotShownAgain()
   {
      // Start after 1000 ms and an end time of 10000. Once it has closed by itself, a reattach
      // followed by 2000 ms shows nothing.
      editorial.showA4GEditoWithStartAndEndTime(activity, 1000, 10000);
      activity.setContentView(content);
      idleFor(999);
      assertTrue(popups().isEmpty());
      idleFor(1);
      assertShown();
      // With an end time set, the header holds only the title and no Close button.
      assertEquals(List.of(HEADER), texts(header()));
      idleFor(10000);
      assertTrue(popups().isEmpty());

      reattach();
      idleFor(2000);
      assertTrue(popups().isEmpty());
   }

   @Test
   public void buttonShowsItOnClickAndOnEachReattachUntilClosed()
   {
      Button button = new Button(activity);
      content.addView(button);
      activity.setContentView(content);
      editorial.setButton(button);
      editorial.showA4gEditoOnClick(activity);
      assertTrue(popups().isEmpty());

      button.performClick();
      assertShown();
      // Detaching the button dismisses the popups, and adding it back shows them again, until
      // Close is clicked.
      content.removeView(button);
      assertTrue(popups().isEmpty());
      content.addView(button);
      assertShown();

      clickClose();
      assertTrue(popups().isEmpty());
      content.removeView(button);
      content.addView(button);
      assertTrue(popups().isEmpty());
   }

   @Test
   public void unityCallsShowItAtOnceAfterADelayOrUntilAnEndTime()
   {
      activity.setContentView(content);
      // The Unity calls take the view directly; content is already attached here, so the list
      // shows at once.
      editorial.showA4GEditoUnity(activity, content);
      assertShown();
      clickClose();

      editorial.showA4GEditoUnityWithStartTime(activity, content, 1000);
      idleFor(999);
      assertTrue(popups().isEmpty());
      idleFor(1);
      assertShown();
      clickClose();

      editorial.showA4GEditoUnityWithStartAndEndTime(activity, content, 1000, 10000);
      // One step of 1000 ms reaches the start time exactly.
      idleFor(1000);
      assertShown();
      assertEquals(List.of(HEADER), texts(header()));
      idleFor(10000);
      assertTrue(popups().isEmpty());
   }

   @Test
   public void itemClickOpensItsClickUrlWithMacAndAdvertisingId() throws Exception
   {
      // The ACCESS_WIFI_STATE permission adds the mac parameter to the click URL.
      grant("android.permission.ACCESS_WIFI_STATE");
      activity.setContentView(content);
      editorial.showA4GEditoUnity(activity, content);
      String suffix = "&mac=02:00:00:00:00:00&fingerprint=" + AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();

      Intent[] opened = new Intent[1];
      // The first ImageView in the list is the first editorial's image.
      views(list(), ImageView.class).get(0).performClick();
      assertTrue(waitFor(() -> (opened[0] = nextStartedActivity()) != null));
      assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
      assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened[0].getFlags());
      // The server's clickURL for banner 101, followed by mac and then the advertising id as
      // fingerprint.
      assertEquals("http://ads.publisher.example/www/delivery/ck.php?bannerid=101&zoneid=40" + suffix,
            opened[0].getDataString());

      // Of the list's Buttons, index 1 is the second editorial's Install button.
      views(list(), Button.class).get(1).performClick();
      assertTrue(waitFor(() -> (opened[0] = nextStartedActivity()) != null));
      assertEquals("http://ads.publisher.example/www/delivery/ck.php?bannerid=102&zoneid=40" + suffix,
            opened[0].getDataString());
   }

   @Test
   public void closeDismissesBothAndItIsNotShownAgainOnAttach()
   {
      editorial.showA4GEdito(activity);
      activity.setContentView(content);
      assertShown();
      clickClose();
      assertTrue(popups().isEmpty());

      // Counts fetches before the reattach; an unchanged count afterwards shows the editorials
      // were not requested again.
      long fetches = requests("edito-select.php");
      reattach();
      assertTrue(popups().isEmpty());
      assertEquals(fetches, requests("edito-select.php"));
   }

   @Test
   public void anEmptyListShowsNothingAndLogsNothing() throws Exception
   {
      // Zone 41 has no banners in EDITOS, so the server answers with an empty <banners> element.
      editorial.setZoneid("41");
      editorial.showA4GEdito(activity);
      activity.setContentView(content);
      settle();
      assertTrue(popups().isEmpty());
      assertTrue(requests("edito-select.php?zoneid=41") > 0);
      assertEquals(0, requests("lg.php"));
   }

   /**
    * Example for large-port-mdpi: headerSize = (int) (heightPixels * 75 / 100 * 0.05), so 800
    * pixels give 600, then 30.
    */
   @Test
   public void screenValuesFollowScreenSizeDensityAndOrientation()
   {
      // qualifiers, then screenType, density, orientation, and the header's size as the code computes it
      Object[][] screens = {
            { "small-port-ldpi", 1, 1, 1, 0.05, "heightDp" },
            { "normal-land-xhdpi", 2, 4, 2, 0.1, "widthDp" },
            { "normal-port-xxhdpi", 2, 5, 1, 0.15, "heightDp" },
            { "normal-port-420dpi", 2, 5, 1, 0.15, "heightDp" },
            { "large-port-mdpi", 3, 2, 1, 0.05, "popupHeight" },
            { "xlarge-land-mdpi", 4, 2, 2, 0.05, "popupWidth" } };
      for (Object[] screen : screens)
      {
         // The qualifiers apply to activities started afterwards, so each row starts its own
         // activity.
         RuntimeEnvironment.setQualifiers((String) screen[0]);
         Activity shown = startActivity();
         A4GEditorial values = new A4GEditorial(shown);
         values.getScreenSize(shown);
         values.getScreenValues(shown);
         DisplayMetrics display = shown.getResources().getDisplayMetrics();
         int base = switch ((String) screen[5])
         {
         case "heightDp" -> (int) (display.heightPixels / display.density);
         case "widthDp" -> (int) (display.widthPixels / display.density);
         case "popupHeight" -> display.heightPixels * 75 / 100;
         default -> display.widthPixels * 75 / 100;
         };
         String name = (String) screen[0];
         assertEquals(name, screen[1], values.screenType);
         assertEquals(name, screen[2], values.density);
         assertEquals(name, screen[3], values.screenOrientation);
         // The cast truncates base * factor toward zero, which matches an int computed the same
         // way.
         assertEquals(name, (int) (base * (double) screen[4]), values.headerSize);
      }
   }
}
