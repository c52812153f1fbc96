/*
 * Shows the Me tab, with a header holding the avatar, nickname and id, and a three-row list whose
 * last row logs in or out. Login state lives in shared preferences, where a non-empty
 * profile_openid means signed in. onCreate reads that state to pick the row labels and fill the
 * header, the receiver writes it when a login broadcast arrives, and the third row's click clears
 * it. Each change of state rebuilds the adapter from the matching label array so the row text
 * follows. Avatars load through a static Volley image loader after the URL passes through
 * urlencode.
 */
package com.ixtavan.sp2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.ixtavan.sp2.server.listeners.JsonRequestCallback;
import com.ixtavan.sp2.server.processors.LogoutProcessor;
import com.gartario.hotspot.volley.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MeLocalActivity extends Activity{
	
	private ListView mListView;
	private ListViewAdapter mListViewAdapter;
	private XCRoundImageView mProfileImage;
	private YaHeiTextView mUsername;
	private YaHeiTextView mInfo;
	
	/**
	 * Icons for the three rows. The label arrays below must keep the same order and have at least
	 * as many entries, because the adapter indexes them by icon index.
	 */
	int[] resIds = {
			R.mipmap.ic_favorites,
			R.mipmap.ic_history,
			R.mipmap.ic_login
	};
	/**
	 * Labels used while logged out, where the last row offers login.
	 */
	int[] textLoginIds = {
			R.string.profile_favorite,
			R.string.profile_history,
			R.string.profile_login
	};
	/**
	 * Labels used while logged in: the same rows, but the last one offers logout.
	 */
	int[] textLogoutIds = {
			R.string.profile_favorite,
			R.string.profile_history,
			R.string.profile_logout
	};
	
	/**
	 * Time of the last back press that showed the exit toast. Starting at 0 means the first press
	 * always shows it.
	 */
	private long mExitTime = 0;
	/**
	 * Two-step exit. A back press more than 2000 ms after the recorded one shows a toast and
	 * records the time; a press within 2000 ms closes the app. Example: presses at t and t+1500
	 * exit, while presses at t and t+2500 show the toast twice.
	 */
	private void showExitDialog(final Context context) {
		if((System.currentTimeMillis() - mExitTime) > 2000){
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.again_to_exit), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			mExitTime = System.currentTimeMillis();
        }else {
        	finish();
			// Calling onTerminate directly runs the application's own override, which stops the
			// background service and exits the process.
			getApplication().onTerminate();
        }
	}

	/**
	 * Server base URL. Page paths without a leading slash are appended to it, so it needs a
	 * trailing slash, as the fallback has.
	 */
	private String mUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_melocal);

		if (Constants.SERVER_URL != null) {
			mUrl = Constants.SERVER_URL;
		}
		else {
			mUrl = "https://server.example/";
		}

		mProfileImage = (XCRoundImageView)findViewById(R.id.profile_image);
		mUsername = (YaHeiTextView)findViewById(R.id.profile_username);
		mInfo = (YaHeiTextView)findViewById(R.id.profile_info);
		mListView = (ListView)findViewById(R.id.profile_list);
		mListViewAdapter = new ListViewAdapter(textLoginIds, resIds);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
				Intent intent;
				// Row positions follow the order of resIds and the label arrays: 0 opens the
				// favorites page, 1 the history page, and 2 handles login or logout.
				switch(position){
					case 0:
						intent = new Intent(MeLocalActivity.this, ProfileActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("URL", mUrl+"mobile-app/pages/user-favorites.html");
						startActivity(intent);
						break;
					case 1:
						intent = new Intent(MeLocalActivity.this, ProfileActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("URL", mUrl+"mobile-app/pages/user-history.html");
						startActivity(intent);
						break;
					case 2:
						// A non-empty stored openid means someone is logged in, so this row logs
						// out; otherwise it opens the login screen.
						String openid =  SharedPrefHelper.getString(getApplicationContext(), "profile_openid");
						if (openid != null && !openid.equals("")) {
							String session = SharedPrefHelper.getString(getApplicationContext(), "auth_cookie");
							try {
								// The phone, WeChat and Weibo logins store {uid, session_id}; Facebook and Google the bare id.
								session = new JSONObject(session).getString("session_id");
							} catch (Exception e) {
								// A bare session id is not JSON.
							}
							// The server call reports back through a callback, and the local state
							// below is cleared at once without waiting for its result.
							doLogout(openid, session);
							// Blanking these keys is what marks the app as logged out for onCreate
							// and for this handler.
							SharedPrefHelper.set(getApplicationContext(), "profile_nickname", "");
							SharedPrefHelper.set(getApplicationContext(), "profile_headimgurl", "");
							SharedPrefHelper.set(getApplicationContext(), "profile_openid", "");
							
							mUsername.setText(R.string.profile_username);
							mInfo.setText(R.string.profile_info);
							mProfileImage.setImageResource(R.drawable.default_profile);
							// A new adapter with the login labels turns the last row back into a
							// login entry.
							mListViewAdapter = new ListViewAdapter(textLoginIds, resIds);
							mListView.setAdapter(mListViewAdapter);

							LoginActivity2 mLoginActivity=new LoginActivity2();
							mLoginActivity.logout();

							//logout
							Intent logoutIntent = new Intent();
							logoutIntent.setAction("android.intent.logout");
							// Sent through the application context so receivers listening for this
							// action elsewhere learn of the logout.
							getApplicationContext().sendBroadcast(logoutIntent);

						}else{
							intent = new Intent(MeLocalActivity.this, LoginActivity2.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
						break;
					default:
						break;
				}
            }
        });
		
		// The receiver is registered with Constants.LOGIN_PERMISSION, so only senders holding that
		// permission reach it, and onDestroy must unregister it.
		cmdReceiver = new CommandReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.wechat.login");
		intentFilter.addAction("android.intent.weibo.login");
		intentFilter.addAction("android.intent.8sianmedia.login");
		intentFilter.addAction("android.intent.facebook.login");
		intentFilter.addAction("android.intent.google.login");
		registerReceiver(cmdReceiver, intentFilter, Constants.LOGIN_PERMISSION, null);
		
		// The loader is static and fetched only while null, so every later instance of this
		// activity shares the first one.
		Volley.init(getApplicationContext());
		if (mImageLoader == null) {
			mImageLoader = Volley.getImageLoader();
		}

		//if user login, change list item text
		String openid =  SharedPrefHelper.getString(getApplicationContext(), "profile_openid");
		// When logged in, this shows the stored profile and the logout labels, and the avatar URL
		// first has its Chinese runs encoded.
		if (openid != null && !openid.equals("")) {
			mListViewAdapter = new ListViewAdapter(textLogoutIds, resIds);
			mListView.setAdapter(mListViewAdapter);
			String nickname =  SharedPrefHelper.getString(getApplicationContext(), "profile_nickname");
			String headimgurl =  SharedPrefHelper.getString(getApplicationContext(), "profile_headimgurl");

			mUsername.setText(nickname);
			mInfo.setText(openid);
			String endcodeurl = null;
			try {
				endcodeurl = urlencode(headimgurl,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Resource ids of 0 make the listener set no default or error image, so the view keeps
			// its current drawable until the image arrives.
			mImageLoader.get(endcodeurl, ImageLoader.getImageListener(mProfileImage, 0, 0));
			
			mListViewAdapter = new ListViewAdapter(textLogoutIds, resIds);
			mListView.setAdapter(mListViewAdapter);
		}else{
			mListViewAdapter = new ListViewAdapter(textLoginIds, resIds);
			mListView.setAdapter(mListViewAdapter);
		}
	}

	/**
	 * Sends the logout for uid and sessionId to the server through LogoutProcessor. Success is
	 * only logged; failure is logged and shown as a toast.
	 */
	private void doLogout(String uid, String sessionId) {
		LogoutProcessor processor = new LogoutProcessor(this);
		processor.request(this, uid, sessionId, new JsonRequestCallback() {

			@Override
			public void onRequestSuccess(JSONObject value) {
				Logger.d(value.toString());
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Logger.e(errorMessage);
				Toast.makeText(MeLocalActivity.this,
						errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
      
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so it never reaches the default handling, and showExitDialog
		// decides whether to exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog(MeLocalActivity.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Builds every row view up front in the constructor, one per icon, so the list never inflates
	 * rows while scrolling.
	 */
	private class ListViewAdapter extends BaseAdapter {
		View[] itemViews;
		
 		public ListViewAdapter(int[] itemTexts, int[] itemImageRes) {
			
			// The length comes from the icon array, and the text array is indexed in step with it,
			// so it must be at least as long.
			itemViews = new View[itemImageRes.length];
			for(int i=0 ; i<itemViews.length; i++) {
				itemViews[i] = makeItemView(itemTexts[i], itemImageRes[i]);
			}
		}
 		
		@Override
		public int getCount() {
			return itemViews.length;
		}
 
		@Override
		public View getItem(int position) {
			return itemViews[position];
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}
 
		private View makeItemView(int strText, int resId) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
 
			// Inflated with a null parent, so the row root's layout_ attributes are not applied at
			// inflation.
			View itemView = inflater.inflate(R.layout.profile_listview_item, null);
            YaHeiTextView text = (YaHeiTextView) itemView.findViewById(R.id.profile_itemText);
            text.setText(strText);

            ImageView image = (ImageView) itemView.findViewById(R.id.profile_itemImage);
            image.setImageResource(resId);
 
			return itemView;
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// With nothing to recycle, this hands back the prebuilt view for the position.
			if (convertView==null)
				return itemViews[position];
			
			return convertView;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; leaving the receiver registered would leak this
		// activity.
		unregisterReceiver(cmdReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	//***********************************************************************
	//==============================background cmd===========================
	//***********************************************************************

	private class CommandReceiver extends BroadcastReceiver {
		/**
		 * Each of the five login actions is handled the same way. It reads the json extra, which
		 * must hold nickname, headimgurl and openid, stores them, refreshes the header and avatar,
		 * and switches the list to the logout labels. Any other action is ignored.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Logger.d("onReceive");
			if(intent != null){
				if(intent.getAction().equals("android.intent.wechat.login")){
					if(intent != null){
						String object = intent.getStringExtra("json");
						try {
							// All three getString calls run before anything is stored, so a
							// missing key throws JSONException and leaves the saved profile and
							// the header untouched.
							JSONObject json = new JSONObject(object);
							String nickname = json.getString("nickname");
							String headimgurl = json.getString("headimgurl");
							String openid = json.getString("openid");
							// Storing a non-empty openid is what the rest of the activity reads as
							// logged in.
							SharedPrefHelper.set(getApplicationContext(), "profile_nickname", nickname);
							SharedPrefHelper.set(getApplicationContext(), "profile_headimgurl", headimgurl);
							SharedPrefHelper.set(getApplicationContext(), "profile_openid", openid);
							mUsername.setText(nickname);
							mInfo.setText(openid);
							String endcodeurl = null;
							try {
								endcodeurl = urlencode(headimgurl,"UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							mImageLoader.get(endcodeurl, ImageLoader.getImageListener(mProfileImage, 0, 0));
							
							mListViewAdapter = new ListViewAdapter(textLogoutIds, resIds);
							mListView.setAdapter(mListViewAdapter);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else if(intent.getAction().equals("android.intent.weibo.login")){
						if(intent != null){
							String object = intent.getStringExtra("json");
							try {
								JSONObject json = new JSONObject(object);
								String nickname = json.getString("nickname");
								String headimgurl = json.getString("headimgurl");
								String openid = json.getString("openid");
								SharedPrefHelper.set(getApplicationContext(), "profile_nickname", nickname);
								SharedPrefHelper.set(getApplicationContext(), "profile_headimgurl", headimgurl);
								SharedPrefHelper.set(getApplicationContext(), "profile_openid", openid);
								mUsername.setText(nickname);
								mInfo.setText(openid);
								String endcodeurl = null;
								try {
									endcodeurl = urlencode(headimgurl,"UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								mImageLoader.get(endcodeurl, ImageLoader.getImageListener(mProfileImage, 0, 0));
								
								mListViewAdapter = new ListViewAdapter(textLogoutIds, resIds);
								mListView.setAdapter(mListViewAdapter);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
				}else if(intent.getAction().equals("android.intent.8sianmedia.login")){
						if(intent != null){
							String object = intent.getStringExtra("json");
							try {
								JSONObject json = new JSONObject(object);
								String nickname = json.getString("nickname");
								String headimgurl = json.getString("headimgurl");
								String openid = json.getString("openid");
								SharedPrefHelper.set(getApplicationContext(), "profile_nickname", nickname);
								SharedPrefHelper.set(getApplicationContext(), "profile_headimgurl", headimgurl);
								SharedPrefHelper.set(getApplicationContext(), "profile_openid", openid);
								mUsername.setText(nickname);
								mInfo.setText(openid);
								String endcodeurl = null;
								try {
									endcodeurl = urlencode(headimgurl,"UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								mImageLoader.get(endcodeurl, ImageLoader.getImageListener(mProfileImage, 0, 0));
								
								mListViewAdapter = new ListViewAdapter(textLogoutIds, resIds);
								mListView.setAdapter(mListViewAdapter);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
				}else if(intent.getAction().equals("android.intent.facebook.login")){
						if(intent != null){
							String object = intent.getStringExtra("json");
							try {
								JSONObject json = new JSONObject(object);
								String nickname = json.getString("nickname");
								String headimgurl = json.getString("headimgurl");
								String openid = json.getString("openid");
								SharedPrefHelper.set(getApplicationContext(), "profile_nickname", nickname);
								SharedPrefHelper.set(getApplicationContext(), "profile_headimgurl", headimgurl);
								SharedPrefHelper.set(getApplicationContext(), "profile_openid", openid);
								mUsername.setText(nickname);
								mInfo.setText(openid);
								String endcodeurl = null;
								try {
									endcodeurl = urlencode(headimgurl,"UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								mImageLoader.get(endcodeurl, ImageLoader.getImageListener(mProfileImage, 0, 0));
								
								mListViewAdapter = new ListViewAdapter(textLogoutIds, resIds);
								mListView.setAdapter(mListViewAdapter);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
				}else if(intent.getAction().equals("android.intent.google.login")){
						if(intent != null){
							String object = intent.getStringExtra("json");
							try {
								JSONObject json = new JSONObject(object);
								String nickname = json.getString("nickname");
								String headimgurl = json.getString("headimgurl");
								String openid = json.getString("openid");
								SharedPrefHelper.set(getApplicationContext(), "profile_nickname", nickname);
								SharedPrefHelper.set(getApplicationContext(), "profile_headimgurl", headimgurl);
								SharedPrefHelper.set(getApplicationContext(), "profile_openid", openid);
								mUsername.setText(nickname);
								mInfo.setText(openid);
								String endcodeurl = null;
								try {
									endcodeurl = urlencode(headimgurl,"UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								mImageLoader.get(endcodeurl, ImageLoader.getImageListener(mProfileImage, 0, 0));
								
								mListViewAdapter = new ListViewAdapter(textLogoutIds, resIds);
								mListView.setAdapter(mListViewAdapter);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
				} 
			}
		}
	}

	private CommandReceiver cmdReceiver;
	private IntentFilter intentFilter;
	/**
	 * Static, so it outlives this activity and is shared by every instance; onCreate fills it only
	 * while it is still null.
	 */
	private static ImageLoader mImageLoader;
	
	/**
	 * Matches one or more consecutive characters from U+4E00 to U+9FA5.
	 */
	private static String zhPattern="[\u4e00-\u9fa5]+";
	
	/**
	 * URL-encodes only the runs of Chinese characters in the string,
	 * leaving every other character untouched.
	*/
	 private static String urlencode(String str,String charset) throws UnsupportedEncodingException
	 {
       Pattern p=Pattern.compile(zhPattern);
       Matcher m = p.matcher(str);
       StringBuffer b=new StringBuffer();
       while(m.find()){
           // Encoding these characters yields only %XX sequences, never $ or backslash, so
           // appendReplacement inserts the text literally.
           m.appendReplacement(b,URLEncoder.encode(m.group(0),charset));
       }
       // Copies whatever follows the last match; without this step the tail of the URL would be
       // lost.
       m.appendTail(b);
       return b.toString();
	 }

}
