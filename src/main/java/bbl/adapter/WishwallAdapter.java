/*
 * Binds wish-wall rows to washwall_item views; each row is a map read for "imgurl", "uname", "pm"
 * and "time" and filled in with "bm". The constructor starts a thread that fetches a bitmap for
 * every row through Util.getbitmap and stores it in that row's map. It then sets mimgok and posts
 * runnable to the handler to refresh the list. getView colours each row by index modulo 3 and
 * shows the stored avatars only once every row has been fetched.
 */
package bbl.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bbl.ui.Login;
import bbl.ui.R;
import bbl.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

//愿望墙适配类
public class WishwallAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, Object>> listItem;
	private LayoutInflater layoutInflater;

	private Bitmap mbitmap = null; // 朋友头像
	/**
	 * Set only after the last row's bitmap is stored, so no fetched avatar is shown before all of
	 * them are.
	 */
	private Boolean mimgok = false; // 图片有效
	private HashMap<String, String> map;
	/**
	 * Created during construction, so it posts to that thread's Looper; the adapter must be built
	 * on a Looper thread such as the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Indexed by position modulo 3 in getView; back_yuan uses the same index so background and
	 * circle match, e.g. row 4 gets yellow2 and yuan_yellow.
	 */
	private int[] back = { R.drawable.blue1, R.drawable.yellow2,
			R.drawable.red3 };
	private int[] back_yuan = { R.drawable.yuan_blue, R.drawable.yuan_yellow,
			R.drawable.yuan_pink };

	Runnable runnable = new Runnable() { // 刷新列表
		public void run() {
			notifyDataSetChanged();
		}
	};

	public WishwallAdapter(Context context,
			ArrayList<HashMap<String, Object>> listItem) {
		this.context = context;
		this.listItem = listItem;
		layoutInflater = LayoutInflater.from(context);

		new Thread(new Runnable() {
			public void run() {
				int i;
				int n;

				n = listItem.size();

				for (i = 0; i < n; i++) {
					HashMap<String, Object> map;
					strImageLogo = (String) listItem.get(i).get("imgurl");
					mbitmap = Util.getbitmap(strImageLogo);

					map = listItem.get(i);
					// The bitmap lives in the row map itself, which getView reads back with the
					// key "bm".
					map.put("bm", mbitmap);
					listItem.set(i, map); // 将头像图片保存、本消息体内一起保存
				}

				mimgok = true; // 取好了所有图片
				handler.post(runnable);
			}
		}).start();
	}

	public int getCount() {
		return listItem.size();
	}

	public Object getItem(int arg0) {
		return arg0;
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	ViewHodler viewHodler = null;
	String strImageLogo = "";
	private int position = 0;

	public View getView(int index, View convertView, ViewGroup arg2) {
		position = index;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.washwall_item, null);
			viewHodler = new ViewHodler();
			viewHodler.image_friend_fead = (ImageView) convertView
					.findViewById(R.id.image_friend_fead);
			viewHodler.image_circle_all = (ImageView) convertView
					.findViewById(R.id.image_circle_all);
			viewHodler.text_friend_name = (TextView) convertView
					.findViewById(R.id.text_friend_name);
			viewHodler.text_friend_time = (TextView) convertView
					.findViewById(R.id.text_friend_time);

			convertView.setTag(viewHodler);
		}
		convertView.setBackgroundResource(back[index % 3]);
		viewHodler = (ViewHodler) convertView.getTag();
		strImageLogo = (String) listItem.get(index).get("imgurl");
		System.out.println("strImageLogo" + listItem.get(index).get("imgurl"));
		System.out.println("id =dev=" + Login.Getloginid());
		// Rows without a URL always get the default image and no bitmap; rows with one are left
		// untouched until mimgok is true.
		if (listItem.get(index).get("imgurl") == null) {
			viewHodler.image_friend_fead.setBackgroundResource(R.drawable.aspiration);
			viewHodler.image_friend_fead.setImageBitmap(null);
		} else {
			if (mimgok) {
				Bitmap bm = (Bitmap) listItem.get(index).get("bm");

				viewHodler.image_friend_fead
						.setBackgroundResource((R.drawable.friendlist_head1_bj));
				viewHodler.image_friend_fead
						.setScaleType(ImageView.ScaleType.FIT_CENTER);
				viewHodler.image_friend_fead.setImageBitmap(bm);
			}
		}
		viewHodler.image_circle_all.setBackgroundResource(back_yuan[index % 3]);
		// Shows uname and pm joined by a colon; a missing key prints as "null".
		viewHodler.text_friend_name.setText(listItem.get(index).get("uname")
				+ ":" + listItem.get(index).get("pm"));
		viewHodler.text_friend_time.setText((String) listItem.get(index).get(
				"time"));

		return convertView;
	}

	class ViewHodler {
		private ImageView image_friend_fead;
		private ImageView image_circle_all;
		private TextView text_friend_name;
		private TextView text_friend_time;
		private TextView text_friend_title;

	}

}
