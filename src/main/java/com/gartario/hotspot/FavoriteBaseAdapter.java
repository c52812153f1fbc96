/*
 * Base adapter for a list view backed by a JSON array, where each row is one JSON object shown
 * through a recycled ViewHolder. getView fills the row through the subclass's convert and then
 * wires the row's share and buy buttons to the subclass's handlers for that row's item.
 */
package com.gartario.hotspot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FavoriteBaseAdapter extends BaseAdapter {
    private Context mContext;
    private int mLayoutId;
    private JSONArray mJsonArray;

    public FavoriteBaseAdapter(Context context, int layoutId, JSONArray jsonArray) {
        mContext = context;
        mLayoutId = layoutId;
        mJsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        // The count includes every array slot, even those that are not JSON objects.
        return mJsonArray.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject gives null for a slot that is not a JSON object, so convert and the click
        // handlers can receive a null item.
        return mJsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mLayoutId);
        final JSONObject item = getItem(position);
        convert(viewHolder, item);
        // The listeners are set again on every bind because a recycled row must report the item it
        // now shows, not the one it was first built for.
        viewHolder.getView(R.id.itemshare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareItemClick(viewHolder, item);
            }
        });
        viewHolder.getView(R.id.itembuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBuyItemClick(viewHolder, item);
            }
        });
        return viewHolder.getConvertView();
    }

    public abstract void convert(ViewHolder viewHolder, JSONObject item);

    public abstract void onShareItemClick(ViewHolder viewHolder, JSONObject item);

    public abstract void onBuyItemClick(ViewHolder viewHolder, JSONObject item);
}
