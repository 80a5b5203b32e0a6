/*
 * Binds the member's own activity records (maps with title, detail, qianstate, id and iffs) to
 * rows with alternating backgrounds, reusing views through a ViewHolder in the tag. Every row gets
 * a cancel button. The resend button appears only when iffs is 1. Both buttons first ask for
 * confirmation in an AlertDialog, and only the positive choice starts a background task.
 * MemberToSmsTask posts the member cookie and id and just toasts the outcome. MemberActCancleTask
 * posts the same pair and, on success, removes the matching record from the shared data list and
 * refreshes the list, so the cancelled row disappears.
 */
package com.ixdaza.atp.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivitiesMangerAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * This is the same list object the caller passed in, so MemberActCancleTask's removal of a
     * cancelled record also changes the caller's list.
     */
    private List<HashMap> data;
    private int listItemLayout;
    SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
    public ActivitiesMangerAdapter(Context c,List data,int listItemLayout){
        this.mContext=c;
        this.data=data;
        this.listItemLayout=listItemLayout;
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HashMap<String, Object> map=data.get(position);
        ViewHolder vh = null;
        // A fresh view is inflated and its children cached in a ViewHolder. A recycled view reuses
        // the cached children from its tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, listItemLayout, null);
            vh=new ViewHolder();
            vh.ItemLin =(LinearLayout)convertView.findViewById(R.id.activites_item_lin);
            vh.titleView =(TextView) convertView.findViewById(R.id.activites_title);
            vh.activites_desc =(TextView) convertView.findViewById(R.id.activites_desc);
            vh.cancelBtn =(TextView) convertView.findViewById(R.id.cancel_btn);
            vh.replayBtn =(TextView) convertView.findViewById(R.id.replay_btn);
            vh.activites_state =(ImageView) convertView.findViewById(R.id.activites_state);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Parity decides the colour: even positions use races_bg_1, odd ones races_bg_2. The
        // colour is set on every bind because a recycled view may come from a row of the other
        // parity.
        if(position % 2 == 0)
        {
            vh.ItemLin.setBackgroundResource(R.color.races_bg_1);
        }
        else
        {   vh.ItemLin.setBackgroundResource(R.color.races_bg_2);
        }


        if (map.containsKey("title")){
            String title=map.get("title").toString();
               vh.titleView.setText(title);
        }
          if(map.containsKey("detail")){
           vh.activites_desc.setText(map.get("detail").toString());
          }

        // The badge is hidden before the check, so a recycled view that showed it for an earlier
        // row does not keep it.
        vh.activites_state.setVisibility(View.GONE);
        if(map.containsKey("qianstate")){
            // Any non-empty qianstate shows the badge; its actual value is never inspected.
            if(!map.get("qianstate").equals("")){
                vh.activites_state.setVisibility(View.VISIBLE);
            }
        }
               // Both id and holder are final copies so the anonymous listeners can capture them.
               // Each bind installs new listeners, so clicks always act on the row currently
               // shown.
               final int id= Integer.parseInt(map.get("id").toString());
               final ViewHolder holder = vh;
               vh.cancelBtn.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       // Passing null as the negative listener means "取消" just dismisses the
                       // dialog without starting the task.
                       new AlertDialog.Builder(mContext)
                               .setTitle("确认")
                               .setMessage("确定取消该活动吗？")
                               .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                                       int whichButton) {
                                       MemberActCancleTask load=new MemberActCancleTask();
                                       load.setActivitiesid(id+"");
                                       load.setItemView(holder.ItemLin);
                                       load.execute(0);
                                   }
                               })
                               .setNegativeButton("取消", null).show();
                   }
               });
            // When iffs is not 1 the resend button is set to GONE. This matters because a recycled
            // view may still show the button from a row where iffs was 1.
            if(Integer.parseInt(map.get("iffs").toString())==1){
                vh.replayBtn.setVisibility(View.VISIBLE);
                vh.replayBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("确认")
                                .setMessage("确定重新发送短信吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        MemberToSmsTask load=new MemberToSmsTask();
                                        load.setActivitiesid(id+"");
                                        load.execute(0);
                                    }
                                })
                                .setNegativeButton("取消", null).show();

                    }
                });

            }else{
                vh.replayBtn.setVisibility(View.GONE);
            }


        return convertView;
    }

    class ViewHolder{
        public LinearLayout ItemLin;
        public TextView titleView;
        public TextView activites_desc;
        public TextView cancelBtn;
        public TextView replayBtn;
        public ImageView activites_state;
    }

    /**
     * Call setActivitiesid before execute, since doInBackground reads the field. The Integer
     * passed to execute is not used.
     */
    class MemberToSmsTask extends AsyncTask<Integer,Integer,String> {
        String error="";
        String activitiesid="";

        public String getActivitiesid() {
            return activitiesid;
        }

        public void setActivitiesid(String activitiesid) {
            this.activitiesid = activitiesid;
        }

        @Override
        protected String doInBackground(Integer... arg0) {


            Global g=Global.getInstance();
            OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
            LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
            jl_params.put("CookieMember", g.getCookiemeber());
            jl_params.put("id", getActivitiesid());

            Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest("https://club-server.example/atp/MemberToSms.aspx", jl_params, parser);

            // A "result" of "1" from the parsed response means success. Any other value stores the
            // server's "msg" in error, which onPostExecute reads on the UI thread.
            if (result.get("result").equals("1")) {

                return "1";
            } else {
                error=result.get("msg").toString();
                return "0";
            }
        }

        /**
         * A result of "0" shows the server's error text; anything else shows the resend-success
         * message.
         */
        protected void onPostExecute(String result) {
            if(result.equals("0")){
                Toast toast = Toast.makeText(mContext, error, Toast.LENGTH_SHORT);
                toast.show();
            }else{
                Toast toast = Toast.makeText(mContext, "重新发送短信成功！", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Like MemberToSmsTask, this task needs setActivitiesid called before execute. On success, its
     * onPostExecute also edits the adapter's data list on the UI thread.
     */
    class MemberActCancleTask extends AsyncTask<Integer,Integer,String> {
        View itemView;
        String error="";
        String activitiesid="";

        public View getItemView() {
            return itemView;
        }

        public void setItemView(View itemView) {
            this.itemView = itemView;
        }

        public String getActivitiesid() {
            return activitiesid;
        }

        public void setActivitiesid(String activitiesid) {
            this.activitiesid = activitiesid;
        }

        @Override
        protected String doInBackground(Integer... arg0) {

            Global g=Global.getInstance();
            OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
            LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
            jl_params.put("CookieMember", g.getCookiemeber());
            jl_params.put("id", getActivitiesid());

            Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest("https://club-server.example/atp/MemberActCancle.aspx", jl_params, parser);

            // The cancel endpoint uses the same convention: "1" is success, and any other result
            // takes the server's "msg" as the error.
            if (result.get("result").equals("1")) {

                return "1";
            } else {
                error=result.get("msg").toString();
                return "0";
            }
        }

        protected void onPostExecute(String result) {
            if(result.equals("0")){
                Toast toast = Toast.makeText(mContext, error, Toast.LENGTH_SHORT);
                toast.show();
            }else{
                // The match compares String.valueOf of the stored id, so an Integer 12 and a
                // String "12" both match "12". The loop breaks right after the remove, so the
                // for-each iterator never advances over the changed list, which would throw
                // ConcurrentModificationException. If no record matches, nothing is removed.
                for (HashMap item : data) {
                    if (activitiesid.equals(String.valueOf(item.get("id")))) { data.remove(item); break; }
                }
                // Refreshing re-binds all rows, so positions and background parity shift for every
                // row after the removed one.
                notifyDataSetChanged();
                Toast toast = Toast.makeText(mContext, "取消成功", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}
