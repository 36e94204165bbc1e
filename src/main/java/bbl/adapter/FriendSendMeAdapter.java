package bbl.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows what friends sent me, one row per map with the "好友", "品名" and "状态" strings, drawn the
 * same way as MySendFriendAdapter rows.
 */
public class FriendSendMeAdapter extends MySendFriendAdapter {

	public FriendSendMeAdapter(Context context,
			ArrayList<HashMap<String, String>> listItem,
			ListItemClickHelp clickHelp) {
		super(context, listItem, clickHelp);
	}

	/**
	 * Extends the parent's callback type, so a clickHelp of this type can go straight to super.
	 */
	public interface ListItemClickHelp extends MySendFriendAdapter.ListItemClickHelp {
	}
}
