package com.ixtavan.sp2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.ixtavan.sp2.server.listeners.JsonRequestCallback;
import com.ixtavan.sp2.server.processors.ChangePasswordProcessor;
import com.ixtavan.sp2.server.processors.VerifyChangePasswordProcessor;

import org.json.JSONObject;

/**
 * Password reset by mobile number: the first button asks the server for a code, the second sends
 * the code with the new password. Every answer shows in a toast.
 */
public class ForgetPWDActivity extends Activity implements View.OnClickListener {
	private EditText mNumber;
	private EditText mCode;
	private EditText mPwd;

	/** Shows the server's message on success and the failure text otherwise. */
	private JsonRequestCallback mCallback = new JsonRequestCallback() {

		@Override
		public void onRequestSuccess(JSONObject value) {
			Logger.d(value.toString());
			Toast.makeText(ForgetPWDActivity.this, value.optString("message"), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestFailed(String errorMessage) {
			Logger.e(errorMessage);
			Toast.makeText(ForgetPWDActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forget_pwd);
		((LoginHeaderView) findViewById(R.id.forget_HeaderView)).setHeaderTitle("Reset password");
		mNumber = (EditText) findViewById(R.id.et_forget_number);
		mCode = (EditText) findViewById(R.id.et_forget_code);
		mPwd = (EditText) findViewById(R.id.et_forget_password);
		findViewById(R.id.bt_forget_get_code).setOnClickListener(this);
		findViewById(R.id.bt_forget_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The country code is always sent as "86", as on the login screen.
		String number = mNumber.getText().toString();
		switch (v.getId()) {
		case R.id.bt_forget_get_code:
			new ChangePasswordProcessor(this).request(this, "86", number, mCallback);
			break;
		case R.id.bt_forget_submit:
			new VerifyChangePasswordProcessor(this).request(this, "86", number,
					mPwd.getText().toString(), mCode.getText().toString(), mCallback);
			break;
		default:
			break;
		}
	}
}
