/*
 * Binds a three-column text list, each row showing the values stored under "好友", "品名" and "状态" in
 * its map. Rows are inflated once and reused through a ViewHolder kept as the view's tag; getView
 * rewrites all three texts on every call, so a reused row shows nothing left from its previous
 * position.
 */
package bbl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import bbl.ui.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MySendFriendAdapter extends BaseAdapter {
	int i=2;
	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> listItem;
	private ListItemClickHelp clickHelp;

	public MySendFriendAdapter(Context context,
			ArrayList<HashMap<String, String>> listItem,
			ListItemClickHelp clickHelp) {
		this.context = context;
		this.listItem = listItem;
		this.clickHelp = clickHelp;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.friend_needgift_lst_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.txt_frined = (TextView) convertView
					.findViewById(R.id.tv_id);

			viewHolder.txt_article = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.txt_status = (TextView) convertView
					.findViewById(R.id.tv_state);

			convertView.setTag(viewHolder);
		}
		// Reused rows reach here with their holder already tagged; new rows were tagged just
		// above.
		holder = (ViewHolder) convertView.getTag();
		// Missing keys give null, which setText shows as empty text.
		holder.txt_frined.setText(listItem.get(position).get("好友"));
		holder.txt_article.setText(listItem.get(position).get("品名"));
		holder.txt_status.setText(listItem.get(position).get("状态"));

		return convertView;
	}

	class ViewHolder {
		private TextView txt_frined;
		private TextView txt_article;
		private TextView txt_status;
		private Button btn_price;
	}

	/**
	 * Callback type the constructor takes; onClick receives two views, a row position and a count.
	 */
	public interface ListItemClickHelp {
		void onClick(View v, View btn, int position, int num);
	}
}
