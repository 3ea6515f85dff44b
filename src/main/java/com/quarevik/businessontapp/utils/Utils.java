package com.quarevik.businessontapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.view.Display;
import android.widget.ImageView;

import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;

/**
 * Common functions we use throughout the Robin applications
 * 
 * 
 */
public class Utils {

	public static final String BG_BITMAP = "bgBitmap";


    public static void onResume(Activity act){
        // This is the reverse of Dlog: Google Analytics is only told about activity starts outside
        // development mode. Pair every onResume call with onPause.
        if(!RobinApp.isDevelopement()) {
            GoogleAnalytics.getInstance(act).reportActivityStart(act);
        }
    }

    public static void onPause(Activity act){
        if(!RobinApp.isDevelopement()) {
            GoogleAnalytics.getInstance(act).reportActivityStop(act);
        }
    }
	
	public static String cleanUpText(String ret) {
		if (ret == null) {
			return "";
		} else {
			try {
				// The string is encoded as ISO-8859-1 and decoded with the platform default
				// charset. Characters outside Latin-1 become '?'. Any failure returns "".
				ret = new String(ret.getBytes("ISO-8859-1"));
				ret = Html.fromHtml(ret).toString();
				return ret;
			} catch (Exception e) {
				return "";
			}
		}
	}

	public static String cleanUpTextHtml(String s) {
		String ret = "";
		try {
			// This is the same conversion without HTML stripping. A null input throws inside the
			// try, so it also returns "".
			ret = new String(s.getBytes("ISO-8859-1"));
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	/**
	 * Are we currently connected to the internet or not?
	 *
	 * @param act
	 *            the context referencing the calling object
	 * @return true if connected to the internet, false otherwise.
	 */
	public static boolean isNetworkAvailable(Context act) {
		ConnectivityManager connectivityManager = (ConnectivityManager) act
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		// An active network that is still connecting or is blocked does not count.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Get the number of pixels for a given size in points.
	 * 
	 * @return the number of pixels in the device for a given point value
	 */
	public static int pointsToPixels(int points, Context ctx) {
		Resources r = ctx.getResources();
		float scale = r.getDisplayMetrics().density;
		// The + 0.5f rounds to the nearest pixel, e.g. 7 points at density 1.5 gives 10.5 + 0.5,
		// which becomes 11.
		return (int) (points * scale + 0.5f);
	}

	/**
	 * Saves the background from an image view, and stores it in the intent
	 */
	public static void setBackgroundForIntent(ImageView bg, Intent intent) {
		try {
			// This only works for a BitmapDrawable. Any other drawable or failure leaves the
			// intent unchanged.
			Bitmap bmp = ((BitmapDrawable) bg.getDrawable()).getBitmap();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// For PNG the quality value is ignored, because the format is lossless.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			intent.putExtra(BG_BITMAP, byteArray);
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the background from a bitmap, and stores it in the intent
	 */
	public static void setBitmapToIntent(Bitmap bg, Intent intent) {
		try {
			if (bg != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bg.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();

				intent.putExtra(BG_BITMAP, byteArray);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns an int value for the icon size
	 */
	public static int getUserIconSize(Activity act) {
		Display display = act.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		double weight = 0.33;

		// For example, width 1080 × 0.33 = 356.4, which becomes 356.
		return (int) (width * weight);
	}

	/**
	 * Gets the date from the long timestamp and returns a string
	 * 
	 * @return Date as a string
	 */
	public static String getDate(long timeStamp) {
		String dateString = "";
		try {
			// This uses the default locale and time zone, e.g. 0 gives "01/01/1970" in UTC.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"MM/dd/yyyy");
			Date netDate = (new Date(timeStamp));
			dateString = sdf.format(netDate);
		} catch (Exception ex) {
		}
		return dateString;
	}

	/**
	 * Gets the bitmap object from the intent to use in the application
	 */
	public static Bitmap getBackgroundFromIntent(Intent intent) {
		Bitmap bgBmp = null;
		// A missing extra gives null, which throws below and is caught. Bytes that cannot be
		// decoded also leave the result null.
		byte[] byteArray = intent.getByteArrayExtra(BG_BITMAP);
		try {
			bgBmp = BitmapFactory.decodeByteArray(byteArray, 0,
					byteArray.length);
		} catch (Exception e) {
		}
		return bgBmp;
	}

	/**
	 * Used for fade-in fade-out animations. Should be a float from 0.0f -> 1.0f
	 */
	public static float interpolateValue(float startValue, float endValue,
			float fraction) {
		// This is not clamped. For example, from 0.2 to 1.0 at fraction 0.5 gives 0.6.
		return startValue + (endValue - startValue) * fraction;
	}

	/**
	 * Gets the time difference from a long.
	 */
	public static String getTimeDifferance(long longTime) {
		// The input is in milliseconds. Negative, future or under-a-minute times keep this text.
		String timeDif = "Just moments ago";
		
		if(longTime >= 0){
			long currentTime = Calendar.getInstance().getTimeInMillis();
			long minutes = ((currentTime - longTime) / 1000) / 60;
			
			long hours = minutes / 60;
			long days = hours / 24;
			
			// Only the largest unit is shown, truncated, e.g. 90 minutes gives "1 HOURS AGO".
			if(days > 0){
				timeDif = days + " DAYS AGO";
			}
			else if(hours > 0){
				timeDif = hours + " HOURS AGO";
			}
			else if(minutes > 0){
				timeDif = minutes + " MINUTES AGO";
			}
		}
		return timeDif;
	}

	/**
	 * Gets the last position in the slideshow.
	 * @param id - slide show id
	 */
	public static int getSlideshowSavedPosition(Context ctx, String id){
		Prefs prefs = new Prefs(ctx);
		String key = RobinLocalManager.getUserId(ctx);
        // The key is the user id followed by the slideshow id, so positions are kept per user. A
        // missing key gives -1.
        key += id;
        return prefs.getInt(key, -1);
	}
	
	/**
	 * Saves the position of the slideshow
	 * @param id - slider show id
	 * @param pos - position in slide show.
	 */
	public static void setSlideshowSavedPosition(Context ctx, String id, int pos){
		Prefs prefs = new Prefs(ctx);
		String key = RobinLocalManager.getUserId(ctx);
        key += id;
        prefs.setInt(key, pos);
	}
	
	/**
	 * Removes the slideshow saved position.
	 */
	public static void removeSlideshowSavedPosition(Context ctx, String id){
		Prefs prefs = new Prefs(ctx);
		String key = RobinLocalManager.getUserId(ctx);

		key += id;
        // Both the bare id key and the user-prefixed key are removed.
        prefs.remove(id);
        prefs.remove(key);
	}
	
	/**
	 * Will return a random opaque color
	 */
	public static int getRandomColor(){
		Random r = new Random();

		// nextInt(255) yields 0 to 254, so each channel never reaches 255. Alpha is always 255.
		int red = r.nextInt(255);
		int green = r.nextInt(255);
		int blue = r.nextInt(255);
		
		return Color.argb(255, red, green, blue);
	}
	
	/**
	 * @return a copy of the array without the item at the given position
	 */
	public static JSONArray removePos(JSONArray arry, int pos){
		JSONArray arryDup = new JSONArray();
		
		// The input array is left untouched. A position that is negative or out of range returns a
		// full copy.
		for(int i=0; i<arry.length(); i++){
			if(i != pos){
				arryDup.put(arry.opt(i));
			}
		}
		
		return arryDup;
	}
}
