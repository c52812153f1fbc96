/*
 * Overlays timed, clickable hotspots and banners on a video player's view while the screen is in
 * landscape, and keeps per-entry favourites in a local SQLite table. A lazily created singleton
 * fetches JSON for one entry id with a Volley request and flattens every result object into a
 * string map in the static mJsonData list. On each playhead tick it adds or removes child views of
 * the parent view, using the hotspot id as the view id. Tapping a type 2 hotspot or the banner
 * opens an overlay with favourite, share and buy actions, while type 1 and 3 hotspots open their
 * URL directly. When playback pauses or ends, a categorised list of favourites and current
 * hotspots can be shown. Callers obtain the instance with getInstance, call init with the parent
 * view, forward player, configuration and key events, and pause or resume the player through
 * DoPlayerStateListener.
 */
package com.gartario.hotspot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.gartario.hotspot.volley.Volley;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hotspot {
    private static String TAG = "Hotspot";

    /**
     * The one shared instance, created on the first getInstance call and never reset here, not
     * even by destroy.
     */
    private static Hotspot sInstance = null;
    private static String zhPattern = "[\u4e00-\u9fa5]+";
    /**
     * Default query URL used when init gets no URL; the literal placeholder ENTRYID is swapped for
     * the entry id in prepareHotspotJsonData.
     */
    private static final String HOTSPOT_JSON = "http://203.0.113.10:30000/query.php?id=ENTRYID";
    /**
     * One map per hotspot object, with the keys frame, db_id, id, duration, top, left, width,
     * height, url, image_url, ad_type, content and title. It stays null until a response or a
     * failure arrives; a failure installs an empty list. Several methods also swap null for an
     * empty list before they loop. Because it is static, it outlives any one instance.
     */
    public static List<Map<String,String>> mJsonData = null;
    /**
     * Static and overwritten by every getInstance call, so inflation, asset loading, display
     * metrics and intents all use the most recently passed activity.
     */
    private static Activity mActivity = null;
    private static ImageLoader mImageLoader = null;
    /**
     * Banner lead time in seconds: the banner shows from DELAY before a hotspot's start until
     * DELAY before its end, and never while playback is within the first DELAY seconds.
     */
    private static final float DELAY = (float)0.5;
    /**
     * Added to a hotspot id to form the banner's view id, so the banner is not mistaken for the
     * box and marker views that carry the raw id. For example, id 7 gives banner id 10007.
     */
    private static final int BANNER_BASE = 10000;

    /**
     * The overlay built by showHotspodAdView, replaced on each call; while it is attached,
     * doFavoriteViewByPlayerState does not open the favourite list.
     */
    private RelativeLayout mAdView = null;
    private LinearLayout mFavoriteView = null;
    /**
     * Created as a new empty array in doFavoriteView; backs the second list category, whose title
     * shows its length.
     */
    private JSONArray mResearchJsonArray = null;
    private FavoriteCategoryAdapter mAdapter = null;
    /**
     * Deduplicated favourite and hotspot entries shown in the first list category; item clicks
     * index it by list position.
     */
    private JSONArray mJsonArray = null;
    /**
     * Set when the favourite list is built; removeFavoriteView does nothing unless it is true.
     */
    private boolean isFavoriteViewShow = false;
    /**
     * Container that receives every hotspot, banner, overlay and list view; set by init. Playhead
     * updates return early while it is null.
     */
    private ViewGroup mPrarentView = null;
    /**
     * Inflated once in the constructor and reused: it is detached and re-attached, never
     * re-inflated, so only one banner can be on screen at a time.
     */
    private RelativeLayout mBannerView = null;
    private ImageView mBannerFav = null;
    private TextView mBannerTv = null;
    private ImageView mBannerImg = null;
    private RelativeLayout mBannerClick = null;
    private String mHotspotJsonUrl = null;

    private LinearLayout mResearchView = null;
    private boolean isResearchViewShow = false;
    private RadioGroup mResearchRadioGroup = null;
    private TextView mResearchTitle = null;

    private ListView mListView = null;
    private ImageView mSwitch = null;
    /**
     * Static hotspot switch flipped from the favourite list. While it is false, playhead updates
     * neither add nor remove hotspot views.
     */
    private static boolean isHotspotOn = true;
    private ImageView mClose = null;
    /**
     * Entry id that scopes every favourite row read or written; set only when
     * prepareHotspotJsonData gets a non-empty id.
     */
    private String mentryId = null;
    /**
     * Single cursor shared by getFavoriteCursor and isCurrentFavorite. Each of them closes the
     * previous cursor before querying, so a cursor returned earlier is invalid after the next call
     * to either one.
     */
    private Cursor mCursor = null;
    /**
     * Opened lazily at filesDir/hotspot.db by the two query methods; insertFavorite and
     * deleteFavorite use it without opening it.
     */
    private SQLiteDatabase mdb = null;

    private DoPlayerStateListener mDoPlayerStateListener = null;
    /**
     * DoPause is called before the overlay or a browser opens from a hotspot; DoPlay is called
     * when the overlay is dismissed by its close button or background.
     */
    public interface DoPlayerStateListener{
        public void DoPause();
        public void DoPlay();
    }

    /**
     * Reads mActivity, so getInstance must set it before construction. It initialises Volley,
     * keeps one image loader for all later image requests, and loads the click icon through Glide
     * into a view that is never attached. Then it inflates the shared banner.
     */
    private Hotspot(){
        Volley.init(mActivity);
        if(mImageLoader == null) {
            mImageLoader = Volley.getImageLoader();
        }
        ImageView im = new ImageView(mActivity);
        Glide.with(mActivity.getApplicationContext()).load(R.drawable.icon_click).into(im);
        initBannerView();
    }

    private void initBannerView(){
        // Inflates without a parent so the banner can be attached to and detached from
        // mPrarentView on demand; the child references are kept for filling it per hotspot.
        if(mBannerView == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            mBannerView = (RelativeLayout) inflater.inflate(R.layout.banner_view, null);
            mBannerClick = (RelativeLayout)mBannerView.findViewById(R.id.banner_view);
            mBannerImg = (ImageView) mBannerView.findViewById(R.id.banner_image);
            mBannerTv = (TextView) mBannerView.findViewById(R.id.banner_text);
            mBannerFav = (ImageView) mBannerView.findViewById(R.id.banner_fav);
        }
    }

    /**
     * The activity is stored before the null check, so later calls only switch the activity; views
     * inflated in the constructor still come from the first activity's inflater.
     */
    public static Hotspot getInstance(Activity activity){
        mActivity = activity;
        if(sInstance == null){
            sInstance = new Hotspot();
        }
        return sInstance;
    }

    /**
     * Only starts the fetch; mJsonData keeps its old value until the Volley callback runs, so
     * early playhead updates may draw the previous entry's hotspots or nothing.
     */
    public void init(String url, String entryid, ViewGroup parentView){
        mPrarentView = parentView;
        prepareHotspotJsonData(url, entryid);
    }

    public void onPlayerStateChanged(PlayerState state) {
        // ENDED removes hotspot views and the overlay. Any state other than ENDED or PAUSED hides
        // the favourite list, and ENDED or PAUSED in landscape may open it. For example, PAUSED in
        // portrait does nothing.
        if(state == PlayerState.ENDED) {
            removeJsonView(mActivity);
        }
        if(state != PlayerState.ENDED && state != PlayerState.PAUSED){
            removeFavoriteView();
        }else{
            if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                doFavoriteViewByPlayerState();
            }
        }
    }

    public void setDoPlayerStateListener(DoPlayerStateListener doPlayerStateListener){
        mDoPlayerStateListener = doPlayerStateListener;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only portrait clears the overlays; playhead updates also refuse to draw outside
        // landscape, so nothing is re-added until the device turns back.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            removeBannerView();
            removeJsonView(mActivity);
            removeFavoriteView();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back clears the banner, favourite list, overlay and hotspot views; the method returns
        // true for every key code, including keys other than back.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            removeBannerView();
            removeFavoriteView();
            removeJsonView(mActivity);
        }
        return true;
    }

    private void doFavoriteViewByPlayerState(){
        // Needs mJsonData non-null, since doFavoriteView iterates it. The order of checks gives
        // priority to the ad overlay, then the banner, and opens the list only when neither is
        // attached.
        if(((mJsonData == null || mJsonData.size() == 0))){
            return;
        }

        if(mAdView != null && mAdView.getParent() != null) {
            Log.i(TAG, "Show ad view");
        }else if(mBannerView != null && mBannerView.getParent() != null) {
            Log.i(TAG, "Show banner view");
        }else {
            Log.i(TAG, "Show favorite view");
            doFavoriteView();
        }
    }

    private void prepareHotspotJsonData(String url, String entryid){
        // A null or empty entry id stops here, so neither mHotspotJsonUrl nor mentryId changes. A
        // non-empty url is used as given; otherwise the default URL is filled with the entry id.
        if(entryid == null || entryid.equals("")) {
            Log.e(TAG, "Entryid is empty");
            return;
        }
        if(url != null && !url.equals("")) {
            mHotspotJsonUrl = url;
        }else{
            Log.i(TAG, "Use default server url");
            mHotspotJsonUrl = HOTSPOT_JSON.replace("ENTRYID", entryid);
        }
        mentryId = entryid;
        // The integer passed to execute is not read by the task.
        new LoadJsonDataTask(mActivity, mHotspotJsonUrl).execute(1000);
    }

    /**
     * Queues a GET whose JSON body must have status equal to "success" and a "data" string that
     * itself holds JSON text. Any other status, a missing key, a JSONException or a network error
     * passes null to parseHotspotJson, which leaves an empty hotspot list. Volley delivers these
     * callbacks on the main thread.
     */
    private static void getHotspotJSONByVolley(final Context context, String url) {
        RequestQueue requestQueue = Volley.getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, response.toString());
                        try {
                            if(response.has("status") && response.getString("status")
                                    .equals("success")){
                                String jsonString = response.getString("data");
                                parseHotspotJson(context, jsonString);
                            }else {
                                parseHotspotJson(context, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            parseHotspotJson(context, null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                parseHotspotJson(context, null);
            }
        }) {
            // Decodes the body as UTF-8 whatever charset the headers state. Bad encoding or
            // invalid JSON becomes a ParseError, which reaches the error listener, and the cache
            // headers are kept on success.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response<JSONObject> parsed;
                try {
                    JSONObject jsonObject =
                            new JSONObject(new String(response.data, "UTF-8"));
                    parsed = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    parsed = Response.error(new ParseError(e));
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = Response.error(new ParseError(e));
                }
                return parsed;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Expects
     * {"results":[{"frame":..,"objects":[{"db_id","id","duration","rect","infoWindow":{"url","image_url","ad_type","content","title"}}]}]}.
     * Each object yields one map that repeats its parent's frame. A JSONException after the list
     * is created keeps the maps added so far; one thrown while reading results leaves mJsonData as
     * it was.
     */
    private static void parseHotspotJson(Context context, String jsonstr) {
        if(jsonstr == null) {
            mJsonData = new ArrayList<Map<String,String>>();
            return;
        }
        try {
                JSONObject jsonObject = new JSONObject(jsonstr);
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                mJsonData = new ArrayList<Map<String,String>>();
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject object = jsonArray.getJSONObject(i);
                    JSONArray objectary = object.getJSONArray("objects");
                    for(int j = 0; j < objectary.length(); j++){
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("frame", object.getString("frame"));
                        JSONObject obj = objectary.getJSONObject(j);
                        map.put("db_id", obj.getString("db_id"));
                        map.put("id", obj.getString("id"));
                        map.put("duration", obj.getString("duration"));
                        String rect = obj.getString("rect");
                        // rect holds top, left, width and height, in that order. For example,
                        // "10,20,30,40" gives top 10, left 20, width 30, height 40. Any other part
                        // count stores zeros for all four.
                        String rectarray[] = rect.split(",");
                        if(rectarray != null && rectarray.length == 4) {
                            map.put("top", rectarray[0]);
                            map.put("left", rectarray[1]);
                            map.put("width", rectarray[2]);
                            map.put("height", rectarray[3]);
                        }else{
                            map.put("top", "0");
                            map.put("left", "0");
                            map.put("width", "0");
                            map.put("height", "0");
                        }
                        JSONObject infowindow = obj.getJSONObject("infoWindow");
                        map.put("url", infowindow.getString("url"));
                        map.put("image_url", infowindow.getString("image_url"));
                        String endcodeurl = null;
                        try {
                            endcodeurl = urlencode(infowindow.getString("image_url"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Requests each image while parsing, into a view that is never shown,
                        // after encoding CJK runs in its URL the same way setAdTypeImage does.
                        mImageLoader.get(endcodeurl,
                                ImageLoader.getImageListener(new ImageView(mActivity), 0, 0));
                        map.put("ad_type", infowindow.getString("ad_type"));
                        map.put("content", infowindow.getString("content"));
                        map.put("title", infowindow.getString("title"));
                        mJsonData.add(map);
                    }
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void removeBannerView(){
        // Removes only a banner that is attached; the parent check allows repeated calls.
        if (mBannerView != null && mBannerView.getParent() != null && mPrarentView != null){
            mPrarentView.removeView(mBannerView);
        }
    }

    /**
     * Skipped while the activity is finishing. It detaches the overlay, then removes the views
     * whose id matches a hotspot id: up to two per id, which covers the box and marker of a type 2
     * hotspot. A non-numeric id makes Integer.valueOf throw NumberFormatException.
     */
    private void removeJsonView(Context context) {
        if (!mActivity.isFinishing()){
            if (mAdView != null && mAdView.getParent() != null && mPrarentView != null) {
                mPrarentView.removeView(mAdView);
            }
            if(mJsonData == null) {
                mJsonData = new ArrayList<Map<String,String>>();
            }
            for(int i = 0; i < mJsonData.size(); i++){
                Map<String, String> map = mJsonData.get(i);
                String id = map.get("id");

                int count = 0;
                // The scan runs twice because removing child j shifts the next child into index j,
                // which j++ then skips. count is not reset between passes, so the second match
                // overall ends the search for that id.
                for(int k = 0; k < 2; k++) {
                    for (int j = 0; j < mPrarentView.getChildCount(); j++) {
                        View view = mPrarentView.getChildAt(j);
                        if (view.getId() == Integer.valueOf(id)) {
                            mPrarentView.removeView(view);
                            if (count == 0) {
                                count++;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called with the playhead in seconds. Frame and duration arrive in milliseconds, so frame
     * 12000 with duration 3000 gives a window from 12.0 to 15.0 seconds. ad_type picks the layout:
     * 1 is a top-right image, 2 is a banner plus a box and click marker, and 3 is a right-side
     * image; other types draw nothing. checkExist stops repeated ticks inside a window from adding
     * duplicates.
     */
    public void onPlayerPlayheadUpdate(float currentTime) {
        if(mActivity.isFinishing()){
            return;
        }

        // Hotspots are drawn only in landscape.
        if(mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
            return;
        }

        if(mPrarentView == null){
            Log.e(TAG, "PrarentView is null");
            return;
        }

        // When the switch is off, existing hotspot views stay until removeJsonView clears them,
        // which the switch's click handler does.
        if(!isHotspotOn){
            return;
        }

        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int screenWidth = metric.widthPixels;
        int screenHeight = metric.heightPixels;
        AssetManager assetManager = mActivity.getAssets();

        if(mJsonData == null) {
            mJsonData = new ArrayList<Map<String,String>>();
        }

        for(int i = 0; i < mJsonData.size(); i++){
            Map<String, String> map = mJsonData.get(i);
            String id = map.get("id");
            String start = map.get("frame");
            String duration = map.get("duration");
            String left = map.get("left");
            String top = map.get("top");
            String width = map.get("width");
            String height = map.get("height");
            final String img = map.get("image_url");
            final String url = map.get("url");
            final String title = map.get("title");
            String content = map.get("content");
            String adtype = map.get("ad_type");

            // A missing or non-numeric ad_type, frame or duration throws here and ends the whole
            // update, including the hotspots after this one.
            int type = Integer.valueOf(adtype);
            float adstart = Float.valueOf(start) / 1000;
            float adend =  Float.valueOf(start) / 1000 +  Float.valueOf(duration) / 1000;

            if(type == 1){//top right
                if(currentTime >= adstart && currentTime <= adend){
                    if(!checkExist(Integer.valueOf(id))) {
                        final ImageView tmpimg = new ImageView(mActivity);
                        tmpimg.setId(Integer.valueOf(id));
                        tmpimg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Placed 468 raw pixels left of the right screen edge at the top, without
                        // density scaling; WRAP_CONTENT takes the size of the loaded image.
                        tmpimg.setX(screenWidth - 468);
                        tmpimg.setY(0);
                        setAdTypeImage(tmpimg, img);
                        Animation anim = AnimationUtils
                                .loadAnimation(mActivity, R.anim.hotspot_type1);
                        tmpimg.setAnimation(anim);
                        // Accepts only http and https links. It pauses the player, tries the
                        // browser activity named in the intent, and falls back to any activity
                        // that handles a VIEW intent when that one does not resolve.
                        tmpimg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri content_url = Uri.parse(url);
                                if(!isWebUrl(content_url)) {
                                    return;
                                }
                                if(mDoPlayerStateListener != null) {
                                    mDoPlayerStateListener.DoPause();
                                }
                                Intent intent= new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(content_url);
                                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                                if(isActivityAvailable(mActivity, intent)) {
                                    mActivity.startActivity(intent);
                                }else{
                                    Intent intentdef= new Intent();
                                    intentdef.setAction("android.intent.action.VIEW");
                                    intentdef.setData(content_url);
                                    mActivity.startActivity(intentdef);
                                }
                            }
                        });
                        mPrarentView.addView(tmpimg);
                    }
                }else if(currentTime < adstart || currentTime > adend){
                    for(int j = 0; j < mPrarentView.getChildCount(); j++){
                        View view = mPrarentView.getChildAt(j);
                        if(view.getId() ==  Integer.valueOf(id)){
                            mPrarentView.removeView(view);
                            break;
                        }
                    }
                }
            }else if(type == 2){//banner and hotspot box
                // With frame 12000 and duration 3000, the banner shows while 11.5 <= t <= 14.5.
                // The t > DELAY test keeps it hidden in the first half second, for example for a
                // hotspot at frame 0. Because there is a single banner, the first overlapping type
                // 2 hotspot to attach it keeps it.
                if((currentTime > DELAY) && ((currentTime >= (adstart - DELAY)) && (currentTime <= (adend - DELAY)))){
                    if((mBannerView != null) && (mBannerView.getParent() == null)) {
                        mBannerView.setId(Integer.valueOf(id) + BANNER_BASE);
                        // Sets the banner image width to five times the layout height given in its
                        // XML.
                        mBannerImg.getLayoutParams().width = mBannerImg.getLayoutParams().height * 5;
                        setAdTypeImage(mBannerImg, img);
                        mBannerTv.setText(content);
                        mBannerClick.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showHotspodAdView(mActivity, img, url, Integer.valueOf(id), title);
                            }
                        });
                        // invert false only draws the current favourite state; the tap handler
                        // below passes true to toggle the database row.
                        setHotspodFavoriteImage(mBannerFav, Integer.valueOf(id), title, img,
                                url, false);
                        mBannerFav.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setHotspodFavoriteImage(mBannerFav, Integer.valueOf(id), title, img,
                                        url, true);
                            }
                        });
                        // The banner is banner_height tall and six times as wide, centred
                        // horizontally. For example, with a 1920 px wide screen and a height of
                        // 100 it is 600 x 100 at x 660.
                        int hht = (int) mActivity.getResources()
                                .getDimension(R.dimen.banner_height);
                        mBannerView.setY(mActivity.getResources().getDimension(R.dimen.back_margin_top));
                        mBannerView.setLayoutParams(new ViewGroup.LayoutParams(hht * 6, hht));
                        mBannerView.setX((metric.widthPixels - hht * 6) / 2);
                        mPrarentView.addView(mBannerView);
                    }
                }else if(((currentTime < (adstart - DELAY)) || (currentTime > (adend - DELAY)))
                         && mBannerView != null && mBannerView.getId() == (Integer.valueOf(id) + BANNER_BASE)){
                    removeBannerView();
                }
                if(currentTime >= adstart && currentTime <= adend){
                    if(!checkExist(Integer.valueOf(id))) {
                        // Box coordinates are percentages of the screen, with integer division. On
                        // 1920 x 1080, left 20, top 10, width 30, height 40 give x 384, y 108 and
                        // a 576 x 432 box.
                        float x = (Integer.valueOf(left) * screenWidth) / 100;
                        float y = (Integer.valueOf(top) * screenHeight) / 100;
                        int tmpwidth = (Integer.valueOf(width) * screenWidth) / 100;
                        int tmpheight = (Integer.valueOf(height) * screenHeight) / 100;
                        final ImageView tmpimg = new ImageView(mActivity);
                        tmpimg.setId(Integer.valueOf(id));
                        tmpimg.setLayoutParams(new ViewGroup.LayoutParams(tmpwidth, tmpheight));
                        tmpimg.setX(x);
                        tmpimg.setY(y);
                        final int adId = Integer.valueOf(id);
                        tmpimg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showHotspodAdView(mActivity, img, url, adId, title);
                            }
                        });

                        // The box.png asset is stretched to the exact box size. A missing asset or
                        // a zero-sized box falls into the empty catch, and the box is still added
                        // and still clickable, just without an image.
                        try {
                            String path = "hotspot/box.png";
                            InputStream inputStream = assetManager.open(path);
                            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                            int oriwidht = bmp.getWidth();
                            int desheight = bmp.getHeight();
                            int newWidth = tmpwidth;
                            int newHeight = tmpheight;
                            float scaleWidth = ((float) newWidth) / oriwidht;
                            float scaleHeight = ((float) newHeight) / desheight;
                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleHeight);
                            bmp = Bitmap.createBitmap(bmp, 0, 0, oriwidht,
                                    desheight, matrix, true);
                            tmpimg.setImageBitmap(bmp);
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception e) {
                        }
                        mPrarentView.addView(tmpimg);

                        // The marker reuses the box's id, so checkExist and the removal loops
                        // treat box and marker as one hotspot. It is 1.5 times the icon_click
                        // dimension and is centred on the box.
                        final ImageView pointimg = new ImageView(mActivity);
                        pointimg.setId(Integer.valueOf(id));
                        int pointwidth = ((int) mActivity.getResources().getDimension(R.dimen.icon_click)) * 3 / 2;
                        pointimg.setLayoutParams(new ViewGroup.LayoutParams(pointwidth, pointwidth));
                        pointimg.setX(x + tmpwidth / 2 - pointwidth / 2);
                        pointimg.setY(y + tmpheight / 2 - pointwidth / 2);
                        pointimg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showHotspodAdView(mActivity, img, url, adId, title);
                            }
                        });
                        Glide.with(mActivity.getApplicationContext()).load(R.drawable.icon_click).into(pointimg);
                        mPrarentView.addView(pointimg);
                    }
                }else if(currentTime < adstart || currentTime > adend){
                    // j-- revisits the index a removal just filled, and the second removal ends
                    // the loop because at most two views carry this id.
                    int count = 0;
                    for(int j = 0; j < mPrarentView.getChildCount(); j++){
                        View view = mPrarentView.getChildAt(j);
                        if(view.getId() ==  Integer.valueOf(id)){
                            mPrarentView.removeView(view);
                            j--;
                            if(count == 0) {
                                count++;
                            }else{
                                break;
                            }
                        }
                    }
                }
            }else if(type == 3){//right
                if(currentTime >= adstart && currentTime <= adend){
                    if(!checkExist(Integer.valueOf(id))) {
                        final ImageView tmpimg = new ImageView(mActivity);
                        tmpimg.setId(Integer.valueOf(id));
                        tmpimg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Placed 240 px from the right edge and centred on an assumed 400 px
                        // height; for example, a 1080 px tall screen gives y 340.
                        tmpimg.setX(screenWidth - 240);
                        tmpimg.setY((screenHeight - 400) / 2);
                        setAdTypeImage(tmpimg, img);
                        Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.hotspot_type1);
                        tmpimg.setAnimation(anim);
                        tmpimg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri content_url = Uri.parse(url);
                                if(!isWebUrl(content_url)) {
                                    return;
                                }
                                if(mDoPlayerStateListener != null) {
                                    mDoPlayerStateListener.DoPause();
                                }
                                Intent intent= new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(content_url);
                                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                                if(isActivityAvailable(mActivity, intent)) {
                                    mActivity.startActivity(intent);
                                }else{
                                    Intent intentdef= new Intent();
                                    intentdef.setAction("android.intent.action.VIEW");
                                    intentdef.setData(content_url);
                                    mActivity.startActivity(intentdef);
                                }
                            }
                        });
                        mPrarentView.addView(tmpimg);
                    }
                }else if(currentTime < adstart || currentTime > adend){
                    for(int j = 0; j < mPrarentView.getChildCount(); j++){
                        View view = mPrarentView.getChildAt(j);
                        if(view.getId() ==  Integer.valueOf(id)){
                            mPrarentView.removeView(view);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan by view id that stops at the first match. Banner ids are offset by BANNER_BASE,
     * so an attached banner never counts as an existing hotspot.
     */
    private boolean checkExist(int viewid){
        boolean exists = false;
        for(int i = 0; i < mPrarentView.getChildCount(); i++){
            View view = mPrarentView.getChildAt(i);
            if(view.getId() ==  viewid){
                exists = true;
                break;
            }
        }
        return exists;
    }

    private void setAdTypeImage(ImageView adimg, String imagepath){
        // Does nothing for a null path or while no image loader exists. The resource ids of 0 mean
        // the view shows nothing until the image loads.
        if(imagepath != null) {
            if(mImageLoader != null) {
                String endcodeurl = null;
                try {
                    endcodeurl = urlencode(imagepath, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mImageLoader.get(endcodeurl,
                        ImageLoader.getImageListener(adimg, 0, 0));
            }
        }
    }

    private static boolean isWebUrl(Uri uri) {
        // The comparison ignores case. A URI without a scheme gives a null scheme and returns
        // false, so the caller's click does nothing.
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private boolean isActivityAvailable(Context context, Intent intent) {
        boolean isAvaliable = false;
        // Flags of 0 ask only whether some activity resolves the explicit intent.
        if(context.getPackageManager().resolveActivity(intent, 0) != null) {
            isAvaliable = true;
		}
        return isAvaliable;
    }

    // URL-encodes only the Chinese character runs of the string
    private static String urlencode(String str,String charset) throws UnsupportedEncodingException {
        Pattern p = Pattern.compile(zhPattern);
        Matcher m = p.matcher(str);
        // For example, "img/中文.png" becomes "img/%E4%B8%AD%E6%96%87.png"; slashes, spaces and
        // other ASCII characters pass through unchanged.
        StringBuffer b = new StringBuffer();
        while(m.find()){
            m.appendReplacement(b, URLEncoder.encode(m.group(0),charset));
        }
        m.appendTail(b);
        return b.toString();
    }

    /**
     * Inflates a fresh overlay on every call and pauses the player first. The close button and the
     * background both detach it and call DoPlay, and the image opens the link in a browser. It is
     * skipped while the activity is finishing.
     */
    private void showHotspodAdView(Context context, final String imagepath, final String url,
                                  final int adid, final String title){
        if(mActivity.isFinishing()){
            return;
        }
        if(mDoPlayerStateListener != null) {
            mDoPlayerStateListener.DoPause();
        }
        LayoutInflater inflater = mActivity.getLayoutInflater();
        mAdView = (RelativeLayout)inflater.inflate(R.layout.overlay_view, null);
        LinearLayout mAdbg = (LinearLayout) mAdView.findViewById(R.id.adbackground);
        ImageView adclose = (ImageView) mAdView.findViewById(R.id.adclose);
        adclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrarentView.removeView(mAdView);
                if(mDoPlayerStateListener != null) {
                    mDoPlayerStateListener.DoPlay();
                }
            }
        });
        mAdbg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrarentView.removeView(mAdView);
                if(mDoPlayerStateListener != null) {
                    mDoPlayerStateListener.DoPlay();
                }
            }
        });
        ImageView mAdImage = (ImageView) mAdView.findViewById(R.id.adimage);
        mAdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri content_url = Uri.parse(url);
                if(!isWebUrl(content_url)) {
                    return;
                }
                Intent intent= new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(content_url);
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                if(isActivityAvailable(mActivity, intent)) {
                    mActivity.startActivity(intent);
                }else{
                    Intent intentdef= new Intent();
                    intentdef.setAction("android.intent.action.VIEW");
                    intentdef.setData(content_url);
                    mActivity.startActivity(intentdef);
                }
            }
        });
        setHotspodAdImage(mAdImage, imagepath);
        // Takes the bitmap the image view holds at this moment and redraws it with 10 px corners;
        // the cast requires that drawable to be a BitmapDrawable.
        mAdImage.setImageBitmap(getRoundedCornerBitmap(((BitmapDrawable)mAdImage.getDrawable()).getBitmap(), 10));
        // Puts the close button in the image's top-right corner: its x is the image's x plus the
        // image width minus the button width.
        adclose.setX(mAdImage.getX() + mAdImage.getLayoutParams().width
                  - adclose.getLayoutParams().width);
        adclose.setY(mAdImage.getY());
        setCloseImage(adclose);

        LinearLayout madLL = (LinearLayout)mAdView.findViewById(R.id.adLL);
        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The favourite, share and buy row sits at 75 percent of the screen height, starting at
        // the left edge.
        madLL.setY(metric.heightPixels * 0.75F);
        madLL.setX(0);
        final ImageView mFavImage = (ImageView) mAdView.findViewById(R.id.favoriteimage);
        mFavImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHotspodFavoriteImage(mFavImage, adid, title, imagepath, url, true);
            }
        });

        final ImageView mShareImage = (ImageView) mAdView.findViewById(R.id.shareimage);
        // Share and cart start with their normal icons and switch to the selected ones on tap,
        // before their intents are launched.
        setHotspodCartImage(mShareImage, "hotspot/share_nor.png");
        mShareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHotspodCartImage(mShareImage, "hotspot/share_sel.png");
                Intent i = new Intent(mActivity, ShareActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Title", title);
                i.putExtra("URL", url);
                mActivity.startActivity(i);
            }
        });
        setHotspodFavoriteImage(mFavImage, adid, title, imagepath, url, false);

        final ImageView mCartImage = (ImageView) mAdView.findViewById(R.id.cartimage);
        mCartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHotspodCartImage(mCartImage, "hotspot/cart_sel.png");
                Uri content_url = Uri.parse(url);
                if(!isWebUrl(content_url)) {
                    return;
                }
                Intent intent= new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(content_url);
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                if(isActivityAvailable(mActivity, intent)) {
                    mActivity.startActivity(intent);
                }else{
                    Intent intentdef= new Intent();
                    intentdef.setAction("android.intent.action.VIEW");
                    intentdef.setData(content_url);
                    mActivity.startActivity(intentdef);
                }
            }
        });
        setHotspodCartImage(mCartImage, "hotspot/cart_nor.png");
        // Added last, so it is drawn above the hotspot views already in the parent.
        mPrarentView.addView(mAdView);
    }

    /**
     * Fills a rounded rectangle as a mask, then draws the source with SRC_IN so only pixels inside
     * the mask remain; only the fill's alpha matters. The output has the input's size in
     * ARGB_8888, and the input bitmap is not changed.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        int color = 0xff424242;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Makes the overlay image 60 percent of the screen height with a 5:3 width-to-height ratio, 10
     * percent from the top and centred horizontally. For example, on 1920 x 1080 it is 1080 x 648
     * at x 420, y 108.
     */
    private void setHotspodAdImage(ImageView adimg, String imagepath){
        if(imagepath != null) {
            if(mImageLoader != null) {
                String endcodeurl = null;
                try {
                    endcodeurl = urlencode(imagepath, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                DisplayMetrics metric = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
                float desheight = metric.heightPixels * 0.6F;
                float deswidth = 500.0F * desheight / 300.0F;
                adimg.getLayoutParams().height = (int) desheight;
                adimg.getLayoutParams().width = (int) deswidth;
                adimg.setY(metric.heightPixels * 0.1F);
                adimg.setX((metric.widthPixels - deswidth) / 2);
                mImageLoader.get(endcodeurl,
                        ImageLoader.getImageListener(adimg, 0, 0));
            }
        }
    }

    /**
     * A null view or a negative id does nothing. With invert false it only shows whether
     * (mentryId, adid) is stored; with true it deletes or inserts that row and shows the new
     * state. The icon is scaled so its width is 20 percent of the screen height, for example 216
     * px on a 1080 px tall screen, keeping its aspect ratio.
     */
    private void setHotspodFavoriteImage(ImageView favimg, int adid, String title, String imagepath, String url, boolean invert){
        if(favimg == null || adid < 0){
            return;
        }

        // This call also opens mdb when needed, and insertFavorite and deleteFavorite depend on
        // that.
        boolean isfav = isCurrentFavorite(mentryId, adid);
        String path;
        if(invert){
            if(isfav){
                path = "hotspot/favourite_nor.png";
                deleteFavorite(mentryId, adid);
            }else {
                path = "hotspot/favourite_sel.png";
                insertFavorite(mentryId, adid, title, imagepath, url);
            }
        }else {
            if(isfav){
                path = "hotspot/favourite_sel.png";
            }else{
                path = "hotspot/favourite_nor.png";
            }
        }

        try {
            AssetManager assetManager = mActivity.getAssets();
            InputStream inputStream = assetManager.open(path);
            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            int oriwidht = bmp.getWidth();
            int desheight = bmp.getHeight();

            DisplayMetrics metric = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
            float newsize = metric.heightPixels * 0.2F;
            float scale = newsize / oriwidht;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bmp = Bitmap.createBitmap(bmp, 0, 0, oriwidht, desheight, matrix, true);
            favimg.setImageBitmap(bmp);
            if (inputStream != null) {
                inputStream.close();
            }
        }catch (Exception e) {
        }
    }

    /**
     * Scales any asset to a width of 20 percent of the screen height; failures to open or decode
     * it are ignored and leave the view unchanged.
     */
    private void setHotspodCartImage(ImageView cartimg, String path){
        if(path == null || cartimg == null){
            return;
        }

        try {
            AssetManager assetManager = mActivity.getAssets();
            InputStream inputStream = assetManager.open(path);
            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            int oriwidht = bmp.getWidth();
            int desheight = bmp.getHeight();

            DisplayMetrics metric = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
            float newsize = metric.heightPixels * 0.2F;
            float scale = newsize / oriwidht;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bmp = Bitmap.createBitmap(bmp, 0, 0, oriwidht, desheight, matrix, true);
            cartimg.setImageBitmap(bmp);
            if (inputStream != null) {
                inputStream.close();
            }
        }catch (Exception e) {
        }
    }

    /**
     * A failing query is taken to mean the table is missing: the table is created and the query
     * runs again. The column order _id, entryid, adid, title, image, url is what doFavoriteView
     * relies on when it reads indices 2 to 5.
     */
    private Cursor getFavoriteCursor(String entryid){
        if(mdb == null) {
            mdb = SQLiteDatabase.openOrCreateDatabase(mActivity.getFilesDir() + "/" + "hotspot" + ".db", null);
        }

        if(mCursor != null){
            mCursor.close();
        }
        mCursor = null;

        try {
            String querySql = "select * from tb_hotspot where entryid=?";
            mCursor = mdb.rawQuery(querySql, new String[]{String.valueOf(entryid)});
        }catch (Exception e) {
            // the table does not exist yet
            String sql = "create table tb_hotspot " +
                    "(_id integer primary key autoincrement," +
                    "entryid varchar(20)," +
                    "adid integer," +
                    "title varchar(255)," +
                    "image varchar(255), " +
                    "url varchar(255))";
            mdb.execSQL(sql);
            String querySql = "select * from tb_hotspot where entryid=?";
            mCursor = mdb.rawQuery(querySql, new String[]{String.valueOf(entryid)});
        }
        return mCursor;
    }

    /**
     * True when at least one row matches the pair. The result cursor is left open in mCursor until
     * the next query or destroy closes it.
     */
    private boolean isCurrentFavorite(String entryid, int adid){
        if(mdb == null) {
            mdb = SQLiteDatabase.openOrCreateDatabase(mActivity.getFilesDir() + "/" + "hotspot" + ".db", null);
        }

        if(mCursor != null){
            mCursor.close();
        }
        mCursor = null;

        try {
            String querySql = "select * from tb_hotspot where entryid=? and adid=?";
            mCursor = mdb.rawQuery(querySql, new String[]{String.valueOf(entryid), String.valueOf(adid)});
        }catch (Exception e) {
            // the table does not exist yet
            String sql = "create table tb_hotspot " +
                    "(_id integer primary key autoincrement," +
                    "entryid varchar(20)," +
                    "adid integer," +
                    "title varchar(255)," +
                    "image varchar(255), " +
                    "url varchar(255))";
            mdb.execSQL(sql);
            String querySql = "select * from tb_hotspot where entryid=? and adid=?";
            mCursor = mdb.rawQuery(querySql, new String[]{String.valueOf(entryid), String.valueOf(adid)});
        }
        return mCursor == null || mCursor.getCount() == 0 ? false : true;
    }

    private void insertFavorite(String entryid, int adid, String title, String image, String url){
        // Passing null for _id lets the autoincrement key assign it. Duplicates are avoided only
        // because setHotspodFavoriteImage inserts when no row matched.
        String insertSql = "insert into tb_hotspot values (null,?,?,?,?,?)";
        mdb.execSQL(insertSql, new Object[]{entryid, adid, title, image, url});
    }

    private void deleteFavorite(String entryid, int adid){
        // Deletes every row with this entry id and ad id.
        String deleteSql = "delete from tb_hotspot where entryid=? and adid=?";
        mdb.execSQL(deleteSql, new Object[]{String.valueOf(entryid), String.valueOf(adid)});
    }

    /**
     * Scales the clear icon to the icon_switch width, keeping its aspect ratio.
     */
    private void setCloseImage(ImageView closeImage){
        if(closeImage == null){
            return;
        }

        String path = "hotspot/clear.png";
        try {
            AssetManager assetManager = mActivity.getAssets();
            InputStream inputStream = assetManager.open(path);
            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            int oriwidht = bmp.getWidth();
            int desheight = bmp.getHeight();

            int switchwidth = (int)mActivity.getResources().getDimension(R.dimen.icon_switch);
            float newsize = (float)switchwidth;
            float scale = newsize / oriwidht;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bmp = Bitmap.createBitmap(bmp, 0, 0, oriwidht, desheight, matrix, true);
            closeImage.setImageBitmap(bmp);
            closeImage.invalidate();
            if (inputStream != null) {
                inputStream.close();
            }
        }catch (Exception e) {
        }
    }

    /**
     * Picks the open or closed switch asset from the flag and scales it to the icon_switch width;
     * invalidate redraws the view with the new bitmap.
     */
    private void setSwitchImage(ImageView switchimg, boolean on){
        if(switchimg == null){
            return;
        }

        String path;
        if(on){
            path = "hotspot/switch_open.png";
        }else{
            path = "hotspot/switch_close.png";
        }
        try {
            AssetManager assetManager = mActivity.getAssets();
            InputStream inputStream = assetManager.open(path);
            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            int oriwidht = bmp.getWidth();
            int desheight = bmp.getHeight();

            int switchwidth = (int)mActivity.getResources().getDimension(R.dimen.icon_switch);
            float newsize = (float)switchwidth;
            float scale = newsize / oriwidht;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bmp = Bitmap.createBitmap(bmp, 0, 0, oriwidht, desheight, matrix, true);
            switchimg.setImageBitmap(bmp);
            switchimg.invalidate();
            if (inputStream != null) {
                inputStream.close();
            }
        }catch (Exception e) {
        }
    }

    /**
     * Clears the favourite list, banner and hotspot views, marks the research view as shown, then
     * inflates its layout and looks up the radio group and title.
     */
    private void doResearchView(){
        if(mActivity.isFinishing()){
            return;
        }

        removeFavoriteView();
        removeBannerView();
        removeJsonView(mActivity);
        isResearchViewShow = true;
        LayoutInflater inflater = mActivity.getLayoutInflater();
        mResearchView = (LinearLayout) inflater.inflate(R.layout.research_view, null);
        mResearchRadioGroup = (RadioGroup) mResearchView.findViewById(R.id.researchGroup);
        mResearchTitle = (TextView) mResearchView.findViewById(R.id.researchtitle);
    }

    /**
     * Detaches the research view only when it is marked shown and the activity is not finishing;
     * while finishing the flag stays true.
     */
    private void removeResearchView(){
        if(!isResearchViewShow){
            return;
        }

        if (mActivity.isFinishing()){
            return;
        }

        if (mResearchView != null && mResearchView.getParent() != null && mPrarentView != null) {
            mPrarentView.removeView(mResearchView);
        }
        isResearchViewShow = false;
    }

    /**
     * Builds the list in three passes. Stored favourites become entries marked favorite true,
     * current hotspots not already stored are appended as false, and later entries whose image and
     * url repeat an earlier one are dropped. For example, stored id 5 and hotspots 5, 6 and 7,
     * where 7 shares 6's image and url, give 5 (favourite) and 6. mJsonData must be non-null.
     */
    private void doFavoriteView(){
        if(mActivity.isFinishing()){
            return;
        }

        removeFavoriteView();
        isFavoriteViewShow = true;
        mCursor = getFavoriteCursor(mentryId);
        if(mCursor != null) {
            mJsonArray = new JSONArray();
            JSONArray jsonArray = new JSONArray();
            if (mCursor.moveToFirst()) {
                do {
                    JSONObject json = new JSONObject();
                    try {
                        // Column indices follow the table layout: 2 adid, 3 title, 4 image, 5 url.
                        json.put("id", mCursor.getInt(2));
                        json.put("title", mCursor.getString(3));
                        json.put("image", mCursor.getString(4));
                        json.put("url", mCursor.getString(5));
                        json.put("favorite", true);
                        jsonArray.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (mCursor.moveToNext());
            }

            // A hotspot whose id matches a stored favourite is skipped, so each id appears once; a
            // non-numeric id throws NumberFormatException.
            for (int i = 0; i < mJsonData.size(); i++) {
                Map<String, String> map = mJsonData.get(i);
                String id = map.get("id");
                String imageUrl = map.get("image_url");
                String adUrl = map.get("url");
                boolean isFavorite = false;
                for (int j = 0; j < jsonArray.length(); j++) {
                    try {
                        JSONObject obj = jsonArray.getJSONObject(j);
                        int adid = obj.getInt("id");
                        if (Integer.valueOf(id) == adid) {
                            isFavorite = true;
                            break;
                        }
                    } catch (JSONException e) {
                    }
                }

                if (!isFavorite) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("id", Integer.valueOf(id));
                        json.put("title", map.get("title"));
                        json.put("image", map.get("image_url"));
                        json.put("url", map.get("url"));
                        json.put("favorite", false);
                        jsonArray.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // collect indices of entries repeating an earlier image and url
            List<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject earlier = null;
                try {
                    earlier = jsonArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for (int j = i + 1; j < jsonArray.length(); j++) {
                    try {
                        JSONObject obj = jsonArray.getJSONObject(j);
                        if (earlier.getString("image").equals(obj.getString("image")) && earlier.getString("url").equals(obj.getString("url"))) {
                            list.add(j);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Copies every index not in the repeat list into mJsonArray, so the first entry of
            // each image-and-url group survives and the order is kept.
            for (int i = 0; i < jsonArray.length(); i++) {
                boolean isrepeat = false;
                for (int j = 0; j < list.size(); j++) {
                    if (list.contains(i)) {
                        isrepeat = true;
                        break;
                    }
                }
                if (!isrepeat) {
                    try {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        mJsonArray.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            mResearchJsonArray = new JSONArray();

            LayoutInflater inflater = mActivity.getLayoutInflater();
            mFavoriteView = (LinearLayout) inflater.inflate(R.layout.favorite_list_view, null);
            mListView = (ListView) mFavoriteView.findViewById(R.id.favlist);

            final FavoriteBaseAdapter favoriteAdapter = new FavoriteBaseAdapter(mActivity,
                    R.layout.list_item, mJsonArray) {
                // Fills one favourite row: it loads the encoded image URL, puts the title into
                // both text fields, shows the favourite badge only for favorite true, and scales
                // the share and cart icons to banner_height. Asset failures are ignored, and a
                // missing key skips the rest of the row.
                @Override
                public void convert(ViewHolder viewHolder, JSONObject item) {
                    try {
                        String image = item.getString("image");
                        String endcodeurl = null;
                        try {
                            endcodeurl = urlencode(image, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        ImageView img = (ImageView) viewHolder.getConvertView().findViewById(R.id.favimage_list);
                        if (img != null && mImageLoader != null) {
                            mImageLoader.get(endcodeurl,
                                    ImageLoader.getImageListener(img, 0, 0));
                        }
                        String title = item.getString("title");
                        viewHolder.setText(R.id.favtitle_list, title);
                        viewHolder.setText(R.id.favcontent_list, title);
                        boolean isfav = item.getBoolean("favorite");

                        AssetManager assetManager = mActivity.getAssets();
                        if (isfav) {
                            viewHolder.setVisibility(R.id.favfav_list, View.VISIBLE);
                            try {
                                InputStream inputStream = assetManager.open("hotspot/favourite_above.png");
                                Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                                int oriwidht = bmp.getWidth();
                                int desheight = bmp.getHeight();

                                float newsize = mActivity.getResources().getDimension(R.dimen.list_icon_favorite);
                                float scale = newsize / oriwidht;
                                Matrix matrix = new Matrix();
                                matrix.postScale(scale, scale);
                                bmp = Bitmap.createBitmap(bmp, 0, 0, oriwidht, desheight, matrix, true);
                                viewHolder.setImageBitmap(R.id.favfav_list, bmp);
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            // Clears the badge bitmap as well as hiding it, because recycled row
                            // views may still hold the badge from a favourite row.
                            viewHolder.setImageBitmap(R.id.favfav_list, null);
                            viewHolder.setVisibility(R.id.favfav_list, View.GONE);
                        }

                        try {
                            InputStream inputStream = assetManager.open("hotspot/share_nor.png");
                            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                            int oriwidht = bmp.getWidth();
                            int desheight = bmp.getHeight();

                            float newsize = mActivity.getResources().getDimension(R.dimen.banner_height);
                            float scale = newsize / oriwidht;
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            bmp = Bitmap.createBitmap(bmp, 0, 0, oriwidht, desheight, matrix, true);
                            viewHolder.setImageBitmap(R.id.itemshare, bmp);
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception e) {
                        }

                        try {
                            InputStream inputStream = assetManager.open("hotspot/cart_nor.png");
                            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                            int oriwidht = bmp.getWidth();
                            int desheight = bmp.getHeight();

                            float newsize = mActivity.getResources().getDimension(R.dimen.banner_height);
                            float scale = newsize / oriwidht;
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            bmp = Bitmap.createBitmap(bmp, 0, 0, oriwidht, desheight, matrix, true);
                            viewHolder.setImageBitmap(R.id.itembuy, bmp);
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception e) {
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Opens ShareActivity with the entry's title and URL as the Title and URL extras.
                @Override
                public void onShareItemClick(ViewHolder viewHolder, JSONObject item) {
                    try {
                        String title = item.getString("title");
                        String url = item.getString("url");
                        Intent i = new Intent(mActivity, ShareActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("Title", title);
                        i.putExtra("URL", url);
                        mActivity.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Uses the same http or https check and browser fallback as the hotspot clicks,
                // but does not pause the player.
                @Override
                public void onBuyItemClick(ViewHolder viewHolder, JSONObject item) {
                    try {
                        String url = item.getString("url");
                        Uri content_url = Uri.parse(url);
                        if (!isWebUrl(content_url)) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(content_url);
                        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        if (isActivityAvailable(mActivity, intent)) {
                            mActivity.startActivity(intent);
                        } else {
                            Intent intentdef = new Intent();
                            intentdef.setAction("android.intent.action.VIEW");
                            intentdef.setData(content_url);
                            mActivity.startActivity(intentdef);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            final FavoriteBaseAdapter researchAdapter = new FavoriteBaseAdapter(mActivity,
                    R.layout.list_item, mResearchJsonArray) {
                // Research rows show only the title; the image, badge, share and buy views are
                // hidden.
                @Override
                public void convert(ViewHolder viewHolder, JSONObject item) {
                    try {
                        String title = item.getString("title");
                        viewHolder.setText(R.id.favtitle_list, title);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    viewHolder.setVisibility(R.id.favimage_list, View.GONE);
                    viewHolder.setVisibility(R.id.favfav_list, View.GONE);
                    viewHolder.setVisibility(R.id.itemshare, View.GONE);
                    viewHolder.setVisibility(R.id.itembuy, View.GONE);
                }

                @Override
                public void onShareItemClick(ViewHolder viewHolder, JSONObject item) {

                }

                @Override
                public void onBuyItemClick(ViewHolder viewHolder, JSONObject item) {

                }
            };

            mAdapter = new FavoriteCategoryAdapter(mActivity, R.layout.item_listview_group_title) {
                // Category 0 shows the favourite count and category 1 the research count, each
                // taken from its backing array's length when the title row is drawn.
                @Override
                protected void convertTitleView(ViewHolder viewHolder, int categoryIndex) {
                    switch (categoryIndex) {
                        case 0:
                            int favNumber = mJsonArray.length();
                            viewHolder.setText(R.id.tv_state, R.string.favorite);
                            viewHolder.setText(R.id.tv_number, String.valueOf(favNumber));
                            break;
                        case 1:
                            int researchNumber = mResearchJsonArray.length();
                            viewHolder.setText(R.id.tv_state, R.string.research);
                            viewHolder.setText(R.id.tv_number, String.valueOf(researchNumber));
                            break;
                    }
                }
            };

            // The order of addCategory fixes the indices: 0 is favourites and 1 is research,
            // matching convertTitleView and onItemClick.
            mAdapter.addCategory(favoriteAdapter);
            mAdapter.addCategory(researchAdapter);
            // The click listener needs the adapter to read and toggle each category's expanded
            // state.
            mOnItemClickListener.setAdapter(mAdapter);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mOnItemClickListener);

            mClose = (ImageView) mFavoriteView.findViewById(R.id.favclose_list);
            setCloseImage(mClose);
            mClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFavoriteView();
                }
            });

            mSwitch = (ImageView) mFavoriteView.findViewById(R.id.switchimg_list);
            setSwitchImage(mSwitch, isHotspotOn);
            mSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the switch off clears hotspot views at once; turning it on draws
                    // them again on the next playhead update inside their windows.
                    isHotspotOn = !isHotspotOn;
                    setSwitchImage(mSwitch, isHotspotOn);
                    if(!isHotspotOn){
                        removeJsonView(mActivity);
                    }
                }
            });

            // With no parent the list is built but not attached, while isFavoriteViewShow stays
            // true.
            if(mPrarentView == null){
                return;
            }
            mPrarentView.addView(mFavoriteView);
        }
    }

    private FavoriteCategoryAdapter.CategoryListClickListener mOnItemClickListener = new FavoriteCategoryAdapter.CategoryListClickListener() {
        /**
         * 头项的监听
         */
        @Override
        public void onTitleClick(AdapterView<?> parent, View view, int categoryIndex) {
            // Flips the tapped category between expanded and collapsed.
            if (mAdapter.isExpand(categoryIndex)) {
                mAdapter.setExpand(categoryIndex, false);
            } else {
                mAdapter.setExpand(categoryIndex, true);
            }
        }

        /**
         * 子项的监听
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int categoryIndex, int position) {
            // Only category 0 reacts. It reads the entry at the same position in mJsonArray,
            // closes the list and opens the overlay for it; an entry with a missing key is
            // ignored.
            switch (categoryIndex) {
                case 0:
                    try {
                        JSONObject obj = mJsonArray.getJSONObject(position);
                        String url = obj.getString("url");
                        String image = obj.getString("image");
                        int adid = obj.getInt("id");
                        String title = obj.getString("title");
                        removeFavoriteView();
                        showHotspodAdView(mActivity, image, url, adid, title);
                    } catch (JSONException e) {

                    }
                    break;
            }
        }
    };

    public void removeFavoriteView(){
        // If the activity is finishing, it returns with the flag still set, so a later call tries
        // again.
        if(isFavoriteViewShow) {
            if (mActivity.isFinishing()) {
                return;
            }

            if (mFavoriteView != null && mFavoriteView.getParent() != null && mPrarentView != null) {
                mPrarentView.removeView(mFavoriteView);
            }
            isFavoriteViewShow = false;
        }
    }

    /**
     * doInBackground only queues the Volley request and returns null. The request runs and its
     * callbacks fill mJsonData afterwards, so this task finishing says nothing about the data
     * being ready.
     */
    private class LoadJsonDataTask extends AsyncTask<Integer, Integer, String> {

        private Context acontext;
        private String aurl;
        public LoadJsonDataTask(Context context, String url) {
            acontext = context;
            aurl = url;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Integer... params) {
            getHotspotJSONByVolley(acontext, aurl);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Closes the cursor and database first; a later favourite lookup reopens the database lazily.
     * Then it removes the banner, overlay and hotspot views, and the favourite list only if the
     * activity is not finishing. The singleton and mJsonData are left as they are.
     */
    public void destroy() {

        if(mCursor != null){
            mCursor.close();
            mCursor = null;
        }
        if(mdb != null){
            mdb.close();
            mdb = null;
        }

        removeBannerView();
        removeJsonView(mActivity);
        if(isFavoriteViewShow){
            if (mActivity.isFinishing()) {
                return;
            }

            removeFavoriteView();
        }
    }
}
