/*
 * A check-box list item for sharing: the constructor inflates share_item into this vertical
 * LinearLayout, keeps references to six of its child views and puts one click handler on the whole
 * item. Callers fill the texts and thumb with initWithData and set the box with setIsChecked. They
 * may register one OnCheckedChangeListener, and a later call replaces the earlier one.
 */
package com.ixtavan.sp2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One share item: a title over the thumb and the texts to share, with a check box. A click asks
 * the listener to toggle the check state; without a listener the item toggles itself.
 */
public class WBShareItemView extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(WBShareItemView view, boolean isChecked);
	}

	private TextView mTitle;
	private ImageView mThumb;
	private TextView mShareTitle;
	private TextView mShareDesc;
	private TextView mShareUrl;
	private CheckBox mCheckBox;
	private OnCheckedChangeListener mListener;

	public WBShareItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Passing this as root with attachToRoot true puts the layout's views inside this view,
		// which is what lets the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.share_item, this, true);
		mTitle = (TextView) findViewById(R.id.share_item_title);
		mThumb = (ImageView) findViewById(R.id.share_item_thumb);
		mShareTitle = (TextView) findViewById(R.id.share_item_share_title);
		mShareDesc = (TextView) findViewById(R.id.share_item_share_desc);
		mShareUrl = (TextView) findViewById(R.id.share_item_share_url);
		mCheckBox = (CheckBox) findViewById(R.id.share_item_check);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The proposed state is the inverse of the box's current one; with a listener set,
				// the box is left as it is until the listener calls setIsChecked.
				boolean isChecked = !mCheckBox.isChecked();
				if (mListener != null)
					mListener.onCheckedChanged(WBShareItemView.this, isChecked);
				else
					setIsChecked(isChecked);
			}
		});
	}

	public void initWithData(String title, Drawable thumb, String shareTitle, String shareDesc, String shareUrl) {
		mTitle.setText(title);
		mThumb.setImageDrawable(thumb);
		mShareTitle.setText(shareTitle);
		mShareDesc.setText(shareDesc);
		mShareUrl.setText(shareUrl);
	}

	/**
	 * Sets the box directly and does not call mListener, so a listener can call it from
	 * onCheckedChanged without looping back.
	 */
	public void setIsChecked(boolean isChecked) {
		mCheckBox.setChecked(isChecked);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}
}
