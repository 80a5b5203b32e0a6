/*
 * Drives a pull-to-refresh list of club activities that can load more pages, inside a view
 * supplied by the caller. Bind wires up the list, adapter and progress bar and then calls refresh,
 * which clears the static startId and starts a LoadTask. onLoadMore instead sets startId to the
 * last loaded row's id, so the next task fetches the following page. LoadTask fetches up to LIMIT
 * rows in the background and then, on the UI thread, either replaces the rows (when startId is
 * empty) or appends to them. It then stops the list's refresh and load-more indicators. Tapping a
 * row opens ActivitiesDetailActivity for that row's id.
 */
package com.ixdaza.atp.activity.club;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.adapter.ActivitiesAdapter;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;


public class ActivitiesBinder implements XListView.IXListViewListener {


    /**
     * Rows shared with the adapter, which gets this same list object; every row map needs an "id"
     * entry, used both for paging and for row clicks.
     */
    private List<Map<String, Object>> listActivities = new ArrayList<Map<String, Object>>();
    private ActivitiesAdapter activitesAdapter;
    private Context context;
    public View view;
    /**
     * Static, so it is shared by every ActivitiesBinder instance; the latest call to Bind decides
     * which list the tasks update.
     */
    private static XListView activitiesListView;
    ActivitiesBinder mySelf = this;
    /**
     * Static paging cursor read by LoadTask when it builds its request, so it must be set before
     * execute is called; an empty value means first page.
     */
    private static String startId = "";
    private ProgressBar listViewPb;
    /**
     * Page size, sent to the server as the "limit" parameter.
     */
    private static final int LIMIT = 10;


    public void Bind(View view, Context context) {

        this.view = view;
        this.context = context;

        activitiesListView = (XListView) view.findViewById(R.id.club_list);
        activitiesListView.setXListViewListener(this);
        // Kept hidden until the first LoadTask finishes; meanwhile refresh shows the progress bar.
        activitiesListView.setVisibility(View.GONE);
        activitiesListView.setPullLoadEnable(true);
        listViewPb = (ProgressBar) view.findViewById(R.id.list_view_pb);

        activitesAdapter = new ActivitiesAdapter(context, listActivities, R.layout.activities_list_item);
        activitiesListView.setAdapter(activitesAdapter);
        activitiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The list reports positions one above the backing index, so position 1 maps to
                // listActivities element 0; the id is stored as text, and a non-numeric id throws
                // NumberFormatException.
                int id = Integer.parseInt(listActivities.get(position - 1).get("id").toString());
                Log.d(toString(), ".................." + "id == " + id);
                Intent intent = new Intent(context, ActivitiesDetailActivity.class);
                Bundle bundel = new Bundle();
                bundel.putInt("id", id);
                intent.putExtras(bundel);
                context.startActivity(intent);
            }
        });
        refresh();
    }

    private void refresh() {
        listViewPb.setVisibility(View.VISIBLE);
        startId = "";
        LoadTask task = new LoadTask();
        task.execute(0);
    }

    private void onLoad() {
        activitiesListView.stopRefresh();
        activitiesListView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onLoadMore() {
        // With no rows there is no last id to page from, so only the indicators are stopped.
        if (listActivities.size() > 0) {
            startId = listActivities.get(listActivities.size() - 1).get("id").toString();
            LoadTask task = new LoadTask();
            task.execute(0);
        } else onLoad();
    }


    class LoadTask extends AsyncTask<Integer, Integer, String> {
        List retList = null;

        @Override
        protected String doInBackground(Integer... params) {


            // The parser's first key is set to "active", and on success the rows are read from the
            // map's "list" entry.
            OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
            parser.setKey("active", "");
            LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
            jl_params.put("startid", startId);
            jl_params.put("limit", "" + ActivitiesBinder.LIMIT);

            Map<String, Object> xmlStr1;

            xmlStr1 = (Map<String, Object>) HttpUtil.syncRequest("http://club.example/atp/queryMemberActive.aspx", jl_params, parser);


            Log.e("asdasda", "http://club.example/atp/queryMemberActive.aspx" + startId + LIMIT);
            // A "result" of "1" means success; any other value becomes "0", which onPostExecute
            // treats as a network failure.
            if (xmlStr1.get("result").toString().equals("1")) {
                retList = (List) xmlStr1.get("list");
                return "1";
            }

            return "0";
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("0")) {
                onLoad();
                activitiesListView.setVisibility(View.VISIBLE);
                listViewPb.setVisibility(View.GONE);
                Toast toast = Toast.makeText(context.getApplicationContext(), "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // An empty successful page still shows a no-data toast and then continues, so a
                // refresh clears the list and an append adds nothing.
                if (retList.size() <= 0) {
                    Toast toast = Toast.makeText(context.getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT);
                    toast.show();
                }
                // The mode comes from startId: right after refresh it is empty, so the rows are
                // cleared and replaced; after onLoadMore it holds, for example, "57", so the new
                // page is appended after row 57.
                if (!startId.equals("")) {
                    listActivities.addAll(retList);
                    activitesAdapter.notifyDataSetChanged();
                    onLoad();
                } else {
                    listActivities.clear();
                    listActivities.addAll(retList);
                    activitesAdapter.notifyDataSetChanged();
                    onLoad();
                }

                activitiesListView.setVisibility(View.VISIBLE);
                listViewPb.setVisibility(View.GONE);
                super.onPostExecute(result);
            }
        }

    }


}
