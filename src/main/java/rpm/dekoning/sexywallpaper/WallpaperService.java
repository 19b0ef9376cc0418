/*
 * Runs as a wakeful background service that asks a server for the current wallpaper URL for the
 * saved theme. When that URL differs from the one last applied, it downloads the image, fits it,
 * sets it as the device wallpaper and broadcasts a status code. doWakefulWork drives the sequence:
 * getUrl, then downloadWallpaper (which crops and scales through the BitmapUtils field created
 * earlier in the same call), then setWallpaper, which records the URL and the next midnight in
 * shared preferences. Each network call builds its own HTTP client and shuts it down afterwards.
 */
package rpm.dekoning.sexywallpaper;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WallpaperService extends WakefulIntentService {
	public static final String RECEIVER = "resultreceiver";
	public static final String URL_URL = "http://wallpaper-server.example/wallpaper/getWallpaperUrl.php";
	/**
	 * Preference key holding the last wallpaper URL that was applied; it is compared with the
	 * server's answer to skip downloading the same image again.
	 */
	public static final String WALLPAPER_URL = "url";
	public static final String RESULT_CODE = "statusCode";
	public static final String BITMAP = "bitmap";
	public static final String FETCH_URL = "url";
	public static final String WALLPAPER_THEME = "theme";
	/**
	 * Preference key for the next-midnight time in milliseconds, written by setWallpaper.
	 */
	public static final String UPDATE_TIME = "updateTime";
	
	BitmapUtils mBitmapUtils;
	
	public WallpaperService() {
		super("WallpaperService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		Log.v("AlarmOnReceive", "do wakeful work!");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Must be created before downloadWallpaper runs, since resizeBitmap uses this field.
		mBitmapUtils = new BitmapUtils(this, getApplicationContext());
		
		int resultCode = 0;
		
		String prefUrl = preferences.getString(WALLPAPER_URL, ""); //get the previously used wallpaperURL
		String url = getUrl(); //ask server for new wallpaperURL
		Log.v("AlarmOnReceive", "got url: "+ url);
		// An empty string from getUrl means the request failed or returned a non-200 status or an
		// empty body, and then 0 is broadcast. A non-empty URL equal to the saved one leaves 9 as
		// the result.
		if(!url.equals("")) //is there a wallpaper supplied by the server?
			resultCode = 9;
		if(!prefUrl.equals(url) && !url.equals("")) { //is this url different from the previous url? 
			Bundle resultData = downloadWallpaper(url); //download the wallpaper
			Bitmap bitmap = resultData.getParcelable(BITMAP);
			// For a new URL the broadcast code becomes the HTTP status, or 0 after a network
			// error, replacing the 9 set above.
			resultCode = resultData.getInt(RESULT_CODE);
			if(resultCode == HttpStatus.SC_OK) { //was download successful?
				if(bitmap !=  null) { //is there really a bitmap?
					// A failed set turns a 200 into 0, and the saved URL stays unchanged, so the
					// next run tries the same URL again.
					if(!setWallpaper(bitmap, url)) //local method to set wallpaper
						resultCode = 0;
					mBitmapUtils.clearBitmap(bitmap); //clear the bitmap
				}
			}
		}
		
		Intent broadcastIntent = new Intent(); //build response as an intent
		broadcastIntent.setAction("WALLPAPER_RESPONSE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(RESULT_CODE, resultCode);
		sendBroadcast(broadcastIntent); //send the response
	}
	
	public boolean setWallpaper(Bitmap bitmap, String url) { //sets wallpaper via android API, false if it fails
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		try {
			// Preferences are written only after setBitmap returns, so an IOException leaves the
			// previous URL and update time stored.
			wallpaperManager.setBitmap(bitmap); //set the wallpaper
			//set new prefs
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(WALLPAPER_URL, url);
			long updateTime = getUpdateTime();
			edit.putLong(UPDATE_TIME, updateTime);
			edit.commit();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private long getUpdateTime() { //gets the next updatetime
		Calendar calCurrent = Calendar.getInstance(); //get the current time
		long currentTime = calCurrent.getTimeInMillis();
		
		Calendar calUpdate = Calendar.getInstance(); //get midnight today
		calUpdate.set(Calendar.HOUR_OF_DAY, 0);
		calUpdate.set(Calendar.MINUTE, 0);
		calUpdate.set(Calendar.SECOND, 0);
		calUpdate.set(Calendar.MILLISECOND, 0);
		long updateTime = calUpdate.getTimeInMillis();
		
		// One day, 86,400,000 milliseconds.
		final long intervalTime = 1000 * 60 * 60 * 24;
		
		// Midnight at the start of today is never later than the current time, so this always adds
		// one day. For example, at 15:30 the result is 00:00 of the next day.
		if(updateTime <= currentTime) //if it is past midnight today, add 24 hours
			updateTime += intervalTime;
		calUpdate.setTimeInMillis(updateTime);
		String year = String.valueOf(calUpdate.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so the logged month is one less than the calendar month.
		String month = String.valueOf(calUpdate.get(Calendar.MONTH));
		String day = String.valueOf(calUpdate.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(calUpdate.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(calUpdate.get(Calendar.MINUTE));
		
		String updateTimeString = year + "-" + month + "-" + day + "  " + hour + ":" + minute;
		Log.v("AlarmOnReceive", "updateTime set: " + updateTimeString);
		
		return updateTime;
	}
	
	private Bitmap resizeBitmap(Bitmap bitmap) {
		// Crops first, then scales the cropped result, both through BitmapUtils.
		return mBitmapUtils.scaleBitmapWallpaper(mBitmapUtils.cropBitmapWallpaper(bitmap));
	}
	
	private Bundle downloadWallpaper(String url) { //gets the wallpaper
		Bundle resultData = new Bundle();
		DefaultHttpClient httpclient = createHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpResponse response;
		HttpEntity entity;
		Bitmap bitmap = null;
		
		int statusCode = 0;
		
		try {
			response = httpclient.execute(httpget);
			StatusLine statusLine = response.getStatusLine();
			statusCode = statusLine.getStatusCode();
			if(statusCode == HttpStatus.SC_OK){
				entity = response.getEntity();
				byte[] bytes;
				bytes = EntityUtils.toByteArray(entity);
				// decodeByteArray returns null for data it cannot decode. The bundle then carries
				// a 200 status with a null bitmap, which doWakefulWork skips without setting a
				// wallpaper.
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if(bitmap != null)
					bitmap = resizeBitmap(bitmap);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			statusCode = 0;
		} catch (IOException e) {
			e.printStackTrace();
			// Any protocol or I/O failure reports status 0 instead of the HTTP code.
			statusCode = 0;
		} finally {
			// Shuts down this call's own connection manager; by this point the image bytes have
			// already been read fully into memory.
			httpclient.getConnectionManager().shutdown(); //close the client's connections
		}
		
		Log.v("AlarmOnReceive", "getBitmap statuscode: "+ statusCode);
		resultData.putInt(RESULT_CODE, statusCode);
		resultData.putParcelable(BITMAP, bitmap);
		return resultData;
	}
	
	private String getUrl() {
		String resultString = "";
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int theme = preferences.getInt(WALLPAPER_THEME, 0);
		DefaultHttpClient httpclient = createHttpClient();
		HttpPost httppost = new HttpPost(URL_URL);

    	List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> ();
    	
    	// Sends the saved theme, defaulting to 0, as a URL-encoded form field.
    	nameValuePairs.add(new BasicNameValuePair("theme", String.valueOf(theme))); //the request includes the theme
    	
		HttpResponse response;
		HttpEntity entity;
		
		int statusCode = 0;
		
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			statusCode = statusLine.getStatusCode();
			if(statusCode == HttpStatus.SC_OK){
				entity = response.getEntity();
				// The whole body is returned unchanged as the wallpaper URL, so doWakefulWork
				// compares it with the saved URL by exact string equality.
				resultString = EntityUtils.toString(entity);	
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			statusCode = 0;
		} catch (IOException e) {
			e.printStackTrace();
			statusCode = 0;
		} finally {
			httpclient.getConnectionManager().shutdown(); //close the client's connections
		}
		Log.v("AlarmOnReceive", "getUrl statuscode: "+ statusCode);	
		return resultString;
	}
	
	private DefaultHttpClient createHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		// Sets a 10-second limit on establishing a connection; no read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
    	SchemeRegistry schemeRegistry = new SchemeRegistry();
    	// Only plain http on port 80 is registered.
    	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
    	DefaultHttpClient httpclient = new DefaultHttpClient(cm, httpParams);
    	return httpclient;
	}
}
