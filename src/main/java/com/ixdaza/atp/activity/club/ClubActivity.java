/*
 * Shows a club screen with two tabs and a rotating advert banner. onCreate reads the "viewId"
 * extra and wires both tab headers, and firstSelected shows the activities or interaction view,
 * which ActivitiesBinder or InteractionBinder then fills. initAds starts a Timer that posts to
 * adHandler every interval and runs LoadTask, which fetches adverts off the main thread and builds
 * one ImageView per advert. On the main thread LoadTask then loads the images, adds indicator dots
 * and attaches GuidePageAdapter. The page-change listener keeps the caption and the focused dot
 * matched to the page, and touch moves stamp adDragTime so that auto-rotation waits after a manual
 * swipe.
 */
package com.ixdaza.atp.activity.club;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.ixdaza.atp.R;
import com.ixdaza.atp.WebUrlActivity;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.ATPUtil;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ClubActivity extends Activity{
	/**
	 * Keeps a reference to the activity so the anonymous listeners and inner classes can reach it
	 * without qualifying this.
	 */
	private ClubActivity mySelf = this;
	Global g = Global.getInstance();
	/**
	 * Tab key: "acitve" selects the activities tab and any other value selects interaction; each
	 * tab click overwrites it.
	 */
	public String viewId = "";
	private View activitiesView;
	private View interactionView; 
    private LinearLayout clubMain;
	private LayoutInflater inflater;  

	//广告
	private ArrayList<String> recTitleList; // 推荐文字列表
	/**
	 * One dot per advert page, in the same order as pageViews, so dot i marks page i.
	 */
	private List<ImageView> guideImageList = new ArrayList<ImageView>(); // 焦点图标列表
	private LinearLayout flyPagerGuidLayout; // 焦点图标showlayout
	private ViewPager viewPager; // 滑动图片
	private ArrayList<View> pageViews; //滑动图片View
	private Timer adTimer; //图片轮换定时器
	/**
	 * Set at construction, so the first automatic advance also waits a full interval after the
	 * activity is created.
	 */
	private Date adDragTime = new Date(); // 图片滑动最后时间
	/**
	 * Milliseconds; used both as the timer period and as the idle time required after a drag
	 * before the banner advances.
	 */
	private int adFlyInternal = 4000; //图片轮换间隔
	private TextView recTextView;
	//标题 tab
	private TextView twoNavTxt1,twoNavTxt2;
	private LinearLayout twoNav1,twoNav2;
	private RelativeLayout lin_rec_itv;
	
	//广告轮换handler
	@SuppressLint("HandlerLeak")
	private Handler adHandler = new Handler() {
		// Runs on the main thread that created the handler, so timer ticks from the Timer thread
		// can move the ViewPager here.
		@Override
		public void handleMessage(Message msg) {
			// pageViews stays null until LoadTask has built the adverts, so ticks that come
			// earlier do nothing.
			if (pageViews != null) {
				Date now = new Date();
				if (viewPager != null) {
					if (pageViews.size() > 0) {
						// A drag at t=1000 ms and a tick at t=4000 gives 3000, which is not over
						// 4000, so the tick is skipped; the tick at t=8000 gives 7000 and
						// advances.
						if ((now.getTime() - adDragTime.getTime()) > adFlyInternal) {
							int newPosition = viewPager.getCurrentItem() + 1;
							// Wraps to the first page, so with 3 pages position 2 becomes 3, which
							// resets to 0.
							if (newPosition >= pageViews.size()) {
								newPosition = 0;
							}
							viewPager.setCurrentItem(newPosition);
						}
					}
				}
			}
		}
	};
	
	
	/** The Bd location client. */
	public LocationClient mLocationClient = null;
	
	@Override
	public void onCreate(Bundle savedInstanceStates) {
		super.onCreate(savedInstanceStates);
		setContentView(R.layout.club_main);
		
		//标题后退
		ImageView ib = (ImageView) this.findViewById(R.id.back_btn);
		if(ib != null){
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mySelf.finish();
				}
			});
		}
		
		clubMain =  (LinearLayout)mySelf.findViewById(R.id.club_main);
		recTextView = (TextView) findViewById(R.id.rec_title);
        lin_rec_itv = (RelativeLayout) findViewById(R.id.linear_rec_itv);
        
        flyPagerGuidLayout = (LinearLayout) findViewById(R.id.flyPagerGuidLayout);
        viewPager = (ViewPager)mySelf.findViewById(R.id.guidePages);
        // Hidden until adverts arrive; onPostExecute shows it when there are pages or titles.
        lin_rec_itv.setVisibility(View.GONE);
        
        inflater = LayoutInflater.from(this); 
        // Both tab views are inflated once and reused; switching tabs only swaps which one is the
        // child of clubMain.
        activitiesView = inflater.inflate(R.layout.activities_main, null);
        interactionView = inflater.inflate(R.layout.interaction_main, null);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry a "viewId" extra.
		viewId = bundle.get("viewId").toString();
		final int color_on = mySelf.getResources().getColor(R.color.two_nav_selector_font_color);
		final int color = mySelf.getResources().getColor(R.color.two_nav_font_color);
		twoNavTxt1 = (TextView)findViewById(R.id.two_nav_txt_1);  
		twoNavTxt2 = (TextView)findViewById(R.id.two_nav_txt_2);
		twoNav1 = (LinearLayout)findViewById(R.id.twoNav1);
		twoNav2 = (LinearLayout)findViewById(R.id.twoNav2);
		
		//活动
		twoNav1.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// Same key firstSelected tests, so the two paths agree on the selected tab.
				viewId = "acitve";
	            twoNavTxt1.setTextColor(color_on);
	            twoNav1.setBackgroundResource(R.color.tital_color_new);
	            twoNavTxt2.setTextColor(color);
	            twoNav2.setBackgroundResource(R.drawable.two_nav_bg);
				// The old view is removed first because a view can have only one parent; the tab
				// is rebound with a new binder on every click.
				clubMain.removeAllViews();
				clubMain.addView(activitiesView);
				ActivitiesBinder binder = new ActivitiesBinder();
				binder.Bind(activitiesView,mySelf);
			}
		}); 
		//互动
		twoNav2.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				viewId = "inter";
	            twoNavTxt2.setTextColor(color_on);
	            twoNav2.setBackgroundResource(R.color.tital_color_new);
	            twoNavTxt1.setTextColor(color);
	            twoNav1.setBackgroundResource(R.drawable.two_nav_bg);
				clubMain.removeAllViews();
				clubMain.addView(interactionView);
				InteractionBinder binder = new InteractionBinder();
				binder.Bind(interactionView,mySelf);
			}
		}); 
		
		//首次选定
		firstSelected();
		// Called after the tabs are set up. The location client is then started, and a location is
		// requested only if the client reports it has started.
		initAds();
		
		// 百度定位相关
		mLocationClient = ATPUtil.getBaiduLocationClient(getApplicationContext());
		if (mLocationClient != null) mLocationClient.start();
		if (mLocationClient != null && mLocationClient.isStarted())
			mLocationClient.requestLocation();
	}
	
	@Override
	public void onDestroy(){
		// adTimer is always created by initAds during onCreate; cancelling it stops further ticks
		// to adHandler.
		adTimer.cancel();
		if (mLocationClient != null) mLocationClient.stop();
		super.onDestroy();
	}
	
	@Override
	public void onResume() { 
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() { 
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * Applies the same colours, backgrounds and binding as the tab click handlers, chosen by the
	 * initial viewId.
	 */
	public void firstSelected(){
		final int color_on = mySelf.getResources().getColor(R.color.two_nav_selector_font_color);
		final int color = mySelf.getResources().getColor(R.color.two_nav_font_color);
		//活动
		if (viewId.equals("acitve")){	
            twoNavTxt1.setTextColor(color_on);
            twoNav1.setBackgroundResource(R.color.tital_color_new);
            twoNavTxt2.setTextColor(color);
            twoNav2.setBackgroundResource(R.drawable.two_nav_bg);
			clubMain.removeAllViews();
			clubMain.addView(activitiesView);
			ActivitiesBinder binder = new ActivitiesBinder();
			binder.Bind(activitiesView,mySelf);
		}
		else//互动
		{
            twoNavTxt2.setTextColor(color_on);
            twoNav2.setBackgroundResource(R.color.tital_color_new);
            twoNavTxt1.setTextColor(color);
            twoNav1.setBackgroundResource(R.drawable.two_nav_bg);
			clubMain.removeAllViews();
			clubMain.addView(interactionView);
			InteractionBinder binder = new InteractionBinder();
			binder.Bind(interactionView,mySelf);
		}
	}
	
	public void initAds(){
		// The guard keeps repeated calls from creating a second timer, but each call still starts
		// a new LoadTask.
		if (adTimer == null) { // 定时滑动
            this.adTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    adHandler.sendEmptyMessage(0);
                }
            };
            // First tick after one interval, then one tick per interval.
            this.adTimer.schedule(timerTask, adFlyInternal, adFlyInternal);
        }
		LoadTask load = new LoadTask();
		load.execute(0);
	}
	
	/**
	 * Returns "1" when the server reports success and "0" otherwise; the views it builds are
	 * attached only in onPostExecute on the main thread.
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String> { // 括号里的三个参数:第一个执行时执行的参数，第二个在执行时执行的参数，第三个是doInBackground的返回值
        @Override
        protected String doInBackground(Integer... params) {
        	OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
            // Parses the reply with "advert" as its root key; the parsed map is read for "result"
            // and "list".
            parser.setKey("advert", ""); // 设置关键字——》（根节点名，“”）
            
            LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
            
            @SuppressWarnings("unchecked")
			Map<String, Object> xmlStr = (Map<String, Object>)HttpUtil.syncRequest("http://fanclub.example/atp/queryAdvert.aspx", jl_params, parser);
        	Log.d(this.toString(), "..................xmlStr:"+xmlStr.toString());
        	String  s;
        	// A result of "1" means success; for any other value onPostExecute does nothing and
        	// the banner stays hidden.
        	if (xmlStr.get("result").toString().equals("1")){
        		List<Map<String,String>> list = (List<Map<String,String>>) xmlStr.get("list");
        		// Fresh lists replace any earlier ones, so a reload does not append to the
        		// previous adverts.
        		pageViews = new ArrayList<View>();
        		recTitleList= new ArrayList<String>();
        		for(Map<String,String> adMap: list) {
        			ImageView iv = new ImageView(mySelf);
        			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
    						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
    						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        			iv.setLayoutParams(lp);
        			// The image URL travels in the tag and is loaded only in onPostExecute, on the
        			// main thread.
        			iv.setTag(adMap.get("img"));
        			
        			// Copied into final locals so each click listener keeps its own advert's link
        			// and title.
        			final String link=adMap.get("link").toString();
            		final String title=adMap.get("title").toString();
                    iv.setOnClickListener(new View.OnClickListener() {
                    
        				@Override
						public void onClick(View v) {
							// An advert with an empty link ignores clicks.
							if (!link.equals("")) {
								// 跳转
								Intent intent = new Intent(getApplication(), WebUrlActivity.class);
	        					Bundle bundel = new Bundle();   
	        		            bundel.putString("title",title);
	        		            bundel.putString("navTitle","菁英球迷会");
	        		            bundel.putString("url", link);
	        		            intent.putExtras(bundel); 
	        		            startActivity(intent);
							}
						}
					});
        			pageViews.add(iv);  
        			// Kept parallel to pageViews, one caption per page, which onPageSelected
        			// relies on.
        			recTitleList.add(adMap.get("title"));
        		}
        		s = "1";
        	}
        	else{
        		s = "0";
        	}
        	return s;
        }
		
        @Override
        protected void onPostExecute(String result) {
        	if(!result.equals("0")){
        		// Cleared first so a reload does not leave duplicate dots.
        		guideImageList.clear();
        		flyPagerGuidLayout.removeAllViews();
        		for (View iv : pageViews) {
        			ImageUtil.setImageSource((ImageView)iv, iv.getTag().toString());
        			
        			ImageView guideIv = new ImageView(mySelf);
    				ViewGroup.LayoutParams guideIvIp = new ViewGroup.LayoutParams(
    						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
    						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    				guideIv.setLayoutParams(guideIvIp);
    				guideIv.setImageResource(R.drawable.page_indicator);
    				guideImageList.add(guideIv);
    				flyPagerGuidLayout.addView(guideIv);
				}
        		if (guideImageList.size() > 0) {
    				// Marks the first page's dot, matching the pager's starting position.
    				guideImageList.get(0).setImageResource(R.drawable.page_indicator_focused);
    			}
        		
        		//ViewPager 滑动变化
        		initViewPager();
        		
        		// The adapter reads pageViews.size() once when it is built, so its page count
        		// stays fixed for that adapter.
        		viewPager.setAdapter(new GuidePageAdapter()); //设置ViewPager中的页面
        		lin_rec_itv.getBackground().setAlpha(200);
        		if (pageViews.size() > 0) {
        			lin_rec_itv.setVisibility(View.VISIBLE);
        		}
        		// Since there is one title per page, the caption box shows exactly when adverts
        		// exist.
        		if(recTitleList.size()>0){
        			lin_rec_itv.setVisibility(View.VISIBLE);
    				recTextView.setVisibility(View.VISIBLE);
    			}
    			else{
    				lin_rec_itv.setVisibility(View.GONE);
    				recTextView.setVisibility(View.GONE); 
    			}
        		super.onPostExecute(result);
        	}
        	
        }
        
        /**
         * Sets a 1000 ms page-change duration through Util, stamps drag times and calls
         * onPageSelected(0) by hand to set the first caption and dot.
         */
        private void initViewPager() {
			Util.flySetViewPagerDuration(viewPager, 1000);
			viewPager.setOnTouchListener(new View.OnTouchListener() { // 滑动图片事件
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_MOVE) {
								adDragTime = new Date();
							}
							// Returning false leaves the swipe to the ViewPager; the listener only
							// records the time.
							return false;
						}
					});
			viewPager.setOnPageChangeListener(mOnPageChangeListener);
			if (pageViews.size() > 0) {
				mOnPageChangeListener.onPageSelected(0);
			}
		}
    }
	
	/**
	 * Pages are the prebuilt advert views rather than views created on demand.
	 */
	class GuidePageAdapter extends PagerAdapter {  
        /**
         * A snapshot of the page count taken when the adapter is built.
         */
        int mCount=pageViews.size();  
  
        public int getCount() {  
            return mCount;  
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view == object;  
        }  
  
        @Override   
        public int getItemPosition(Object object) {  
                 return super.getItemPosition(object);  
        }  
        
        @Override  
        public void destroyItem(View container, int position, Object object) {  
        	// Skips positions beyond the current list.
        	if (position < pageViews.size()) {
        		((ViewPager) container).removeView(pageViews.get(position));  
        	}
        }  
  
        @Override  
        public Object instantiateItem(View view, int position) { 
            // Any exception from addView is swallowed, and the view is still returned as the page
            // key.
            try { 
                ((ViewPager)view).addView(pageViews.get(position),0); 
            } catch (Exception ex) {
            }
            return pageViews.get(position);  
        }  
  
        @Override  
        public void restoreState(Parcelable state, ClassLoader loader) {
            
        }  
  
        @Override  
        public Parcelable saveState() {  
            // No pager state is saved, and restoreState ignores what it receives.
            return null;  
        }  
  
        @Override  
        public void startUpdate(View container) {
            
        }  
  
        @Override  
        public void finishUpdate(View container) {  
            
        }  
    }
	
	// 广告viewpager 滑动时事件
	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int state) {
		}
		public void onPageScrolled(int position, float positionOffset,
		int positionOffsetPixels) {
		}
		// For page 1 of 3, dots 0 and 2 get the plain drawable and dot 1 the focused one; a page
		// beyond the titles gets an empty caption.
		public void onPageSelected(int pageNum) {
			if (pageNum < recTitleList.size()) {
				recTextView.setText(recTitleList.get(pageNum));
			} else {
				recTextView.setText("");
			}
			if (guideImageList.size() > 0) {
				for (int i = 0; i < guideImageList.size(); i++) {
					if (pageNum != i) {
						guideImageList.get(i).setImageResource(R.drawable.page_indicator);
						guideImageList.get(i).refreshDrawableState();
					}
				}
				guideImageList.get(pageNum).setImageResource(R.drawable.page_indicator_focused);
				guideImageList.get(pageNum).refreshDrawableState();
			}
		}
	};

}
