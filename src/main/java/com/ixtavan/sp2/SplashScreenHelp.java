package com.ixtavan.sp2;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The splash urls whose images are kept, and the saving of those images.
 */
public class SplashScreenHelp {

	public static String SPLASH1;
	public static String SPLASH2;
	public static boolean isSingleSplash;

	/**
	 * Keeps the image in the files dir, named by the url's hash. Once saved, the url becomes
	 * SPLASH1 or SPLASH2, whichever stored splash url it is, so it is not fetched again.
	 */
	public static void saveBitmap(Bitmap bitmap, String url, Context context) {
		File file = new File(context.getFilesDir(), url.hashCode() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Logger.e("saveBitmap " + e.toString());
			return;
		}
		if (url.equals(SharedPrefHelper.getString(context, "splash-screen-url1"))) {
			SPLASH1 = url;
		}
		if (url.equals(SharedPrefHelper.getString(context, "splash-screen-url2"))) {
			SPLASH2 = url;
		}
	}
}
