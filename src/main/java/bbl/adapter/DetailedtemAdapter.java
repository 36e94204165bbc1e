/*
 * Lists rows with a name ("pm"), a needed number ("num") and a "state", each with a check box. The
 * ticks live in mChecked, one Boolean per row seeded from state "1", and getView shows them on new
 * or recycled views. A tick by the user updates mChecked through the box's id, which each bind
 * sets to the row's position, adjusts a running tick count and passes it to ListItemClickHelp.
 */
package bbl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import bbl.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetailedtemAdapter extends BaseAdapter{
	View view;
	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> listItem;
	/**
	 * Indexed by position, with as many entries as listItem had when the adapter was built.
	 */
	public List<Boolean> mChecked;
	/**
	 * User ticks minus user unticks since construction; rows seeded as ticked from state "1" are
	 * not counted.
	 */
	private int check_num=0;
	/**
	 * True only while getView sets a box's state, so that change does not reach the listener.
	 */
	private boolean binding=false;
	private ListItemClickHelp callback;
	int curpos=0;
		ViewHolder viewHolder=null;
	public DetailedtemAdapter(Context context,ArrayList<HashMap<String, String>> listitem,ListItemClickHelp caCallBack){
		this.context=context;
		this.listItem=listitem;
		this.callback=caCallBack;
		layoutInflater=LayoutInflater.from(context);
		int count=listItem.size();
		mChecked = new ArrayList<Boolean>();
		for(int i=0;i<count;i++){
			// Each row needs a "state" entry here; only the exact string "1" counts as ticked.
			String state=listItem.get(i).get("state").toString();
			if("1".equals(state)){
				mChecked.add(true);
			}else{
				mChecked.add(false);
			}
		}
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		return listItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
  
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		curpos=position;
		
		if(convertView==null){
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view=layoutInflater.inflate(R.layout.wishlist_items, null);
			viewHolder=new ViewHolder();
			viewHolder.text_wish_pm=(TextView) view.findViewById(R.id.text_wish_pm);
			viewHolder.text_wish_num_local=(TextView) view.findViewById(R.id.text_wish_num_local);
			viewHolder.text_wish_num=(TextView) view.findViewById(R.id.text_wish_num);
			viewHolder.check_state=(CheckBox) view.findViewById(R.id.check_state);
			final int btn_check_state = viewHolder.check_state.getId();
			final View row = view;
			// Attached once, when the view is inflated; the listener finds its row through the
			// box's id, which changes on every bind.
			viewHolder.check_state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(binding) return;
					int id = buttonView.getId();

					if(isChecked){
						
						check_num+=1;
					}else{
						
						check_num-=1;
						// Kept at 0 or above, e.g. an untick when the count is already 0 leaves 0.
						if(check_num<0){
							check_num=0;
						}
						
					}
					mChecked.set(id, isChecked);
					// The callback receives this box's row view, the tick count and the row's position.
					callback.onClick(row, check_num, id, btn_check_state);
				}
			});
			
			view.setTag(viewHolder);
			
		}else{
			view=convertView;
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// The check box id is the row's current position, the index into mChecked.
		viewHolder.check_state.setId(position);
		// A recycled box shows this row's tick; setting it is not a tick by the user.
		binding=true;
		viewHolder.check_state.setChecked(mChecked.get(position));
		binding=false;
		
		
		String pm=listItem.get(position).get("pm");
		String num_need=listItem.get(position).get("num");
		
		viewHolder.text_wish_pm.setText(pm);
		viewHolder.text_wish_num.setText(num_need);
		
		// state must be an integer string; 1 locks the box with the y_helpe background, and any
		// other value lets the user tick it.
		int state=Integer.parseInt(listItem.get(position).get("state"));
		if(state==1){
			viewHolder.check_state.setEnabled(false);
			viewHolder.check_state.setBackgroundResource(R.drawable.y_helpe);
		}else{
			viewHolder.check_state.setEnabled(true);
			viewHolder.check_state.setBackgroundResource(R.drawable.my_helper);
		}
    
		
		return view;
	}

	/**
	 * chenknum carries check_num, position the box's current id, and resid the box's view id read
	 * at inflation time.
	 */
	public interface ListItemClickHelp{
		void onClick(View convertView, int chenknum, int position, int resid);
	}
	
	class ViewHolder{
		private TextView text_wish_pm; 
		private TextView text_wish_num_local; 
		private TextView text_wish_num; 
		private CheckBox check_state;
		
	}	
}
