/*
 * Fetches a list of banner entries from an XML feed and shows them in two popup windows: a header
 * strip with a Close button, over a scrolling list of rows. It logs one impression per banner
 * shown, and opens a banner's click link when its image or Install button is tapped. A caller sets
 * a zone id and either a trigger button or an anchor view, then calls one of the show methods.
 * Each show method attaches listeners or posts delayed work and ends up in checkDisplayAndLog,
 * which calls showEditorials and, when asked, logs impressions and starts a close timer.
 * showEditorials reuses a static cached list or runs GetEditoFromURL and blocks on it, then sizes
 * every widget from numbers that getScreenValues derives from screen class, density and
 * orientation. The cache and the display flags are static, so every instance in the process shares
 * them.
 */
package com.pelrodex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * It subclasses PopupWindow, but the shown methods never display the inherited window; all drawing
 * goes through the popUp and headerPopUp fields. Instance state is the layout tree, the HTTP
 * cookies and the size numbers computed for the current screen, while the cache and display flags
 * are static.
 */
public class A4GEditorial extends PopupWindow{

	/**
	 * Inserted into the feed URL and into every impression URL; if setZoneid was never called,
	 * string concatenation puts the text "null" into those queries.
	 */
	private String zoneid;
	/**
	 * Instance copy of the impression flag. The attach listeners set it just before passing it to
	 * checkDisplayAndLog, and it is true only when the static cache is empty, that is, when a
	 * fresh fetch is about to happen.
	 */
	private Boolean log = false;
	/**
	 * Set to "normal" by the view-based show methods and passed as the call argument to
	 * checkDisplayAndLog.
	 */
	private String callType;
	/**
	 * Becomes "button" once showA4gEditoOnClick wires a button; the Close handler tests it to
	 * decide whether to set displayedClick.
	 */
	private String callButton = "";
	/**
	 * Main window holding the ScrollView of banner rows; each successful show resizes it to
	 * screenWidth by screenHeight pixels.
	 */
	private PopupWindow popUp;
	/**
	 * Thin window holding the header text and the Close button, placed so that it covers the top
	 * edge of popUp.
	 */
	private PopupWindow headerPopUp;
	/**
	 * Created only when checkDisplayAndLog gets a non-zero endTime; when it finishes it dismisses
	 * both windows.
	 */
	private CountDownTimer countDownTimer;
	private static final String XML_SCRIPT = "edito-select.php";
	/**
	 * Button that showA4gEditoOnClick wires up; while it is null that method does nothing.
	 */
	private Button editoButton;
	/**
	 * Root vertical layout inside the ScrollView: first a spacer that clears the header strip,
	 * then the wrapper holding the banner table.
	 */
	private LinearLayout containerLayout;
	/**
	 * Attached to httpContext before each feed request, so cookies set by one fetch of this
	 * instance are sent with the next fetch of the same instance.
	 */
	private BasicCookieStore cookieStore = new BasicCookieStore();
	/**
	 * Context used only for feed requests; impression requests run without it and so without these
	 * cookies.
	 */
	private HttpContext httpContext = new BasicHttpContext();
	/**
	 * Horizontal wrapper that holds the banner table built in showEditorials.
	 */
	private LinearLayout imageAndTextLayout;
	/**
	 * Filled by GetEditoFromURL on its worker thread and read by showEditorials after get()
	 * returns. The copy-on-write list tolerates the write on one thread and the read on another;
	 * showEditorials clears it before every new fetch because the task only appends.
	 */
	private List<Map<String, String>> listEditos = new CopyOnWriteArrayList<Map<String, String>>();
	/**
	 * Integer ids of the rows most recently built; checkDisplayAndLog sends one impression request
	 * for each entry.
	 */
	private List<Integer> listBannerID = new ArrayList<Integer>();
	/**
	 * Vertical layout of headerPopUp. Index 0 holds the header text and index 1 the Close button,
	 * and checkDisplayAndLog relies on that order when it removes view 1.
	 */
	private LinearLayout headerPopLayout;
	/**
	 * Spacer added first to containerLayout with a top margin of headerSize, so the first banner
	 * row starts below the strip that headerPopUp covers.
	 */
	private LinearLayout separateTopLayout;
	/**
	 * Sole content of popUp; it is emptied and refilled only when there are banners to show.
	 */
	private ScrollView scroll;

	/*-------------------------------------------------------------------------------
	-----------------------------Layout sizes computed from the screen ----------------
	-------------------------------------------------------------------------------*/
	private int screenWidth;
	/**
	 * screenWidth and screenHeight are the popup bounds in pixels from getScreenSize. The fields
	 * that follow are set by getScreenValues, and any branch there that assigns nothing leaves
	 * them at their previous values, which are zero on a fresh instance.
	 */
	private int screenHeight;
	/**
	 * headerTitleSize is the header's text size, and headerSize is both the strip's height and the
	 * spacer's top margin in showEditorials.
	 */
	public int headerTitleSize;
	public int headerSize;
	/**
	 * Title text size and the fixed width of the title cell in each row.
	 */
	private int titleSize;
	private int titleWidth;
	/**
	 * Usually negative, which lifts the title cell upward within its row.
	 */
	private int titleMarginTop;
	/**
	 * Fixed size of each Install button, followed by its text size and its top and right margins.
	 */
	private int installWidth;
	private int installHeight;
	private int installTitleSize;
	private int installMarginTop;
	private int installMarginRight;
	/**
	 * Text size of the description, followed by the number of lines it is cut to.
	 */
	private int descTitleSize;
	private int descriptionLines;
	/**
	 * Set to minus titleWidth, which shifts the description cell left into the title's column so
	 * that, with its top margin, it sits under the title.
	 */
	private int descMarginLeft;
	private int descMarginTop;
	private int descMarginRight;
	/**
	 * Placement and size of the "FREE" badge cell; its left margin is negative so the badge is
	 * drawn back over the description and title area.
	 */
	private int freeMarginLeft;
	private int freeMarginTop;
	private int freeWidth;
	private int freeHeight;
	private int freeSize;
	/**
	 * Pixel width given to each description TextView; several branches derive it from the screen
	 * width minus the Install button and its margins.
	 */
	private int cropDescription;
	/**
	 * Text size and fixed size of the Close button in the header strip.
	 */
	public int cancelTitleSize;
	public int cancelWidth;
	public int cancelHeight;
	/**
	 * Bottom margin of each banner row; a negative value lets the following separator row overlap
	 * the row above it.
	 */
	private int elementMarginBottom;
	/**
	 * Anchor view for the view-based show methods; they do nothing while it is null, and each of
	 * them registers an attach listener on it.
	 */
	private View vue;
	/**
	 * Density bucket 1 to 5 from getScreenDensity, used as the second switch level in
	 * getScreenValues.
	 */
	public int density;
	/**
	 * Screen size class 1 to 4 from getScreenType; a layout size matching none of them leaves the
	 * previous value, zero at first, and then no branch applies.
	 */
	public int screenType;
	/**
	 * 1 when the display is narrower than it is tall, otherwise 2; this picks the portrait or
	 * landscape branch.
	 */
	public int screenOrientation;
	/**
	 * Display size converted from pixels to dp, truncated; most branches scale their sizes from
	 * one of these two numbers.
	 */
	public int screenWidthInDp;
	public int screenHeightInDp;
	/**
	 * Static flag set when any wired button is clicked; the button's attach listener re-shows the
	 * popup only after a click has happened.
	 */
	private static Boolean click = false;
	/**
	 * Static flag set by Close, by the close timer and by a detach in the start-and-end variant.
	 * While it is true, the view attach listeners no longer open the popup.
	 */
	private static Boolean displayed = false;
	/**
	 * Set by Close in button mode and cleared by each button click, so a reattached button
	 * re-shows the popup only if the user has not closed it since the last click.
	 */
	private static Boolean displayedClick = false;
	/**
	 * Process-wide cache of the last fetched banner list. While it is non-empty, showEditorials
	 * reuses it without a network request; Close empties it.
	 */
	private static List<Map<String, String>> persistentEditos = new CopyOnWriteArrayList<Map<String, String>>();

	public View getVue() {
		return vue;
	}

	/**
	 * Must be called before the view-based show methods and the show methods that take an explicit
	 * view, since all of them check vue first.
	 */
	public void setVue(View vue) {
		this.vue = vue;
	}

	/*-------------------------------------------------------------------------------
	-----------------------------A4G CONSTRUCTOR -----------------------------------
	-------------------------------------------------------------------------------*/
	public A4GEditorial(Context context){
		super(context);
		// Both windows and all layouts are created once per instance and reused on every show,
		// which is why showEditorials begins by emptying them.
		this.popUp = new PopupWindow(context);
		this.headerPopUp = new PopupWindow(context);
		this.containerLayout = new LinearLayout(context); containerLayout.setOrientation(LinearLayout.VERTICAL);
		this.imageAndTextLayout = new LinearLayout(context); imageAndTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		this.headerPopLayout = new LinearLayout(context); headerPopLayout.setOrientation(LinearLayout.VERTICAL);
		this.separateTopLayout = new LinearLayout(context); separateTopLayout.setOrientation(LinearLayout.VERTICAL);
		this.scroll = new ScrollView(context);

		// permitAll lifts StrictMode checks for the thread running the constructor, for the rest
		// of that thread's life. On that thread, showEditorials' network reads, such as the image
		// downloads in its loop, are then not reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	/**
	 * Must be called before showA4gEditoOnClick, which reads editoButton at the moment it runs.
	 */
	public void setButton(Button b){
		this.editoButton = b;
	}
	
	public Button getButton(){
		return editoButton;
	}
	
	/*-------------------------------------------------------------------------------
	---------------------------Construct the click URl --------------------------
	-------------------------------------------------------------------------------*/
	public void constructClickURL(String click, Context ctx){
		// Extra parameters are appended with '&', so the click URL from the feed is expected to
		// carry a query string already; for example "…?id=7" becomes "…?id=7&mac=…".
		String clickURL = click;
		// An empty string from getAndroidMAC leaves the URL without a mac parameter.
		if(!PelroDex.getAndroidMAC(ctx).equals("")) clickURL += "&mac="+PelroDex.getAndroidMAC(ctx);
		// The advertising id lookup may not run on the main thread, so it happens in an AsyncTask
		// that also opens the link afterwards; this method returns at once.
		GetGoogleAdvertisingId google = new GetGoogleAdvertisingId(ctx);
		google.execute(clickURL);
	}

	/*-------------------------------------------------------------------------------
	---------------------------Create a Button based on the button Type --------------------------
	-------------------------------------------------------------------------------*/
	public Button createButton(Context ctx, String type){
		// The label is bold. Only "Close" and "Install" get colours, and any other type string
		// yields a plain button with the default background.
		Button btn = new Button(ctx);
		SpannableString span = new SpannableString(type);
		span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), 0);
		btn.setText(span);
		if(type.equals("Close")){
			btn.setTextColor(Color.BLACK);
			btn.setBackgroundColor(Color.parseColor("#FF0040"));
		}
		else if(type.equals("Install")){
			btn.setTextColor(Color.WHITE);
			// Uses a rounded top-to-bottom gradient instead of a flat colour.
			btn.setBackgroundDrawable(createGradientLayout(0xFF04B404, 0xFF088A08, "corner"));
		}
		return btn;
	}

	/*-------------------------------------------------------------------------------
	---------------------------Create a Gradient based on 2 colors -------------------
	-------------------------------------------------------------------------------*/
	public GradientDrawable createGradientLayout(int colorStart, int colorEnd, String type){
		// Top-to-bottom gradient, starting at colorStart at the top and ending at colorEnd at the
		// bottom.
		GradientDrawable gradientlayout = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorStart, colorEnd});
		// Only the "corner" type rounds the corners, with a 6-pixel radius; showEditorials passes
		// "separate" for row backgrounds, which stay square.
		if(type.equals("corner")) gradientlayout.setCornerRadius(6);
		return gradientlayout;
	}

	/*-------------------------------------------------------------------------------
	---------------------------Get the Screen Size based on Tablet or phone ----------
	-------------------------------------------------------------------------------*/
	public void getScreenSize(Context ctx){
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		// Tablets get 75% of each side; phones get 85% of the width and 75% of the height. For
		// example, a 1080 by 1920 phone display gives 918 by 1440 pixels.
		boolean tablet = PelroDex.isTablet(ctx);
		if(tablet){
			screenWidth = display.getWidth() * 75 / 100;
			screenHeight = display.getHeight() * 75 / 100;
		}
		else{
			screenWidth = display.getWidth() * 85 / 100;
			screenHeight = display.getHeight() * 75 / 100;
		}
	}


	/*-------------------------------------------------------------------------------
	---------------------------Get the Screen Type ----------------------------------
	-------------------------------------------------------------------------------*/
	public void getScreenType(Context ctx){
		// Masks out the size bits of screenLayout. UNDEFINED or any class beyond these four
		// matches no branch and leaves screenType unchanged.
		if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			screenType = 1;
		} else if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			screenType = 2;
		} else if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
			screenType = 3;
		} else if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			screenType = 4;
		} 
	}

	public int ConvertPixelsToDp(float pixelValue, Context ctx){
		// Divides by the density scale and truncates; for example, 1080 pixels at scale 3.0 gives
		// 360 dp, and 1081 pixels also gives 360.
		return (int)(pixelValue / ctx.getResources().getDisplayMetrics().density);
	}

	/*-------------------------------------------------------------------------------
	---------------------------Get the Screen DP from Pixels ----------------------------------
	-------------------------------------------------------------------------------*/
	public void getScreenDP(Context ctx){
		// DisplayMetrics follows the current rotation, so width and height swap when the device
		// turns.
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		screenWidthInDp = ConvertPixelsToDp(dm.widthPixels,ctx);
		screenHeightInDp = ConvertPixelsToDp(dm.heightPixels,ctx);        
	}

	/*-------------------------------------------------------------------------------
	---------------------------Get the Screen Density ----------------------------------
	-------------------------------------------------------------------------------*/
	public void getScreenDensity(Context ctx){
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// The exact density constants map to buckets 1 to 5; any other dpi value falls to the
		// default case.
		switch(metrics.densityDpi){
		case DisplayMetrics.DENSITY_LOW:
			density = 1; //small
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			density = 2; //medium
			break;
		case DisplayMetrics.DENSITY_HIGH:
			density = 3; //high
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			density = 4; //extra-high
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			density = 5; //extra-extra-high
			break;
		default: // a density between these (420, 560 ...): the next one up, as resources are picked
			// Traced examples: 100 dpi gives 1, 213 gives 3 (below 240), 280 gives 4 (below 320),
			// and 400 or 640 gives 5, since neither is below 320.
			density = metrics.densityDpi < DisplayMetrics.DENSITY_LOW ? 1 : metrics.densityDpi < DisplayMetrics.DENSITY_MEDIUM ? 2 : metrics.densityDpi < DisplayMetrics.DENSITY_HIGH ? 3 : metrics.densityDpi < DisplayMetrics.DENSITY_XHIGH ? 4 : 5;
		}
	}

	/*-------------------------------------------------------------------------------
	---------------------------Get the Screen Orientation ----------------------------------
	-------------------------------------------------------------------------------*/
	public void getScreenOrientation(Context ctx){
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();  
		// A square display is not narrower than it is tall, so it takes the landscape value 2.
		if(display.getWidth() < display.getHeight()) screenOrientation = 1;
		else screenOrientation = 2;
	}

	/*-------------------------------------------------------------------------------
	--------------------------- Get the Screen Values --------------------------------------
	-------------------------------------------------------------------------------*/
	public void getScreenValues(Context ctx){

		// These four calls must come before the switch, which reads all four results. The
		// medium-density large and the small and medium-density extra-large branches also read
		// screenWidth and screenHeight, so getScreenSize must have run first, as showEditorials
		// ensures.
		getScreenType(ctx);
		getScreenDensity(ctx);
		getScreenOrientation(ctx);
		getScreenDP(ctx);

		// Three switch levels: size class, density bucket, orientation. In portrait most sizes are
		// fractions of screenHeightInDp and in landscape fractions of screenWidthInDp, so in both
		// cases they scale with the longer side. The results go to setTextSize as sp and to
		// LayoutParams as plain pixels.
		switch(screenType){
		case 1: // small screens
			switch(density){
			case 1: // small
				switch(screenOrientation){
				case 1: // portrait
					// Each value is the double product truncated by the cast; for a 320 dp high
					// display, 0.04 gives 12 and 0.05 gives 16.
					headerTitleSize = (int) (screenHeightInDp * 0.04);
					headerSize = (int) (screenHeightInDp * 0.05);
					titleSize = (int) (screenHeightInDp * 0.03);
					titleWidth = (int) (screenHeightInDp * 0.28);
					// The minus sign applies after truncation, so 320 dp times 0.01 gives -3.
					titleMarginTop = -(int) (screenHeightInDp * 0.01);
					cancelTitleSize = (int) (screenHeightInDp * 0.03);
					cancelWidth = (int) (screenHeightInDp * 0.12);
					cancelHeight = (int) (screenHeightInDp * 0.06);
					installWidth = (int) (screenHeightInDp * 0.12);
					installHeight = (int) (screenHeightInDp * 0.06);
					installTitleSize = (int) (screenHeightInDp * 0.03);
					installMarginTop = (int) (screenHeightInDp * 0.02);
					installMarginRight = (int) (screenHeightInDp * 0.06);
					descTitleSize = (int) (screenHeightInDp * 0.025);
					descriptionLines = 4;
					// Keeps the description cell aligned with the title column, whatever
					// titleWidth this branch computes.
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeightInDp * 0.03);
					descMarginRight = (int) (screenWidthInDp * 0.05);
					// Worked example for 240 by 320 dp: installWidth 38, descMarginRight 12,
					// installMarginRight 19 and the 0.55 share 132 sum to 201, leaving 39 for the
					// description.
					cropDescription = screenWidthInDp - ((int) (screenWidthInDp * 0.55) + installWidth + descMarginRight + installMarginRight);
					// Continuing the example, titleWidth is 89, so the badge's left margin is -(39
					// + 89) = -128.
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenHeightInDp * 0.11);
					freeWidth = (int) (screenHeightInDp * 0.05);
					freeHeight = (int) (screenHeightInDp * 0.2);
					freeSize = (int) (screenHeightInDp * 0.03);
					// A negative bottom margin pulls the separator row up into the banner row by
					// 17% of the long side.
					elementMarginBottom = - (int) (screenHeightInDp * 0.17);
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidthInDp * 0.04);
					headerSize = (int) (screenWidthInDp * 0.05);
					titleSize = (int) (screenWidthInDp * 0.03);
					titleWidth = (int) (screenWidthInDp * 0.28);
					titleMarginTop = -(int) (screenWidthInDp * 0.01);
					cancelTitleSize = (int) (screenWidthInDp * 0.03);
					cancelWidth = (int) (screenWidthInDp * 0.12);
					cancelHeight = (int) (screenWidthInDp * 0.06);
					installWidth = (int) (screenWidthInDp * 0.12);
					installHeight = (int) (screenWidthInDp * 0.06);
					installTitleSize = (int) (screenWidthInDp * 0.03);
					installMarginTop = (int) (screenWidthInDp * 0.02);
					installMarginRight = (int) (screenWidthInDp * 0.05);
					descTitleSize = (int) (screenWidthInDp * 0.025);
					descriptionLines = 4;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidthInDp * 0.03);
					descMarginRight = (int) (screenWidthInDp * 0.05);
					cropDescription = screenWidthInDp - ((int) (screenWidthInDp * 0.55) + installWidth + descMarginRight + installMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenWidthInDp * 0.11);
					freeWidth = (int) (screenWidthInDp * 0.05);
					freeHeight = (int) (screenWidthInDp * 0.2);
					freeSize = (int) (screenWidthInDp * 0.03);
					elementMarginBottom = -(int) (screenWidthInDp * 0.17);
					break;
				}
				break;
			case 2: // medium
				switch(screenOrientation){
				case 1: // portrait
					headerTitleSize = (int) (screenHeightInDp * 0.04);
					headerSize = (int) (screenHeightInDp * 0.08);
					titleSize = (int) (screenHeightInDp * 0.035);
					titleWidth = (int) (screenHeightInDp * 0.37);
					titleMarginTop = -(int) (screenHeightInDp * 0.03);
					cancelTitleSize = (int) (screenHeightInDp * 0.028);
					cancelWidth = (int) (screenHeightInDp * 0.2);
					cancelHeight = (int) (screenHeightInDp * 0.09);
					installWidth = (int) (screenHeightInDp * 0.18);
					installHeight = (int) (screenHeightInDp * 0.1);
					installTitleSize = (int) (screenHeightInDp * 0.03);
					installMarginTop = (int) (screenHeightInDp * 0.02);
					installMarginRight = (int) (screenHeightInDp * 0.06);
					descTitleSize = (int) (screenHeightInDp * 0.03);
					descriptionLines = 4;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeightInDp * 0.04);
					descMarginRight = (int) (screenWidthInDp * 0.05);
					cropDescription = screenWidthInDp - ((int) (screenWidthInDp * 0.45) + installWidth + descMarginRight + installMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenHeightInDp * 0.2);
					freeWidth = (int) (screenHeightInDp * 0.07);
					freeHeight = (int) (screenHeightInDp * 0.2);
					freeSize = (int) (screenHeightInDp * 0.03);
					elementMarginBottom = -(int) (screenHeightInDp * 0.15);
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidthInDp * 0.04);
					headerSize = (int) (screenWidthInDp * 0.08);
					titleSize = (int) (screenWidthInDp * 0.035);
					titleWidth = (int) (screenWidthInDp * 0.37);
					titleMarginTop = - (int) (screenWidthInDp * 0.03);
					cancelTitleSize = (int) (screenWidthInDp * 0.028);
					cancelWidth = (int) (screenWidthInDp * 0.2);
					cancelHeight = (int) (screenWidthInDp * 0.09);
					installWidth = (int) (screenWidthInDp * 0.18);
					installHeight = (int) (screenWidthInDp * 0.1);
					installTitleSize = (int) (screenWidthInDp * 0.03);
					installMarginTop = (int) (screenWidthInDp * 0.02);
					installMarginRight = (int) (screenWidthInDp * 0.06);
					descTitleSize = (int) (screenWidthInDp * 0.03);
					descriptionLines = 4;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidthInDp * 0.04);
					descMarginRight = (int) (screenWidthInDp * 0.05);
					cropDescription = screenWidthInDp - ((int) (screenWidthInDp * 0.45) + installWidth + descMarginRight + installMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenWidthInDp * 0.2);
					freeWidth = (int) (screenWidthInDp * 0.07);
					freeHeight = (int) (screenWidthInDp * 0.2);
					freeSize = (int) (screenWidthInDp * 0.03);
					elementMarginBottom = -(int) (screenWidthInDp * 0.15);
					break;
				}
				break;
			// On small screens the high-density numbers repeat the medium-density ones exactly.
			case 3: // high
				switch(screenOrientation){
				case 1: // portrait
					headerTitleSize = (int) (screenHeightInDp * 0.04);
					headerSize = (int) (screenHeightInDp * 0.08);
					titleSize = (int) (screenHeightInDp * 0.035);
					titleWidth = (int) (screenHeightInDp * 0.37);
					titleMarginTop = -(int) (screenHeightInDp * 0.03);
					cancelTitleSize = (int) (screenHeightInDp * 0.028);
					cancelWidth = (int) (screenHeightInDp * 0.2);
					cancelHeight = (int) (screenHeightInDp * 0.09);
					installWidth = (int) (screenHeightInDp * 0.18);
					installHeight = (int) (screenHeightInDp * 0.1);
					installTitleSize = (int) (screenHeightInDp * 0.03);
					installMarginTop = (int) (screenHeightInDp * 0.02);
					installMarginRight = (int) (screenHeightInDp * 0.06);
					descTitleSize = (int) (screenHeightInDp * 0.03);
					descriptionLines = 4;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeightInDp * 0.04);
					descMarginRight = (int) (screenWidthInDp * 0.05);
					cropDescription = screenWidthInDp - ((int) (screenWidthInDp * 0.45) + installWidth + descMarginRight + installMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenHeightInDp * 0.2);
					freeWidth = (int) (screenHeightInDp * 0.07);
					freeHeight = (int) (screenHeightInDp * 0.2);
					freeSize = (int) (screenHeightInDp * 0.03);
					elementMarginBottom = -(int) (screenHeightInDp * 0.15);
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidthInDp * 0.04);
					headerSize = (int) (screenWidthInDp * 0.08);
					titleSize = (int) (screenWidthInDp * 0.035);
					titleWidth = (int) (screenWidthInDp * 0.37);
					titleMarginTop = - (int) (screenWidthInDp * 0.03);
					cancelTitleSize = (int) (screenWidthInDp * 0.028);
					cancelWidth = (int) (screenWidthInDp * 0.2);
					cancelHeight = (int) (screenWidthInDp * 0.09);
					installWidth = (int) (screenWidthInDp * 0.18);
					installHeight = (int) (screenWidthInDp * 0.1);
					installTitleSize = (int) (screenWidthInDp * 0.03);
					installMarginTop = (int) (screenWidthInDp * 0.02);
					installMarginRight = (int) (screenWidthInDp * 0.06);
					descTitleSize = (int) (screenWidthInDp * 0.03);
					descriptionLines = 4;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidthInDp * 0.04);
					descMarginRight = (int) (screenWidthInDp * 0.05);
					cropDescription = screenWidthInDp - ((int) (screenWidthInDp * 0.45) + installWidth + descMarginRight + installMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenWidthInDp * 0.2);
					freeWidth = (int) (screenWidthInDp * 0.07);
					freeHeight = (int) (screenWidthInDp * 0.2);
					freeSize = (int) (screenWidthInDp * 0.03);
					elementMarginBottom = -(int) (screenWidthInDp * 0.15);
					break;
				}
				break;
			// Empty branches assign nothing, so the fields keep whatever the previous call or the
			// defaults left.
			case 4: // extra-high
				switch(screenOrientation){
				case 1: // portrait
					break;
				case 2: //landscape
					break;
				}
				break;
			case 5: // extra-extra-high
				switch(screenOrientation){
				case 1: // portrait
					break;
				case 2: //landscape
					break;
				}
				break;
			}
			break;

		// Normal screens fill every density bucket, so these branches cover most common phones.
		case 2: // normal screens
			switch(density){
			case 1: // small
				switch(screenOrientation){
				case 1: // portrait
					// Descriptions here stay at four lines, and the 0.55 share is held back from
					// the description width.
					headerTitleSize = (int) (screenHeightInDp * 0.03);
					headerSize = (int) (screenHeightInDp * 0.04);
					titleSize = (int) (screenHeightInDp * 0.02);
					titleWidth = (int) (screenHeightInDp * 0.2);
					titleMarginTop = - (int) (screenHeightInDp * 0.01);
					cancelTitleSize = (int) (screenHeightInDp * 0.02);
					cancelWidth = (int) (screenHeightInDp * 0.08);
					cancelHeight = (int) (screenHeightInDp * 0.04);
					installWidth = (int) (screenHeightInDp * 0.08);
					installHeight = (int) (screenHeightInDp * 0.04);
					installTitleSize = (int) (screenHeightInDp * 0.02);
					installMarginTop = (int) (screenHeightInDp * 0.02);
					installMarginRight = (int) (screenHeightInDp * 0.05);
					descTitleSize = (int) (screenHeightInDp * 0.017);
					descriptionLines = 4;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeightInDp * 0.02);
					descMarginRight = (int) (screenWidthInDp * 0.05);
					cropDescription = screenWidthInDp - ((int) (screenWidthInDp * 0.55) + installWidth + descMarginRight + installMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenHeightInDp * 0.11);
					freeWidth = (int) (screenHeightInDp * 0.035);
					freeHeight = (int) (screenHeightInDp * 0.2);
					freeSize = (int) (screenHeightInDp * 0.02);
					elementMarginBottom = -(int) (screenHeightInDp * 0.17);
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidthInDp * 0.03);
					headerSize = (int) (screenWidthInDp * 0.04);
					titleSize = (int) (screenWidthInDp * 0.02);
					titleWidth = (int) (screenWidthInDp * 0.22);
					titleMarginTop = -(int) (screenWidthInDp * 0.01);
					cancelTitleSize = (int) (screenWidthInDp * 0.02);
					cancelWidth = (int) (screenWidthInDp * 0.08);
					cancelHeight = (int) (screenWidthInDp * 0.04);
					installWidth = (int) (screenWidthInDp * 0.08);
					installHeight = (int) (screenWidthInDp * 0.04);
					installTitleSize = (int) (screenWidthInDp * 0.02);
					installMarginTop = (int) (screenWidthInDp * 0.02);
					installMarginRight = (int) (screenWidthInDp * 0.05);
					descTitleSize = (int) (screenWidthInDp * 0.017);
					descriptionLines = 4;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidthInDp * 0.02);
					descMarginRight = (int) (screenWidthInDp * 0.05);
					// The landscape variant holds back 0.47 of the width rather than 0.55, giving
					// the description more room.
					cropDescription = screenWidthInDp - ((int) (screenWidthInDp * 0.47) + installWidth + descMarginRight + installMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenWidthInDp * 0.11);
					freeWidth = (int) (screenWidthInDp * 0.035);
					freeHeight = (int) (screenWidthInDp * 0.2);
					freeSize = (int) (screenWidthInDp * 0.02);
					elementMarginBottom = -(int) (screenWidthInDp * 0.17);
					break;
				}
				break;
			case 2: // medium
				switch(screenOrientation){
				case 1: // portrait
					// Worked example for a 320 by 480 dp portrait display: headerSize = 480 × 0.06
					// = 28, titleWidth = 115 and installWidth = 57.
					headerTitleSize = (int) (screenHeightInDp * 0.03);
					headerSize = (int) (screenHeightInDp * 0.06);
					titleSize = (int) (screenHeightInDp * 0.025);
					titleWidth = (int) (screenHeightInDp * 0.24);
					titleMarginTop = - (int) (screenHeightInDp * 0.014);
					cancelTitleSize = (int) (screenHeightInDp * 0.022);
					cancelWidth = (int) (screenHeightInDp * 0.12);
					cancelHeight = (int) (screenHeightInDp * 0.057);
					installWidth = (int) (screenHeightInDp * 0.12);
					installHeight = (int) (screenHeightInDp * 0.06);
					installTitleSize = (int) (screenHeightInDp * 0.02);
					installMarginTop = (int) (screenHeightInDp * 0.02);
					installMarginRight = (int) (screenHeightInDp * 0.03);
					descTitleSize = (int) (screenHeightInDp * 0.02);
					descriptionLines = 4;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeightInDp * 0.03);
					descMarginRight = (int) (screenWidthInDp * 0.05);
					// Same example: 320 - (128 + 57 + 16 + 14) = 105 for the description width, so
					// freeMarginLeft is -(105 + 115) = -220.
					cropDescription = screenWidthInDp - ((int) (screenWidthInDp * 0.4) + installWidth + descMarginRight + installMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenHeightInDp * 0.11);
					freeWidth = (int) (screenHeightInDp * 0.05);
					freeHeight = (int) (screenHeightInDp * 0.2);
					freeSize = (int) (screenHeightInDp * 0.02);
					elementMarginBottom = -(int) (screenHeightInDp * 0.17);
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidthInDp * 0.03);
					headerSize = (int) (screenWidthInDp * 0.06);
					titleSize = (int) (screenWidthInDp * 0.025);
					titleWidth = (int) (screenWidthInDp * 0.26);
					titleMarginTop = -(int) (screenWidthInDp * 0.014);
					cancelTitleSize = (int) (screenWidthInDp * 0.022);
					cancelWidth = (int) (screenWidthInDp * 0.12);
					cancelHeight = (int) (screenWidthInDp * 0.057);
					installWidth = (int) (screenWidthInDp * 0.12);
					installHeight = (int) (screenWidthInDp * 0.06);
					installTitleSize = (int) (screenWidthInDp * 0.02);
					installMarginTop = (int) (screenWidthInDp * 0.02);
					installMarginRight = (int) (screenWidthInDp * 0.035);
					descTitleSize = (int) (screenWidthInDp * 0.02);
					descriptionLines = 4;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidthInDp * 0.03);
					descMarginRight = (int) (screenWidthInDp * 0.05);
					cropDescription = screenWidthInDp - ((int) (screenWidthInDp * 0.3) + installWidth + descMarginRight + installMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenWidthInDp * 0.11);
					freeWidth = (int) (screenWidthInDp * 0.05);
					freeHeight = (int) (screenWidthInDp * 0.2);
					freeSize = (int) (screenWidthInDp * 0.02);
					elementMarginBottom = -(int) (screenWidthInDp * 0.17);
					break;
				}
				break;
			case 3: // high
				switch(screenOrientation){
				case 1: // portrait
					headerTitleSize = (int) (screenHeightInDp * 0.025);
					headerSize = (int) (screenHeightInDp * 0.07);
					titleSize = (int) (screenHeightInDp * 0.015);
					titleWidth = (int) (screenHeightInDp * 0.28);
					titleMarginTop = -(int) (screenHeightInDp * 0.025);
					cancelTitleSize = (int) (screenHeightInDp * 0.02);
					cancelWidth = (int) (screenHeightInDp * 0.2);
					cancelHeight = (int) (screenHeightInDp * 0.077);
					installWidth = (int) (screenHeightInDp * 0.15);
					installHeight = (int) (screenHeightInDp * 0.07);
					installTitleSize = (int) (screenHeightInDp * 0.015);
					installMarginTop = (int) (screenHeightInDp * 0.02);
					installMarginRight = (int) (screenHeightInDp * 0.02);
					descTitleSize = (int) (screenHeightInDp * 0.013);
					// High density cuts the description to three lines.
					descriptionLines = 3;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeightInDp * 0.03);
					descMarginRight = (int) (screenWidthInDp * 0.06);
					// No fractional share is held back here, only the Install button and the two
					// margins.
					cropDescription = screenWidthInDp - (installWidth + descMarginRight + installMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenHeightInDp * 0.09);
					freeWidth = (int) (screenHeightInDp * 0.06);
					freeHeight = (int) (screenHeightInDp * 0.2);
					freeSize = (int) (screenHeightInDp * 0.015);
					elementMarginBottom = -(int) (screenHeightInDp * 0.17);
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidthInDp * 0.025);
					headerSize = (int) (screenWidthInDp * 0.07);
					titleSize = (int) (screenWidthInDp * 0.015);
					titleWidth = (int) (screenWidthInDp * 0.34);
					titleMarginTop = -(int) (screenWidthInDp * 0.025);
					cancelTitleSize = (int) (screenWidthInDp * 0.02);
					cancelWidth = (int) (screenWidthInDp * 0.2);
					cancelHeight = (int) (screenWidthInDp * 0.077);
					installWidth = (int) (screenWidthInDp * 0.15);
					installHeight = (int) (screenWidthInDp * 0.07);
					installTitleSize = (int) (screenWidthInDp * 0.015);
					installMarginTop = (int) (screenWidthInDp * 0.02);
					installMarginRight = (int) (screenWidthInDp * 0.04);
					descTitleSize = (int) (screenWidthInDp * 0.013);
					descriptionLines = 3;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidthInDp * 0.03);
					descMarginRight = (int) (screenWidthInDp * 0.08);
					// In landscape only the Install width is subtracted, so the description takes
					// nearly the whole width.
					cropDescription = screenWidthInDp - installWidth;
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenWidthInDp * 0.09);
					freeWidth = (int) (screenWidthInDp * 0.06);
					freeHeight = (int) (screenWidthInDp * 0.2);
					freeSize = (int) (screenWidthInDp * 0.015);
					elementMarginBottom = -(int) (screenWidthInDp * 0.17);
					break;
				}
				break;
			case 4: // extra-high
				switch(screenOrientation){
				case 1: // portrait
					headerTitleSize = (int) (screenHeightInDp * 0.03);
					headerSize = (int) (screenHeightInDp * 0.1);
					titleSize = (int) (screenHeightInDp * 0.015);
					titleWidth = (int) (screenHeightInDp * 0.33);
					titleMarginTop = -(int) (screenHeightInDp * 0.025);
					cancelTitleSize = (int) (screenHeightInDp * 0.02);
					cancelWidth = (int) (screenHeightInDp * 0.2);
					cancelHeight = (int) (screenHeightInDp * 0.1);
					installWidth = (int) (screenHeightInDp * 0.17);
					installHeight = (int) (screenHeightInDp * 0.09);
					installTitleSize = (int) (screenHeightInDp * 0.015);
					installMarginTop = (int) (screenHeightInDp * 0.02);
					installMarginRight = (int) (screenHeightInDp * 0.05);
					descTitleSize = (int) (screenHeightInDp * 0.013);
					// Extra-high density cuts descriptions to two lines.
					descriptionLines = 2;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeightInDp * 0.04);
					descMarginRight = (int) (screenWidthInDp * 0.1);
					// The description is given the full dp width, so freeMarginLeft becomes
					// -(width + titleWidth).
					cropDescription = screenWidthInDp;
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenHeightInDp * 0.08);
					freeWidth = (int) (screenHeightInDp * 0.05);
					freeHeight = (int) (screenHeightInDp * 0.2);
					freeSize = (int) (screenHeightInDp * 0.01);
					elementMarginBottom = -(int) (screenHeightInDp * 0.17);
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidthInDp * 0.03);
					headerSize = (int) (screenWidthInDp * 0.1);
					titleSize = (int) (screenWidthInDp * 0.015);
					titleWidth = (int) (screenWidthInDp * 0.35);
					titleMarginTop = -(int) (screenWidthInDp * 0.025);
					cancelTitleSize = (int) (screenWidthInDp * 0.02);
					cancelWidth = (int) (screenWidthInDp * 0.2);
					cancelHeight = (int) (screenWidthInDp * 0.1);
					installWidth = (int) (screenWidthInDp * 0.17);
					installHeight = (int) (screenWidthInDp * 0.09);
					installTitleSize = (int) (screenWidthInDp * 0.015);
					installMarginTop = (int) (screenWidthInDp * 0.02);
					installMarginRight = (int) (screenWidthInDp * 0.05);
					descTitleSize = (int) (screenWidthInDp * 0.013);
					descriptionLines = 2;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidthInDp * 0.04);
					descMarginRight = (int) (screenWidthInDp * 0.08);
					// Adding the margins and button width makes the description wider than the
					// screen width in dp.
					cropDescription = screenWidthInDp + installMarginRight + installWidth + descMarginRight;
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenWidthInDp * 0.08);
					freeWidth = (int) (screenWidthInDp * 0.05);
					freeHeight = (int) (screenWidthInDp * 0.2);
					freeSize = (int) (screenWidthInDp * 0.01);
					elementMarginBottom = -(int) (screenWidthInDp * 0.17);
					break;
				}
				break;
			case 5: // extra-extra-high
				switch(screenOrientation){
				case 1: // portrait
					headerTitleSize = (int) (screenHeightInDp * 0.03);
					headerSize = (int) (screenHeightInDp * 0.15);
					titleSize = (int) (screenHeightInDp * 0.015);
					titleWidth = (int) (screenHeightInDp * 0.35);
					titleMarginTop = -(int) (screenHeightInDp * 0.028);
					cancelTitleSize = (int) (screenHeightInDp * 0.02);
					cancelWidth = (int) (screenHeightInDp * 0.25);
					cancelHeight = (int) (screenHeightInDp * 0.12);
					installWidth = (int) (screenHeightInDp * 0.17);
					installHeight = (int) (screenHeightInDp * 0.09);
					installTitleSize = (int) (screenHeightInDp * 0.015);
					installMarginTop = (int) (screenHeightInDp * 0.02);
					installMarginRight = (int) (screenHeightInDp * 0.05);
					descTitleSize = (int) (screenHeightInDp * 0.01);
					descriptionLines = 2;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeightInDp * 0.05);
					descMarginRight = (int) (screenWidthInDp * 0.1);
					// This branch uses the height, the longer side in portrait; for 360 by 640 dp,
					// installMarginRight is 32 and the width becomes 672.
					cropDescription = screenHeightInDp + installMarginRight;
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenHeightInDp * 0.08);
					freeWidth = (int) (screenHeightInDp * 0.07);
					freeHeight = (int) (screenHeightInDp * 0.2);
					freeSize = (int) (screenHeightInDp * 0.01);
					elementMarginBottom = -(int) (screenHeightInDp * 0.15);
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidthInDp * 0.025);
					headerSize = (int) (screenWidthInDp * 0.12);
					titleSize = (int) (screenWidthInDp * 0.015);
					titleWidth = (int) (screenWidthInDp * 0.4);
					titleMarginTop = -(int) (screenWidthInDp * 0.028);
					cancelTitleSize = (int) (screenWidthInDp * 0.02);
					cancelWidth = (int) (screenWidthInDp * 0.22);
					cancelHeight = (int) (screenWidthInDp * 0.11);
					installWidth = (int) (screenWidthInDp * 0.17);
					installHeight = (int) (screenWidthInDp * 0.09);
					installTitleSize = (int) (screenWidthInDp * 0.015);
					installMarginTop = (int) (screenWidthInDp * 0.02);
					installMarginRight = (int) (screenWidthInDp * 0.05);
					descTitleSize = (int) (screenWidthInDp * 0.01);
					descriptionLines = 2;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidthInDp * 0.04);
					descMarginRight = (int) (screenWidthInDp * 0.1);
					// For 640 dp wide: 640 + (192 + 32 + 108 + 64) = 1036.
					cropDescription = screenWidthInDp + ((int) (screenWidthInDp * 0.3) + installMarginRight + installWidth + descMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenWidthInDp * 0.08);
					freeWidth = (int) (screenWidthInDp * 0.07);
					freeHeight = (int) (screenWidthInDp * 0.2);
					freeSize = (int) (screenWidthInDp * 0.01);
					elementMarginBottom = -(int) (screenWidthInDp * 0.15);
					break;
				}
				break;
			}
			break;

		// Large screens fill only the medium and high density buckets.
		case 3: // large screens
			switch(density){
			case 1: // small
				switch(screenOrientation){
				case 1: // portrait
					break;
				case 2: //landscape
					break;
				}
				break;
			case 2: // medium
				switch(screenOrientation){
				case 1: // portrait
					// This branch scales from screenHeight and screenWidth, the pixel bounds from
					// getScreenSize, rather than the dp sizes.
					headerTitleSize = (int) (screenHeight * 0.03);
					headerSize = (int) (screenHeight * 0.05);
					titleSize = (int) (screenHeight * 0.02);
					titleWidth = (int) (screenHeight * 0.18);
					titleMarginTop = -(int) (screenHeight * 0.015);
					cancelTitleSize = (int) (screenHeight * 0.02);
					cancelWidth = (int) (screenHeight * 0.1);
					cancelHeight = (int) (screenHeight * 0.05);
					installWidth = (int) (screenHeight * 0.1);
					installHeight = (int) (screenHeight * 0.05);
					installTitleSize = (int) (screenHeight * 0.02);
					installMarginTop = (int) (screenHeight * 0.015);
					installMarginRight = (int) (screenHeight * 0.03);
					descTitleSize = (int) (screenHeight * 0.015);
					descriptionLines = 3;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeight * 0.03);
					descMarginRight = (int) (screenWidth * 0.09);
					cropDescription = screenWidth - ((int) (screenWidth * 0.18) + installMarginRight + installWidth + descMarginRight);
					// In these pixel-based branches the badge margin also subtracts
					// descMarginRight.
					freeMarginLeft = -(cropDescription + titleWidth + descMarginRight);
					freeMarginTop = (int) (screenHeight * 0.08);
					freeWidth = (int) (screenHeight * 0.04);
					freeHeight = (int) (screenHeight * 0.02);
					freeSize = (int) (screenHeight * 0.015);
					// Zero bottom margin: rows and separators do not overlap here.
					elementMarginBottom = 0;
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidth * 0.03);
					headerSize = (int) (screenWidth * 0.05);
					titleSize = (int) (screenWidth * 0.02);
					titleWidth = (int) (screenWidth * 0.18);
					// This landscape value alone is taken from the height, not the width.
					titleMarginTop = -(int) (screenHeight * 0.015);
					cancelTitleSize = (int) (screenWidth * 0.02);
					cancelWidth = (int) (screenWidth * 0.1);
					cancelHeight = (int) (screenWidth * 0.05);
					installWidth = (int) (screenWidth * 0.1);
					installHeight = (int) (screenWidth * 0.05);
					installTitleSize = (int) (screenWidth * 0.02);
					installMarginTop = (int) (screenWidth * 0.015);
					installMarginRight = (int) (screenWidth * 0.03);
					descTitleSize = (int) (screenWidth * 0.015);
					descriptionLines = 3;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidth * 0.03);
					descMarginRight = (int) (screenWidth * 0.06);
					cropDescription = screenWidth - ((int) (screenWidth * 0.1) + installMarginRight + installWidth + descMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth + descMarginRight);
					freeMarginTop = (int) (screenWidth * 0.07);
					freeWidth = (int) (screenWidth * 0.04);
					freeHeight = (int) (screenWidth * 0.02);
					freeSize = (int) (screenWidth * 0.015);
					elementMarginBottom = 0;
					break;
				}
				break;
			case 3: // high
				switch(screenOrientation){
				case 1: // portrait
					// Back to dp-based sizes for high-density large screens.
					headerTitleSize = (int) (screenHeightInDp * 0.02);
					headerSize = (int) (screenHeightInDp * 0.05);
					titleSize = (int) (screenHeightInDp * 0.015);
					titleWidth = (int) (screenHeightInDp * 0.27);
					titleMarginTop = -(int) (screenHeightInDp * 0.012);
					cancelTitleSize = (int) (screenHeightInDp * 0.015);
					cancelWidth = (int) (screenHeightInDp * 0.1);
					cancelHeight = (int) (screenHeightInDp * 0.055);
					installWidth = (int) (screenHeightInDp * 0.1);
					installHeight = (int) (screenHeightInDp * 0.05);
					installTitleSize = (int) (screenHeightInDp * 0.01);
					installMarginTop = (int) (screenHeightInDp * 0.015);
					installMarginRight = (int) (screenHeightInDp * 0.03);
					descTitleSize = (int) (screenHeightInDp * 0.01);
					descriptionLines = 2;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeightInDp * 0.03);
					descMarginRight = (int) (screenWidthInDp * 0.15);
					// Subtracts the Install button and both margins from the dp width, with no
					// extra share held back.
					cropDescription = screenWidthInDp - (installMarginRight + installWidth + descMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenHeightInDp * 0.06);
					freeWidth = (int) (screenHeightInDp * 0.04);
					freeHeight = (int) (screenHeightInDp * 0.02);
					freeSize = (int) (screenHeightInDp * 0.01);
					elementMarginBottom = -(int) (screenHeightInDp * 0.01);
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidthInDp * 0.02);
					headerSize = (int) (screenWidthInDp * 0.05);
					titleSize = (int) (screenWidthInDp * 0.015);
					titleWidth = (int) (screenWidthInDp * 0.32);
					// As in the medium landscape branch, the title lift follows the height.
					titleMarginTop = -(int) (screenHeightInDp * 0.015);
					cancelTitleSize = (int) (screenWidthInDp * 0.015);
					cancelWidth = (int) (screenWidthInDp * 0.1);
					cancelHeight = (int) (screenWidthInDp * 0.055);
					installWidth = (int) (screenWidthInDp * 0.1);
					installHeight = (int) (screenWidthInDp * 0.05);
					installTitleSize = (int) (screenWidthInDp * 0.01);
					installMarginTop = (int) (screenWidthInDp * 0.015);
					installMarginRight = (int) (screenWidthInDp * 0.03);
					descTitleSize = (int) (screenWidthInDp * 0.01);
					descriptionLines = 2;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidthInDp * 0.03);
					descMarginRight = (int) (screenWidthInDp * 0.15);
					// Landscape leaves out installMarginRight from the subtraction.
					cropDescription = screenWidthInDp - (installWidth + descMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenWidthInDp * 0.06);
					freeWidth = (int) (screenWidthInDp * 0.04);
					freeHeight = (int) (screenWidthInDp * 0.02);
					freeSize = (int) (screenWidthInDp * 0.01);
					elementMarginBottom = -(int) (screenWidthInDp * 0.01);
					break;
				}
				break;
			case 4: // extra-high
				switch(screenOrientation){
				case 1: // portrait
					break;
				case 2: //landscape
					break;
				}
				break;
			case 5: // extra-extra-high
				switch(screenOrientation){
				case 1: // portrait
					break;
				case 2: //landscape
					break;
				}
				break;
			}
			break;

		// Extra-large screens fill only the low and medium density buckets, both using pixel
		// bounds.
		case 4: // extra-large screens
			switch(density){
			case 1: // small
				switch(screenOrientation){
				case 1: // portrait
					headerTitleSize = (int) (screenHeight * 0.03);
					headerSize = (int) (screenHeight * 0.04);
					titleSize = (int) (screenHeight * 0.03);
					titleWidth = (int) (screenHeight * 0.2);
					titleMarginTop = -(int) (screenHeight * 0.01);
					cancelTitleSize = (int) (screenHeight * 0.02);
					cancelWidth = (int) (screenHeight * 0.07);
					cancelHeight = (int) (screenHeight * 0.04);
					installWidth = (int) (screenHeight * 0.1);
					installHeight = (int) (screenHeight * 0.045);
					installTitleSize = (int) (screenHeight * 0.02);
					installMarginTop = (int) (screenHeight * 0.015);
					installMarginRight = (int) (screenHeight * 0.02);
					descTitleSize = (int) (screenHeight * 0.02);
					descriptionLines = 2;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeight * 0.03);
					descMarginRight = (int) (screenWidth * 0.06);
					// Example with 1200 by 1920 pixel bounds: 1200 - (180 + 38 + 192 + 72) = 718,
					// so freeMarginLeft is -(718 + 384) = -1102.
					cropDescription = screenWidth - ((int) (screenWidth * 0.15) + installMarginRight + installWidth + descMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenHeight * 0.08);
					freeWidth = (int) (screenHeight * 0.04);
					freeHeight = (int) (screenHeight * 0.02);
					freeSize = (int) (screenHeight * 0.02);
					elementMarginBottom = 0;
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidth * 0.03);
					headerSize = (int) (screenWidth * 0.04);
					titleSize = (int) (screenWidth * 0.03);
					titleWidth = (int) (screenWidth * 0.24);
					titleMarginTop = -(int) (screenWidth * 0.01);
					cancelTitleSize = (int) (screenWidth * 0.02);
					cancelWidth = (int) (screenWidth * 0.07);
					cancelHeight = (int) (screenWidth * 0.035);
					installWidth = (int) (screenWidth * 0.1);
					installHeight = (int) (screenWidth * 0.045);
					installTitleSize = (int) (screenWidth * 0.02);
					installMarginTop = (int) (screenWidth * 0.015);
					installMarginRight = (int) (screenWidth * 0.02);
					descTitleSize = (int) (screenWidth * 0.02);
					descriptionLines = 2;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidth * 0.03);
					descMarginRight = (int) (screenWidth * 0.08);
					cropDescription = screenWidth - ((int) (screenWidth * 0.1) + installMarginRight + installWidth + descMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth);
					freeMarginTop = (int) (screenWidth * 0.07);
					freeWidth = (int) (screenWidth * 0.035);
					freeHeight = (int) (screenWidth * 0.02);
					freeSize = (int) (screenWidth * 0.02);
					elementMarginBottom = 0;
					break;
				}
				break;
			case 2: // medium
				switch(screenOrientation){
				case 1: // portrait
					headerTitleSize = (int) (screenHeight * 0.03);
					headerSize = (int) (screenHeight * 0.05);
					titleSize = (int) (screenHeight * 0.02);
					titleWidth = (int) (screenHeight * 0.15);
					titleMarginTop = -(int) (screenHeight * 0.01);
					cancelTitleSize = (int) (screenHeight * 0.015);
					cancelWidth = (int) (screenHeight * 0.07);
					cancelHeight = (int) (screenHeight * 0.04);
					installWidth = (int) (screenHeight * 0.1);
					installHeight = (int) (screenHeight * 0.045);
					installTitleSize = (int) (screenHeight * 0.02);
					installMarginTop = (int) (screenHeight * 0.015);
					installMarginRight = (int) (screenHeight * 0.02);
					descTitleSize = (int) (screenHeight * 0.012);
					descriptionLines = 2;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenHeight * 0.03);
					descMarginRight = (int) (screenWidth * 0.06);
					cropDescription = screenWidth - ((int) (screenWidth * 0.13) + installMarginRight + installWidth + descMarginRight);
					// As for large medium density, the badge margin also subtracts
					// descMarginRight.
					freeMarginLeft = -(cropDescription + titleWidth + descMarginRight);
					freeMarginTop = (int) (screenHeight * 0.06);
					freeWidth = (int) (screenHeight * 0.03);
					freeHeight = (int) (screenHeight * 0.02);
					freeSize = (int) (screenHeight * 0.012);
					elementMarginBottom = 0;
					break;
				case 2: //landscape
					headerTitleSize = (int) (screenWidth * 0.03);
					headerSize = (int) (screenWidth * 0.05);
					titleSize = (int) (screenWidth * 0.02);
					titleWidth = (int) (screenWidth * 0.15);
					titleMarginTop = -(int) (screenWidth * 0.01);
					cancelTitleSize = (int) (screenWidth * 0.015);
					cancelWidth = (int) (screenWidth * 0.07);
					cancelHeight = (int) (screenWidth * 0.04);
					installWidth = (int) (screenWidth * 0.1);
					installHeight = (int) (screenWidth * 0.045);
					installTitleSize = (int) (screenWidth * 0.02);
					installMarginTop = (int) (screenWidth * 0.015);
					installMarginRight = (int) (screenWidth * 0.02);
					descTitleSize = (int) (screenWidth * 0.012);
					descriptionLines = 2;
					descMarginLeft = -titleWidth;
					descMarginTop = (int) (screenWidth * 0.03);
					descMarginRight = (int) (screenWidth * 0.08);
					cropDescription = screenWidth - ((int) (screenWidth * 0.08) + installMarginRight + installWidth + descMarginRight);
					freeMarginLeft = -(cropDescription + titleWidth + descMarginRight);
					freeMarginTop = (int) (screenWidth * 0.06);
					freeWidth = (int) (screenWidth * 0.03);
					freeHeight = (int) (screenWidth * 0.02);
					freeSize = (int) (screenWidth * 0.012);
					elementMarginBottom = 0;
					break;
				}
				break;
			// High and denser extra-large screens assign nothing and keep earlier values.
			case 3: // high
				switch(screenOrientation){
				case 1: // portrait
					break;
				case 2: //landscape
					break;
				}
				break;
			case 4: // extra-high
				switch(screenOrientation){
				case 1: // portrait
					break;
				case 2: //landscape
					break;
				}
				break;
			case 5: // extra-extra-high
				switch(screenOrientation){
				case 1: // portrait
					break;
				case 2: //landscape
					break;
				}
				break;
			}
			break;
		}
	}

	/*-------------------------------------------------------------------------------
	------------------------ Building method for displaying the editorial popups -------------
	-------------------------------------------------------------------------------*/
	/** This method is used to build up the editorial container */
	public void showEditorials(Context context, View v, String call){
		
		// Repeated calls, from checkDisplayAndLog's retry loop or from reattaching views, would
		// otherwise stack old rows. listEditos must be empty before a fetch because
		// GetEditoFromURL only appends to it.
		imageAndTextLayout.removeAllViews(); containerLayout.removeAllViews();
		headerPopLayout.removeAllViews(); this.listEditos.clear();
		List<Map<String, String>> ads = null;

		// A non-empty cache means an earlier call already fetched, so the retry loop and later
		// shows reuse it without another request.
		if(persistentEditos.size() != 0){
			ads = persistentEditos;
		}
		else{
			String androidOS;
			boolean tablet = PelroDex.isTablet(context);
			// The os parameter distinguishes tablets from phones, based on PelroDex.isTablet.
			if(tablet) androidOS = "AndroidTablet";
			else androidOS = "android";
			// The query carries the zone id, a limit, the type, the os tag and the value of
			// PelroDex.getAndroidVersion.
			String editoURL = "http://ads.publisher.example/www/delivery/" + XML_SCRIPT + "?zoneid=" + this.getZoneid() + "&limit=15&type=xml&os=" + androidOS + "&osver=" + PelroDex.getAndroidVersion();
			// The connection type is added, lower-cased, only when networkConnection returns a
			// non-empty string.
			if(!PelroDex.networkConnection(context).equals("")){
				editoURL += "&conntype=" +  PelroDex.networkConnection(context).toLowerCase();
			}

			// An AsyncTask instance can run only once, so each fetch creates a new one.
			GetEditoFromURL editos = new GetEditoFromURL();
			editos.execute(editoURL);
			// get() blocks this thread until doInBackground returns, making the fetch synchronous
			// here. Interruption or a task failure is printed, and the code goes on with whatever
			// listEditos holds.
			try {editos.get(); } catch (InterruptedException e1) { e1.printStackTrace(); } catch (ExecutionException e1) { e1.printStackTrace(); }
			// A copy is needed because the next call clears listEditos; sharing the list would
			// empty the cache along with it.
			persistentEditos = new CopyOnWriteArrayList<Map<String, String>>(listEditos);
			ads = listEditos;
		}
		
		// An empty list builds no rows and shows no window in this call, but the content views
		// below are still set.
		if(ads.size() != 0){
			// Pixel bounds first, then the size table, which reads them in some branches.
			this.getScreenSize(context);
			this.getScreenValues(context);

			LinearLayout.LayoutParams separateLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// The spacer's top margin equals the header height, so the first row starts below the
			// strip.
			separateLayoutParams.setMargins(0,this.headerSize,0,0);
			separateTopLayout.setLayoutParams(separateLayoutParams);
			containerLayout.addView(separateTopLayout);

			/*****************************HEADER****************************************/
			TextView header = new TextView(context);
			SpannableString spanHeader = new SpannableString("Free Games for your Phone");
			spanHeader.setSpan(new StyleSpan(Typeface.BOLD), 0, spanHeader.length(), 0);
			header.setBackgroundColor(Color.parseColor("#FF0040"));
			header.setText(spanHeader);
			header.setTextColor(Color.WHITE);
			// setTextSize with a plain number is read as sp, so the dp-derived number becomes a
			// scaled text size.
			header.setTextSize(this.headerTitleSize);
			headerPopLayout.addView(header);

			/*****************************CLOSE BUTTON****************************************/
			Button close = createButton(context, "Close"); close.setTextSize(this.cancelTitleSize);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// A left margin of screenWidth minus cancelWidth pushes the button to the right edge,
			// and the negative top margin lifts it by its own height onto the header text line.
			// For example, 918 - 57 = 861.
			buttonParams.setMargins(this.screenWidth- this.cancelWidth,-this.cancelHeight,0,0); buttonParams.width = this.cancelWidth; buttonParams.height = this.cancelHeight;
			close.setLayoutParams(buttonParams);
			headerPopLayout.addView(close);
			// Close dismisses both windows and empties the cache, so the next show fetches and
			// logs again. Setting displayed stops the attach listeners from reopening the popup.
			close.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					popUp.dismiss();
					headerPopUp.dismiss();
					persistentEditos.clear();
					displayed = true;
					if(callButton.equals("button")) displayedClick = true;
				}
			});

			// Centred on the anchor's window; the update call that follows resets the offset to
			// 0,0 and sets the size.
			popUp.showAtLocation(v, Gravity.CENTER, 1, 16);
			popUp.update(0, 0, screenWidth, screenHeight);

			headerPopUp.showAtLocation(v, Gravity.CENTER, 0, screenHeight);
			// Aligns the strip's top with popUp's top. For screenHeight 1440 and headerSize 28,
			// the offset is -(720 - 14) = -706, so the strip spans from centre - 720 to centre -
			// 692.
			headerPopUp.update(0, -(screenHeight/2-this.headerSize/2), screenWidth, this.headerSize);

			// Each banner adds two rows to this table: the content row and a thin separator row.
			TableLayout elementLayout = new TableLayout(context);

			// These LayoutParams objects are shared by every row built in the loop, so one change
			// to them affects all rows at once.
			TableLayout.LayoutParams elementRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			elementRowParams.setMargins(0, 0, 0, this.elementMarginBottom);

			// Install buttons get a fixed pixel size, and their top and right margins come from
			// the size table.
			TableRow.LayoutParams installButtonParams = new TableRow.LayoutParams(this.installWidth, this.installHeight);
			installButtonParams.setMargins(0,this.installMarginTop,this.installMarginRight,0);

			TableRow.LayoutParams titleParams = new TableRow.LayoutParams(this.titleWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The title cell gets a fixed 5-pixel left gap and the branch's usually negative top
			// margin.
			titleParams.setMargins(5,this.titleMarginTop,0,0);

			TableRow.LayoutParams descParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			descParams.setMargins(this.descMarginLeft,this.descMarginTop,this.descMarginRight,0);

			TableRow.LayoutParams freeParams = new TableRow.LayoutParams(this.freeWidth, this.freeHeight);
			freeParams.setMargins(this.freeMarginLeft,this.freeMarginTop,0,0);

			// Cleared so that the impression ids match only the rows built by this call, including
			// when the cached list is reused.
			this.listBannerID.clear();

			for(final Map<String, String> item:ads){
				String bannerID = item.get("bannerid");
				// The bannerid text must be a decimal integer; otherwise parseInt throws
				// NumberFormatException out of showEditorials.
				this.listBannerID.add(Integer.parseInt(bannerID));

				TableRow imageRow = new TableRow(context);
				TableRow descRow = new TableRow(context);
				TableRow freeRow = new TableRow(context);
				freeRow.setLayoutParams(freeParams);
				TableRow separateRow = new TableRow(context);
				descRow.setLayoutParams(descParams);

				TextView separateTitle = new TextView(context);
				// The separator row's only child gives it a height of 4 pixels.
				separateTitle.setHeight(4);

				Button install = createButton(context, "Install"); install.setTextSize(this.installTitleSize);

				TextView freeText = new TextView(context);
				SpannableString freeSpan = new SpannableString("FREE"); freeSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, freeSpan.length(), 0);
				freeText.setText(freeSpan); freeText.setTextColor(Color.WHITE); freeText.setTextSize(this.freeSize);
				freeText.setBackgroundDrawable(createGradientLayout(0xFFFE2E2E, 0xFFDF0101, "corner"));

				TextView title = new TextView(context); title.setTextSize(this.titleSize); title.setTextColor(Color.parseColor("#DF013A"));
				SpannableString spanTitle = new SpannableString(item.get("title")); spanTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, spanTitle.length(), 0);
				title.setText(spanTitle);

				TextView description = new TextView(context);
				// The width comes from cropDescription and the text is cut to descriptionLines
				// lines, so longer descriptions are clipped.
				description.setWidth(this.cropDescription); description.setLines(this.descriptionLines); description.setTextColor(Color.parseColor("#424242"));
				String stringDescription = item.get("description");
				description.setText(stringDescription); description.setTextSize(this.descTitleSize);

				ImageView image = new ImageView(context);
				InputStream is = null;
				// Each image is downloaded on the calling thread, one banner after another, before
				// the windows get their content. The cast expects getContent to return a stream,
				// and a failed fetch leaves is null.
				try {is = (InputStream) new URL(item.get("image")).getContent();} catch (MalformedURLException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
				Bitmap bm = BitmapFactory.decodeStream(is);
				if (is != null) try {is.close();} catch (IOException e) { e.printStackTrace(); }
				image.setImageBitmap(bm);

				imageRow.setLayoutParams(elementRowParams);
				imageRow.addView(image);
				imageRow.addView(title);
				descRow.addView(description);
				// The description sits in its own TableRow nested inside the content row, so
				// descParams' negative left margin can place it under the title.
				imageRow.addView(descRow);
				imageRow.addView(install);
				freeRow.addView(freeText);
				imageRow.addView(freeRow);
				imageRow.setBackgroundDrawable(createGradientLayout(0xffeeeeee, 0xffcccccc, "separate"));
				separateRow.setBackgroundColor(0xFFEEEEEE);
				separateRow.addView(separateTitle);
				elementLayout.addView(imageRow);
				elementLayout.addView(separateRow);

				// item is final, so each listener keeps the click URL of its own banner.
				image.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						constructClickURL(item.get("click"), context);}
				});

				install.setLayoutParams(installButtonParams);
				title.setLayoutParams(titleParams);

				// The Install button opens the same click URL as the image.
				install.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						constructClickURL(item.get("click"), context);
					}
				});
			}

			// Fades the table from transparent to opaque over 5000 ms, slowing towards the end.
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(5000);

			// false lets each child animation keep its own interpolator.
			AnimationSet animation = new AnimationSet(false);
			animation.addAnimation(fadeIn);
			// setAnimation only attaches the animation, which runs when the table is first drawn.
			elementLayout.setAnimation(animation);

			imageAndTextLayout.addView(elementLayout);
			containerLayout.addView(imageAndTextLayout);
			// A ScrollView accepts only one direct child, so the old container must be removed
			// before it is added again.
			scroll.removeAllViews();
			scroll.addView(containerLayout);
		}
	
		containerLayout.setBackgroundColor(Color.WHITE);
		scroll.setBackgroundColor(Color.WHITE);
		// The content views are set last, after the showAtLocation calls above; a window that was
		// already showing gets its new content here.
		popUp.setContentView(scroll);
		headerPopUp.setContentView(headerPopLayout);
	}


	/*-------------------------------------------------------------------------------
	------------------------Check display and log the pixel ----------------------
	-------------------------------------------------------------------------------*/
	public void checkDisplayAndLog(Context context, View v, Boolean log, String call, long interval, int endTime){

		// Calls showEditorials up to three times while neither window is showing and stops as soon
		// as either shows. With an empty feed, each pass fetches again, since the cache stays
		// empty.
		int i = 0;
		while((!popUp.isShowing() && !headerPopUp.isShowing()) && i != 3){
			this.showEditorials(context, v, call); i++;}

		// Impressions are logged only when both windows are showing and the caller asked for
		// logging.
		if(log && popUp.isShowing() && headerPopUp.isShowing()){
			if(endTime != 0){
				// Removes index 1, the Close button, so a timed popup can be closed only by the
				// timer or by a detach.
				headerPopLayout.removeViewAt(1);
				// The timer runs for endTime ms with ticks every interval ms; for example, 10000
				// and 1000 dismiss the popup after ten seconds.
				countDownTimer = new MyCountDownTimer(endTime, interval);
				countDownTimer.start();
			}

			// One GET request per listed id; ids [12, 40] send two requests.
			for(Integer bannID:this.listBannerID){
				String impressionURL = "http://ads.publisher.example/www/delivery/lg.php?bannerid=" + bannID +"&zoneid="+ this.getZoneid();
				// Each request needs its own task, since an AsyncTask runs only once.
				LogImpression lg = new LogImpression(); lg.execute(impressionURL);
			}
		}
	}

	/*-------------------------------------------------------------------------------
	------------------------ Shows the editorial when the button is clicked ---------------------
	-------------------------------------------------------------------------------*/
	@SuppressLint("NewApi")
	public void showA4gEditoOnClick(final Context context){
		if(this.editoButton != null){
			// Marks button mode, which the Close handler checks.
			this.callButton = "button";
			// setOnClickListener replaces any click listener the button already had.
			editoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A click always re-arms the button flags and always logs, anchoring the
					// windows to the button itself.
					click = true;
					displayedClick = false;
					checkDisplayAndLog(context, v, true, callButton, 0, 0);}
			});

			// The attach listener is added only at or above this SDK level; below it the button
			// just responds to clicks.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				editoButton.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){

					@Override
					public void onViewDetachedFromWindow(View v) {
						// Dismissing on detach keeps the windows from staying on screen after the
						// button leaves its window.
						popUp.dismiss(); headerPopUp.dismiss();
					}

					@Override
					public void onViewAttachedToWindow(View v) {
						// Reshows after reattachment only if the button was clicked and not closed
						// since; logging happens only when the cache is empty, so a reattach with
						// a cached list does not log twice.
						if(click && !displayedClick){
							if(persistentEditos.size() == 0) log = true;
							else log = false;
							checkDisplayAndLog(context, v, log, callButton, 0, 0);
						}
					}

				});
			}
		}
	}

	/*-------------------------------------------------------------------------------
	------------------------ Shows the editorial after a start delay once the view is attached ---------------------
	-------------------------------------------------------------------------------*/
	@SuppressLint("NewApi")
	public void showA4GEditoWithStartTime(final Context ctx, final int startTime){

		// Each call adds another attach listener to vue, so calling it twice doubles the work done
		// on attach.
		if(vue != null)
		{
			this.callType = "normal";
			vue.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){

				@Override
				public void onViewDetachedFromWindow(View v) {
					popUp.dismiss(); headerPopUp.dismiss();
				}

				@Override
				public void onViewAttachedToWindow(final View v) {
					// Once displayed is set, later attaches do nothing.
					if(!displayed){
						if(persistentEditos.size() == 0) log = true;
						else log = false;
						// The Handler binds to the thread running the attach callback, and the
						// delayed run happens on that thread.
						Handler handler = new Handler();
						// startTime is a delay in ms, and the attached view becomes the anchor.
						handler.postDelayed(new Runnable() {
							@Override public void run(){
								checkDisplayAndLog(ctx, v, log, callType, 0, 0);}
						}, startTime);
					}
				}

			});
		}
	}


	/*-------------------------------------------------------------------------------
	------------------------ Same as above, closing the editorial after endTime ---------------------
	-------------------------------------------------------------------------------*/
	@SuppressLint("NewApi")
	public void showA4GEditoWithStartAndEndTime(final Context ctx, final int startTime, final int endTime){

		if(vue != null)
		{
			this.callType = "normal"; final long interval = 1000;
			vue.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){

				@Override
				public void onViewDetachedFromWindow(View v) {
					// Unlike the other variants, a detach here also sets displayed, so the popup
					// does not come back on a later attach.
					popUp.dismiss(); headerPopUp.dismiss(); displayed = true;
				}

				@Override
				public void onViewAttachedToWindow(final View v) {
					if(!displayed){
						if(persistentEditos.size() == 0) log = true;
						else log = false;
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override public void run(){
								// Passes the one-second tick interval and endTime; an endTime of
								// zero starts no timer.
								checkDisplayAndLog(ctx, v, log, callType, interval, endTime);}
						}, startTime);
					}
				}

			});
		}
	}

	/*-------------------------------------------------------------------------------
	------------------------ Shows the editorial when the view is attached ---------------------
	-------------------------------------------------------------------------------*/
	@SuppressLint("NewApi")
	public void showA4GEdito(final Context ctx){

		if(vue != null)
		{
			this.callType = "normal";
			vue.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){

				@Override
				public void onViewDetachedFromWindow(View v) {
					popUp.dismiss(); headerPopUp.dismiss();
				}

				@Override
				public void onViewAttachedToWindow(final View v) {
					// Same rules as the delayed variant, but the popup is shown as soon as the
					// view attaches.
					if(!displayed){
						if(persistentEditos.size() == 0) log = true;
						else log = false;
						checkDisplayAndLog(ctx, v, log, callType, 0, 0);
					}
				}

			});
		}
	}

	/*-------------------------------------------------------------------------------
	------------------------ Called for Unity Build ---------------------
	-------------------------------------------------------------------------------*/
	public void showA4GEditoUnity(final Context ctx, final View v){
		// vue must be set even though the windows anchor to v.
		if(vue != null){
			this.callType = "normal";

			// Logs only when the cache is empty, so a repeated call with cached banners does not
			// log again.
			if(persistentEditos.size() == 0) log = true;
			else log = false;
			checkDisplayAndLog(ctx, v, log, callType, 0, 0);
		}
	}

	/*-------------------------------------------------------------------------------
	------------------------ Called for Unity Build With Start Time Option ---------------------
	-------------------------------------------------------------------------------*/
	public void showA4GEditoUnityWithStartTime(final Context ctx, final View v, final int startTime){
		if(vue != null){
			this.callType = "normal";
			// new Handler() binds to the calling thread, which must have a Looper, or the
			// constructor throws.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override public void run(){
					// This variant always asks for logging, whatever the cache holds.
					checkDisplayAndLog(ctx, v, true, callType, 0, 0);}
			}, startTime);
		}	
	}

	/*-------------------------------------------------------------------------------
	------------------------ Called for Unity Build With End Time Option ---------------------
	-------------------------------------------------------------------------------*/
	public void showA4GEditoUnityWithStartAndEndTime(final Context ctx, final View v, final int startTime, final int endTime){
		if(vue != null){
			this.callType = "normal"; final long interval = 1000;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override public void run(){
					// Same as the start-time variant, also passing the interval and endTime for
					// the close timer.
					checkDisplayAndLog(ctx, v, true, callType, interval, endTime);}
			}, startTime);
		}	
	}

	/*-------------------------------------------------------------------------------
	-----------------------------Count-Down Timer that closes this Editorial ---------------------
	-------------------------------------------------------------------------------*/
	private class MyCountDownTimer extends CountDownTimer {

		/**
		 * millisInFuture is the full display time and interval the tick period, both in ms.
		 */
		public MyCountDownTimer(long millisInFuture, long interval) {
			super(millisInFuture, interval);
		}

		@Override
		public void onFinish() {
			// Finishing also sets displayed, so the view attach listeners will not reopen the
			// popup.
			popUp.dismiss(); headerPopUp.dismiss(); displayed = true;
		}

		/**
		 * Ticks need no action; only the end matters.
		 */
		@Override
		public void onTick(long millisUntilFinished) {}
	}

	/*-------------------------------------------------------------------------------
	--------------------------- CLASS for fetching and parsing the editorial XML ---------------------
	-------------------------------------------------------------------------------*/
	private class GetEditoFromURL extends AsyncTask<String, String, List<Map<String, String>>>{

		@Override
		protected List<Map<String, String>> doInBackground(String... params) {

			InputStream stream = null;
			try{

				// A new parser factory is created for each fetch.
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				try {
					// With this feature on, the parser rejects any input containing a DOCTYPE
					// declaration; a parser without the feature throws, and parsing then goes
					// ahead without it.
					docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				DefaultHttpClient httpclient = new DefaultHttpClient();
				// Redirect chains that revisit a URL are followed instead of failing.
				httpclient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
				// Binding the instance's cookie store here makes cookies persist across this
				// instance's fetches.
				httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				HttpGet get = new HttpGet(params[0]);
				HttpResponse response = httpclient.execute(get, httpContext);
				HttpEntity entity = response.getEntity();

				// The stream is closed in the finally block, whether or not parsing succeeds.
				stream = entity.getContent();
				Document doc = docBuilder.parse(stream);
				// normalize merges adjacent text nodes, so item(0) of a field below holds its
				// whole text.
				doc.getDocumentElement().normalize();

				// Finds banner elements at any depth in the document, in document order.
				NodeList listOfBanners = doc.getElementsByTagName("banner");

				for (int i = 0; i < listOfBanners.getLength(); i++) {
					try {
						// Each field is the trimmed text of the first child node of the first
						// matching descendant, so field order inside a banner does not matter.
						Element banner = (Element) listOfBanners.item(i);

						NodeList titleList = banner.getElementsByTagName("title");
						Element titleElement = (Element) titleList.item(0);
						NodeList textTitleList = titleElement.getChildNodes();
						// A missing tag or an empty element makes item(0) return null, and an
						// element as first child gives a null value. Either way a
						// NullPointerException is thrown and caught below.
						String title = textTitleList.item(0).getNodeValue().trim();

						NodeList descList = banner.getElementsByTagName("description");
						Element descElement = (Element) descList.item(0);
						NodeList textDescList = descElement.getChildNodes();
						String description = textDescList.item(0).getNodeValue().trim();

						NodeList imageList = banner.getElementsByTagName("image");
						Element imageElement = (Element) imageList.item(0);
						NodeList textImageList = imageElement.getChildNodes();
						String image = textImageList.item(0).getNodeValue().trim();

						NodeList clickList = banner.getElementsByTagName("clickURL");
						Element clickElement = (Element) clickList.item(0);
						NodeList textClickList = clickElement.getChildNodes();
						String click = textClickList.item(0).getNodeValue().trim();

						NodeList bannerList = banner.getElementsByTagName("bannerid");
						Element bannerElement = (Element) bannerList.item(0);
						NodeList textBannerList = bannerElement.getChildNodes();
						String bannerID = textBannerList.item(0).getNodeValue().trim();

						// Appends straight to the outer listEditos, which showEditorials reads
						// after get() returns.
						listEditos.add(createMap(bannerID, title, description, image, click));
					} catch (NullPointerException e) {
						// a banner lacking an element or its text is skipped, the next ones still count
						e.printStackTrace();
					}
				}
				
			}catch (SAXParseException err) {
				// A malformed document fails in parse, before the loop, so no banners are added.
				System.out.println("** Parsing error, line " + err.getLineNumber () + ", uri " + err.getSystemId ());
				System.out.println(" " + err.getMessage ());

			}catch (SAXException e) {
				// Prints the wrapped cause when there is one, otherwise the SAXException itself.
				Exception x = e.getException ();
				((x == null) ? e : x).printStackTrace ();

			}catch (Throwable t) {
				// Network and other failures also end here, leaving listEditos empty or partly
				// filled.
				t.printStackTrace ();
			}finally {
				if (stream != null) try { stream.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			// Returns the shared field; showEditorials reads the field, not this return value.
			return listEditos;
		}

	}

	/*-------------------------------------------------------------------------------
	------------------------Class for logging the impression pixel -------------------
	-------------------------------------------------------------------------------*/
	private class LogImpression extends AsyncTask<String, String,  String>{

		@Override
		protected String doInBackground(String... params) {

			try{
				// A fresh client per request, without the instance's cookie context.
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpGet  httpget = new HttpGet(params[0]);
				HttpResponse response  = httpclient.execute(httpget);
				HttpEntity entity  = response.getEntity();
				InputStream is  = entity.getContent();
				// The body is closed unread; only the request itself matters, and the task's
				// result is always null.
				is.close();

			} catch (MalformedURLException e) { e.printStackTrace();} catch (IOException e) { e.printStackTrace(); }
			return null;
		}
	}

	/*-------------------------------------------------------------------------------
	---------------------------Class to get the Advertising Id and open the click URL --------------------------
	-------------------------------------------------------------------------------*/
	private class GetGoogleAdvertisingId extends AsyncTask<String, String, Pair>{

		/**
		 * Kept so that onPostExecute can start the view activity from the same context.
		 */
		private Context ctx;
		public GetGoogleAdvertisingId(Context context){
			this.ctx = context;
		}

		@Override
		protected Pair doInBackground(String... params) {

			AdvertisingIdClient.Info adInfo = null;

			try {
				// This call may not run on the main thread. IOException and Play services being
				// unavailable are swallowed silently, and every failure leaves adInfo null.
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.ctx);
			} catch (IOException e) {
			} catch (GooglePlayServicesNotAvailableException e) {
			}catch (IllegalStateException e) {
				e.printStackTrace ();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace ();
			}

			// A null id means the link opens without the fingerprint parameter.
			String adId = adInfo != null ? adInfo.getId() : null;
			Pair p = new Pair(); p.click = params[0]; p.advertisingId = adId;

			return p;
		}

		@Override
		protected void onPostExecute(Pair result) {

			// With an id, "…&mac=…" becomes "…&mac=…&fingerprint=<id>"; without one, the URL goes
			// out unchanged.
			String click = result.advertisingId != null ? result.click + "&fingerprint="+result.advertisingId : result.click;
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(click));
			// NEW_TASK is needed because ctx may not be an Activity, and starting an activity from
			// another kind of context requires it.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.ctx.startActivity(myIntent);
		}
	}

	/**
	 * Carries the click URL and the advertising id from doInBackground to onPostExecute.
	 */
	public class Pair
	{
		public String click;
		public String advertisingId;
	}

	
	/*-------------------------------------------------------------------------------
	---------------------------MAP Storage for Banner Details --------------------------
	-------------------------------------------------------------------------------*/
	public Map<String, String> createMap(String bannerID, String title, String description, String image, String click){
		// These keys are the ones showEditorials reads; "click" holds the text of the feed's
		// clickURL element.
		Map<String, String> bann = new HashMap<String, String>();
		bann.put("bannerid", bannerID); bann.put("title", title);bann.put("description", description);
		bann.put("image", image); bann.put("click", click);
		return bann;
	}

	/*-------------------------------------------------------------------------------
	 -----------------------------ZONEID GETTER/SETTER------------------------
	 -------------------------------------------------------------------------------*/
	public String getZoneid() { return zoneid; }
	/**
	 * Must be called before any show method, because the zone id is read when the feed and
	 * impression URLs are built.
	 */
	public void setZoneid(String zoneid) { this.zoneid = zoneid; }

}
