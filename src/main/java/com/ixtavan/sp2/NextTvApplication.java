/*
 * Sets up process-wide services. MultiDex is installed when the base context attaches. onCreate
 * then starts crash reporting, the Facebook SDK, Volley and the background NextTvService, and
 * copies the stored splash-screen settings into SplashScreenHelp's static fields. onTerminate
 * stops that service and ends the process, and MeLocalActivity calls it directly on its second
 * back press.
 */
package com.ixtavan.sp2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.ixtavan.sp2.volley.Volley;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;

import io.fabric.sdk.android.Fabric;

public class NextTvApplication extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed here, before onCreate runs, so classes in secondary dex files can load during
		// start-up.
		MultiDex.install(this);
	}

	@Override
	public void onCreate(){
		super.onCreate();

		Fabric.with(this, new Crashlytics());
		// The Me tab's logout signs out of Facebook, also when the Login tab never started.
		FacebookSdk.sdkInitialize(getApplicationContext());
		Volley.init(this);
		Intent service = new Intent(getApplicationContext(), NextTvService.class);  
		getApplicationContext().startService(service);  

		SplashScreenHelp.SPLASH1=SharedPrefHelper.getString(getApplicationContext(),"splash-screen-url1");
		SplashScreenHelp.SPLASH2=SharedPrefHelper.getString(getApplicationContext(),"splash-screen-url2");
		SplashScreenHelp.isSingleSplash = SharedPrefHelper.getBoolean(getApplicationContext(), Constants.ISSPLASH_SCREEN_SINGLE);
	}

	@Override
	public void onTerminate() {
		Logger.d("onTerminate");
		super.onTerminate();
		Intent service = new Intent(getApplicationContext(), NextTvService.class);  
		getApplicationContext().stopService(service); 
		System.exit(0);
	}
	
}
