/*
 * Shows a list of gifts, each a row map with "pm", "time" and "num", reusing row views through a
 * ViewHolder tag. The count label is hidden when num is 0 and shown otherwise.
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

public class FriendGiftAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> listItem;
	/**
	 * Holds the num of the row bound last; getView parses it anew for each row.
	 */
	private int num = 0;
	class ViewHolder{
		private TextView friend_pm;
		private TextView friend_time;
		private TextView local_num;
	}
	
	public FriendGiftAdapter(Context context,ArrayList<HashMap<String, String>> listItem){
		this.context=context;
		this.listItem=listItem;
		layoutInflater=LayoutInflater.from(context);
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
		ViewHolder viewHolder=null;
		if(convertView==null){
			convertView=layoutInflater.inflate(R.layout.friendgiftlist_item, null);
			viewHolder=new ViewHolder();
			viewHolder.friend_pm=(TextView) convertView.findViewById(R.id.friendgift_pm);
			viewHolder.friend_time=(TextView) convertView.findViewById(R.id.friendgift_time);
			viewHolder.local_num=(TextView) convertView.findViewById(R.id.local_num);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		
		viewHolder.friend_pm.setText(listItem.get(position).get("pm"));
		viewHolder.friend_time.setText(listItem.get(position).get("time"));
		// num must be an integer string, or parseInt throws; a value of 2 shows the label with
		// "2".
		num=Integer.parseInt(listItem.get(position).get("num"));
		// Visibility is set both ways because a recycled view may come from a row whose label was
		// hidden.
		if(num==0){
			viewHolder.local_num.setVisibility(View.GONE);
		}else{
			viewHolder.local_num.setVisibility(View.VISIBLE);
		}
		viewHolder.local_num.setText(num+"");
		return convertView;
		
	}
}
