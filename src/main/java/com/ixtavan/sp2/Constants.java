package com.ixtavan.sp2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.ixtavan.sp2.server.BaseConfigs;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App-wide state and helpers, all static.
 */
public class Constants {

	/**
	 * Server base, ending in "/". Null until NextTvIntentService has fetched it.
	 */
	public static String SERVER_URL = null;
	public static String NEW_PAGE;
	public static String murl;

	public static final String ISSPLASH_SCREEN_SINGLE = "splash-screen-single";

	/** The signature permission that a sender of the login and logout broadcasts must hold. */
	public static final String LOGIN_PERMISSION = "com.ixtavan.sp2.permission.LOGIN";

	public static final int ACTIVITY_KALTURA = 1001;
	public static final int ACTIVITY_CHOOSER = 1002;

	public static IWXAPI api;
	public static Oauth2AccessToken access_token_sina;

	public static View mVPView;
	public static List<String> mNames = new ArrayList<String>();
	public static List<String> mUrls = new ArrayList<String>();
	public static List<View> mViews = new ArrayList<View>();

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Appends the app's token to the WebView's user agent, so the pages know the app.
	 */
	public static void setWebViewUserAgentString(WebView webView) {
		String ua = webView.getSettings().getUserAgentString();
		webView.getSettings().setUserAgentString(ua + " " + BaseConfigs.APP_USER_AGENT_NAME);
	}

	/**
	 * URL-encodes only the runs of spaces, control and non-ASCII characters, leaving the rest
	 * (":/?&=" and so on) as they are.
	 */
	public static String encode(String url, String charset) throws UnsupportedEncodingException {
		Matcher m = Pattern.compile("[^\\x21-\\x7e]+").matcher(url);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(b, URLEncoder.encode(m.group(0), charset).replace("+", "%20"));
		}
		m.appendTail(b);
		return b.toString();
	}

	public static String getDeviceUUID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Opens the system share chooser for the url. The result comes back as ACTIVITY_CHOOSER.
	 */
	public static void sharebysystem(String url, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.weibosdk_share_to)), ACTIVITY_CHOOSER);
	}
}
