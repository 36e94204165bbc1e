/*
 * Binds rows from maps keyed "pm", "num" and "state", showing a name, a count as plain text and a
 * state icon. Rows are inflated once and reused through a holder kept as the view's tag, and every
 * field is rewritten on each getView call.
 */
package bbl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bbl.ui.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PreviewGiftAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> listItem;

	public PreviewGiftAdapter(Context context,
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
		// Returns the boxed position, not the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// 新建view
			convertView = layoutInflater.inflate(R.layout.previewgift, null);
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.text_previewgift_pm = (TextView) convertView
					.findViewById(R.id.text_previewgift_pm);
			viewHolder.text_previewgift_num = (TextView) convertView
					.findViewById(R.id.text_previewgift_num);
			viewHolder.previewgift_state = (ImageView) convertView
					.findViewById(R.id.previewgift_state);

			convertView.setTag(viewHolder);
		}
		holder = (ViewHolder) convertView.getTag();

		holder.text_previewgift_pm.setText(listItem.get(position).get("pm"));
		// The count is shown as given, not parsed, so any string displays.
		holder.text_previewgift_num.setText(listItem.get(position).get("num"));
		// "state" must be an integer string or this throws NumberFormatException.
		int state = Integer.parseInt(listItem.get(position).get("state"));

		// 0 gives the no_draw background and any other value check_draw; setting it on every call
		// keeps reused rows from showing another row's icon.
		if (state == 0) {
			holder.previewgift_state.setBackgroundResource(R.drawable.no_draw);

		} else {
			holder.previewgift_state
					.setBackgroundResource(R.drawable.check_draw);
		}

		return convertView;
	}

	class ViewHolder {
		private TextView text_previewgift_pm;
		private TextView text_previewgift_num;
		private ImageView previewgift_state;
	}

}
