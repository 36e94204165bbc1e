/*
 * Binds a list of chat messages to rows, and shows who sent each one by which of two head images
 * is visible. Each row is a map read for "id", "imgurl", "time" and "ans". The constructor takes
 * the logged-in id and lets initdata pick one own avatar URL and one friend avatar URL from the
 * rows. It then reuses any cached bitmaps. A background thread started by initdata loads the
 * missing avatars, adds them to IndexPage's cache and posts RefreshList, so getView redraws the
 * rows with the images.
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

import bbl.ui.IndexPage;
import bbl.ui.Login;
import bbl.ui.R;
import bbl.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class WishNewsAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> listItem;
	private LayoutInflater layoutInflater;

	private String mfid; // 聊天好友id
	private Bitmap mybitmap = null; // 自己的图
	private Bitmap fbitmap = null; // 朋友头像
	private String IMgurl = ""; // 自己头像地址
	private String fIMgurl = ""; // 朋友头像地址
	/**
	 * Read by getView: while false, that side's head is drawn with no bitmap.
	 */
	private Boolean isloadmeimg = false; // 自己图片有效
	private Boolean isloadfrdimg = false; // 朋友图片有效
	private String login_id;
	private Boolean isme = false; // 消息是否是本人说
	private Handler handler = null;

	/**
	 * Posted from the loader thread, so notifyDataSetChanged runs on the thread whose Looper the
	 * handler was created on.
	 */
	Runnable RefreshList = new Runnable() {
		// 刷新列表
		public void run() {
			notifyDataSetChanged();
		}
	};

	ViewHolder viewHolder = null;

	public WishNewsAdapter(Context context,
			ArrayList<HashMap<String, String>> listItem, String fid) {
		this.context = context;
		this.listItem = listItem;
		layoutInflater = LayoutInflater.from(context);
		// Kept as a string and compared numerically with each row's id, so both must parse as
		// decimal integers or parseInt throws.
		login_id = String.valueOf(Login.Getloginid());
		// Runs before mfid is assigned, so any friend id initdata takes from the rows is then
		// replaced by fid for the cache lookup below.
		initdata();
		mfid = fid;

		// 找从本地和图片cahce取头像

		Bitmap bm;
		// A cache hit here lets the first draw show the avatar without waiting for the loader
		// thread.
		bm = IndexPage.getinstance().getImgCache(login_id); // 自己头像找缓存
		if (bm != null) // 找到
		{
			mybitmap = bm;
			isloadmeimg = true;
		}

		bm = IndexPage.getinstance().getImgCache(mfid); // 好友头像找缓存
		if (bm != null) // 找到
		{
			fbitmap = bm;
			isloadfrdimg = true;
		}

	}

	private void initdata() {
		int n;

		n = listItem.size();
		// The no-argument Handler binds to the current thread's Looper, so the adapter must be
		// built on a thread that has one, normally the UI thread.
		handler = new Handler();
		// Takes the first non-empty imgurl from each side and stops once both are found; e.g. with
		// login 5 and ids 5, 5, 9, the own URL comes from row 0, and the friend URL and id come
		// from row 2, then the loop breaks.
		for (int i = 0; i < n; i++) {
			isme = Integer.parseInt(listItem.get(i).get("id")) == Integer
					.parseInt(login_id);
			if (IMgurl.isEmpty() && isme) {
				IMgurl = listItem.get(i).get("imgurl"); // 找自己头像
			} else if (fIMgurl.isEmpty() && isme == false) {
				fIMgurl = listItem.get(i).get("imgurl"); // 找好友头像
				mfid = listItem.get(i).get("id");
			}

			if (!IMgurl.isEmpty() && !fIMgurl.isEmpty()) // 自己和好友同时找到
				break;
		}

		new Thread(new Runnable() {
			public void run() {
				Bitmap bm;

				// Cache first; otherwise the bitmap is fetched from the URL and stored under the
				// logged-in id, so later adapters find it.
				if (IMgurl.isEmpty() == false) // 有效
				{
					String myid = String.valueOf(Login.Getloginid());
					bm = IndexPage.getinstance().getImgCache(myid); // 从缓存取图片

					if (bm == null) {
						mybitmap = Util.getbitmap(IMgurl); // 自己头像
						IndexPage.getinstance().addImg(myid, mybitmap); // 自己头像加入缓存
					} else
						mybitmap = bm;

					isloadmeimg = true;
				}

				if (fIMgurl.isEmpty() == false) // 有效
				{
					bm = IndexPage.getinstance().getImgCache(mfid); // 从缓存取图片
					if (bm == null) {
						fbitmap = Util.getbitmap(fIMgurl); // 朋友头像
						IndexPage.getinstance().addImg(mfid, fbitmap); // 好友头像加入缓存
					} else {
						fbitmap = bm;
					}

					isloadfrdimg = true;
				}

				// Posted even when neither URL was found, which causes one plain redraw.
				handler.post(RefreshList);
			}

		}).start();

	}

	public int getCount() {
		// A null list counts as zero rows.
		return listItem == null ? 0 : listItem.size();
	}

	public Object getItem(int arg0) {
		// Returns the position itself, not the row map.
		return arg0;
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		try {

			if (listItem.size() == 0) {
				return convertView;
			}

			String sender_id = listItem.get(position).get("id");

			isme = Integer.parseInt(listItem.get(position).get("id")) == Integer
					.parseInt(login_id);

			// One layout serves both senders; the side is switched by head visibility and bubble
			// background, not by view type.
			if (convertView == null) {

				convertView = layoutInflater.inflate(R.layout.wish_news_left,
						null);

				viewHolder = new ViewHolder();
				viewHolder.new_text_time = (TextView) convertView
						.findViewById(R.id.new_text_time);// 消息发送时间
				viewHolder.friendheadx = (ImageView) convertView
						.findViewById(R.id.friendhead);
				viewHolder.meheadx = (ImageView) convertView
						.findViewById(R.id.mehead);
				viewHolder.text_dialog = (TextView) convertView
						.findViewById(R.id.text_dialog);// 回复消息

				viewHolder.sender_id = sender_id;

				convertView.setTag(viewHolder);

			}

			// Reused views carry their holder in the tag, so every field below is rebound on each
			// call.
			viewHolder = (ViewHolder) convertView.getTag();

			// Prefixing "" turns a missing key into the text "null" instead of throwing.
			viewHolder.new_text_time.setText("" + listItem.get(position).get(
					"time"));
			viewHolder.text_dialog.setText("" + listItem.get(position).get(
					"ans"));

			viewHolder.meheadx.setScaleType(ImageView.ScaleType.FIT_CENTER);
			viewHolder.friendheadx.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// The side, the visible head and the bubble follow the sender; a head whose avatar has
			// not loaded yet shows no image.
			if (isme) { // 自己发的消息
				viewHolder.friendheadx.setVisibility(View.INVISIBLE);
				viewHolder.meheadx.setVisibility(View.VISIBLE);
				viewHolder.meheadx.setBackgroundResource(R.drawable.friendlist_head1_bj); // 自己头像

				viewHolder.meheadx.setImageBitmap(isloadmeimg ? mybitmap : null);
				viewHolder.text_dialog.setBackgroundResource(R.drawable.left);

			} else if (isme == false) // 朋友的消息
			{
				viewHolder.friendheadx.setVisibility(View.VISIBLE);
				viewHolder.meheadx.setVisibility(View.INVISIBLE);

				viewHolder.friendheadx
						.setBackgroundResource(R.drawable.friendlist_head1_bj); // 朋友头像

				viewHolder.friendheadx.setImageBitmap(isloadfrdimg ? fbitmap : null);
				viewHolder.text_dialog.setBackgroundResource(R.drawable.right);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView friendheadx;
		private ImageView meheadx;
		private TextView text_dialog;

		private TextView new_text_time;
		private String sender_id;

	}

}
