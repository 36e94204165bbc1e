/*
 * Binds a fixed settings menu from two parallel arrays, one of drawable resource ids and one of
 * labels, entry i of each belonging to row i. Rows are inflated once and reused through a holder
 * kept as the view's tag.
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

public class SettingAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private int[] listItem_image;
	private String[] listItem_text;

	public SettingAdapter(Context context, int[] listItem_image,
			String[] listItem_text) {
		this.context = context;
		this.listItem_image = listItem_image;
		this.listItem_text = listItem_text;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The row count follows the image array; listItem_text must be at least as long or getView
		// throws ArrayIndexOutOfBoundsException.
		return listItem_image.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not an array entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holer = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.setting_item, null);
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.setting_image);
			viewHolder.text = (TextView) convertView
					.findViewById(R.id.setting_text);
			viewHolder.image_right = (ImageView) convertView
					.findViewById(R.id.setting_image_right);
			convertView.setTag(viewHolder);
		}
		holer = (ViewHolder) convertView.getTag();

		// Each entry is a drawable resource id, applied as the icon view's background.
		holer.imageView.setBackgroundResource(listItem_image[position]);
		holer.text.setText(listItem_text[position]);

		return convertView;
	}

	class ViewHolder {
		private ImageView imageView;
		private TextView text;
		private ImageView image_right;
	}

}
