/*
 * Binds each map of a list to one priceparity_item row, showing its "pm", "price" and "source"
 * strings. Rows are recycled through a ViewHolder kept in the view's tag, and getCount tracks the
 * list's current size.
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
 * Shows one price comparison result per map: the "pm" name, its "price" and the shop in "source".
 */
public class PriceParityAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> listItem;

	public PriceParityAdapter(Context context,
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
		// Gives back the position, so getItem(2) is 2 rather than the third map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a freshly inflated row needs its three views looked up; a recycled row already
		// carries them in its tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.priceparity_item,
					null);
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.price = (TextView) convertView.findViewById(R.id.price);
			viewHolder.price_source = (TextView) convertView
					.findViewById(R.id.price_source);

			convertView.setTag(viewHolder);
		}
		holder = (ViewHolder) convertView.getTag();

		// Every bind sets all three fields, so a recycled row never keeps text from the map it
		// showed before; a missing key sets null, which shows as empty.
		holder.tv_title.setText(listItem.get(position).get("pm"));
		holder.price.setText(listItem.get(position).get("price"));
		holder.price_source.setText(listItem.get(position).get("source"));

		return convertView;
	}

	class ViewHolder {
		private TextView tv_title;
		private TextView price;
		private TextView price_source;
	}

}
