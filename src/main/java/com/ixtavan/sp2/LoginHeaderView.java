/*
 * Builds a header bar that inflates login_header into itself, with a title label and a back button
 * that is hidden at construction. A click on the back button casts the context to Activity and
 * finishes it, so the view needs an Activity context.
 */
package com.ixtavan.sp2;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class LoginHeaderView extends LinearLayout{
	private Context mContext;
	private YaHeiTextView mHeaderTitle;
    private ImageButton mBack;
    
	public LoginHeaderView(Context context) {
		this(context, null);
	}

	public LoginHeaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoginHeaderView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// With attachToRoot set to true, the inflated children are added to this view and v is the
		// view itself.
		View v = LayoutInflater.from(context).inflate(R.layout.login_header, this, true);
		mHeaderTitle = (YaHeiTextView) v.findViewById(R.id.header_title);
		
		mBack = (ImageButton) v.findViewById(R.id.header_image);
		mBack.setVisibility(View.GONE);
		mBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Activity) mContext).finish();
            }
        });

	}
	
	public void setHeaderTitle(String title) {
		mHeaderTitle.setText(title);
	}

	/**
	 * Resolves the string resource through the constructor's context before setting the text.
	 */
	public void setHeaderTitle(int res) {
		mHeaderTitle.setText(mContext.getString(res));
	}


}
