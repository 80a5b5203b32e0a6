/*
 * Shows a list of records fetched from a remote service for a chosen year, type (1 or 2) and
 * round, with two nav tabs for the type, six round buttons and a year picker. Bind must be called
 * first: it resolves the views, picks the starting year, wires every listener and starts the first
 * load. Each listener changes the shared fields year, type or round, hides the list, shows the
 * progress bar and starts a new LoadTask. LoadTask reads those fields in the background, and back
 * on the main thread it repaints the highlighting through checkSelected and refills the adapter's
 * list. For type 2, round1 is hidden and each remaining button loads the round one below its own
 * number.
 */
package com.ixdaza.atp.data;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.SelectYear;
import com.ixdaza.atp.adapter.CheckTableAdapter;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.QueryCheckTableXmlParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CheckTableBinder {


/**
 * Root view passed to Bind; every widget below is looked up from it.
 */
public  View view;
private  Context context;
/**
 * Same list object the adapter was built with; LoadTask clears and refills it in place rather than
 * replacing it, so the adapter keeps seeing the current rows.
 */
private List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
private CheckTableAdapter checkTableAdapter;
private ListView listView;
private ProgressBar listViewPb;
private Button round1;
private Button round2;
private Button round3;
private Button round4;
private Button round5;
private Button round6;
private TextView twoNavTxt1;
private TextView twoNavTxt2;
private LinearLayout twoNav1;
private LinearLayout twoNav2;
private RelativeLayout select_year;
/**
 * 1 by default, 2 after the second tab is tapped; sent as the "type" request parameter and decides
 * the button-to-round shift in initRound and checkSelected.
 */
private int type=1;

/**
 * Static, so every instance shares the label from the most recent Bind call.
 */
private static TextView yearTips;
/**
 * Overwritten in Bind before any request is made.
 */
private String year="2012";
/**
 * Round number sent with each request; each tab tap resets it to 1.
 */
private int round=1;

SelectYear selectYear;

/**
 * Bind reads the "YEAR_CACHE_KEY" entry from this cache and casts it to a List of String.
 */
DiskCache dc = DiskCache.getInstance();

/**
 * Must run before any listener fires or any LoadTask runs, because those use the views and context
 * stored here; it ends by starting the first load.
 */
public void Bind(View view,Context context){
	this.view=view;
	this.context=context;

	Calendar cal = Calendar.getInstance();
	cal.setTime(new Date());	
	// Uses the first cached year if the list has one, otherwise the current calendar year as text.
	// For example, a cached list ["2013","2012"] gives "2013", while a missing entry or an empty
	// list gives the current year.
	if(dc.get("YEAR_CACHE_KEY")!=null){
		@SuppressWarnings("unchecked")
		List<String>listyear=(List<String>) dc.get("YEAR_CACHE_KEY");
		if(listyear.size()>0){
			year =listyear.get(0);
		}else{
			year=""+cal.get(Calendar.YEAR);
		}
	}else{
		year=""+cal.get(Calendar.YEAR);
	}
	
	 listView =(ListView) view.findViewById(R.id.list_view);
	 listViewPb =(ProgressBar) view.findViewById(R.id.list_view_pb);
	 checkTableAdapter=new CheckTableAdapter(context,list,R.layout.check_table_list_item_2);
	 listView.setAdapter(checkTableAdapter);
	 // The list stays hidden until a LoadTask delivers rows.
	 listView.setVisibility(View.GONE);
	 
	 // Read once and kept final so the anonymous listeners below can use them: color_on marks the
	 // selected tab's text and color marks the other tab.
	 final int color_on=context.getResources().getColor(R.color.two_nav_selector_font_color);
	 final  int color=context.getResources().getColor(R.color.two_nav_font_color);
	 twoNavTxt1=(TextView) view.findViewById(R.id.two_nav_txt_1);
	 twoNavTxt2=(TextView) view.findViewById(R.id.two_nav_txt_2);
	 twoNav1=(LinearLayout) view.findViewById(R.id.twoNav1);
	 twoNav2=(LinearLayout) view.findViewById(R.id.twoNav2);
	 yearTips=(TextView) view.findViewById(R.id.year_tips);
	 yearTips.setText(year);
	 round1=(Button) view.findViewById(R.id.match_round1);
	 round2=(Button) view.findViewById(R.id.match_round2);
	 round3=(Button) view.findViewById(R.id.match_round3);
	 round4=(Button) view.findViewById(R.id.match_round4);
	 round5=(Button) view.findViewById(R.id.match_round5);
	 round6=(Button) view.findViewById(R.id.match_round6);
	 
	  // On a fresh instance type is 1, so round1 is shown and highlighted; the else branch only
	  // runs if Bind is called again after switching to type 2.
	  if(type==1){
			 
			 round1.setVisibility(View.VISIBLE);
			 round1.setBackgroundResource(R.drawable.match_round_1_on);
			
			 
		 }else{

			 round1.setVisibility(View.GONE);
			 round2.setBackgroundResource(R.drawable.match_round_2_on);
			 
		 }
   
	 // Selects type 1 and restarts at round 1, making round1 visible again after it was hidden by
	 // the type 2 tab.
	 twoNav1.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			 twoNavTxt1.setTextColor(color_on);
			 twoNav1.setBackgroundResource(R.color.tital_color_new);
			 twoNavTxt2.setTextColor(color);
			 twoNav2.setBackgroundResource(R.drawable.two_nav_bg);
			
			 listView.setVisibility(View.GONE);
			 listViewPb.setVisibility(View.VISIBLE);
			 round1.setVisibility(View.VISIBLE);
			 type=1;
			 round=1;
			 LoadTask load=new LoadTask();
			 load.execute(0);
			
			
		}
	 
   });
	 
	// Selects type 2 and hides round1; round 1 here is reached through the round2 button.
	twoNav2.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			 twoNavTxt2.setTextColor(color_on);
			 twoNav2.setBackgroundResource(R.color.tital_color_new);
			 twoNavTxt1.setTextColor(color);
			 twoNav1.setBackgroundResource(R.drawable.two_nav_bg);
			 
			 type=2;//双打
			 round=1;
			 
			 listView.setVisibility(View.GONE);
			 listViewPb.setVisibility(View.VISIBLE);
			 round1.setVisibility(View.GONE);
			 LoadTask load=new LoadTask();
			 load.execute(0);
			
			
		}
	});
	
	select_year=(RelativeLayout) view.findViewById(R.id.select_year);
	select_year.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The cast requires the context to be an Activity. The Handler is created inside the
			// click, so its messages are handled on the main thread.
			selectYear= new SelectYear((Activity) context, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Only a message with what 1 carries a choice; it must hold a "year" entry in
					// its data bundle.
					if(msg.what==1){
						Bundle bundle = msg.getData();
						
						year =bundle.get("year").toString();
						yearTips.setText(year);
						listView.setVisibility(View.GONE);
						listViewPb.setVisibility(View.VISIBLE);
						// Type and round are kept as they were, so only the year changes in the
						// next request.
						LoadTask load=new LoadTask();
						load.execute(0);
					}
				}
				
			});
			
			selectYear.showAtLocation((View) view.findViewById(R.id.check_table_root),Gravity.BOTTOM, 0, 0);
			
		}

	});

	
	// Needs the six round buttons already resolved above.
	initRound();
	
	LoadTask load=new LoadTask();
	load.execute(0);

		
	}


/**
 * For type 1, button n loads round n. For type 2, round1 is hidden and button n loads round n-1.
 * For example, tapping round4 loads round 4 for type 1 but round 3 for type 2.
 */
private void initRound(){
	round6.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			round=(type==1)?6:5;
			listView.setVisibility(View.GONE);
			listViewPb.setVisibility(View.VISIBLE);
			LoadTask load=new LoadTask();
			load.execute(0);

		}
	});
	round5.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			round=(type==1)?5:4;
			listView.setVisibility(View.GONE);
			listViewPb.setVisibility(View.VISIBLE);
			LoadTask load=new LoadTask();
			load.execute(0);

		}
	});
	round4.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			round=(type==1)?4:3;
			listView.setVisibility(View.GONE);
			listViewPb.setVisibility(View.VISIBLE);
			LoadTask load=new LoadTask();
			load.execute(0);

		}
	});
	round3.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			round=(type==1)?3:2;
			listView.setVisibility(View.GONE);
			listViewPb.setVisibility(View.VISIBLE);
			LoadTask load=new LoadTask();
			load.execute(0);			

		}
	});
	round2.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			round=(type==1)?2:1;
			listView.setVisibility(View.GONE);
			listViewPb.setVisibility(View.VISIBLE);
			LoadTask load=new LoadTask();
			load.execute(0);		

		}
	});
	// Only visible for type 1, so it always sets round 1.
	round1.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			round=1;
			listView.setVisibility(View.GONE);
			listViewPb.setVisibility(View.VISIBLE);
			LoadTask load=new LoadTask();
			load.execute(0);						
		}
	});

}


/**
 * Repaints both tabs and all six round buttons from the current type and round, so exactly one
 * button is marked for each valid round. It runs from onPostExecute on both success and failure.
 */
private  void checkSelected() {
	
	final int color_on=context.getResources().getColor(R.color.two_nav_selector_font_color);
	 final  int color=context.getResources().getColor(R.color.two_nav_font_color);
	
	if(type==1){
		 twoNavTxt1.setTextColor(color_on);
		 twoNav1.setBackgroundResource(R.color.tital_color_new);
		 twoNavTxt2.setTextColor(color);
		 twoNav2.setBackgroundResource(R.drawable.two_nav_bg);
	}else{
		 twoNavTxt2.setTextColor(color_on);
		 twoNav2.setBackgroundResource(R.color.tital_color_new);
		 twoNavTxt1.setTextColor(color);
		 twoNav1.setBackgroundResource(R.drawable.two_nav_bg);

	}
	
	  if(type==1){
			 if(round==1){
				 round1.setBackgroundResource(R.drawable.match_round_1_on);
				 round2.setBackgroundResource(R.drawable.match_round_2);
				 round3.setBackgroundResource(R.drawable.match_round_3);
				 round4.setBackgroundResource(R.drawable.match_round_4);
				 round5.setBackgroundResource(R.drawable.match_round_5);
				 round6.setBackgroundResource(R.drawable.match_round_6);
			 }else if(round==2){
				 round1.setBackgroundResource(R.drawable.match_round_1);
				 round2.setBackgroundResource(R.drawable.match_round_2_on);
				 round3.setBackgroundResource(R.drawable.match_round_3);
				 round4.setBackgroundResource(R.drawable.match_round_4);
				 round5.setBackgroundResource(R.drawable.match_round_5);
				 round6.setBackgroundResource(R.drawable.match_round_6);
			 }else if(round==3){
				 round1.setBackgroundResource(R.drawable.match_round_1);
				 round2.setBackgroundResource(R.drawable.match_round_2);
				 round3.setBackgroundResource(R.drawable.match_round_3_on);
				 round4.setBackgroundResource(R.drawable.match_round_4);
				 round5.setBackgroundResource(R.drawable.match_round_5);
				 round6.setBackgroundResource(R.drawable.match_round_6);
			 }else if(round==4){
				 round1.setBackgroundResource(R.drawable.match_round_1);
				 round2.setBackgroundResource(R.drawable.match_round_2);
				 round3.setBackgroundResource(R.drawable.match_round_3);
				 round4.setBackgroundResource(R.drawable.match_round_4_on);
				 round5.setBackgroundResource(R.drawable.match_round_5);
				 round6.setBackgroundResource(R.drawable.match_round_6);
			 }else if(round==5){
				 round1.setBackgroundResource(R.drawable.match_round_1);
				 round2.setBackgroundResource(R.drawable.match_round_2);
				 round3.setBackgroundResource(R.drawable.match_round_3);
				 round4.setBackgroundResource(R.drawable.match_round_4);
				 round5.setBackgroundResource(R.drawable.match_round_5_on);
				 round6.setBackgroundResource(R.drawable.match_round_6);
			 }else if(round==6){
				 round1.setBackgroundResource(R.drawable.match_round_1);
				 round2.setBackgroundResource(R.drawable.match_round_2);
				 round3.setBackgroundResource(R.drawable.match_round_3);
				 round4.setBackgroundResource(R.drawable.match_round_4);
				 round5.setBackgroundResource(R.drawable.match_round_5);
				 round6.setBackgroundResource(R.drawable.match_round_6_on);
			 }
		 }else{

			 // In doubles the highlighted button is one above the round because of the shift in
			 // initRound. For example, doubles round 3 lights round4, and round 5 lights round6.
			 // Round 6 does not occur in doubles, so nothing is highlighted for it.
			 if(round==1){
					 round1.setBackgroundResource(R.drawable.match_round_1);
					 round2.setBackgroundResource(R.drawable.match_round_2_on);
					 round3.setBackgroundResource(R.drawable.match_round_3);
					 round4.setBackgroundResource(R.drawable.match_round_4);
					 round5.setBackgroundResource(R.drawable.match_round_5);
					 round6.setBackgroundResource(R.drawable.match_round_6);
				 }else if(round==2){
					 round1.setBackgroundResource(R.drawable.match_round_1);
					 round2.setBackgroundResource(R.drawable.match_round_2);
					 round3.setBackgroundResource(R.drawable.match_round_3_on);
					 round4.setBackgroundResource(R.drawable.match_round_4);
					 round5.setBackgroundResource(R.drawable.match_round_5);
					 round6.setBackgroundResource(R.drawable.match_round_6);
				 }else if(round==3){
					 round1.setBackgroundResource(R.drawable.match_round_1);
					 round2.setBackgroundResource(R.drawable.match_round_2);
					 round3.setBackgroundResource(R.drawable.match_round_3);
					 round4.setBackgroundResource(R.drawable.match_round_4_on);
					 round5.setBackgroundResource(R.drawable.match_round_5);
					 round6.setBackgroundResource(R.drawable.match_round_6);
				 }else if(round==4){
					 round1.setBackgroundResource(R.drawable.match_round_1);
					 round2.setBackgroundResource(R.drawable.match_round_2);
					 round3.setBackgroundResource(R.drawable.match_round_3);
					 round4.setBackgroundResource(R.drawable.match_round_4);
					 round5.setBackgroundResource(R.drawable.match_round_5_on);
					 round6.setBackgroundResource(R.drawable.match_round_6);
				 }else if(round==5){
					 round1.setBackgroundResource(R.drawable.match_round_1);
					 round2.setBackgroundResource(R.drawable.match_round_2);
					 round3.setBackgroundResource(R.drawable.match_round_3);
					 round4.setBackgroundResource(R.drawable.match_round_4);
					 round5.setBackgroundResource(R.drawable.match_round_5);
					 round6.setBackgroundResource(R.drawable.match_round_6_on);
				 }

		 }
}
	
	/**
	 * AsyncTask instances run only once, so every trigger builds a new one. The execute argument
	 * is unused; the request takes year, type and round from the outer fields when doInBackground
	 * runs. retList is filled on the background thread and read in onPostExecute.
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String>{
		List retList=null;
     	@Override
		protected String doInBackground(Integer... params) {
			 // LinkedHashMap keeps the parameters in insertion order: Method, year, type, round.
			 LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			 jl_params.put("Method", "GetDraw");
			 jl_params.put("year", year);
			 jl_params.put("type", ""+type);
			 jl_params.put("round", ""+round);
			 // The parser's result map is expected to hold a "result" code and, on success, a
			 // "list" of rows.
			 Map<String,Object> xmlStr=(Map<String, Object>) HttpUtil.syncRequest("http://draw-service.example/atpapp.ashx", jl_params, new QueryCheckTableXmlParser());
			 String s = "0";
			 // Only a result of "1" counts as success; anything else is reported as "0" and leaves
			 // retList null.
			 if (xmlStr.get("result").equals("1")) {
				 retList=(List) xmlStr.get("list");
		         s = "1";
			 } 
			 return s;
		}

		@Override
		protected void onPostExecute(String result) {
			checkSelected();
	
			// On failure the list stays hidden and only the progress bar is removed, after a toast
			// about the network connection.
			if(result.equals("0")){
			 Toast toast = Toast.makeText(context, "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);  
	         toast.show();  
	         listViewPb.setVisibility(View.GONE);
			}else{

				// An empty result still replaces the old rows, so a "no data" toast is shown over
				// an empty list.
				if(retList.size()<=0){
						  Toast toast = Toast.makeText(context, "暂无数据", Toast.LENGTH_SHORT);  
				          toast.show();  
				}
				// Clearing and adding keeps the adapter's list reference, then
				// notifyDataSetChanged redraws the rows.
				list.clear();
				list.addAll(retList);
				// Tells the adapter whether the rows are type 2 before it redraws them.
				checkTableAdapter.setDouble((type==2));
				checkTableAdapter.notifyDataSetChanged();
				
				listView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				
				// Scrolls back to the first row so a new year, type or round opens at the top.
				listView.setSelectionFromTop(0,0);
				super.onPostExecute(result);
			}
			
			
		}
     	
     	
     	
     	
     }


}
