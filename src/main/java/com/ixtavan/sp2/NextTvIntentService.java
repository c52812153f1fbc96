/*
 * An IntentService that runs one network task per start request, chosen by the string extra
 * "param". The results go three ways: into static fields of Constants, into SharedPrefHelper
 * preferences, and, for some tasks, into a broadcast whose action equals the request's param
 * string. Most tasks go through a server processor with a JSON callback; splash images and the
 * server-URL lookup use the shared Volley queue directly. The "onSimulateBack" task sends a Back
 * key event instead of making a request.
 */
package com.ixtavan.sp2;

import android.app.Instrumentation;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixtavan.sp2.server.BaseConfigs;
import com.ixtavan.sp2.server.listeners.JsonArrayRequestCallback;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;
import com.ixtavan.sp2.server.processors.GetDiscoveryUrlProcessor;
import com.ixtavan.sp2.server.processors.GetMenuItemsProcessor;
import com.ixtavan.sp2.server.processors.GetNewAppVersionProcessor;
import com.ixtavan.sp2.server.processors.GetSplashScreenUrlsProcessor;
import com.ixtavan.sp2.server.processors.GetWatermarkUrlsProcessor;
import com.ixtavan.sp2.server.processors.SendApiDataProcessor;
import com.ixtavan.sp2.volley.Volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent for queued intents one at a time on its own worker thread, so
 * the body of each task runs off the main thread.
 */
public class NextTvIntentService extends IntentService{
	
	/**
	 * Template for the platform-check request; getServerUrlRequest substitutes the app's package
	 * name for the PACKAGENAME placeholder.
	 */
	private static String GET_REQUEST_SERVER_URL = "https://platform-check.example/prod/platformcheck?platform=PACKAGENAME";

	public NextTvIntentService() {
		// The string passed to super names the IntentService worker thread.
		super("NextTvIntentService");
	}

	/**
	 * This and the following lifecycle overrides only log, then defer fully to IntentService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Logger.d("NextTvIntentService.onBind");
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		Logger.d("NextTvIntentService.onCreate");
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.d("NextTvIntentService.onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d("NextTvIntentService.onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void setIntentRedelivery(boolean enabled) {
		Logger.d("NextTvIntentService.setIntentRedelivery");
		super.setIntentRedelivery(enabled);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The "param" extra picks the task by exact string match; a value matching no branch is
		// ignored. Only the discovery and splash branches catch exceptions thrown while the
		// request is being set up.
		String param = intent.getExtras().getString("param");
		if(param.equals("mobile-api/get-discovery-url/")){
			try{
				getDiscoveryUrl();
			}catch(Exception e){
				Logger.e("Exception when getDiscoveryUrl"+e.toString());
			}
		}else if(param.equals("mobile-api/get-splash-screen-urls/")){
			try{
				getSplashScreenUrls();
			}catch(Exception e){
				Logger.e("Exception when getSplashScreenUrls"+e.toString());
			}
		}else if(param.equals("onSimulateBack")){
			onSimulateBack();
		}else if(param.equals("mobile-api/send-api-data/")){
			// Missing coordinates default to 0; the longitude extra is read under the key
			// "longtitude".
			sendApiData(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longtitude", 0));
		}else if(param.equals("mobile-api/get-watermark-url/")){
			getWatermarkUrl();
		}else if(param.equals("getServerUrlJSONByVolley")){
			getServerUrlJSONByVolley(getApplicationContext());
		}else if(param.equals("mobile-api/get-header-menu-items/")){
			getMenuHeaderItems();
		}else if(param.equals("mobile-api/get-new-app-version/")){
			getNewAppVersion();
		}
	}

	@Override
	public void onDestroy() {
		Logger.d("NextTvIntentService.onDestroy");
		super.onDestroy();
	}
	
	
	/**
	 * 获取discovery-url
	 */
	private void getDiscoveryUrl(){
		GetDiscoveryUrlProcessor processor = new GetDiscoveryUrlProcessor(getApplicationContext());
		processor.request(getApplicationContext(), new JsonRequestCallback() {

			@Override
			public void onRequestSuccess(JSONObject value) {
				Logger.d(value.toString());
				try {
					String data = value.getString("data");
					Constants.NEW_PAGE = data;
					SharedPrefHelper.set(getApplicationContext(), "discovery-url", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Logger.e(errorMessage);
			}
			
		});
	}
	
	
	private void getSplashScreenUrls(){
		GetSplashScreenUrlsProcessor processor = new GetSplashScreenUrlsProcessor(getApplicationContext());
		processor.request(getApplicationContext(), new JsonArrayRequestCallback() {

			@Override
			public void onRequestSuccess(JSONArray array) {
				Logger.d(array.toString());
				try{
					Logger.d("*********size="+array.length());
					// Only arrays of length 1 or 2 are handled. For ["u1"], ISSPLASH_SCREEN_SINGLE
					// becomes true; for ["u1","u2"] it becomes false; any other length changes
					// nothing.
					if(array!=null&&array.length()==1){
						String url1 = array.get(0).toString();
						SharedPrefHelper.set(getApplicationContext(),
								Constants.ISSPLASH_SCREEN_SINGLE, true);
						// A URL equal to the value already in SplashScreenHelp is neither
						// downloaded nor saved again. The preference is written right after the
						// download is queued, not after the bitmap is saved.
						if(!url1.equals(SplashScreenHelp.SPLASH1)){
							getAndSaveImage(getApplicationContext(),url1);
							SharedPrefHelper.set(getApplicationContext(), "splash-screen-url1", url1);
						}
					}
					
					if(array!=null&&array.length()==2){
						String url1 = array.get(0).toString();
						String url2 = array.get(1).toString();
						SharedPrefHelper.set(getApplicationContext(),
								Constants.ISSPLASH_SCREEN_SINGLE, false);
						if(!url1.equals(SplashScreenHelp.SPLASH1)){
							getAndSaveImage(getApplicationContext(), url1);
							SharedPrefHelper.set(getApplicationContext(), "splash-screen-url1", url1);
						}
						if(!url2.equals(SplashScreenHelp.SPLASH2)){
							getAndSaveImage(getApplicationContext(), url2);
							SharedPrefHelper.set(getApplicationContext(), "splash-screen-url2", url2);
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Logger.e(errorMessage);
			}
			
		});
	}
	
	
	
	/**
	 * 去网络取得图片并保存图片到本地
	 */
	private void getAndSaveImage(final Context context,final String url){
		// Uses the app's shared Volley queue, so the image download runs asynchronously and this
		// method returns at once.
		RequestQueue mQueue = Volley.getRequestQueue();
		String encodedUrl = null;
		try {
			encodedUrl = Constants.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Logger.e("UnsupportedEncodingException="+e.toString());
		}
		ImageRequest imageRequest = new ImageRequest(
        		encodedUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                    	// The bitmap is saved under the original url, not the encoded one, so
                    	// lookups by the stored preference URL match.
                    	SplashScreenHelp.saveBitmap(response, url, context);
                    }
                }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	Logger.e("onErrorResponse="+error.toString());
                    }
                });
        mQueue.add(imageRequest);
	}
	
	
	/**
	 * 模拟点击返回键盘
	 */
	private void onSimulateBack(){
		try{
			// sendKeyDownUpSync injects a Back press, down then up, and waits for it. It cannot
			// run on the main thread, which is why this path runs inside onHandleIntent. Any
			// failure is only logged.
			Instrumentation inst = new Instrumentation();
			inst.sendKeyDownUpSync( KeyEvent.KEYCODE_BACK );
		}catch(Exception e){
			Logger.e("Exception when onBack"+e.toString());
		}
	}
	
	private void sendApiData(double mlatitude,double mlongtitude){
		
		SendApiDataProcessor processor = new SendApiDataProcessor(getApplicationContext());
		// The id joins the device UUID and the integer app version with a dash, for example
		// "abc123-12".
		final String uuid = Constants.getDeviceUUID(getApplicationContext())+"-"+Constants.getAppVersion(getApplicationContext());
		JSONObject json = new JSONObject();
		try {
			// Fixed event fields describe a "view" of the "video-post" page, with the coordinates
			// from the start intent.
			json.put("action","view");
			json.put("page","video-post");
			json.put("latitude",mlatitude);
			json.put("longtitude",mlongtitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		processor.request(getApplicationContext(),uuid,json.toString(),new JsonRequestCallback() {
			
			@Override
			public void onRequestSuccess(JSONObject value) {
				Logger.d(value.toString());
			}
			
			@Override
			public void onRequestFailed(String errorMessage) {
				Logger.e(errorMessage);
			}
		});
	}
	
	/**
	 * 获取最新版本号
	 */
	private void getNewAppVersion(){
		GetNewAppVersionProcessor processor = new GetNewAppVersionProcessor(getApplicationContext());
		processor.request(getApplicationContext(), new JsonRequestCallback() {

			@Override
			public void onRequestSuccess(JSONObject value) {
				Logger.d(value.toString());
				try {
					// Reads "data" with its min_supported_version, latest_version and
					// download-url, adds the current version, and broadcasts all four so a
					// receiver can compare them. If any field is missing, the JSONException skips
					// the broadcast.
					JSONObject data = value.getJSONObject("data");
					int current = Constants.getAppVersion(getApplicationContext());
					int minversion = data.getInt("min_supported_version");
					int lastversion = data.getInt("latest_version");
					String url = data.getString("download-url");
					Intent intent = new Intent("mobile-api/get-new-app-version/");
					intent.putExtra("current", current);
					intent.putExtra("minversion", minversion);
					intent.putExtra("lastversion", lastversion);
					intent.putExtra("url", url);
					sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Logger.e(errorMessage);
			}
			
		});
	}
	
	
	/**
	 * 获取水印url
	 */
	private void getWatermarkUrl(){
		GetWatermarkUrlsProcessor processor = new GetWatermarkUrlsProcessor(getApplicationContext());
		processor.request(getApplicationContext(), new JsonRequestCallback() {

			@Override
			public void onRequestSuccess(JSONObject value) {
				Logger.d(value.toString());
				try {
					String data = value.getString("data");
					// Kept both in Constants.murl for immediate use and in preferences under
					// "watermark-url" for later launches.
					Constants.murl = data;
					SharedPrefHelper.set(getApplicationContext(), "watermark-url", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Logger.e(errorMessage);
			}
			
		});
	}
	
	/**
	 * 拼装get请求，获取server地址端口服务
	 */
	private static String getServerUrlRequest(String packagename) {
		// Every "PACKAGENAME" is replaced. For example, package com.ixtavan.sp2 gives
		// "...platformcheck?platform=com.ixtavan.sp2".
		String url = GET_REQUEST_SERVER_URL.replace("PACKAGENAME", packagename);
		return url;
	}
	
	/**
	 * 获取serverurl地址
	 */
	private void getServerUrlJSONByVolley(final Context context){
		// The package name fills the platform query, so each app package is resolved to its own
		// server.
		String url = getServerUrlRequest(context.getPackageName());
       final RequestQueue requestQueue = Volley.getRequestQueue();
       JsonObjectRequest jsonObjectRequest = new JsonObjectRequest (Request.Method.GET, url,null,new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Logger.d(response.toString());
			try {
				String url = response.getString("url");
				// An empty "url" is stored as null, so receivers see it the same way as a failed
				// lookup.
				if(url.equals("")){
					url = null;
				}
				// SERVER_URL is set before the broadcast, so a receiver reading it in response
				// sees the new value.
				Constants.SERVER_URL =url;
				Intent intent = new Intent("getServerUrlJSONByVolley");
				sendBroadcast(intent);
			} catch (JSONException e1) {
				e1.printStackTrace();
				// Each outcome, whether success, parse failure or network error, sends the same
				// broadcast, so whoever waits on it is always notified.
				Constants.SERVER_URL = null;
				Intent intent = new Intent("getServerUrlJSONByVolley");
				sendBroadcast(intent);
			}
			
		}
       }, 
       new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
        	   Logger.e(error.toString());
        	   Constants.SERVER_URL = null;
				Intent intent = new Intent("getServerUrlJSONByVolley");
				sendBroadcast(intent);
           }
       });
       // Add the request to the RequestQueue.
       requestQueue.add(jsonObjectRequest);
	}
	
	
	private void getMenuHeaderItems(){
		GetMenuItemsProcessor processor = new GetMenuItemsProcessor(getApplicationContext());
		processor.request(getApplicationContext(), BaseConfigs.MENU_NAME, new JsonArrayRequestCallback() {			
			@Override
			public void onRequestSuccess(JSONArray menuArray) {
				Logger.d(menuArray.toString());
				try {
					// On Android release 4.4.4, at most 8 items are loaded into memory. For
					// example, 10 items become 8.
					int length = menuArray.length();
					// 4.4.4系统
					if(Build.VERSION.RELEASE.equals("4.4.4") && menuArray.length() > 8){
						length = 8;
					}
					for (int i = 0; i < length; i++) {
						JSONObject obj = menuArray.getJSONObject(i);
						// Each item must have "title" and "url". A missing key throws partway
						// through the loop, leaving the earlier items added and sending no
						// broadcast.
						String title = obj.get("title").toString();
						String url = obj.get("url").toString();
						// Appends to the static lists; nothing here clears them first.
						Constants.mNames.add(title);
						Constants.mUrls.add(url);
					}
					// The full array is saved even when the in-memory lists were capped. The
					// broadcast goes out only after the loop and the save finish.
					SharedPrefHelper.set(getApplicationContext(), "menu-items", menuArray);
					Intent intent = new Intent("mobile-api/get-header-menu-items/");
					sendBroadcast(intent);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			@Override
			public void onRequestFailed(String errorMessage) {
				Logger.e(errorMessage);
			}
		});
	}

}
