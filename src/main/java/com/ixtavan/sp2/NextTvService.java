package com.ixtavan.sp2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Sets the start-up requests going: first the server url, then, once NextTvIntentService has
 * broadcast it (or its failure), the menu, discovery url, splash urls, watermark and app version.
 */
public class NextTvService extends Service {

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			request("mobile-api/get-header-menu-items/");
			request("mobile-api/get-discovery-url/");
			request("mobile-api/get-splash-screen-urls/");
			request("mobile-api/get-watermark-url/");
			request("mobile-api/get-new-app-version/");
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mReceiver, new IntentFilter("getServerUrlJSONByVolley"));
		request("getServerUrlJSONByVolley");
	}

	private void request(String param) {
		Intent intent = new Intent(getApplicationContext(), NextTvIntentService.class);
		intent.putExtra("param", param);
		startService(intent);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
