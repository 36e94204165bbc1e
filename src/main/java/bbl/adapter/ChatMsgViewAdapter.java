package bbl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bbl.ui.Login;
import bbl.ui.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The time line of what I sent friends: one row per map with its "time" and a line naming the
 * friend, the "pm" item and its "state".
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> listItem;

	public ChatMsgViewAdapter(Context context,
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ViewHolder in its tag, so the two findViewById
		// lookups run only once per inflated view.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_time_line, null);
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.txt_date_time = (TextView) convertView
					.findViewById(R.id.txt_date_time);
			viewHolder.txt_date_content = (TextView) convertView
					.findViewById(R.id.txt_date_content);

			convertView.setTag(viewHolder);
		}
		holder = (ViewHolder) convertView.getTag();

		HashMap<String, String> map = listItem.get(position);
		holder.txt_date_time.setText(map.get("time"));
		// Example: friend "Ann", pm "cup", state "sent" gives "Ann cup sent"; a missing "pm" or
		// "state" shows as the text "null".
		holder.txt_date_content.setText(getfriend(map) + " " + map.get("pm")
				+ " " + map.get("state"));

		return convertView;
	}

	/**
	 * The friend's display name: "bname" unless it is empty or the JSON text "null", else the
	 * helper's "uname" under the same rule when the helper ("id") is not me, else the owner's "name".
	 */
	private String getfriend(HashMap<String, String> map) {
		String bname = map.get("bname");
		if (bname != null && bname.length() > 0 && !bname.equals("null")) {
			return bname;
		}
		// When the helper id equals my own login id the helper's name is skipped. Example: bname
		// "null" and id mine gives "name".
		String uname = String.valueOf(Login.Getloginid()).equals(map.get("id")) ? null : map.get("uname");
		if (uname != null && uname.length() > 0 && !uname.equals("null")) {
			return uname;
		}
		return map.get("name");
	}

	class ViewHolder {
		private TextView txt_date_time;
		private TextView txt_date_content;
	}

}
