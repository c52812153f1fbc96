/*
 * Joins several FavoriteBaseAdapter lists into one list, giving each category a title row followed
 * by its items while it is expanded. locate turns a flat list position into a category and an
 * inner position; getCount, getItem, getItemViewType, getView and the click listener all rely on
 * it. Each category gets its own view type, so a row view is recycled only within the adapter
 * whose layout built it. Changing the categories or their expand state calls notifyDataSetChanged
 * so the list re-reads the positions.
 */
package com.gartario.hotspot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class FavoriteCategoryAdapter extends BaseAdapter {
    private static final int TYPE_TITLE = 0;

    private Context mContext;
    private int mTitleLayoutId;
    private List<FavoriteBaseAdapter> mCategories = new ArrayList<FavoriteBaseAdapter>();
    /**
     * Parallel to mCategories by index; a new category starts expanded.
     */
    private List<Boolean> mExpands = new ArrayList<Boolean>();

    public FavoriteCategoryAdapter(Context context, int titleLayoutId) {
        mContext = context;
        mTitleLayoutId = titleLayoutId;
    }

    // categories must be added before the adapter is set on a list (view type count)
    public void addCategory(FavoriteBaseAdapter adapter) {
        mCategories.add(adapter);
        mExpands.add(true);
        notifyDataSetChanged();
    }

    public boolean isExpand(int category) {
        return mExpands.get(category);
    }

    public void setExpand(int category, boolean expand) {
        mExpands.set(category, expand);
        notifyDataSetChanged();
    }

    /**
     * A collapsed category adds no item rows, but its title row is still counted by the callers.
     */
    private int getItemCount(int category) {
        return isExpand(category) ? mCategories.get(category).getCount() : 0;
    }

    /**
     * Returns {category, position in category}, the position being -1 for the title row.
     */
    private int[] locate(int position) {
        // Walks the categories, subtracting each one's block of rows. With category 0 expanded
        // with 3 items and category 1 collapsed, position 4 skips 4 rows to reach 0 in category 1
        // and gives {1, -1}, that category's title.
        for (int i = 0; i < mCategories.size(); i++) {
            int size = 1 + getItemCount(i);
            if (position < size) {
                return new int[]{i, position - 1};
            }
            position -= size;
        }
        // Thrown for a position at or past getCount.
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < mCategories.size(); i++) {
            count += 1 + getItemCount(i);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] location = locate(position);
        if (location[1] < 0) {
            // Title rows have no data item.
            return null;
        }
        return mCategories.get(location[0]).getItem(location[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One shared type for all title rows plus one type per category.
        return 1 + mCategories.size();
    }

    @Override
    public int getItemViewType(int position) {
        int[] location = locate(position);
        if (location[1] < 0) {
            return TYPE_TITLE;
        }
        // Category i uses type 1 + i, which stays below getViewTypeCount as required by the list.
        return 1 + location[0];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] location = locate(position);
        if (location[1] < 0) {
            ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mTitleLayoutId);
            convertTitleView(viewHolder, location[0]);
            return viewHolder.getConvertView();
        }
        // The inner adapter gets its own position; convertView is a recycled view of this same
        // type, so it came from that adapter's layout.
        return mCategories.get(location[0]).getView(location[1], convertView, parent);
    }

    protected abstract void convertTitleView(ViewHolder viewHolder, int category);

    /**
     * Converts a flat click position into a title click or an item click; setAdapter must be
     * called before the first click, or locate is called on a null adapter.
     */
    public abstract static class CategoryListClickListener implements AdapterView.OnItemClickListener {
        private FavoriteCategoryAdapter mAdapter;

        public void setAdapter(FavoriteCategoryAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int[] location = mAdapter.locate(position);
            if (location[1] < 0) {
                onTitleClick(parent, view, location[0]);
            } else {
                onItemClick(parent, view, location[0], location[1]);
            }
        }

        public abstract void onTitleClick(AdapterView<?> parent, View view, int category);

        public abstract void onItemClick(AdapterView<?> parent, View view, int category, int position);
    }
}
