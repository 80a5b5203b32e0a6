/*
 * Binds a list of activity records (maps holding title, starttime, endtime, description, id and
 * signin) to list rows with alternating backgrounds, reusing row views through a ViewHolder kept
 * in each view's tag. Each row's view button opens ActivitiesDetailActivity with the record's
 * integer id in the extras. When signin is 1, a check-in button also appears. Check-in reads the
 * shared Global singleton: with no member cookie it opens LoginActivity, and with both coordinates
 * set it starts LoadTask, which posts the id, cookie and coordinates off the UI thread and then
 * toasts the server's answer.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.activity.club.ActivitiesDetailActivity;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivitiesAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's list is held by reference, not copied, so changes the caller makes to it show
     * up here.
     */
    private List<HashMap> data;
    private int listItemLayout;
    /**
     * SimpleDateFormat.parse(String) stops after the day field and ignores any trailing text, such
     * as a time part.
     */
    SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
    public ActivitiesAdapter(Context c,List data,int listItemLayout){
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
        // The row id is just the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HashMap<String, Object> map=data.get(position);
        ViewHolder vh = null;
        // Only a fresh view pays for inflation and findViewById. A recycled view gets its cached
        // children back from the tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, listItemLayout, null);
            vh=new ViewHolder();
            vh.ItemLin =(LinearLayout)convertView.findViewById(R.id.activites_item_lin);
            vh.titleView =(TextView) convertView.findViewById(R.id.activites_title);
            vh.dateView =(TextView) convertView.findViewById(R.id.activities_date);
            vh.descView =(TextView) convertView.findViewById(R.id.activites_desc);
            vh.seeImgView =(ImageView) convertView.findViewById(R.id.see_iv);
            vh.checkInImgView =(ImageView) convertView.findViewById(R.id.checkin_iv);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Even positions get races_bg_1 and odd positions races_bg_2, so rows 0 and 2 share a
        // colour while row 1 differs. The colour is set on every bind because a recycled view may
        // come from a row of the other parity.
        if(position % 2 == 0)
        {
            vh.ItemLin.setBackgroundResource(R.color.races_bg_1);
        }
        else
        {   vh.ItemLin.setBackgroundResource(R.color.races_bg_2);
        }


        if (map.containsKey("title")){
            vh.titleView.setText(map.get("title").toString());
        }

        if(map.containsKey("starttime")){
            Calendar scalendar= Calendar.getInstance();
            Calendar ecalendar= Calendar.getInstance();
            // A parse failure is only logged, and the Calendar keeps the current time from
            // getInstance, so the row then shows today's month and day.
            try {
                scalendar.setTime(df.parse(map.get("starttime").toString()));
                ecalendar.setTime(df.parse(map.get("endtime").toString()));
            } catch (ParseException e) {
                Log.d(toString(), e.toString());
            }
            // Calendar.MONTH is zero-based, hence the +1: month index 2 with day 7 prints as 3/7.
            String sDate =  (scalendar.get(Calendar.MONTH) + 1) + "/" + scalendar.get(Calendar.DAY_OF_MONTH);
            String eDate =  (ecalendar.get(Calendar.MONTH) + 1) + "/" + ecalendar.get(Calendar.DAY_OF_MONTH);
            vh.dateView.setText("活动时间："+sDate + "  -  "+eDate);
        }

        vh.descView.setText(map
                .get("description").toString());
        // The id is final so the anonymous listeners can capture it. Listeners are replaced on
        // every bind, so a recycled view always acts on the row it currently shows.
        final int id= Integer.parseInt(map.get("id").toString());
        vh.seeImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ActivitiesDetailActivity.class);
                Bundle bundel=new Bundle();
                bundel.putInt("id", id);
                intent.putExtras(bundel);
                mContext.startActivity(intent);
            }
        });
        // The else branch hides the button again, because a recycled view may still show it from a
        // row where signin was 1.
        if(Integer.parseInt(map.get("signin").toString())==1){
            vh.checkInImgView.setVisibility(View.VISIBLE);
            vh.checkInImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global g=Global.getInstance();
                    // An empty member cookie sends the user to LoginActivity, and
                    // LoginActivity.isClose is set before startActivity is called.
                    if(g.getCookiemeber().equals("")){
                        Intent intent=new Intent(mContext,LoginActivity.class);
                        LoginActivity.isClose=true;
                        mContext.startActivity(intent);
                    }
                    else if(!g.getCoor1().equals("") &&!g.getCoor2().equals("")){
                        LoadTask load=new LoadTask();
                        load.setActivityId(id+"");
                        load.execute(0);
                    }else{
                        Toast toast = Toast.makeText(mContext, "未获取到您的位置。请开启GPS，60秒后再试一次。", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });
        }else{
            vh.checkInImgView.setVisibility(View.GONE);
        }



        return convertView;
    }

    class ViewHolder{
        public LinearLayout ItemLin;
        public TextView titleView;

        public TextView dateView;
        public TextView descView;
        public ImageView seeImgView;
        public ImageView checkInImgView;
    }

    /**
     * Call setActivityId before execute, because doInBackground reads activityId. The Integer
     * argument passed to execute is ignored.
     */
    class LoadTask extends AsyncTask<Integer,Integer,String>{
        String activityId="";
        String signin_msg="";
        public String getActivityId() {
            return activityId;
        }

        public void setActivityId(String activityId) {
            this.activityId = activityId;
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            Global g=Global.getInstance();
            OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
            LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
            jl_params.put("activityid", getActivityId());
            jl_params.put("CookieMember", g.getCookiemeber());
            jl_params.put("coor1", g.getCoor1());
            jl_params.put("coor2", g.getCoor2());
            // The parser turns the response into a map. A "result" of "1" counts as success, and
            // any other value takes the server's "msg" instead.
            Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest("https://club-server.example/atp/signIn.aspx", jl_params, parser);
            Log.d(toString(),".....................result = = = = "+result);
            if (result.get("result").equals("1")) {

                return "1";
            } else {
                // signin_msg is written off the UI thread and read in onPostExecute, which
                // AsyncTask runs on the UI thread after doInBackground returns.
                signin_msg=result.get("msg").toString();
                return "0";
            }
        }

        protected void onPostExecute(String result) {

            // "0" shows the server's message; any other result shows the success text.
            if(result.equals("0")){
                Toast toast = Toast.makeText(mContext, signin_msg, Toast.LENGTH_SHORT);
                toast.show();
            }else{
                Toast toast = Toast.makeText(mContext, "签到成功", Toast.LENGTH_SHORT);
                toast.show();
            }

        }
    }
}
