/*
 * Shows a full-width popup with a search box over a list of past queries kept in the tb_search
 * table of search.db in the app's files directory. Submitting a query, or tapping a past one,
 * stores the query text and dismisses the popup. The query is only inserted if it is not already
 * in the table. The caller checks isDoSearch and getSearchString after dismissal to learn what to
 * search for. The database and cursor stay open until releaseSource is called.
 */
package com.ixtavan.sp2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * 
 * 搜索窗口，基于PopupWindow
 * 
 */
public class SearchPopupWindow extends PopupWindow implements SearchView.OnQueryTextListener {
	private View mView;
	private Activity mActivity;
	private SearchView mSearchView;
	private ListView mListView;
	private TextView mSearchTv;
	private TextView mSearchNoHistory;
	private TextView mSearchLabel;
	private ImageButton mClear;
	private DisplayMetrics mDisplayMetrics;
	private SQLiteDatabase mdb = null;
	private Cursor mCursor;
	private SimpleCursorAdapter mListAdapter;
	private Typeface mtypeface;
	private String mString = "";
	private Boolean mIsDoSearch = false;

	public SearchPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		mActivity = context;
		LayoutInflater mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mView = mLayoutInflater.inflate(R.layout.activity_search, null);
		mIsDoSearch = false;
		mSearchView = (SearchView) mView.findViewById(R.id.search_view);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setSubmitButtonEnabled(false);
		// Looks up the platform's inner text field of the SearchView by resource name, so its font
		// and colour can be changed.
		int id = mSearchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		mSearchTv = (TextView) mSearchView.findViewById(id);
		mtypeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/yahei.ttf");
		mSearchTv.setTypeface(mtypeface);
		mSearchTv.setTextColor(Color.BLACK);
		mClear = (ImageButton) mView.findViewById(R.id.search_clear);
		mClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes every stored query and then re-queries, so the list falls back to its
				// empty view.
				if (mdb != null)
					mdb.execSQL("delete from tb_search");
				getCurrentCursor();
				mListAdapter.changeCursor(mCursor);

			}
		});
		mSearchNoHistory = (TextView) mView.findViewById(R.id.search_empty);
		mSearchNoHistory.setTypeface(mtypeface);
		mSearchNoHistory.setVisibility(View.GONE);
		mSearchLabel = (TextView) mView.findViewById(R.id.search_label);
		mSearchLabel.setTypeface(mtypeface);
		mListView = (ListView) mView.findViewById(R.id.search_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView name = (TextView) view
						.findViewById(R.id.tv_search_suggestion);
				mSearchTv.setText(name.getText());
				doSearchAction(name.getText().toString());

			}
		});
		// The cursor must exist before the adapter is built; its _id column, made by the table
		// definition, is required by CursorAdapter.
		getCurrentCursor();
		mListAdapter = new HistoryOrderAdapter(mActivity,
				R.layout.suggestion_search, mCursor,
				new String[] { "tb_name", }, new int[] {
						R.id.tv_search_suggestion, }, 0);
		mListView.setAdapter(mListAdapter);
		mListView.setEmptyView(mSearchNoHistory);
		// 设置弹出窗体的View
		this.setContentView(mView);
		mDisplayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay()
				.getMetrics(mDisplayMetrics);
		// 设置弹出窗体的宽
		this.setWidth(mDisplayMetrics.widthPixels);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		this.setOutsideTouchable(true);

		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable();
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

	}

	private void doSearchAction(String str) {
		mString = str;
		mIsDoSearch = true;
		this.dismiss();
	}

	/**
	 * Opens the database on first use and closes the previous cursor before querying again. If the
	 * query throws, for example because the table does not exist yet, it creates the table and
	 * runs the query a second time.
	 */
	private Cursor getCurrentCursor() {
		String querySql;
		if (mdb == null)
			mdb = SQLiteDatabase.openOrCreateDatabase(mActivity.getFilesDir()
					+ "/search.db", null);
		if (mCursor != null)
			mCursor.close();
		mCursor = null;
		try {
			querySql = "select * from tb_search";
			mCursor = mdb.rawQuery(querySql, null);
		} catch (Exception e) {
			String sql = "create table tb_search (" + "_id"
					+ " integer primary key autoincrement," + "tb_name"
					+ " varchar(20)" + ")";
			mdb.execSQL(sql);
			querySql = "select * from tb_search";
			mCursor = mdb.rawQuery(querySql, null);
		}

		return mCursor;
	}

	/**
	 * Checks for an exact match first, so submitting the same text twice stores one row; the null
	 * id lets autoincrement assign the key.
	 */
	public Cursor insertCursor(String newstr) {
		String insertSql;
		String querySql0 = "select * from tb_search where tb_name=?";
		Cursor cursor = mdb.rawQuery(querySql0, new String[] { newstr });
		if (cursor == null || cursor.getCount() == 0) {
			insertSql = "insert into tb_search values (null,?)";
			mdb.execSQL(insertSql, new Object[] { newstr });
			getCurrentCursor();
			mListAdapter.changeCursor(mCursor);

		}
		if (cursor != null) {
			cursor.close();
		}
		return mCursor;
	}

	public class HistoryOrderAdapter extends SimpleCursorAdapter {
		private Context m_context;
		private Cursor m_cursor;
		private LayoutInflater miInflater;

		public HistoryOrderAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			m_context = context;
			m_cursor = c;

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView textView = null;
			if (view == null) {
				view = miInflater.inflate(R.layout.suggestion_search, null);
			}
			textView = (TextView) view.findViewById(R.id.tv_search_suggestion);
			textView.setTypeface(mtypeface);
			// Column 1 is tb_name, since the table defines _id first and tb_name second.
			textView.setText(cursor.getString(1));
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		Logger.d("onQueryTextChange=" + newText);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Logger.d("onQueryTextSubmit=" + query);
		// A null query is not stored, but the popup still dismisses; getSearchString then turns
		// the null into an empty string.
		if (query != null)
			insertCursor(query);
		doSearchAction(query);
		// Returning false leaves the SearchView's default submit handling in place.
		return false;
	}

	/**
	 * Closes the cursor and the database; the caller should call this once the popup is no longer
	 * needed.
	 */
	public void releaseSource() {
		if (mCursor != null)
			mCursor.close();
		if (mdb != null)
			mdb.close();
	}

	public boolean isDoSearch() {
		return mIsDoSearch;
	}

	public String getSearchString() {
		if (mString == null) {
			mString = "";
		}
		return mString;
	}
}
