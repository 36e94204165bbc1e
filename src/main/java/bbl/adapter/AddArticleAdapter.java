/*
 * Backs a list of editable rows, each a map in arrayList holding a "name" shown in an EditText and
 * a "count" shown between −/+ buttons. The constructor seeds one map, so the list starts with one
 * row. getView binds a new or recycled row view, copies the row's stored values into it, and wires
 * listeners that write edits and count changes straight back into that same map. After each count
 * change, ListItemClickHelp receives the row view, the parent, the position and the pressed
 * button's view id.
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

import bbl.dao.Arititicle;
import bbl.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

	/**
	 * 自定义适配器用于显示ListView每一行的数据
	 */
	public class AddArticleAdapter extends BaseAdapter {
		public String[] str = new String[] { "张三", "李四" };
		/**
		 * The rows that getCount and getView read; each element is one row's map, shared with the
		 * listeners of that row's bind.
		 */
		public ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
		/**
		 * Holds whichever row getView bound last; the listeners use locals captured per bind
		 * instead.
		 */
		ViewHolder viewHolder = null;
		private LayoutInflater layoutInflater;
		private Context context;
		private ListItemClickHelp clickHelp;
		int currentPosition = 0;
		public ArrayList<Map<String, Object>> mData;//定义一个集合
		public ArrayList<Map<String, Object>> arr;//定义一个集合
		private ArrayList<HashMap<String, String>> listItem;
		private Arititicle arititicle;
		public Map<String, Object> map1;
		/**
		 * Only one map is added here, so getCount is 1 until arrayList grows; the repeated puts of
		 * the same key leave a single "name" entry.
		 */
		public AddArticleAdapter(Context context, ListItemClickHelp clickHelp) {
			this.context = context;
			this.clickHelp = clickHelp;
			layoutInflater = LayoutInflater.from(context);
			mData = new ArrayList<Map<String, Object>>();
			arr = new ArrayList<Map<String, Object>>();
			arititicle = new Arititicle();
			map1 = new HashMap<String, Object>();
			arrayList.add(map1);
			for (int i = 0; i < 3; i++) {
				map1.put("name", "张三");
				System.out.println("aaa=123==" + map1.get("name"));
			}

		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row's map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			final int pos = position;//记录当前按钮位置
			// The field keeps the position bound last after the call returns; within this call it
			// equals pos.
			currentPosition = position;//记录当前position值
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.fragment_main,
						null);
				// 创建ViewHolder对象，并与视图绑定
				viewHolder = new ViewHolder();
				viewHolder.tv_wp = (TextView) convertView
						.findViewById(R.id.tv_wp);
				viewHolder.tv_show = (TextView) convertView
						.findViewById(R.id.tv_show);
				viewHolder.edit = (EditText) convertView.findViewById(R.id.edit);
				viewHolder.btn_delete = (Button) convertView
						.findViewById(R.id.btn_delete);
				viewHolder.btn_add = (Button) convertView
						.findViewById(R.id.btn_add);
				convertView.setTag(viewHolder);
			}

			// 获取与视图绑定的ViewHolder
			viewHolder = (ViewHolder) convertView.getTag();
			// The watcher of an earlier bind, which writes to that bind's row, goes before the text
			// is set.
			viewHolder.edit.removeTextChangedListener(viewHolder.watcher);
			// Set before the new watcher is added at the end, so filling the field writes back
			// into no row.
			viewHolder.edit.setText(""+arrayList.get(currentPosition).get("name"));
			final View view = convertView;
			// The row's own counter view, so −/+ change the row whose button is pressed.
			final TextView tv_show = viewHolder.tv_show;
			// Each row keeps its own count in its map, beside its "name", and shows it when bound.
			final Map<String, Object> row = arrayList.get(pos);
			// A row bound for the first time starts at 0; later binds keep its stored count, e.g.
			// after two + presses a recycled view shows 2.
			if (!row.containsKey("count"))
				row.put("count", 0);
			tv_show.setText(row.get("count") + "");
			final int btn_delete = viewHolder.btn_delete.getId();
			final int btn_add = viewHolder.btn_add.getId();
			
			// The count has no lower bound here.
			viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the stored count, not the TextView, so a press made under an earlier
					// bind still counts: 0 becomes -1.
					int clickCount = (Integer) row.get("count") - 1;
					row.put("count", clickCount);
					tv_show.setText(clickCount + "");
					System.out.println("aaaaaaaaaa"+clickCount);
					// The callback runs after the map and the view already show the new count.
					clickHelp.onClick(view, parent, pos, btn_delete);
					System.out.println("vvvvv==="+tv_show.getText().toString());
				}
			});

			viewHolder.btn_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One more than the stored count, e.g. 2 becomes 3, written to the map before
					// the view and the callback see it.
					int clickCount = (Integer) row.get("count") + 1;
					row.put("count", clickCount);
					tv_show.setText(clickCount + "");
					clickHelp.onClick(view, parent, pos, btn_add);
				}
			});

			// Each bind adds its watcher in place of the one removed above.
			viewHolder.edit.addTextChangedListener(viewHolder.watcher = new TextWatcher(){  
		          public void onTextChanged(CharSequence s, int start, int before, int count) {
		 
		          }  
		      
		          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		      
		          }  
		      
		          public void afterTextChanged(Editable s) {
		        	  
		              // The edits go into this row's own map.
		              arrayList.get(pos).put("name", s.toString());
		              System.out.println("我输入了");
		          }  
		      
		      });  
			
			return convertView;
		}
		
		/**
		 * Implemented by the list's owner; resid is the view id of btn_delete or btn_add, telling
		 * which button was pressed.
		 */
		public interface ListItemClickHelp {
			void onClick(View convertView, View parentV, int position, int resid);
		}

		class ViewHolder {
			private TextView tv_wp;
			private Button btn_delete;
			private Button btn_add;
			private EditText edit;
			private TextView tv_show;
			/**
			 * The watcher added on the last bind, kept so the next bind can remove it.
			 */
			private TextWatcher watcher;
		}

	}
