package com.ixtavan.sp2;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with the YaHei font from assets/fonts/yahei.ttf. The typeface is loaded once and
 * shared by every instance.
 */
public class YaHeiTextView extends TextView {
	private static Typeface sTypeface;

	public YaHeiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (sTypeface == null)
			sTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/yahei.ttf");
		setTypeface(sTypeface);
	}
}
