/*
 * Activity that lets a logged-in member post a comment on one activity, whose id comes from the
 * launching intent. onCreate focuses the text field and opens the soft keyboard. doComments checks
 * the text and runs LoadTask, which posts the comment in the background and closes the screen on
 * success.
 */
package com.ixdaza.atp.activity.club;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * post comments function class
 */
public class PublishCommentActivity extends Activity {

	private PublishCommentActivity mySelf = this;
	private EditText commentTxt;
	private int activitiesId = 0;
	private String commentsContent = "";
	Global g = Global.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comment_publish);

		ImageView ib = (ImageView) findViewById(R.id.back_btn);
		if (ib != null)
			ib.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mySelf.isTaskRoot()) {
					}
					mySelf.finish();
				}
			});

		// 取出Activitis_Id
		activitiesId = Integer.parseInt(getIntent().getExtras().get("id")
				.toString());

		commentTxt = (EditText) findViewById(R.id.comment_text);

		// Focus is requested and the keyboard is shown at once, so the user can type without first
		// tapping the field.
		commentTxt.setFocusable(true);
		commentTxt.setFocusableInTouchMode(true);
		commentTxt.requestFocus();
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(commentTxt, 0);

	}

	public void doComments(View v) {
		commentsContent = commentTxt.getText().toString();
		// Only completely empty text is rejected; text made only of whitespace is still posted.
		if (commentsContent.equals("")) {

			Toast toast = Toast.makeText(mySelf, "请填入评论内容",
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			LoadTask load = new LoadTask();
			load.execute(0);
		}

	}

	class LoadTask extends AsyncTask<Integer, Integer, String> {
		String message = "";

		@Override
		protected String doInBackground(Integer... params) {
			String s = "1";

			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();

			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();

			jl_params.put("activityid", activitiesId + "");

			// The member cookie from Global identifies the poster; nothing here checks it, so it
			// is sent even when empty.
			jl_params.put("CookieMember", g.getCookiemeber());

			// 对评论内容进行URL编码
			try {
				// The text is URL-encoded as UTF-8 before HttpUtil sends it; every Java platform
				// must support UTF-8, so the catch is not expected to run.
				jl_params.put("content",URLEncoder.encode(commentsContent.toString(),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(toString(), e.toString());
			}
			Map<String, Object> result = (Map<String, Object>) HttpUtil
					.syncRequest("https://club.example/atp/comment.aspx",
							jl_params, parser);

			// Both outcomes read msg, so the reply must carry it; on failure it becomes the toast
			// text.
			if (result.get("result").equals("1")) {
				message = result.get("msg").toString();
			} else {
				s = "0";
				message = result.get("msg").toString();
			}
			
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mySelf, message, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(mySelf, "评论成功",Toast.LENGTH_SHORT);
				toast.show();
				// On success the activity finishes right after the toast; a failure keeps it open
				// with the text still in place, so the user can retry.
				mySelf.finish();
				super.onPostExecute(result);
			}
		}
	}

}
