/*
 * Holds app-wide settings and shared lists in public static fields, plus stateless helpers for
 * streams, screen size, store links, toasts, dialogs and the image gallery. Init must run before
 * the lists are used, because it creates them, resets the counters, applies the Publish override
 * and builds the two server base URLs from the app path. Log reads DisableLog, so whether logging
 * is on depends on what Init left there. The remaining helpers share no state and can be called in
 * any order.
 */
package com.lib.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class Utils {   
	
	/**
	 * AdsIndex and CountEvent are both reset to zero on every Init call.
	 */
	public static int AdsIndex;
	public static int CountEvent;
	
	public static boolean ShowAds;
	
	public static String Version = "";
	public static String Message = "";
	public static int Status = 0;
	
	public static boolean IsLocalServer = false; 
	// Host (and port) of the local server that IsLocalServer points the app at
	public static String LocalServer = "192.168.1.38";
	public static boolean Publish = true;  
	public static boolean DisableAds = false;
	public static boolean DisableLog = false;
	public static String AppTitle = "";
	public static String SERVER_CONFIG = "";
	public static String SERVER_DATA = "";	
	public static String STARTAPP_APP = "";
	public static String APPNEXT_APP = "";
	public static String ADMOB_FULL = "";
	public static String ADMOB_BANNER = "";
	
	public static int MAX_COUNT_EVENT = 20;
	public static int ADMOB_FULL_ACTIVE = -1; 
	public static int STARTAPP_FULL_ACTIVE = -1;
	public static int APPNEXT_FULL_ACTIVE = -1;
	public static int ADMOB_BANNER_ACTIVE = -1;
	public static int STARTAPP_BANNER_ACTIVE = -1;
	
	public static ArrayList<MenuObject> MenuList;   
	public static ArrayList<BaseObject> ObjectList;
	public static ArrayList<CampaignObject> CampaignList;
	public static ArrayList<BaseBackendObject> BackendObjectList;
	
	/**
	 * Each call replaces all four lists with new empty ones, so items added before a repeat call
	 * are dropped. Until the first call the lists are null.
	 */
	public static void Init(String AppPath) {
		AdsIndex = 0;
		CountEvent = 0;
		
		MenuList = new ArrayList<MenuObject>();
		ObjectList = new ArrayList<BaseObject>();
		CampaignList = new ArrayList<CampaignObject>();
		BackendObjectList = new ArrayList<BaseBackendObject>();
		
		// When Publish is true, this overrides any earlier DisableAds and DisableLog values.
		if (Publish) {
			DisableAds = false;
			DisableLog = true;	 
		}

		SERVER_DATA = "http://data.appserver.example/" + AppPath;
		SERVER_CONFIG = "http://common.appserver.example/";
		
		// This block runs after the defaults are set, so a local server replaces both base URLs.
		// It never changes only one of them.
		if (IsLocalServer) {
			SERVER_DATA = "http://" + LocalServer + "/Tools/" + AppPath;
			SERVER_CONFIG = "http://" + LocalServer + "/Tools/Common/";
		}		
	} 
	
	/**
	 * Copies in 1024-byte chunks until end of stream; a read or write error is thrown to the
	 * caller. Neither stream is closed here, so the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException{
		    final int buffer_size = 1024;    	
	        byte[] bytes = new byte[buffer_size];
	        for (;;) {
	            int count = is.read(bytes, 0, buffer_size);
	            if (count == -1)
	                break;
	            os.write(bytes, 0, count);
	        }
	}
	
	/**
	 * Point holds width in x and height in y, in pixels.
	 */
	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    try {
	        display.getSize(size);
	    } catch (NoSuchMethodError err) {
	        size.x = display.getWidth();
	        size.y = display.getHeight();
	    }
	    return size;
	}	
	
	public static void Log(String Message) {
		// Output goes to standard output with a "# " prefix. Once Init has run with Publish true,
		// nothing is printed.
		if (!DisableLog) System.out.println("# " + Message);
	}
		
	public static void OpenStoreLink(Context mContext, String PackageName) {
		try {
		    // This first tries the store app's market scheme. When no activity handles it, the web
		    // store page is opened instead. If that also has no handler, the second
		    // ActivityNotFoundException reaches the caller.
		    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
		} 
		catch (ActivityNotFoundException anfe) {
		    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PackageName)));
		}		
	}
	 
	public static void ShowToast(final Activity activity, final String Message, final boolean Length) {
		try{
			// Posting to the UI thread lets callers use this from any thread. The catch covers
			// only the posting step, because the toast itself is built later inside run. A Length
			// of true gives LENGTH_LONG.
			activity.runOnUiThread(new Runnable() {
				public void run() { 
					Toast.makeText(activity, Message, Length ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			});
		}
		catch (Exception ex) {
			Log("ShowToast Exception: " + ex.getMessage());
		}
	}
	
	public static void ShowOkDialog(Context context, String Title, String Message) {
		// A null listener means the button only dismisses the dialog.
		new AlertDialog.Builder(context)
	    .setTitle(Title)
	    .setMessage(Message)
	    .setPositiveButton(android.R.string.yes, null)
	    .show();
	}
	
	/**
	 * With Cancelable false, the back key and outside taps do not close the dialog, so the button
	 * is the only way out.
	 */
	public static void ShowOkDialog(Context context, String Title, String Message, boolean Cancelable, DialogInterface.OnClickListener OkListener) {
		new AlertDialog.Builder(context)
		.setCancelable(Cancelable)
		.setTitle(Title)
		.setMessage(Message)
		.setPositiveButton(android.R.string.yes, OkListener)
		.show();
	}	
	
	public static void ShowOkCancelDialog(Context context, String Title, String Message, boolean Cancelable, DialogInterface.OnClickListener OkListener, DialogInterface.OnClickListener CancelListener) {
	    new AlertDialog.Builder(context)
	    .setCancelable(Cancelable)
	    .setTitle(Title)
	    .setMessage(Message)
	    .setPositiveButton(android.R.string.ok, OkListener)
	    .setNegativeButton(android.R.string.cancel, CancelListener)
	    .show();
	}
	
	/**
	 * Button1 is the positive button and Button2 the negative one. Each label is paired with the
	 * listener of the same number.
	 */
	public static void ShowCustomDialog(Context context, String Title, String Message, String Button1, String Button2, boolean Cancelable, DialogInterface.OnClickListener Button1Listener, DialogInterface.OnClickListener Button2Listener) {
	    new AlertDialog.Builder(context)
	    .setCancelable(Cancelable)
	    .setTitle(Title)
	    .setMessage(Message)
	    .setPositiveButton(Button1, Button1Listener)
	    .setNegativeButton(Button2, Button2Listener)
	    .show();
	}
	
	public static void AddImageToGallery(final String ImageFilePath, final Context context) {
		 // The row records the given file path under the MIME type image/png, whatever the file's
		 // real format. The time taken is the moment of the call in milliseconds.
		 ContentValues values = new ContentValues();

		 values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		 values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		 values.put(MediaStore.Images.ImageColumns.DATA, ImageFilePath);
		 
		 context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
    public static void Rate(Activity activity) {
    	long Time = System.currentTimeMillis();
    	// The timestamp is added as an extra query parameter after the package name. For package
    	// "a.b" at time 1000, the link ends in "details?id=a.b&time=1000".
    	String applicationPackageName = activity.getApplicationInfo().packageName + "&time=" + Time;
        try {
        	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationPackageName)));
        } 
        catch (ActivityNotFoundException anfe) {
        	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + applicationPackageName)));
        }
    } 
}
