/*
 * Shows a single notice. On create it reads a "title" extra from the launching intent, requests
 * the matching notice from a remote service, and fills the title and content views from the parsed
 * JSON reply. The request runs only when that title is non-empty, so without one the views keep
 * their layout text. The back button only finishes the activity.
 */
package com.ixdaza.atp.activity.notice;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixdaza.atp.R;
import com.ixdaza.atp.entity.NoticeEntity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class NoticeActivity extends Activity {
    public static NoticeActivity instance = null;
    public Button reback_btn; //返回
    public TextView title_tv; //标题
    public TextView content_tv; //内容
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_layout);
        // Static reference to the most recently created instance, replaced on every onCreate and
        // cleared when that instance is destroyed.
        instance = this;
        reback_btn = findViewById(R.id.reback_btn);
        title_tv = findViewById(R.id.title_tv);
        content_tv = findViewById(R.id.content_tv);
        // Without an intent, title stays null, and the TextUtils check below then skips the
        // request.
        if (getIntent() != null) {
            title = getIntent().getStringExtra("title");
        }
        reback_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (!TextUtils.isEmpty(title)) {
            postNet();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced the static reference, so the identity check
        // keeps an older instance's destruction from clearing it.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Sends type "2" and the intent title as query parameters, and parses the string reply into a
     * NoticeEntity.
     */
    private void postNet() {
        OkHttpUtils.get()
                .url("http://events.example/Api/WeatherSendService.aspx")
                .addParams("type", "2")
                .addParams("title", title)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e("post_e", e.toString());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.e("post_e", response);
                try {
                    Gson gson = new Gson();
                    NoticeEntity noticeEntity = gson.fromJson(response, NoticeEntity.class);
                    // Only a positive response code fills the views. Any other code leaves them as
                    // they are. So does any exception caught below, such as a null entity from
                    // Gson on an empty reply or a null data object.
                    if (noticeEntity.getResponse() > 0) {
                        title_tv.setText(noticeEntity.getData().getTitle());
                        content_tv.setText(noticeEntity.getData().getContent());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
