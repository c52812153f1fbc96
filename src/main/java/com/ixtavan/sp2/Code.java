/*
 * Shared captcha generator: createBitmap picks four random characters, keeps them in mCode and
 * draws them on a 120 by 50 white bitmap. Each character has its own dark color and a small random
 * vertical shift.
 */
package com.ixtavan.sp2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws a random captcha code on a small image. Each createBitmap makes a new code.
 */
public class Code {

	// Letters and digits that are easy to tell apart (no 0/O, 1/l/I).
	private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	private static final int LENGTH = 4;
	private static final int WIDTH = 120;
	private static final int HEIGHT = 50;
	private static final int FONT_SIZE = 36;

	private static Code sCode;

	private final Random mRandom = new Random();
	private String mCode;

	/**
	 * Lazily creates the one shared instance on first call.
	 */
	public static Code getInstance() {
		if (sCode == null) {
			sCode = new Code();
		}
		return sCode;
	}

	public Bitmap createBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < LENGTH; i++) {
			sb.append(CHARS[mRandom.nextInt(CHARS.length)]);
		}
		mCode = sb.toString();

		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(FONT_SIZE);
		paint.setFakeBoldText(true);
		for (int i = 0; i < LENGTH; i++) {
			// Each channel is below 150, so every character stays dark against the white
			// background.
			paint.setColor(Color.rgb(mRandom.nextInt(150), mRandom.nextInt(150), mRandom.nextInt(150)));
			// Characters sit 25 px apart, at x = 10, 35, 60 and 85. The baseline is 25 + 12 plus a
			// shift from -4 to 3, which puts it between 33 and 40.
			canvas.drawText(String.valueOf(mCode.charAt(i)), 10 + i * (WIDTH - 20) / LENGTH,
					HEIGHT / 2 + FONT_SIZE / 3 + mRandom.nextInt(8) - 4, paint);
		}
		return bitmap;
	}
}
