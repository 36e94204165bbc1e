/*
 * Binds a two-column text list from maps, each row showing the "品名" and "数量" values of its map.
 * Rows are inflated once and reused through a holder kept as the view's tag, and both texts are
 * rewritten on every call.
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

public class NearpsNeedGiftAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String,String>> listItem;
	
	private ListItemClickHelp clickHelp;
	public NearpsNeedGiftAdapter(Context context,ArrayList<HashMap<String,String>> listItem,ListItemClickHelp clickHelp){
		this.context=context;
		this.listItem=listItem;
		this.clickHelp=clickHelp;
		layoutInflater=LayoutInflater.from(context);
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
		ViewHodle holde=null;
		if(convertView==null)
		{
			convertView=layoutInflater.inflate(R.layout.nearps_gift_lst, null);
			ViewHodle viewHodle=new ViewHodle();
			// The tv_id view shows the "品名" value and tv_name the "数量" value; the keys, not the
			// view ids, decide what each shows.
			viewHodle.txt_article=(TextView)convertView.findViewById(R.id.tv_id);
			viewHodle.txt_amount=(TextView)convertView.findViewById(R.id.tv_name);
			convertView.setTag(viewHodle);
		}
		// Reached by new and reused rows alike, since both now carry a holder as their tag.
		holde=(ViewHodle)convertView.getTag();
		holde.txt_article.setText(listItem.get(position).get("品名"));
		holde.txt_amount.setText(listItem.get(position).get("数量"));
		return convertView;
	}
	
	class ViewHodle{
		private TextView txt_article;
		private TextView txt_amount;
		private Button btn_price;
	}
	/**
	 * Callback type the constructor takes; onClick receives two views, a row position and a count.
	 */
	public interface ListItemClickHelp{
		void onClick(View v,View btn,int position,int num);
	}
}
