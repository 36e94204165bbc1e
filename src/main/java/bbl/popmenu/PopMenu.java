package bbl.popmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import bbl.ui.R;

import java.util.ArrayList;

/**
 * A drop-down menu of text items shown in a PopupWindow. Touching outside it or picking an item
 * dismisses it.
 */
public class PopMenu {
	private Context context;
	private ArrayList<String> itemList;
	private PopupWindow popupWindow;
	private ListView listView;
	private OnItemClickListener listener;

	public PopMenu(Context context) {
		this.context = context;
		itemList = new ArrayList<String>();

		View view = LayoutInflater.from(context).inflate(R.layout.popmenu, null);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(new PopAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The listener runs first, and the menu closes after a pick even when no listener
				// is set.
				if (listener != null) {
					listener.onItemClick(position);
				}
				popupWindow.dismiss();
			}
		});

		// 150dp wide; a ListView does not measure well as WRAP_CONTENT inside a PopupWindow.
		int width = (int) (150 * context.getResources().getDisplayMetrics().density);
		// Example: at density 2.0 the window is 300 px wide.
		popupWindow = new PopupWindow(view, width,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the window takes key events such as back before the screen below.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background is needed for touches outside to dismiss the window.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Appends the items in order; onItemClick gets their index.
	 */
	public void addItems(String[] items) {
		// Items are only ever appended, and the adapter is told once after the whole batch.
		for (String s : items) {
			itemList.add(s);
		}
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the menu below the anchor view.
	 */
	public void showAsDropDown(View anchor) {
		popupWindow.showAsDropDown(anchor);
		popupWindow.update();
	}

	private final class PopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			// Gives the item text; getItemId gives only the position.
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView keeps its ViewHolder as tag, so the text view is looked up
			// once per inflated view.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.pomenu_item, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.textView);
				convertView.setTag(viewHolder);
			}
			holder = (ViewHolder) convertView.getTag();

			holder.textView.setText(itemList.get(position));

			return convertView;
		}

		private final class ViewHolder {
			private TextView textView;
		}
	}

	/**
	 * Called with the index of the picked item, in the order given to addItems.
	 */
	public interface OnItemClickListener {
		void onItemClick(int index);
	}
}
