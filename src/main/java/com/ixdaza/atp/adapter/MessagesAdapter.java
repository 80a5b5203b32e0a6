/*
 * Lists messages that can be deleted on the server. When MessageActivity.isEdit is set, every row
 * shows its delete button. Otherwise the buttons are hidden and a touch listener reveals a row's
 * button after a horizontal swipe, hiding the one revealed before it. The fields x, ux and
 * curDel_btn are shared by all rows. Tapping delete with an empty login cookie opens
 * LoginActivity. Otherwise a LoadTask sends the id and cookie, and on success it removes the row
 * at the position captured when the row was bound, then refreshes the list.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.activity.user.MessageActivity;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessagesAdapter extends BaseAdapter {

	private Context mContext;
	private List<HashMap> data;
	private int listItemLayout;
	/**
	 * Holds the X of the latest ACTION_DOWN on any row. ux below holds the X of the latest
	 * ACTION_UP.
	 */
	private float x;
	private float ux;
	/**
	 * The delete button currently revealed. A delete click does nothing while this is null.
	 */
	private Button curDel_btn;
	/**
	 * Lets the inner LoadTask call notifyDataSetChanged on this adapter.
	 */
	private MessagesAdapter mySelf = this;

	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	public MessagesAdapter(Context c, List data, int listItemLayout) {
		this.mContext = c;
		this.data = data;
		this.listItemLayout = listItemLayout;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final HashMap map = data.get(position);
		ViewHolder vh = null;

		if (convertView == null) {
			convertView = View.inflate(mContext, listItemLayout, null);

			vh = new ViewHolder();
			vh.ItemLin = (LinearLayout) convertView
					.findViewById(R.id.message_item_lin);
			vh.timeView = (TextView) convertView.findViewById(R.id.message_time);
			vh.descView = (TextView) convertView.findViewById(R.id.message_desc);

			vh.btnDel = (Button) convertView.findViewById(R.id.del2);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if(MessageActivity.isEdit){
			// In edit mode every bind overwrites this, so it ends up holding the most recently
			// bound row's button.
			this.curDel_btn = vh.btnDel;
			vh.btnDel.setVisibility(View.VISIBLE);
		}else{
			vh.btnDel.setVisibility(View.GONE);
			
			// A horizontal swipe of more than 20px reveals the row's delete button
			convertView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
	
					// The holder comes from the touched view's tag rather than the captured vh, so
					// it always matches the row being touched.
					ViewHolder holder = (ViewHolder) v.getTag();
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
	
						v.setBackgroundResource(R.drawable.mm_listitem_pressed);
						x = event.getX();
						// Touching down on any row hides the previously revealed button first.
						if (curDel_btn != null) {
							curDel_btn.setVisibility(View.GONE);
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.mm_listitem_simple);
						ux = event.getX();
						// Direction is ignored: a down at 100 with an up at 75 gives 25, which is
						// more than 20, so the button is revealed, while an up at 85 gives 15 and
						// reveals nothing.
						if (holder.btnDel != null
								&& (Math.abs(x - ux)) > 20) {
							holder.btnDel.setVisibility(View.VISIBLE);
							curDel_btn = holder.btnDel;
						}
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						v.setBackgroundResource(R.drawable.mm_listitem_pressed);
					} else {
						v.setBackgroundResource(R.drawable.mm_listitem_simple);
					}
	
					// Returning true claims the whole gesture, so the later MOVE and UP events
					// reach this listener.
					return true;
				}
			});
		}
		
		if (position % 2 == 0) {
			vh.ItemLin.setBackgroundResource(R.color.races_bg_1);
		} else
			vh.ItemLin.setBackgroundResource(R.color.races_bg_2);

		// "content" and "time" are required and shown as stored, with no date formatting.
		vh.descView.setText(map.get("content").toString());

		vh.timeView.setText(map.get("time").toString());

		// Both id and position are captured at bind time, and the task later removes the row by
		// that captured index.
		final int id = Integer.parseInt(map.get("id").toString());

		vh.btnDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check looks at the shared curDel_btn, not at the button that was clicked.
				if (curDel_btn != null) {

					Global g = Global.getInstance();
					// An empty cookie means there is no logged-in member. The login screen is
					// started after LoginActivity.isClose is set.
					if (g.getCookiemeber().equals("")) {
						Intent intent = new Intent(mContext,
								LoginActivity.class);
						LoginActivity.isClose = true;
						mContext.startActivity(intent);
					} else {

						// A new task is built for each click, because an AsyncTask instance can be
						// executed only once.
						LoadTask task = new LoadTask();
						task.setMessageId("" + id);
						task.setIndex(position);
						task.execute(0);
					}
				}

			}
		});

		return convertView;
	}

	class ViewHolder {
		public LinearLayout ItemLin;
		public TextView timeView;
		public TextView descView;
		public Button btnDel;

	}

	/**
	 * Carries messageId and index, which must be set before execute. doInBackground performs the
	 * request off the UI thread, and onPostExecute applies the outcome on the UI thread.
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {

		String messageId = "";

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		int index = 0;

		public String getMessageId() {
			return messageId;
		}

		public void setMessageId(String messageId) {
			this.messageId = messageId;
		}

		@Override
		protected String doInBackground(Integer... params) {
			String url = "https://meclub.example/atp/websitedel.aspx";
			Global g = Global.getInstance();
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();

			// LinkedHashMap keeps the parameters in insertion order: id first, then CookieMember.
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("id", messageId);
			jl_params.put("CookieMember", g.getCookiemeber());

			Map<String, String> result = (Map<String, String>) HttpUtil
					.syncRequest(url, jl_params, parser);

			// The reply becomes "1" only when its "result" value equals "1"; every other value
			// becomes "0".
			return result.get("result").equals("1") ? "1" : "0";

		}

		@Override
		protected void onPostExecute(String result) {

			// On failure a toast is shown and the list is left unchanged.
			if (result.equals("0")) {
				Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
			} else {

				curDel_btn.setVisibility(View.GONE);
				// The row is removed by the index captured when its button was bound, and
				// notifyDataSetChanged then redraws the list.
				data.remove(index);
				mySelf.notifyDataSetChanged();
				super.onPostExecute(result);
			}
		}

	}

}
