/*
 * Hosts a search screen: typed queries are saved as search history in a local SQLite table and
 * shown in a list, and each search loads a results page in a WebView. The page calls back into the
 * app through a JavaScript bridge to open video, live-stream and share screens, or to hand
 * playback over to a separate player activity. While a floating player overlay is marked as shown,
 * page loads, new typing, rotation, lifecycle events and the back key all adjust or tear down that
 * overlay through the window manager. Search history, the WebView and the overlay flag are shared
 * state across these handlers. Sharing goes through a popup whose items send the current page's
 * title and URL to WeChat or to a separate share activity.
 */
package com.ixtavan.sp2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.kaltura.playersdk.PlayerViewController;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
        View.OnClickListener {
    private String mVideoURL;
    private TextView mSearchLabel;
    private LinearLayout mFloatLayout;
    /**
     * Opened lazily by getCurrentCursor and closed in onDestroy; the history queries and inserts
     * all use this handle.
     */
    private SQLiteDatabase mdb = null;
    private SearchView mSearchView;
    private TextView mSearchTv;
    private TextView mSearchNoHistory;
    private ListView mListView;
    private ImageView mBackImg;
    private WebView mWebView;
    /**
     * Reset to 0 whenever a new page starts, the player is set up from the page, or the overlay is
     * closed with back.
     */
    private float mcurrentPlaybackTime;
    private WindowManager.LayoutParams wmParams;
    private WindowManager mWindowManager;
    private ProgressDialog mProgressDialog;
    private PlayerViewController mPlayerView;
    /**
     * A static handler shared by all instances of this activity; it defers dialog dismissal and
     * the screen launches requested by the page.
     */
    private static Handler handler = new Handler();
    private Cursor mCursor;
    private Typeface mtypeface;
    private RelativeLayout rl_search;
    private ImageButton ib_clear;
    private SimpleCursorAdapter mListAdapter;
    /**
     * True from onPageStarted until onPageFinished; onDestroy uses it to decide whether a load
     * must be stopped.
     */
    private boolean isLoading = false;
    private Boolean mIsFullScreen = false;
    /**
     * Gates every overlay operation in this class; each place that removes the overlay sets it
     * back to false.
     */
    private boolean mIsFloatViewShow = false;
    /**
     * These player settings are filled in by playerReady from the page and are only logged in this
     * class.
     */
    private String mserverURL;
    private String muiConfId;
    private String mpartnerId;
    private String mentryId;
    private String mKs;
    private int mgbheight = 0;
    private int mPlayerHeight = 0;
    private int mPlayerWidth = 0;

    /**
     * Builds the screen in portrait, styles the search field and labels with a font from the
     * assets, binds the history list to the database cursor, and configures the results WebView
     * and its JavaScript bridge. Views are looked up in this order because later listeners use the
     * fields set earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        // With NOEXIT set to true, the back key falls through to the default handling instead of
        // asking for a second press to exit.
        if (intent != null) {
            mNoExit = intent.getBooleanExtra("NOEXIT", false);
        }

        mSearchView = (SearchView) findViewById(R.id.search_view);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        // The SearchView's inner text field has no public accessor, so it is found by its
        // framework resource name to apply the font and text colour.
        int id = mSearchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        mSearchTv = (TextView) mSearchView.findViewById(id);
        mtypeface = Typeface.createFromAsset(getAssets(), "fonts/yahei.ttf");
        mSearchTv.setTypeface(mtypeface);
        mSearchTv.setTextColor(Color.BLACK);
        mSearchNoHistory = (TextView) findViewById(R.id.search_empty);
        mSearchNoHistory.setTypeface(mtypeface);
        mSearchNoHistory.setVisibility(View.GONE);
        mSearchLabel = (TextView) findViewById(R.id.search_label);
        mSearchLabel.setTypeface(mtypeface);
        mListView = (ListView) findViewById(R.id.search_list);
        // Tapping a history entry puts its text into the search field and searches again without
        // inserting it, since it is already stored.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView name = (TextView) view.findViewById(R.id.tv_search_suggestion);
                mSearchTv.setText(name.getText());
                doSearchAction(name.getText().toString());
            }

        });

        // Must run before the adapter is built, because it opens the database and sets mCursor,
        // which the adapter takes as its cursor.
        getCurrentCursor();
        mListAdapter = new HistoryOrderAdapter(this, R.layout.suggestion_search, mCursor,
                new String[] {
                        "tb_name"
                }, new int[] {
                        R.id.tv_search_suggestion
                }, 0);
        mListView.setAdapter(mListAdapter);
        // When the history table has no rows, the list shows the empty-history label in its place.
        mListView.setEmptyView(mSearchNoHistory);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);

        mWebView = (WebView) findViewById(R.id.searchwebview);
        // Hidden until the first search; doSearchAction and onQueryTextChange switch between this
        // view and the history list.
        mWebView.setVisibility(View.GONE);
        mWebView.setWebViewClient(new WebViewClient() {
            // Clears the loading flag, asks the page to hide its header menu, and closes the
            // loading dialog if the 800 ms timer in doSearchAction has not done so yet.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.d("url=" + url);
                isLoading = false;
                mWebView.loadUrl("javascript: asian_hide_header_menu()");
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    mWebView.setEnabled(true);
                }
            }

            // Any new page load closes the floating player, so a video started on the previous
            // page does not keep playing over the new one.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isLoading = true;
                super.onPageStarted(view, url, favicon);
                mcurrentPlaybackTime = 0;
                if (mIsFloatViewShow && !isFinishing()) {
                    if (mPlayerView != null) {
                        mPlayerView.removePlayer();
                        mPlayerView = null;
                    }
                    mWindowManager.removeView(mFloatLayout);
                    mIsFloatViewShow = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }

            // Only when the device has no network is the page body replaced with an offline
            // notice; errors with a network present keep the WebView's own error page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (!Constants.isNetworkAvailable(SearchActivity.this)) {
                    String errorMessage =
                            "<style>\n" +
                                    "   .content{   \n" +
                                    "   position:absolute;  \n" +
                                    "   top:50%;  \n" +
                                    "   width:100%;  \n" +
                                    "   height:100px; \n" +
                                    "   text-align:center; \n" +
                                    "</style>\n" +
                                    "<div class='content'>OOPS,连接失败,请检查网络状态......</div>";
                    // Newlines are escaped into \n so the markup fits in one JavaScript string
                    // literal; the markup contains only single quotes, so the double-quoted
                    // literal stays intact.
                    view.loadUrl("javascript:document.body.innerHTML=\"" + errorMessage.replace("\n", "\\n") + "\"");
                }
            }

            // Shows a dialog that names the certificate problem and appends a common warning. The
            // handler is copied to a final local so the button listeners can reach it.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                final SslErrorHandler handlerFinal = handler;
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                String message = getString(R.string.ssl_error);

                // Maps the primary error to a specific message; for example SSL_EXPIRED selects
                // the expired-certificate text, and any other code keeps the generic ssl_error
                // text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        message = getString(R.string.ssl_notyetvalid);
                        break;
                    case SslError.SSL_EXPIRED:
                        message = getString(R.string.ssl_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = getString(R.string.ssl_idmismatch);
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = getString(R.string.ssl_untrusted);
                        break;
                }
                // A generic message is used for primary errors other than these four. The WebView
                // waits until either button cancels the load.
                message += getString(R.string.ssl_warning);
                builder.setTitle(getString(R.string.ssl_title));
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.ssl_continue),
                        (dialog, which) -> handlerFinal.cancel());

                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> handlerFinal.cancel());
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

        });
        Constants.setWebViewUserAgentString(mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Remote inspection of page content is turned on only in debuggable builds on KitKat or
        // later, where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The cache mode is chosen once, at creation: offline starts read from the cache first,
        // and a later change in connectivity does not switch it back.
        if (Constants.isNetworkAvailable(SearchActivity.this)) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // The page reaches the bridge methods through the global object NextTv.
        mWebView.addJavascriptInterface(new JavaScriptNextTv(this), "NextTv");
        ib_clear = (ImageButton) findViewById(R.id.search_clear);
        ib_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every history row and then re-queries, so the list shows its empty view
                // at once.
                String querySql = "delete from tb_search";
                mdb.execSQL(querySql);
                getCurrentCursor();
                mListAdapter.changeCursor(mCursor);
            }
        });
    }

    /**
     * While the overlay is shown, portrait puts it back to its saved wmParams, and landscape
     * stretches it over the whole screen and sets the window to fullscreen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mIsFloatViewShow && !isFinishing()) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            } else {
                // The landscape layout is a full-screen, non-focusable phone-type window anchored
                // at the top left, so the overlay covers the activity but key events still reach
                // the activity.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                params.format = PixelFormat.RGBA_8888;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.x = 0;
                params.y = 0;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                mWindowManager.updateViewLayout(mFloatLayout, params);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

            }
        }
    }

    /**
     * Hides the history, shows the WebView, loads the results page with the query URL-encoded, and
     * puts up a loading dialog that is closed by whichever comes first: page finish or the 800 ms
     * timer.
     */
    private void doSearchAction(String searchStr) {
        rl_search.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        String url;
        // A configured server URL takes priority; otherwise a fixed results URL is used. For
        // example, the query "a b" becomes "?s=a%20b" appended to the base.
        if (Constants.SERVER_URL != null) {
            url = Constants.SERVER_URL + "?s=" + Uri.encode(searchStr);
        } else {
            url = "https://beta.video.example/?s=" + Uri.encode(searchStr);
        }
        mWebView.loadUrl(url);
        // The null check keeps repeated searches from stacking a second dialog while one is still
        // open.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading_message));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            mWebView.setEnabled(false);
        }
        // Fallback dismissal after 800 ms so a slow page does not leave the WebView disabled
        // behind a dialog; it re-enables the WebView only if it still exists.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    if (mWebView != null) {
                        mWebView.setEnabled(true);
                    }
                }
            }
        }, 800);

        // Hides the keyboard and drops focus so the results page gets the whole screen after
        // submit or a history tap.
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchTv.getWindowToken(), 0);
        mSearchView.clearFocus();
    }

    /**
     * Opens or creates search.db in the app's files directory on first call, closes any previous
     * cursor, and returns a fresh cursor over all history rows, also stored in mCursor.
     */
    public Cursor getCurrentCursor() {
        if (mdb == null) {
            mdb = SQLiteDatabase.openOrCreateDatabase(getFilesDir() + "/search.db", null);
        }

        // The old cursor is closed before it is replaced, so repeated refreshes do not leave open
        // cursors behind.
        if (mCursor != null) {
            mCursor.close();
        }

        mCursor = null;
        // On first use the select fails because tb_search does not exist; the catch creates the
        // table, whose _id column the cursor adapter needs, and runs the select again.
        try {
            String querySql = "select * from tb_search";
            mCursor = mdb.rawQuery(querySql, null);
        } catch (Exception e) {
            // The table does not exist yet on first use
            String sql =
                    "create table tb_search (_id integer primary key autoincrement," +
                            "tb_name varchar(20))";
            mdb.execSQL(sql);
            String querySql = "select * from tb_search";
            mCursor = mdb.rawQuery(querySql, null);
        }

        return mCursor;
    }

    /**
     * Adds a query to the history unless an identical name already exists, then refreshes the
     * list. It returns mCursor either way, unchanged for a duplicate.
     */
    public Cursor insertCursor(String newstr) {
        String querySql0 = "select * from tb_search where tb_name=?";
        Cursor cursor = mdb.rawQuery(querySql0, new String[] {
                newstr
        });
        // Match is exact text: with "cat" stored, submitting "cat" inserts nothing, while "Cat" or
        // "cat " adds a new row.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.close();
            return mCursor;
        }
        if (cursor != null) {
            cursor.close();
        }

        // The null id lets the autoincrement key assign the next _id; the query text is bound as a
        // parameter, not spliced into the SQL.
        String insertSql = "insert into tb_search values (null,?)";

        mdb.execSQL(insertSql, new Object[] {
                newstr
        });

        // Re-queries so the new row appears, then gives the adapter the fresh cursor.
        getCurrentCursor();
        mListAdapter.changeCursor(mCursor);

        return mCursor;
    }

    /**
     * Binds each history row to the suggestion layout, setting the shared font and the row's text.
     */
    public class HistoryOrderAdapter extends SimpleCursorAdapter {
        private Cursor m_cursor;
        private Context m_context;
        private LayoutInflater miInflater;

        public HistoryOrderAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                                   int flags) {
            super(context, layout, c, from, to, flags);
            m_context = context;
            m_cursor = c;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (view == null) {
                view = miInflater.inflate(R.layout.suggestion_search, null);
            }
            TextView textView = (TextView) view.findViewById(R.id.tv_search_suggestion);
            textView.setTypeface(mtypeface);
            // Column 1 is tb_name, because the table columns are (_id, tb_name) and the query
            // selects all of them.
            textView.setText(cursor.getString(1));
        }
    }

    /**
     * Any edit, including clearing the field, goes back to history mode: it shows the list, hides
     * the WebView and closes the floating player if it is shown. Returning false leaves the
     * SearchView's own handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Logger.d("onQueryTextChange=" + newText);
        rl_search.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);
        if (mIsFloatViewShow && !isFinishing()) {
            if (mPlayerView != null) {
                mPlayerView.removePlayer();
                mPlayerView = null;
            }
            mWindowManager.removeView(mFloatLayout);
            mIsFloatViewShow = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        mWebView.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Logger.d("onQueryTextSubmit=" + query);
        // Saves non-null queries to the history before searching, so the list already holds the
        // entry when the user returns to it.
        if (query != null) {
            insertCursor(query);
        }

        doSearchAction(query);
        return false;
    }

    /**
     * Pauses the WebView and, with the overlay shown, has the player release and save its
     * position, then hides the overlay; onResume reverses both steps.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
        if (mIsFloatViewShow && !isFinishing()) {
            mPlayerView.releaseAndSavePosition();
            mFloatLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
        if (mIsFloatViewShow && !isFinishing()) {
            mFloatLayout.setVisibility(View.VISIBLE);
            mPlayerView.resumePlayer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A load is stopped only while one is in progress; the history cursor and database are closed
     * after the superclass call.
     */
    @Override
    protected void onDestroy() {
        if (mWebView != null && isLoading) {
            mWebView.stopLoading();
        }

        super.onDestroy();
        if (mCursor != null) {
            mCursor.close();
        }

        if (mdb != null) {
            mdb.close();
        }

        if (mIsFloatViewShow && !isFinishing()) {
            mPlayerView.releaseAndSavePosition();
            mFloatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Time of the last back press that showed the exit hint; 0 at start, so the first press always
     * shows the hint.
     */
    private long mExitTime = 0;
    private boolean mNoExit = false;

    /**
     * Back is handled in this order: leave landscape overlay mode, close the overlay, go back in
     * WebView history, then ask for exit confirmation. Each step that acts returns true so later
     * steps do not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In landscape with the overlay shown, back only returns the overlay to its portrait
            // layout and forces portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mIsFloatViewShow && !isFinishing()) {
                mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                mIsFullScreen = false;
                // After 5 seconds orientation goes back to following the sensor, so the user can
                // rotate into landscape again.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }

                }, 5000);
                return true;
            }
            // Outside that case, back closes the overlay and then goes on to the WebView history
            // check below.
            if (mIsFloatViewShow && !isFinishing()) {
                mcurrentPlaybackTime = 0;
                if (mPlayerView != null) {
                    mPlayerView.removePlayer();
                    mPlayerView = null;
                }
                mWindowManager.removeView(mFloatLayout);
                mIsFloatViewShow = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            if (mWebView != null && mWebView.canGoBack()) {
                if (mIsFullScreen) {
                    mIsFullScreen = mIsFullScreen ? false : true;
                }
                mWebView.goBack();
                return true;
            }
            // Back only reaches the default handling when NOEXIT was passed as true and the
            // WebView has no page to go back to.
            if (!mNoExit) {
                showExitDialog(this);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exits only on a second back press within 2000 ms. For example, a press at 10000 ms shows the
     * hint and stores 10000; a press at 11500 ms gives 1500, which is not over 2000, so the
     * activity finishes.
     */
    private void showExitDialog(Context context) {
        if (System.currentTimeMillis() - mExitTime > 2000) {
            Toast toast =
                    Toast.makeText(getApplicationContext(), getString(R.string.again_to_exit),
                            Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
            getApplication().onTerminate();
        }
    }

    /**
     * Methods exposed to page script under the name NextTv; only those marked with
     * JavascriptInterface can be called. WebView runs them off the main thread, so the ones that
     * touch the UI post their work to it.
     */
    final class JavaScriptNextTv {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptNextTv(Context c) {
            mContext = c;
        }

        /**
         * Returns true only when there is an active network and its type is Wi-Fi; with no active
         * network it returns false.
         */
        @JavascriptInterface
        public boolean isWifiConnected() {
            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkINfo = cm.getActiveNetworkInfo();
            return networkINfo != null && networkINfo.getType() == ConnectivityManager.TYPE_WIFI;
        }

        /**
         * Opens the share screen with the current page's title and URL, when the WebView exists.
         */
        @JavascriptInterface
        public void onSocialShare() {
            Logger.d("onSocialShare");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(SearchActivity.this, SocialShareActivity.class);
                            // Starts the share screen in a new task.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (mWebView != null) {
                                i.putExtra("Title", mWebView.getTitle());
                                i.putExtra("URL", mWebView.getUrl());
                            }
                            startActivity(i);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void onSearchClick() {
            Logger.d("onSearchClick");
        }

        /**
         * The URL is stored in a field before posting; the launched player activity reads it when
         * the posted task runs.
         */
        @JavascriptInterface
        public void onVideoClick(String url) {
            Logger.d("onVideoClick=" + url);
            mVideoURL = url;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(SearchActivity.this, VideoPlayerActivity.class);
                            i.putExtra("URL", mVideoURL);
                            startActivity(i);
                        }
                    });
                }
            });
        }

        /**
         * Opens the live-stream screen for the given URL, copied to a final local for the posted
         * task.
         */
        @JavascriptInterface
        public void onILiveStreamClick(String url) {
            Logger.d("onILiveStreamClick=" + url);
            final String weburl=url;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(SearchActivity.this, ILiveStreamActivity.class);
                            i.putExtra("URL", weburl);
                            startActivity(i);
                        }
                    });
                }
            });
        }

        /**
         * Lets the page request the same simulated back that playerReady uses.
         */
        @JavascriptInterface
        public void onBackClick() {
            onSimulateBack();
        }

        /**
         * Records the player settings sent by the page, then on the main thread stops the current
         * load, loads the same URL in the player view's WebView held in Constants, sends the
         * simulated back, and opens the video player activity with that URL.
         */
        @JavascriptInterface
        public void playerReady(String serverURL, String uiConfId, String partnerId, String entryId,
                                int playerWidth, int playerHeight, String ks) {
            mserverURL = serverURL;
            muiConfId = uiConfId;
            mpartnerId = partnerId;
            mentryId = entryId;
            mcurrentPlaybackTime = 0;
            mPlayerWidth = playerWidth;
            mPlayerHeight = playerHeight;
            mKs = ks;
            Logger.d("mserverURL=" + mserverURL);
            Logger.d("muiConfId=" + muiConfId);
            Logger.d("mpartnerId=" + mpartnerId);
            Logger.d("mentryId=" + mentryId);
            Logger.d("mPlayerWidth=" + mPlayerWidth);
            Logger.d("playerHeight=" + mPlayerHeight);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView != null) {
                                mWebView.stopLoading();
                            }
                            // Constants.mVPView must already hold a view containing vpwebview by
                            // the time the page calls this, or the lookup has nothing to load
                            // into.
                            WebView vb = (WebView) Constants.mVPView.findViewById(R.id.vpwebview);
                            vb.loadUrl(mWebView.getUrl());
                            onSimulateBack();
                            Intent i = new Intent(SearchActivity.this, VideoPlayerActivity.class);
                            if (mWebView != null) {
                                i.putExtra("URL", mWebView.getUrl());
                            }
                            startActivity(i);
                        }
                    });
                }
            });
        }
    }

    /**
     * Starts a service with an intent whose action is the package name, limited to this package,
     * carrying param="onSimulateBack".
     */
    private void onSimulateBack() {
        Intent intent = new Intent(getPackageName());
        Bundle params = new Bundle();
        params.putString("param", "onSimulateBack");
        intent.putExtras(params);
        intent.setPackage(getPackageName());
        startService(intent);
    }

    /**
     * Handles only successful returns from the player activity: it reads the saved playback time
     * and sends play and seek commands to the page's player.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Results without data, such as a cancelled activity, are ignored.
        if (data == null) {
            return;
        }

        if (requestCode == Constants.ACTIVITY_KALTURA && resultCode == RESULT_OK) {
            float result = data.getExtras().getFloat("currentPlaybackTime");
            if (mWebView != null) {
                // Concatenating null yields the literal text "null", so the script runs
                // kdp.sendNotification('doPlay',null). Play is sent before seek, when the time is
                // not 0, so the restored position is applied to a playing player.
                if (result != 0)
                    mWebView.loadUrl("javascript:(function(){kdp.sendNotification('doPlay',"
                            + null + ");})()");
                mWebView.loadUrl("javascript:(function(){kdp.sendNotification('doSeek'," + result
                        + ");})()");
            }
        }
    }

    private SharePopupWindow mPopWindow;

    /**
     * Shows the share popup 300 pixels tall, just above the given view, and clears mPopWindow when
     * it is dismissed.
     */
    private void showPopupWindow(View view) {
        mPopWindow = new SharePopupWindow(this, this);
        getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        int callPopupWindowHeight = 300;
        mPopWindow.setHeight(callPopupWindowHeight);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The y position is the view's top on screen minus the popup height, so the popup's bottom
        // edge meets the view's top; a view at y=900 puts the popup at y=600.
        mPopWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1]
                - mPopWindow.getHeight());
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mPopWindow = null;
            }

        });
    }

    /**
     * Handles taps on the share popup items: each closes the popup first, then shares the current
     * page to WeChat chat, the WeChat timeline, or the Weibo share screen.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_wechat: {
                // These cases assume the popup is showing, because mPopWindow is set only while it
                // is shown.
                mPopWindow.dismiss();
                if (mWebView == null) {
                    Toast.makeText(this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    share2webchat(SendMessageToWX.Req.WXSceneSession, mWebView.getTitle(),
                            mWebView.getUrl());
                }
            }
            break;

            case R.id.ll_wechat_friend: {
                mPopWindow.dismiss();
                if (mWebView == null) {
                    Toast.makeText(this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    share2webchat(SendMessageToWX.Req.WXSceneTimeline, mWebView.getTitle(),
                            mWebView.getUrl());
                }
            }
            break;

            case R.id.ll_sinaweibo: {
                mPopWindow.dismiss();
                if (mWebView == null) {
                    Toast.makeText(this, "无法分享你的网页", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    share2SinaWeibo(mWebView.getTitle(), mWebView.getUrl());
                }
            }
            break;
            default:
                break;

        }
    }

    /**
     * Reports a fling in any of four directions when movement passes 100 pixels and velocity on
     * that axis passes 800 pixels per second; multi-touch or missing events never count.
     */
    private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null)
                return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            else {
                try {
                    // For example, a start at x=400, an end at x=250 and a velocity of -1200 give
                    // 150 > 100 and 1200 > 800, so it is a left fling.
                    if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) // Fling left
                    {
                        return true;
                    } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) // Fling right
                    {
                        return true;
                    } else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800) // Fling up
                    {
                        return true;
                    } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800) // Fling down
                    {
                        return true;
                    }
                } catch (Exception e) {
                    // Treated as no fling
                }
                return false;
            }
        }
    }

    /**
     * Creates the shared WeChat API object once in Constants.api, then registers the app only when
     * WeChat is installed and supports the API, showing a toast otherwise.
     */
    private void regToWx() {
        if (Constants.api == null) {
            Constants.api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        }

        if (!Constants.api.isWXAppInstalled()) {
            Toast.makeText(this, "请先安装微信应用", Toast.LENGTH_SHORT).show();
        } else if (!Constants.api.isWXAppSupportAPI()) {
            Toast.makeText(this, "请先更新微信应用", Toast.LENGTH_SHORT).show();
        } else {
            // 将该app注册到微信
            Constants.api.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    /**
     * Sends the page as a web-page message with the title as both title and description and the
     * launcher icon as thumbnail; flag selects the chat or timeline scene.
     */
    private void share2webchat(int flag, String title, String url) {
        regToWx();
        Logger.d("share2webchat=" + flag);

        if (!Constants.api.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = title;
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            msg.setThumbImage(thumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id that tags this
            // request.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = flag;
            Constants.api.sendReq(req);
        }
    }

    /**
     * Hands the title and URL to the share activity with share type 1.
     */
    private void share2SinaWeibo(String title, String url) {
        Intent i = new Intent(this, WBShareActivity.class);
        i.putExtra("key_share_type", 1);
        i.putExtra("Title", title);
        i.putExtra("URL", url);
        startActivity(i);
    }

}
