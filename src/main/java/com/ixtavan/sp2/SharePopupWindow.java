package com.ixtavan.sp2;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Full-width share popup with the WeChat, WeChat moments and Weibo items. Clicks on the items go
 * to the listener passed in; the caller sets the height and dismisses the popup.
 */
public class SharePopupWindow extends PopupWindow {

	public SharePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.share_popup, null);
		view.findViewById(R.id.ll_wechat).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.ll_wechat_friend).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.ll_sinaweibo).setOnClickListener(itemsOnClick);
		this.setContentView(view);
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.setWidth(dm.widthPixels);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new ColorDrawable());
	}
}
