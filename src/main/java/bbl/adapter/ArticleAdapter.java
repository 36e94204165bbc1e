/*
 * Shows a list of rows, each a HashMap with a "pm" name typed into an EditText and a "num"
 * quantity shown between minus and plus buttons. The caller's list is kept by reference, so
 * changes made through the rows alter the caller's maps in place. getView binds each row view: a
 * text watcher copies typed names into the map at the holder's index, and the buttons lower or
 * raise num, write it back as a string and notify ListItemClickHelp. getitemlist later reads the
 * same maps to build a comma-joined list of JSON objects.
 */
package bbl.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bbl.ui.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Each map must hold "num" as an integer string, since getView parses it, and "pm" as a
	 * string.
	 */
	private ArrayList<java.util.HashMap<String, String>> array;
	/**
	 * Reassigned on each bind and each button press, so it refers to the holder touched last, not
	 * to a fixed row.
	 */
	ViewHolder holder;
	private ListItemClickHelp clickHelp;
	private Boolean m_change=false;
	
	
	public ArticleAdapter(Context context, ListItemClickHelp clickHelp,ArrayList arr) {
		this.context = context;
		this.clickHelp = clickHelp;
		inflater = LayoutInflater.from(context);
		this.array=arr;
	}

	@Override
	public int getCount() {
		return this.array.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Skips rows whose pm is empty and joins the rest without enclosing brackets: rows a/2,
	 * empty/1 and b/3 give two objects, for a and for b, separated by one comma.
	 */
	public String getitemlist() throws JSONException{
		String ret="";

		// One object is reused; put replaces both keys on each pass, and toString takes a snapshot
		// before the next row overwrites them.
		JSONObject itemObj=new JSONObject();
		for(int i=0;i<this.array.size();i++){
			java.util.HashMap<String,String> mobj=this.array.get(i);
			String pm=mobj.get("pm");
			if(pm.isEmpty()) continue;
			String num=mobj.get("num");
			itemObj.put("pm",pm);
			itemObj.put("num", num);
			// An empty result so far means no named row came yet, so the first object goes in
			// without a leading comma.
			if(ret.isEmpty()){
				ret=itemObj.toString();
			}else{
				ret+=","+itemObj.toString();
			}
		}
		return ret;
	}

	@Override
	public View getView(final int position, View convertView,final ViewGroup parent) {
		
		final int currpos=position;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fragment_main, null);
			holder = new ViewHolder();
			holder.tv_wp = (TextView) convertView.findViewById(R.id.tv_wp);
			holder.edit = (EditText) convertView.findViewById(R.id.edit);
			holder.del = (Button) convertView.findViewById(R.id.del);
			holder.tv_local = (TextView) convertView.findViewById(R.id.tv_local);
			holder.add = (Button) convertView.findViewById(R.id.add);
			// Both buttons carry their row view, so a click can reach this row's holder through
			// that view's tag.
			holder.add.setTag(convertView);
			holder.del.setTag(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// index and num are refreshed on every bind, because a recycled holder still holds the
		// values of the row it showed before.
		holder.index=position;
		
		String strnum=array.get(position).get("num");
		holder.tv_local.setText(strnum);
		// Spaces around the number are trimmed, e.g. " 3" gives 3; non-numeric text makes parseInt
		// throw.
		holder.num=Integer.parseInt(strnum.trim());
		holder.edit.setTag(position);
		// The earlier bind's watcher is still attached here; since index already holds this
		// position, it writes this row's own pm back into it.
		holder.edit.setText(array.get(position).get("pm"));
		
		final View view = convertView;
		// This row's own holder; the field holder is the row bound last.
		final ViewHolder rowHolder = holder;
		final int btn_del = holder.del.getId();
		final int btn_add = holder.add.getId();
       
		TextWatcher mVarValueTextWatcher =  new TextWatcher(){  
	          public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	  
	              String strPm=s.toString();
	              if(array.size()>0){
	            	  // Clearing the field leaves the last non-empty name in the map.
	            	  if(strPm.isEmpty()) return;
		              
		              // Writes to this row's index, which each bind and the focus listener set to
		              // the field's row.
		              java.util.HashMap<String,String> mObj= array.get(rowHolder.index);
		              mObj.put("pm", strPm);
		              array.set(rowHolder.index, mObj);
	              }

	          }  
	      
	          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	      
	          }  
	      
	          public void afterTextChanged(Editable s) {
	        	  
	          }  
	      
	      };  
	      
	     // The watcher of an earlier bind of this view goes, so one watcher serves the field.
	     holder.edit.removeTextChangedListener(holder.watcher);
	     holder.watcher=mVarValueTextWatcher;
	     holder.edit.addTextChangedListener(mVarValueTextWatcher); 
		
		holder.edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			  
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText eb=(EditText)v;
				if(hasFocus){
					// The field's tag is the position set at bind time, so focusing a field points
					// the watcher back at its own row.
					String m_idx=eb.getTag().toString(); 
					rowHolder.index=Integer.parseInt(m_idx);
					m_change=true;
				}
				
				
			}
		});

		holder.del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty list nothing is written, but the label and the callback are still
				// updated.
				if(array.size()>0){
					View tagView = (View) v.getTag();
	                holder = (ViewHolder) tagView.getTag();
					// The count stops at 1: from 2 a press leaves 1, and a press at 1 returns
					// before the label or the callback change.
					if(holder.num<=1) return;
					
					holder.num--;
					String strnum=Integer.toString(holder.num);
					// currpos is the position of the bind that set this listener; each bind
					// replaces the listener, so it matches the row the view shows.
					java.util.HashMap<String,String> mObj= array.get(currpos);
					mObj.put("num", strnum);
					array.set(currpos, mObj);
				}
				 holder.tv_local.setText(Integer.toString(holder.num));
				clickHelp.onClick(view, parent, currpos, btn_del);
				
			}

		});

		holder.add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(array.size()>0){
					View tagView = (View) v.getTag();
	                holder = (ViewHolder) tagView.getTag();
					// No upper bound: 3 becomes 4 and is stored as the string "4".
					holder.num++;
					java.util.HashMap<String,String> mObj= array.get(currpos);
					mObj.put("num", Integer.toString(holder.num));
					array.set(currpos, mObj);
				}
				holder.tv_local.setText(Integer.toString(holder.num));
				clickHelp.onClick(view, parent, currpos, btn_add);

			}

		});

		return convertView;
	}

	public interface ListItemClickHelp {
		void onClick(View convertView, View parentV, int position, int resid);
	}

	/**
	 * One per row view, stored as its tag, holding the row's parsed count and the index the
	 * watcher writes to.
	 */
	class ViewHolder {
		private TextView tv_wp;
		private Button del;
		private Button add;
		private TextView tv_local;
		private EditText edit;
		private int  num;
		private int  index;
		private TextWatcher watcher;
		
	}

}
