/*
 * Builds a news hub screen with seven category tiles, a rotating image banner and one featured
 * story. onCreate binds the views and starts the location client, then initAds starts the banner
 * timer and a LoadTask. LoadTask makes two blocking requests on a worker thread and fills
 * pageViews, recTitleList and map2, which onPostExecute then renders on the main thread. A Timer
 * tick is posted to adHandler on the UI thread, which moves the pager forward unless the user
 * dragged it recently. mOnPageChangeListener keeps the caption and the indicator dots in step with
 * the current page; every list here is aligned by page index.
 */
package com.ixdaza.atp.activity.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.ixdaza.atp.R;
import com.ixdaza.atp.WebUrlActivity;
import com.ixdaza.atp.util.ATPUtil;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
public class NewsMainActivity extends Activity {
	// Outer activity reference, used inside anonymous listeners and the task, where `this` would
	// mean the inner object.
	private NewsMainActivity mySelf = this;
	private View newsMainPanel;
	
	//启动广告轮播
	private RelativeLayout homeAdvLayout;
	//推荐轮播
	private LinearLayout newsItemLayout;
	private TextView recTextView;
	private RelativeLayout lin_rec_itv;
	private android.support.v4.view.ViewPager viewPager;
	private LinearLayout flyPagerGuidLayout;
	// One full-size ImageView per banner entry, built in doInBackground. It stays null until the
	// first request returns result "1", which is why adHandler checks for null.
	private ArrayList<View> pageViews;
	// Caption for each banner page, kept at the same index as pageViews.
	private ArrayList<String> recTitleList;
	
	// Created only once in initAds and cancelled in onDestroy.
	private Timer adTimer;
	//上次拖动时间
	private Date adDragTime = new Date(); 
	//广告轮播时间间隔
	private int adFlyInternal = 4000; 
	
	//分页布局
	private LinearLayout racesLin;
	private LinearLayout focusLin;
	private LinearLayout soundLin;
	private LinearLayout surveyLin;
	private LinearLayout blogLin;
	private LinearLayout imageLin;
	private LinearLayout videoLin;
	//进入新闻分页
	private ImageView imageView2;
    private TextView title2;
    private TextView desc;
    private TextView newsDate;
	
	// Fields of the featured story (title, img, desc, time, id), replaced by the second request.
	// It starts as an empty map, so the non-null checks pass before any load.
	private Map<String, Object> map2 = new HashMap<String, Object>();
	
    // Indicator dots, one per page, rebuilt on each successful load and indexed like pageViews.
    private List<ImageView> guideImageList = new ArrayList<ImageView>();
    

    // 定义百度定位客户端
    public LocationClient mLocationClient = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_main);
		newsMainPanel = findViewById(R.id.news_main_Panel);
		newsMainPanel.setVisibility(View.VISIBLE);
		
		ImageView ib = (ImageView) findViewById(R.id.back_btn);
		if(ib != null) {
			ib.setOnClickListener(new ImageView.OnClickListener() {
				public void onClick(View paramView) {
					mySelf.finish();
				}
			});
		}
		
		homeAdvLayout = (RelativeLayout) findViewById(R.id.home_adv);
		newsItemLayout = (LinearLayout) findViewById(R.id.news_item);
		
		recTextView = (TextView) findViewById(R.id.rec_title);
		lin_rec_itv = (RelativeLayout) findViewById(R.id.linear_rec_itv);
		
		flyPagerGuidLayout = (LinearLayout) findViewById(R.id.flyPagerGuidLayout);
		viewPager = (android.support.v4.view.ViewPager) mySelf.findViewById(R.id.guidePages);
		// The caption strip stays hidden until a load yields at least one banner page.
		lin_rec_itv.setVisibility(View.GONE);
		
		//初始化LocationClient类
		mLocationClient = ATPUtil.getBaiduLocationClient(getApplicationContext());
		// requestLocation is only sent once the client reports it has started.
		if (mLocationClient != null) mLocationClient.start();
		if (mLocationClient != null && mLocationClient.isStarted()){
			mLocationClient.requestLocation();
		}
		
		// Each tile opens a list screen with a "type" code. Codes 1 to 5 go to NewsListActivity, 6
		// to NewsImageActivity and 7 to NewsVideoActivity.
		racesLin = (LinearLayout) findViewById(R.id.races_lin);
		racesLin.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), NewsListActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("type", 1);
				intent.putExtras(bundel);  
				startActivity(intent);
			}
		});
		focusLin = (LinearLayout) findViewById(R.id.focus_lin);
		focusLin.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), NewsListActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("type", 2);
				intent.putExtras(bundel);  
				startActivity(intent);
			}
		});
		soundLin = (LinearLayout) findViewById(R.id.sound_lin);
		soundLin.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), NewsListActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("type", 3);
				intent.putExtras(bundel);  
				startActivity(intent);
			}
		});
		surveyLin = (LinearLayout) findViewById(R.id.survey_lin);
		surveyLin.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), NewsListActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("type", 4);
				intent.putExtras(bundel);  
				startActivity(intent);
			}
		});
		blogLin = (LinearLayout) findViewById(R.id.blog_lin);
		blogLin.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), NewsListActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("type", 5);
				intent.putExtras(bundel);  
				startActivity(intent);
			}
		});
		imageLin = (LinearLayout) findViewById(R.id.img_lin);
		imageLin.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), NewsImageActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("type", 6);
				intent.putExtras(bundel);  
				startActivity(intent);
			}
		});
		videoLin = (LinearLayout) findViewById(R.id.video_lin);
		videoLin.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), NewsVideoActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("type", 7);
				intent.putExtras(bundel);  
				startActivity(intent);
			}
		});
		
		imageView2 = (ImageView) findViewById(R.id.img_url_2);
		title2 = (TextView) findViewById(R.id.news_title2);
		desc = (TextView) findViewById(R.id.news_desc);
		newsDate = (TextView) findViewById(R.id.news_date);
		
		// Image, title and description share one handler. The date view gets no click listener.
		imageView2.setOnClickListener(news2Event);
		title2.setOnClickListener(news2Event);
		desc.setOnClickListener(news2Event);

		// Runs last because the task's callbacks use the views bound above.
		initAds();
	}
	
	@Override
	protected void onDestroy() {
		// 轮播定时器随页面结束
		if (adTimer != null) {
			// Stops the timer thread so it no longer posts ticks after the screen is gone.
			adTimer.cancel();
		}
		super.onDestroy();
	}

	public void initAds() {
		// The timer is created at most once. A repeated call still starts a fresh LoadTask.
		if(adTimer==null){
			adTimer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override  
			    public void run() {  
					adHandler.sendEmptyMessage(0);  
			    }  
			};
			
			// The first tick comes after 4000 ms and then every 4000 ms.
			adTimer.schedule(timerTask,adFlyInternal,adFlyInternal);  
		}
		
		LoadTask load = new LoadTask();
		load.execute(0);
	}
	
	class LoadTask extends AsyncTask<Integer, Integer, String> {
		protected String doInBackground(Integer... params) {
			// The result stays "0" unless both requests return result "1".
			String status = "0";
			
    		List<Map<String, String>> list = null;
			//活动广告播放
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			// The same parameters serve both requests. Only the parser keys differ.
			jl_params.put("Method", "GetScreenNewType");

			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			String beginLabel = "news1";
			String endLabel = "";
			parser.setKey(beginLabel, endLabel);
		    Object xmlStr1 = HttpUtil.syncRequest("http://news-service.example/atpapp.ashx", jl_params, parser);
		    
		    Log.d(this.toString(), "....................xmlStr1 = " + xmlStr1);

		    // Assumes the parser returns a map with a "result" entry and, on success, a "list" of
		    // string maps.
		    Map<String, Object> tmpMap = (Map<String, Object>) xmlStr1;
		    if(tmpMap.get("result").toString().equals("1")) {

		    list = (List<Map<String, String>>)tmpMap.get("list");
		    
    		// Both lists are replaced off the UI thread and read by the UI only after
    		// onPostExecute runs.
    		pageViews = new ArrayList<View>();
    		recTitleList = new ArrayList<String>();
		    
		    for (final Map<String, String> adMap : list) {
	    		ImageView iv = new ImageView(mySelf);
	    		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		iv.setLayoutParams(lp);
	    		// The tag carries the image address to onPostExecute, which loads it on the main
	    		// thread.
	    		iv.setTag(adMap.get("img"));
	    		
	    		final String id = adMap.get("id").toString();
				final String title = adMap.get("title").toString();
				final String newsType = adMap.get("type").toString();
	    		
	    		// Dispatches on the entry's type. "0" opens the detail screen with a numeric id,
	    		// "1" opens a web page only if the id starts with "http", and "2" opens image
	    		// detail. Any other type does nothing. A non-numeric id makes parseInt throw,
	    		// which is caught and printed.
	    		iv.setOnClickListener(new ImageView.OnClickListener() {
	    			public void onClick(View v) {
	    				try {
	    					if(newsType.equals("0")) {
	    						Intent intent = new Intent(getApplication(), NewsListDetailActivity.class);
	    			    		Bundle bundel = new Bundle();
	    			    		bundel.putInt("type", 1);
	    			    		bundel.putInt("id", Integer.parseInt(id));
	    			    		bundel.putString("navTitle", "网坛风云");
	    			    		intent.putExtras(bundel);  
	    			    		startActivity(intent);
	    		    		} else if(newsType.equals("1")) {
	    		    			if(id.startsWith("http")){
	    		    				Intent intent = new Intent(getApplication(), WebUrlActivity.class);
	    		    	    		Bundle bundel = new Bundle();
	    		    	    		bundel.putString("title", title);
	    		    	    		bundel.putString("navTitle", "网坛风云");
	    		    	    		bundel.putString("url", id);
	    		    	    		intent.putExtras(bundel);  
	    		    	    		startActivity(intent);
	    		    			}
	    		    		} else if(newsType.equals("2")) {
			    				Intent intent = new Intent(getApplication(), NewsImageDetailActivity.class);
				    			Bundle bundel = new Bundle();
				    			bundel.putInt("type", 6);
				    			bundel.putInt("id", Integer.parseInt(id));
				    			bundel.putString("title", title);
				    			intent.putExtras(bundel); 
			    				startActivity(intent);
			    			}
	    				} catch(Exception e) {
	    					e.printStackTrace();
	    				}
	    			}
	    		});
	    		pageViews.add(iv);
	    		recTitleList.add(adMap.get("title"));
		    	}
		    
		    //网坛风云
			OneKeyAndListXmlParser parser2 = new OneKeyAndListXmlParser();
			// The key pair is reversed from the first parser, so this one picks out the "news2"
			// element.
			parser2.setKey("", "news2");
		    Object xmlStr2 = HttpUtil.syncRequest("http://news-service.example/atpapp.ashx", jl_params, parser2);
		    
		    Map<String, Object> tmpMap2 = (Map<String, Object>) xmlStr2;
		    
		    // If this second call fails, the status is "0" even though the banner lists were
		    // already filled.
		    if(tmpMap2.get("result").equals("1")) {
		    	map2 = (Map<String, Object>) tmpMap2.get("news2");
			    status = "1";
		    } else {
		    	status = "0";
		    }
		    }
			return status;
		}

		protected void onPostExecute(String result) {
			// On "0", both sections are hidden and a short toast is shown. All banner setup
			// happens only in the other branch.
			if(result.equals("0")) {			
				homeAdvLayout.setVisibility(View.GONE);
				newsItemLayout.setVisibility(View.GONE);
				
				 Toast toast = Toast.makeText(mySelf,
		                 "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
		         toast.show();
			} else {
				homeAdvLayout.setVisibility(View.VISIBLE);
				newsItemLayout.setVisibility(View.VISIBLE);
				
				if (map2 != null) {
					title2.setText(map2.get("title").toString());
					ImageUtil.setImageSource(imageView2, map2.get("img").toString());
					desc.setText(map2.get("desc").toString());
					newsDate.setText(map2.get("time").toString());
			    }
				
				//清空指南图片
				guideImageList.clear();
				// Clearing first stops repeated loads from stacking extra dots.
				flyPagerGuidLayout.removeAllViews();
				for (View iv : pageViews) {
					ImageUtil.setImageSource((ImageView)iv, iv.getTag().toString());
					
					ImageView guideIv = new ImageView(mySelf);
					ViewGroup.LayoutParams guideIvIp = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT);
					guideIv.setLayoutParams(guideIvIp);
					guideIv.setImageResource(R.drawable.page_indicator);
					guideImageList.add(guideIv);
					flyPagerGuidLayout.addView(guideIv);
				}
				
				// The first dot is focused to match page 0.
				if(guideImageList.size() > 0) {
					//设置初始页焦点
					guideImageList.get(0).setImageResource(R.drawable.page_indicator_focused);
				}
				
				// Runs before the adapter is set and selects page 0 through the listener.
				initViewPager();
				viewPager.setAdapter(new GuidePageAdapter());
				
				// Alpha 200 of 255 makes the caption strip's background partly see-through.
				lin_rec_itv.getBackground().setAlpha(200);
				
				if(pageViews.size() > 0) {
					lin_rec_itv.setVisibility(View.VISIBLE);
				}
				
				// The two lists always have equal size, so this check decides the final
				// visibility, overriding the one above.
				if(recTitleList.size() > 0) {
					lin_rec_itv.setVisibility(View.VISIBLE);
					recTextView.setVisibility(View.VISIBLE);
				} else {
					lin_rec_itv.setVisibility(View.GONE);
					recTextView.setVisibility(View.GONE);
				}
			
			super.onPostExecute(result);
			}
		}
		
		/**
		 * Sets the pager's scroll animation to 1000 ms through Util. It also records the time of
		 * each drag; the touch listener returns false so the pager still handles the gesture.
		 */
		private void initViewPager() {
			Util.flySetViewPagerDuration(viewPager, 1000);
	        viewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_MOVE) {
						adDragTime = new Date();
					}
					return false;
				}
			});
	        
			viewPager.setOnPageChangeListener(mOnPageChangeListener);

	        if(pageViews.size() > 0) {
	        	// Called directly because registering the listener does not fire it for the page
	        	// already shown.
	        	mOnPageChangeListener.onPageSelected(0);
	        }
		}
	}

	// The Handler is created on the main thread, so timer ticks change the pager there. Example:
	// after a drag at t and a tick at t+3000, 3000 is not over 4000, so nothing happens. With 3
	// pages and current item 2, the next item is 3, which is at least 3, so it wraps to 0.
	private Handler adHandler = new Handler() {  
		public void handleMessage(Message msg) {  
			if (pageViews != null) {
				Date now = new Date();
				if (viewPager!=null && pageViews.size()>0) {  
					if (now.getTime()-adDragTime.getTime()>adFlyInternal) {
						int currentItem = viewPager.getCurrentItem()+1;  
						if(currentItem >= pageViews.size()) {
							currentItem = 0;
						}
						viewPager.setCurrentItem(currentItem);  
					}
				}  
			}
		}  
	}; 
	
	class GuidePageAdapter  extends android.support.v4.view.PagerAdapter {
		/**
		 * The count is captured when the adapter is built. A new adapter is made on each
		 * successful load.
		 */
		int mCount = pageViews.size();
		
		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Only removes positions that exist in the current list.
			if (position < pageViews.size()) {
				((android.support.v4.view.ViewPager) container).removeView(pageViews.get(position));
			}
		}

		@Override
		public Object instantiateItem(View view, int position) {
			// Any exception from addView is ignored, and the view is returned anyway.
			try {
				((android.support.v4.view.ViewPager) view).addView(pageViews.get(position), 0);
			} catch (Exception e) { }

			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores whatever it is given.
			return null;
		}

		public void startUpdate(View container) {
		}

		public void finishUpdate(View container) {
		}
	}
	
    // Shared by the pager and by initViewPager's direct call for page 0.
    android.support.v4.view.ViewPager.OnPageChangeListener mOnPageChangeListener = new android.support.v4.view.ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {
        }
 
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
 
        public void onPageSelected(int index) {
        	// Falls back to an empty caption when no title exists for the index.
        	if(index < recTitleList.size()) {
            	recTextView.setText(recTitleList.get(index));
        	} else {
        		recTextView.setText("");
        	}
        	
        	
			// Resets every other dot and then focuses the selected one. The index is in range
			// because one dot is built per page.
			if (guideImageList.size()>0) {
				for (int i = 0; i < guideImageList.size(); i++) {
					if (index != i) {
						guideImageList.get(i).setImageResource(R.drawable.page_indicator);
						guideImageList.get(i).refreshDrawableState();
					}
				}

				guideImageList.get(index).setImageResource(R.drawable.page_indicator_focused);
				guideImageList.get(index).refreshDrawableState();
			}
        }
    };
    
	// Handles clicks on the featured story. A numeric id opens the detail screen, and an id
	// starting with "http" opens it as a web page. Any other id does nothing, as does a map
	// without "id", such as before loading.
	View.OnClickListener news2Event = new View.OnClickListener() {
		public void onClick(View v) {
			if (map2 != null && map2.containsKey("id")) {
				if(Util.isNumber(map2.get("id").toString())) {
					int id = Integer.parseInt(map2.get("id").toString());
					Intent intent = new Intent(getApplication(), NewsListDetailActivity.class);
					Bundle bundel = new Bundle();
					bundel.putInt("type", 1);
					bundel.putInt("id", id);
					bundel.putString("navTitle", "网坛风云");
					intent.putExtras(bundel);  
					startActivity(intent);
				}else if(map2.get("id").toString().startsWith("http")){
					Intent intent = new Intent(getApplication(), WebUrlActivity.class);
					Bundle bundel = new Bundle();
					bundel.putString("title", map2.containsKey("title")?map2.get("title").toString():"");
					bundel.putString("navTitle", "网坛风云");
					bundel.putString("url", map2.get("id").toString());
					intent.putExtras(bundel);
					startActivity(intent);
				}
	        }
		}
	};

}
