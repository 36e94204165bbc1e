/*
 * Binds rows of a list from maps keyed "品名", "时间", "state" and "num", showing a name, a date, a
 * state label and a count badge. Each getView call inflates or reuses a row and then sets every
 * field from listItem at that position, so nothing carries over between rows except the num field.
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

public class GifAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> listItem;
	private ListItemClickHelp clickHelp;
    /**
     * Overwritten by each getView call, so it holds the count of whichever row was bound last.
     */
    private int num=0;
	public GifAdapter(Context context,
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only new rows get a ViewHolder; reused rows already carry one as their tag, which is
		// read back below for both cases.
		if (convertView == null) {
			// 新建view
			convertView = layoutInflater.inflate(R.layout.myneedgift_lst_item,
					null);

			ViewHolder viewHolder = new ViewHolder();
			 
			viewHolder.tav_name = (TextView) convertView.findViewById(R.id.textView_name);

			 
			viewHolder.text_no_num=(TextView)convertView.findViewById(R.id.text_no_num);
			viewHolder.tav_date = (TextView) convertView.findViewById(R.id.textView_date);
			viewHolder.text_state=(TextView)convertView.findViewById(R.id.tv_state);
			
			convertView.setTag(viewHolder);
		}

		holder = (ViewHolder) convertView.getTag();

		holder.tav_name.setText(listItem.get(position).get("品名"));
		holder.tav_date.setText(listItem.get(position).get("时间"));
		
		// "state" and "num" must be integer strings or parsing throws NumberFormatException; a
		// state of 0 hides the label and any other value shows "已完成".
		int state=Integer.parseInt(listItem.get(position).get("state"));
		if(state==0)
		{
			holder.text_state.setVisibility(View.GONE);
		}
		else
		{
			holder.text_state.setVisibility(View.VISIBLE);
			holder.text_state.setText("已完成");
		}
		// The text is set before parsing, so a zero count is still written into the badge that is
		// then hidden.
		holder.text_no_num.setText(listItem.get(position).get("num"));
		num=Integer.parseInt(listItem.get(position).get("num"));
		if(num==0)
		{
			holder.text_no_num.setVisibility(View.GONE);
		}
		else
		{
			holder.text_no_num.setVisibility((View.VISIBLE));
		}

		return convertView;
	}

	class ViewHolder {
		private TextView text_state;
		private TextView tav_name;
		private TextView tav_date;
		private Button btn_price;
		private TextView text_no_num;
	}

	/**
	 * Callback type the constructor takes; onClick receives two views, a row position and a count.
	 */
	public interface ListItemClickHelp {
		void onClick(View v, View btn, int position, int num);
	}
}
