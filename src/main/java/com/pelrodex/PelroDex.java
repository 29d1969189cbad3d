/*
 * An ImageView that shows a banner image fetched from an ad server for a zone id and, when tapped,
 * opens the ad's click-through URL. Setting a zone starts a background thread that requests the
 * image, reads the banner id from a cookie, builds the click URL with device details appended, and
 * posts the bitmap to the handler's thread, where image and click URL are swapped in together.
 * When built from a layout, the view also reloads on a fixed-rate timer while attached. The URL
 * strings are shared by the updater thread, the advertising-id task and the handler thread without
 * locking.
 */
package com.pelrodex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PelroDex extends ImageView
{
   /**
    * One Runnable reused for every thread that startAdUpdate starts.
    */
   private MyUpdater updater = new MyUpdater();
   /**
    * Period text from the server's mobileRefresh element, written on GetRefreshFromURL's worker
    * thread; empty until a fetch succeeds, and a later failed fetch leaves an earlier value in
    * place.
    */
   private String adsRefresh = "";

   private Thread updaterThread;
   private Timer timer;
   /**
    * Set only by the AttributeSet constructor, so a view built with the Context-only constructor
    * never starts the timer.
    */
   private boolean refreshing;
   /**
    * The store and context outlive each fetch, so cookies set by the server are kept and sent on
    * later requests.
    */
   private BasicCookieStore cookieStore    = new BasicCookieStore();
   private HttpContext      httpContext    = new BasicHttpContext();
   /**
    * Bound to the looper of the thread that constructs the view; MyAdDisplayer runs there.
    */
   private Handler          handler        = new Handler();
   private static final String XML_SCRIPT  = "mobile.php";
   private static final String LOG_PREFIX  = "A4GPublisher";
   private String zoneid;


   /**
    * Image request URL of the latest fetch; it is also handed to MyAdDisplayer as the new
    * openXParameters.
    */
   private String AD_FETCH_SCRIPT  = "";
   /**
    * Click URL of the ad on screen, copied from NEW_CALLBACK_SCRIPT when that fetch's bitmap is
    * shown.
    */
   private String CALLBACK_SCRIPT  = "";
   private String NEW_CALLBACK_SCRIPT  = "";
   /**
    * Null until the first ad is displayed; the click listener uses it only as a loaded-ad flag.
    */
   private String openXParameters;

   public PelroDex(Context context) {
      super(context);
      this.setupAd(context);
   }

   public PelroDex(Context context, final AttributeSet attrs) {
      super(context, attrs);
      refreshing = true;
      this.setupAd(context);
   }

   // the layout constructor's banner reloads each period while attached, at the period of the zone loaded by then
   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();
      if (!refreshing)
         return;
      // This runs on the attaching thread and can wait up to 1500 ms for the server;
      // scheduleAtFixedRate rejects a period that is not positive.
      int period = this.getRefresh(getContext());
      timer = new Timer();
      timer.scheduleAtFixedRate(new TimerTask()
        {
         @Override
         public void run()
         {
            // Each tick re-registers the click listener and calls startAdUpdate, which skips the
            // tick while the previous fetch thread is still alive.
            setupAd(getContext());
         }
      }, period, period);
   }

   @Override
   protected void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      // The timer is null when the view was never allowed to refresh; a fresh Timer is created on
      // the next attach.
      if (timer != null)
         timer.cancel();
   }

   /**
    * Loads the top activity class of the first running task through this class's loader, so an
    * activity whose class is not visible to that loader yields Object.class.
    */
   public Object getAppName(Context context)
   {
      Object obj = Object.class; // a class without a refresh field, when the top activity's can't be loaded
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
      try
      {
         // Assumes getRunningTasks returned at least one task.
         obj = Class.forName(taskInfo.get(0).topActivity.getClassName());

      } catch (ClassNotFoundException e)
      {
         e.printStackTrace();
      }
      return obj;
   }

   /**
    * Resolves the reload period in milliseconds: 30000 without GET_TASKS; otherwise a public
    * refresh field on the top activity class; if there is none, the server's mobileRefresh text,
    * or 30000 if that is still empty. For example, a field public static int refresh = 60000 gives
    * 60000.
    */
   public int getRefresh(Context ctx)
   {
      Object value = null;
      boolean permission = checkPermission("android.permission.GET_TASKS", ctx);
      if (!permission)
         value = 30000;
      else
      {
         Class activityClass = (Class)this.getAppName(this.getContext());
         try
         {
            // getField sees only public fields, inherited ones included.
            Field field = activityClass.getField("refresh");
            // The Class object is passed as the instance; a static field ignores it, while an
            // instance field throws IllegalArgumentException.
            value = field.get(activityClass);
         } catch (NoSuchFieldException e)
         {
            String mobileRefresh = "http://ads.adserver.example/www/delivery/"
                  + XML_SCRIPT + "?zoneid=" + getZoneId();
            GetRefreshFromURL refresh = new GetRefreshFromURL();
            refresh.execute(mobileRefresh);
            try
            {
               // After 1500 ms the wait ends but the task keeps running, and a value it stores
               // later is used by the next call.
               refresh.get(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e1)
            {
               e1.printStackTrace();
            } catch (ExecutionException e1)
            {
               e1.printStackTrace();
            } catch (TimeoutException e1)
            {
               e1.printStackTrace();
            }
            // adsRefresh may still hold a value from an earlier call.
            if (adsRefresh.equals(""))
            {
               value = 30000;
            } else
            {
               value = adsRefresh;
            }

         } catch (IllegalArgumentException e)
         {
            // a refresh field of the activity's instances, not of its class: the default period
            value = 30000;
            e.printStackTrace();
         } catch (IllegalAccessException e)
         {
            e.printStackTrace();
         }
      }
      // The value is an Integer or the server's text; both are parsed from their string form.
      return Integer.parseInt(value.toString());
   }

   /**
    * Downloads the zone's XML and keeps the trimmed text of the first mobileRefresh element, so
    * <mobileRefresh> 45000 </mobileRefresh> gives "45000". Failures are printed and leave
    * adsRefresh unchanged; getRefresh reads the field, not the result.
    */
   private class GetRefreshFromURL extends AsyncTask<String, String, String>
   {

      @Override
      protected String doInBackground(String... params)
      {

         HttpURLConnection myURLConnection = null;
         try
         {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                  .newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            URL myURL = new URL(params[0]);
            myURLConnection = (HttpURLConnection) myURL
                  .openConnection();
            myURLConnection.connect();
            InputStream is = myURLConnection.getInputStream();

            Document doc = docBuilder.parse(is);
            // Merges adjacent text nodes so that child item(0) holds the element's whole text.
            doc.getDocumentElement().normalize();
            NodeList refreshList = doc.getElementsByTagName("mobileRefresh");
            Element refreshElement = (Element) refreshList.item(0);
            NodeList textRefreshList = refreshElement.getChildNodes();
            String mobileRefresh = textRefreshList.item(0).getNodeValue()
                  .trim();
            adsRefresh = mobileRefresh;
            is.close();
         } catch (MalformedURLException e)
         {
            e.printStackTrace();
         } catch (IOException e)
         {
            e.printStackTrace();
         } catch (ParserConfigurationException e)
         {
            e.printStackTrace();
         } catch (SAXException e)
         {
            e.printStackTrace();
         } catch (NullPointerException e)
         {
            // no mobileRefresh, or an empty one: the default period
            e.printStackTrace();
         } finally
         {
            if (myURLConnection != null)
               myURLConnection.disconnect();
         }
         return adsRefresh;
      }
   }

   /**
    * Fetches the advertising id off the main thread, since that call blocks; any failure yields
    * null, and onPostExecute then changes nothing.
    */
   private class GetGoogleAdvertisingId extends AsyncTask<String, String, String>
   {

      @Override
      protected String doInBackground(String... params)
      {
         AdvertisingIdClient.Info adInfo = null;
         try
         {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
         } catch (IOException e)
         {
         } catch (GooglePlayServicesNotAvailableException e)
         {
         } catch (IllegalStateException e)
         {
            e.printStackTrace();
         } catch (GooglePlayServicesRepairableException e)
         {
            e.printStackTrace();
         }
         if (adInfo == null)
         {
            return null;
         }
         return adInfo.getId();
      }
      @Override
      protected void onPostExecute(final String adId){
         if (adId == null)
         {
            return;
         }
         // the ad on screen gets it only when it is already this run's ad
         if (CALLBACK_SCRIPT.equals(NEW_CALLBACK_SCRIPT))
            CALLBACK_SCRIPT += "&fingerprint="+adId;
         // When the displayer has not run yet, it later copies this string, carrying the id to the
         // ad it shows.
         NEW_CALLBACK_SCRIPT += "&fingerprint="+adId;
      }
   }

   /**
    * The listener keeps this context for startActivity; FLAG_ACTIVITY_NEW_TASK lets a non-activity
    * context start the browser.
    */
   public void setupAd(Context context)
   {
      // Set our click listener
      super.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            // nothing to open while no ad has been loaded
            if (openXParameters == null)
            {
               return;
            }
            // otherwise open the click-through URL of the last loaded ad
            // show the user the destination page via ACTION_VIEW
            Intent adPassthrough = new Intent(Intent.ACTION_VIEW);
            adPassthrough.setData(Uri.parse(CALLBACK_SCRIPT));
            adPassthrough.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(adPassthrough);
         }
      });
      // Starts a fetch only once a zone is set and no fetch thread is running.
      startAdUpdate();
   }

   /**
    * Masks the size bits of screenLayout; large and xlarge screens count as tablets and send
    * os=AndroidTablet.
    */
   public static boolean isTablet(Context context) {
      return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
   }
   /**
    * Returns an empty string without ACCESS_WIFI_STATE, which the updater treats as no MAC.
    */
   public static String getAndroidMAC(Context ctx)
   {
      String mac = "";
      boolean permission = checkPermission(
            "android.permission.ACCESS_WIFI_STATE", ctx);
      if (permission)
      {
         WifiManager wm = (WifiManager) ctx
               .getSystemService(Context.WIFI_SERVICE);
         mac = wm.getConnectionInfo().getMacAddress();
      }
      return mac;
   }

   public static String getAndroidVersion()
   {
      return android.os.Build.VERSION.RELEASE;
   }

   /**
    * Gives the type name of the connected active network, such as WIFI, which the updater
    * lowercases; empty when not permitted or not connected.
    */
   public static String networkConnection(Context ctx)
   {
      String typeConnection = "";
      boolean permission = checkPermission(
            "android.permission.ACCESS_NETWORK_STATE", ctx);
      if (permission)
      {
         ConnectivityManager cm = (ConnectivityManager) ctx
               .getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
         if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
         {
            typeConnection = cm.getActiveNetworkInfo().getTypeName();
         }
      }
      return typeConnection;
   }

   private static boolean checkPermission(String permission, Context ctx)
   {
      // Granted if either the calling process or this app holds the permission.
      return ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
   }

   /**
    * @return the zoneid or null if not yet set via loadZoneId
    */
   public String getZoneId()
   {
      return zoneid;
   }

   /**
    * Setting a zone triggers an immediate fetch; a running timer keeps the period it computed at
    * attach time.
    */
   public void loadZoneId(String zoneid)
   {
      this.zoneid = zoneid;
      this.startAdUpdate();
   }

   /**
    * Synchronized so the timer thread and other callers cannot both start a thread; a call during
    * a fetch is dropped, not queued.
    */
   public synchronized void startAdUpdate()
   {
      if (zoneid == null)
         return;
      if (updaterThread != null && updaterThread.isAlive())
         return;

      try
      {
         updaterThread = new Thread(updater);
         updaterThread.start();
      } catch (Exception ex)
      {
         Log.e(LOG_PREFIX, "Cannot connect to adserver Servers");
      }
   }

   private class MyUpdater implements Runnable
   {
      public void run()
      {
         DefaultHttpClient httpclient = new DefaultHttpClient();
         try
         {
            String androidOS   = "";
            boolean tablet = isTablet(getContext());
            if (tablet){
               androidOS="AndroidTablet";
            }else{
               androidOS="android";
            }
            

            httpclient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            
            // Reset every run and left ending in bannerid= so the id from the cookie can be
            // appended.
            NEW_CALLBACK_SCRIPT="http://ads.adserver.example/www/delivery/dck.php?zoneid="+getZoneId()+"&bannerid=";
            // With zone 7 on a phone this is avw.php?zoneid=7&n=a4g_7&os=android&osver= plus the
            // release string; the n value also names the cookie read below.
            AD_FETCH_SCRIPT = "http://ads.adserver.example/www/delivery/"
                  + "avw.php?zoneid=" + getZoneId() + "&n=a4g_" + getZoneId()
                  + "&os=" + androidOS + "&osver="+getAndroidVersion();
            
            if (!networkConnection(getContext()).equals(""))
            {
               AD_FETCH_SCRIPT += "&conntype=" + networkConnection(getContext()).toLowerCase();
            }
            String bannerID="";
            
            HttpGet get = new HttpGet(AD_FETCH_SCRIPT);
            HttpResponse getResponse = httpclient.execute(get,httpContext);
            final HttpEntity responseEntity = getResponse.getEntity();

            InputStream is = responseEntity.getContent();

            List<Cookie> cookies = cookieStore.getCookies(); 


            // For zone 7 the server's cookie is named OAVARS[a4g_7].
            if (!cookies.isEmpty()) 
            { 
               for (Cookie cookie : cookies) 
               { 
                  // the banner id of the delivered ad is carried in the zone's OAVARS cookie
                  if (cookie.getName().equals("OAVARS[a4g_"+getZoneId()+"]")){
                     String cookieValue = URLDecoder.decode(cookie.getValue());
                     // Takes the quoted string after "bannerid" in the decoded value, so
                     // "bannerid";s:2:"15" gives 15.
                     Matcher banner = Pattern.compile("\"bannerid\";s:\\d+:\"([^\"]*)\"").matcher(cookieValue);
                     if (banner.find())
                        bannerID = banner.group(1);
                     // Appended even when nothing matched; with no matching cookie the URL keeps
                     // ending in bannerid=.
                     NEW_CALLBACK_SCRIPT=NEW_CALLBACK_SCRIPT+bannerID;
                  }
               } 
            } 

            if (!getAndroidMAC(getContext()).equals("")) {
               NEW_CALLBACK_SCRIPT+="&mac="+getAndroidMAC(getContext()); 
            }           

            GetGoogleAdvertisingId google = new GetGoogleAdvertisingId();
            // Runs concurrently with the rest of this fetch, so its id may reach the click URL
            // before or after the ad is shown.
            google.execute();
       
            try
            {
               // decodeStream returns null for data it cannot decode, and setImageBitmap(null)
               // then clears the image.
               final Bitmap bm = BitmapFactory.decodeStream(is);
               handler.post(new MyAdDisplayer(AD_FETCH_SCRIPT, bm));
            } finally
            {
               is.close();
            }

         } catch (Exception ex)
         {
            // On any failure the current image and click URL stay as they were.
            Log.e(LOG_PREFIX, "Cannot connect to adserver Servers");
         } finally
         {
            // Each run uses a new client, released here.
            httpclient.getConnectionManager().shutdown();
         }
      }
   }

   /**
    * Runs on the handler's thread, where click events are also delivered, so a tap sees the image
    * and its click URL change together.
    */
   private class MyAdDisplayer implements Runnable
   {
      private final transient Bitmap adImage;
      private final transient String newOpenXParameters;

      public MyAdDisplayer(String newOpenXParameters, Bitmap adImage)
      {
         this.newOpenXParameters = newOpenXParameters;
         this.adImage            = adImage;
      }

      public void run()
      {
         setImageBitmap(adImage);
         // The copy includes any fingerprint appended so far.
         CALLBACK_SCRIPT         = NEW_CALLBACK_SCRIPT;
         openXParameters         = newOpenXParameters;
      }
   }
}
