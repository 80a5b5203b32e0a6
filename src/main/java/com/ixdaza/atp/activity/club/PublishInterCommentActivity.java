/*
 * Lets the user write a comment on the item whose id comes in the launching intent's "id" extra,
 * and posts it in the background. onCreate reads that id, focuses the text box and raises the soft
 * keyboard. doComments copies the typed text into commentsContent, and LoadTask reads it on its
 * worker thread together with infoid and the member cookie from Global. The server's "result" and
 * "msg" values then decide whether the activity closes with a success toast or stays open and
 * shows the server's message.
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
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class PublishInterCommentActivity extends Activity{
    /**
     * Held so the anonymous click listener and the inner task can reach the activity.
     */
    private PublishInterCommentActivity mySelf = this;
    private EditText commentTxt;
    private String commentsContent;
    private int infoid = 0;
    Global g = Global.getInstance();
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.commentsContent = "";
        setContentView(R.layout.comment_publish);
        
        ImageView ib = (ImageView)findViewById(R.id.back_btn);
        if(ib !=null)
        {
            ib.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    mySelf.finish();
                }
            });
        }

        // The extra is turned into a string before parsing, so it may be stored as an Integer or a
        // String; a missing extra or non-numeric text throws here and the activity does not open.
        this.infoid = Integer.parseInt(getIntent().getExtras().get("id").toString());
        this.commentTxt = (EditText)findViewById(R.id.comment_text);
        commentTxt.setFocusable(true);
        commentTxt.setFocusableInTouchMode(true);
        // Focus is requested before showSoftInput, so the keyboard attaches to the comment box.
        commentTxt.requestFocus();

        InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(commentTxt, 0);  
    }
    
    public void onResume() {
        super.onResume();
        // Umeng analytics session timing needs this call paired with the one in onPause.
        MobclickAgent.onResume(this);
    }
    
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Takes a View, the form used for layout-declared click handlers. Only exactly empty text is
     * rejected, so text made of spaces is still sent.
     */
    public void doComments(View v) {
        this.commentsContent = this.commentTxt.getText().toString();
        if(this.commentsContent.equals("")){
            Toast toast = Toast.makeText(this.mySelf, "请填入评论内容", Toast.LENGTH_SHORT);
            toast.show();
            
        }else{
            LoadTask load = new LoadTask();
            // The argument 0 is never read by doInBackground.
            load.execute(0);
        }
    }
    
    class LoadTask extends AsyncTask<Integer, Integer, String>{
        /**
         * Set on the worker thread and read later in onPostExecute, which AsyncTask runs on the UI
         * thread after doInBackground returns.
         */
        String message = "";

        @Override
        protected String doInBackground(Integer... params) {
            OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
            
            LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();     
            jl_params.put("infoid", "" + PublishInterCommentActivity.this.infoid);
            jl_params.put("CookieMember", g.getCookiemeber());
            try {
                // The text is URL-encoded as UTF-8, so "a b" is sent as "a+b"; if encoding throws,
                // the "content" key is left out of the request.
                jl_params.put("content", URLEncoder.encode(PublishInterCommentActivity.this.commentsContent.toString(),"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e(toString(), e.toString());
            }
            
            // This blocks the worker thread until the response is parsed into a map.
            Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest("https://club.example/atp/ActHDcomment.aspx", jl_params, parser);
            Log.d(this.toString(), "./...................result -  =  " + result );
            
            // The value is compared with the string "1"; "msg" is kept in both branches so the
            // failure branch can show it.
            if (result.get("result").equals("1")){
                this.message = result.get("msg").toString();
                return "1";
            }else{
                this.message = result.get("msg").toString();
                return "0";
            }
        }
        
        @Override
        protected void onPostExecute(final String result) {
            // Any result other than "0" counts as success.
            if (!result.equals("0")){
                Toast toast = Toast.makeText(PublishInterCommentActivity.this.mySelf, "评论成功", Toast.LENGTH_SHORT);
                toast.show();
                
                // Closing the activity returns the user to the previous screen once the comment is
                // stored.
                PublishInterCommentActivity.this.mySelf.finish();
                
                super.onPostExecute(result);
            }else{
                Toast toast = Toast.makeText(PublishInterCommentActivity.this.mySelf, this.message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
    
}
