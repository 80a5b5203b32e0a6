/*
 * A match screen with three tabs driven by bottom buttons, where the single matchMain container
 * shows one of three pages at a time. onCreate finds the views, then init inflates each page once,
 * setBottomNav wires the buttons, and firstSelected shows the first page. init must run before the
 * other two, because both use the inflated views. Each tab click swaps the page in matchMain and
 * gives only the chosen button its "_on" drawable. It then runs a new binder on that page, passing
 * this activity.
 */
package com.ixdaza.atp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaza.atp.data.CheckTableBinder;
import com.ixdaza.atp.data.ScheduleBinder;
import com.ixdaza.atp.data.TrainingBinder;

public class MatchMainActivity extends Activity {

	/**
	 * Kept so the anonymous listeners can pass the activity to the binders without writing
	 * MatchMainActivity.this.
	 */
	private MatchMainActivity mySelf = this;
	
	private Button matchMenu1;
	private Button matchMenu2;
	private Button matchMenu3;
	
	private LinearLayout matchMain;
	
	private LayoutInflater inflater;

	/**
	 * Each page is inflated once and reused, so a tab click moves an existing view in and out of
	 * matchMain rather than rebuilding it.
	 */
	private View checkTableView;
	private View trainingView;
	private View scheduleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.match_main);
		matchMain = (LinearLayout)mySelf.findViewById(R.id.match_main);
		inflater = LayoutInflater.from(this);
		matchMenu1 = (Button)findViewById(R.id.match_menu1);
		matchMenu2 = (Button)findViewById(R.id.match_menu2);
		matchMenu3 = (Button)findViewById(R.id.match_menu3);
		init();
		setBottomNav();
		firstSelected();
	}
	
	/**
	 * The null checks mean a second call keeps the views already built. Pages are inflated with a
	 * null parent, so none is attached until a tab adds it.
	 */
	public void init(){
		if (checkTableView==null) {
			checkTableView = inflater.inflate(R.layout.check_table, null);
			TextView checkTitle=(TextView)checkTableView.findViewById(R.id.check_title);
			checkTitle.setText("签表赛程");
		}
		if (trainingView==null) {
			trainingView = inflater.inflate(R.layout.training, null);
		}
		if (scheduleView==null) {
			scheduleView = inflater.inflate(R.layout.schedule, null);
		}
	}
	
	private void setBottomNav(){
		matchMenu1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A View that still has a parent can't be added again, so the container must be
				// cleared first. This also lets a tap on the tab already shown work without error.
				matchMain.removeAllViews();
				matchMain.addView(checkTableView);
				matchMenu1.setBackgroundResource(R.drawable.match_bottom_menu1_on);
				matchMenu2.setBackgroundResource(R.drawable.match_bottom_menu2);
				matchMenu3.setBackgroundResource(R.drawable.match_bottom_menu3);
				// A new binder runs on every click, so the page is bound again each time its tab
				// is chosen, not just the first time.
				CheckTableBinder c=new CheckTableBinder();
				c.Bind(checkTableView, mySelf);
			}
		});

		matchMenu2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				matchMain.removeAllViews();
				matchMain.addView(trainingView);
				matchMenu1.setBackgroundResource(R.drawable.match_bottom_menu1);
				matchMenu2.setBackgroundResource(R.drawable.match_bottom_menu2_on);
				matchMenu3.setBackgroundResource(R.drawable.match_bottom_menu3);
				TrainingBinder c=new TrainingBinder();
				c.Bind(trainingView, mySelf);
			}
		});
		
		matchMenu3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				matchMain.removeAllViews();
				matchMain.addView(scheduleView);
				matchMenu1.setBackgroundResource(R.drawable.match_bottom_menu1);
				matchMenu2.setBackgroundResource(R.drawable.match_bottom_menu2);
				matchMenu3.setBackgroundResource(R.drawable.match_bottom_menu3_on);
				ScheduleBinder c=new ScheduleBinder();
				c.Bind(scheduleView, mySelf);
			}
		});
	}
	
	/**
	 * Has the public void name(View) form that an android:onClick handler needs, and closes this
	 * screen.
	 */
	public void btn_back(View v){
		mySelf.finish();
	}
	
	/**
	 * Does the same as the first tab's click handler, except that it doesn't call removeAllViews
	 * first.
	 */
	public void firstSelected(){
		matchMain.addView(checkTableView);
		matchMenu1.setBackgroundResource(R.drawable.match_bottom_menu1_on);
		matchMenu2.setBackgroundResource(R.drawable.match_bottom_menu2);
		matchMenu3.setBackgroundResource(R.drawable.match_bottom_menu3);
		CheckTableBinder c=new CheckTableBinder();
		c.Bind(checkTableView, mySelf);
	}
}
