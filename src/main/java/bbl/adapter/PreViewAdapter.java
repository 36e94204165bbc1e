/*
 * Adapts a list of string maps to rows of the preview_item layout. getCount follows the list's
 * size. getView reuses a recycled row and its ViewHolder, then copies the map's "pm" and "num"
 * values into the two text views.
 */
package bbl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bbl.ui.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one row per map with a "pm" name and a "num" count, both as plain text.
 */
public class PreViewAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Held by reference, not copied, so rows follow the caller's list once the view rebinds.
	 */
	private ArrayList<HashMap<String, String>> listItem;

	public PreViewAdapter(Context context,
			ArrayList<HashMap<String, String>> listItem) {
		this.context = context;
		this.listItem = listItem;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row's map; callers that need the data index
		// listItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when there is none to recycle, and its ViewHolder is stored as
		// the tag so later binds skip findViewById.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.preview_item, null);
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.preview_pm = (TextView) convertView
					.findViewById(R.id.preview_pm);
			viewHolder.text_num = (TextView) convertView
					.findViewById(R.id.text_num);

			convertView.setTag(viewHolder);
		}
		holder = (ViewHolder) convertView.getTag();

		// A missing key gives null, and setText shows an empty field.
		holder.preview_pm.setText(listItem.get(position).get("pm"));
		holder.text_num.setText(listItem.get(position).get("num"));

		return convertView;
	}

	class ViewHolder {
		private TextView preview_pm;
		private TextView text_num;
	}

}
