/*
 * Shows the pictures of one news item, one per page, in a swipeable pager with pinch zoom, panning
 * and double-tap zoom, and a caption for each picture. onCreate reads the news id, hides the pager
 * and bottom bar behind a spinner, and starts LoadTask. LoadTask fetches the image list over HTTP
 * and fills mDescList and mImageListBitmap off the UI thread. On success onPostExecute reveals the
 * pager and calls loadView, which attaches the adapter, the page listener and the touch handling.
 * One touch listener on the pager feeds the gesture detector, the scale detector and the pager
 * itself, and the flags mOnScale and mOnPagerScoll stop zooming, panning and paging from acting on
 * the same touch.
 */
package com.ixdaza.atp.activity.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片新闻详情
 */
public class NewsImageDetailActivity extends Activity implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = NewsImageDetailActivity.class.getSimpleName();

	private NewsImageDetailActivity mySelf = this;	
	/**
	 * Parsed from the "id" intent extra and sent as the "id" request parameter.
	 */
	private int newsId;
	
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;

	private ImagePagerAdapter mPagerAdapter;
	private ProgressBar loadingPb;

	private ViewPager mViewPager;
	private ViewGroup mBottom;

	private TextView mPicName;

	/**
	 * Index of the page on screen; it selects the caption in mDescList.
	 */
	private int mPosition;
	/**
	 * True between onStop and onStart; while set, dispatchTouchEvent swallows every touch, and
	 * scroll and double-tap return early.
	 */
	private boolean mPaused;
	private static final int SHOW_HIDE_CONTROL_ANIMATION_TIME = 500;
	/**
	 * Set in onScaleBegin and cleared 300 ms after onScaleEnd; while set, panning and forwarding
	 * to the pager are skipped.
	 */
	private boolean mOnScale = false;
	/**
	 * Set on every pager scroll callback and while dragging; while set, neither detector receives
	 * touches.
	 */
	private boolean mOnPagerScoll = false;
	private boolean mControlsShow = false;

	/**
	 * Filled on the background thread with one entry per remote item, null where there is no URL,
	 * so index i matches mDescList index i; its size is the page count.
	 */
	public List<Bitmap> mImageListBitmap = new ArrayList<Bitmap>();
	private List<String> mDescList = new ArrayList<String>();
	private static final int PAGER_MARGIN_DP = 40;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_image_details);
		Button ib = (Button) findViewById(R.id.reback_btn);
		if (ib != null) {
			ib.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mySelf.finish();
				}
			});
		}

		// Throws if the extra is missing or not numeric.
		this.newsId = Integer.parseInt(this.getIntent().getExtras().get("id").toString());

		loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
		loadingPb.setVisibility(View.VISIBLE);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setVisibility(View.GONE);
		mBottom = (ViewGroup) findViewById(R.id.ll_bottom);
		mBottom.setVisibility(View.GONE);

		mPicName = (TextView) findViewById(R.id.tv_pic_name);

		LoadTask load = new LoadTask();
		load.execute(0);
	}

	private void loadView() {
		final float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding, e.g. 40 dp at density 1.5 gives 60 + 0.5, truncated
		// to 60 px.
		int pagerMarginPixels = (int) (PAGER_MARGIN_DP * scale + 0.5f);
		mViewPager.setPageMargin(pagerMarginPixels);
		mViewPager.setPageMarginDrawable(new ColorDrawable(Color.BLACK));

		mPagerAdapter = new ImagePagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		setupOnTouchListeners(mViewPager);
		mPosition = 0;
		mViewPager.setCurrentItem(mPosition, false);
		updateShowInfo();
	}

	private void updateShowInfo() {
		// Guards the caption lookup, which would throw on an empty list.
		if (mImageListBitmap.size() > 0) {
			mPicName.setText(getPositionFileName(mPosition));
		}
	}

	private void showControls() {
		final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		// fillAfter keeps the end alpha after the animation, while visibility is switched at once.
		animation.setFillAfter(true);
		animation.setDuration(SHOW_HIDE_CONTROL_ANIMATION_TIME);
		mBottom.startAnimation(animation);
		mControlsShow = true;
		mBottom.setVisibility(View.VISIBLE);
	}

	private void hideControls() {
		final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setFillAfter(true);
		animation.setDuration(SHOW_HIDE_CONTROL_ANIMATION_TIME);
		mBottom.startAnimation(animation);
		mControlsShow = false;
		mBottom.setVisibility(View.GONE);
	}

	private String getPositionFileName(int position) {
		return mDescList.get(position);
	}

	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		// The previous page's view, if still alive, is reset to its own bitmap with the base
		// reset, so a zoomed picture is back to fit when the user returns.
		public void onPageSelected(int position, int prePosition) {
			ImageViewTouch preImageView = mPagerAdapter.views.get(prePosition);
			if (preImageView != null) {
				preImageView.setImageBitmapResetBase(preImageView.mBitmapDisplayed.getBitmap(), true);
			}
			mPosition = position;
			updateShowInfo();
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mOnPagerScoll = true;
		}

		// Only dragging (1) leaves the flag on; settling (2) and idle clear it, though
		// onPageScrolled sets it again on each scroll frame.
		public void onPageScrollStateChanged(int state) {
			if (state == 1) { // dragging
				mOnPagerScoll = true;
			} else if (state == 2) { // settling
				mOnPagerScoll = false;
			} else {
				mOnPagerScoll = false;
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		mPaused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		mPaused = true;
	}

	private void setupOnTouchListeners(View rootView) {
		// The scale detector exists only on API level 7 and later, and the same check guards its
		// use below, so it is never touched while null.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			mScaleGestureDetector = new ScaleGestureDetector(this, new MyOnScaleGestureListener());
		}
		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		View.OnTouchListener rootListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The gesture detector is skipped during a pinch or a pager scroll, so one touch
				// cannot both zoom and pan.
				if (!mOnScale && !mOnPagerScoll) {
					mGestureDetector.onTouchEvent(event);
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1 && !mOnPagerScoll) {
					mScaleGestureDetector.onTouchEvent(event);
				}
				ImageViewTouch imageView = getCurrentImageView();
				if (imageView != null && !mOnScale) {
					Matrix m = imageView.getImageViewMatrix();
					// The bitmap bounds are mapped to screen space; e.g. a 1000 px wide bitmap at
					// scale 2, centred in a 720 px view, spans -640 to 1360, so both edges
					// overflow and the image pans instead of the pager flipping.
					RectF rect = new RectF(0, 0, imageView.mBitmapDisplayed.getBitmap().getWidth(), imageView.mBitmapDisplayed.getBitmap().getHeight());
					m.mapRect(rect);
					// 图片超出左右两边时由图片自己处理滑动，否则交给 ViewPager 翻页
					if (rect.right > imageView.getWidth() + 0.1 && rect.left < -0.1) {
					} else {
						try {
							// An ArrayIndexOutOfBoundsException from the pager is caught and
							// dropped, so only that event is lost.
							mViewPager.onTouchEvent(event);
						} catch (ArrayIndexOutOfBoundsException e) {
						}
					}
				}
				// The event is always consumed.
				return true;
			}
		};
		rootView.setOnTouchListener(rootListener);
	}

	private class MyOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Last scale and focal point seen in onScale, kept so onScaleEnd can clamp and apply them.
		 */
		float currentScale, currentMiddleX, currentMiddleY;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			ImageViewTouch imageView = getCurrentImageView();
			if (imageView != null) {
				Log.d(TAG, "currentScale: " + currentScale + ", maxZoom: " + imageView.mMaxZoom);
				// Out-of-range results are animated back and pinned, e.g. with mMaxZoom 3 a pinch
				// ending at 4.5 leaves the view at 3; results inside the range are applied as they
				// are.
				if (currentScale > imageView.mMaxZoom) {
					imageView.zoomToNoCenterWithAni(currentScale / imageView.mMaxZoom, 1f, currentMiddleX, currentMiddleY);
					currentScale = imageView.mMaxZoom;
					imageView.zoomToNoCenterValue(currentScale, currentMiddleX, currentMiddleY);
				} else if (currentScale < imageView.mMinZoom) {
					imageView.zoomToNoCenterWithAni(currentScale, imageView.mMinZoom, currentMiddleX, currentMiddleY);
					currentScale = imageView.mMinZoom;
					imageView.zoomToNoCenterValue(currentScale, currentMiddleX, currentMiddleY);
				} else {
					imageView.zoomToNoCenter(currentScale, currentMiddleX, currentMiddleY);
				}
				imageView.center(true, true);
				// mOnScale stays on for 300 ms so that trailing finger movement after a pinch is
				// not taken as a pan or a page swipe.
				imageView.postDelayed(new Runnable() {
					public void run() {
						mOnScale = false;
					}
				}, 300);
			}
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mOnScale = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector, float mx, float my) {
			ImageViewTouch imageView = getCurrentImageView();
			if (imageView != null) {
				// The detector gives a per-event factor, so the new scale is the current one times
				// it, e.g. 2 × 1.1 = 2.2.
				float ns = imageView.getScale() * detector.getScaleFactor();
				currentScale = ns;
				currentMiddleX = mx;
				currentMiddleY = my;
				if (detector.isInProgress()) {
					imageView.zoomToNoCenter(ns, mx, my);
				}
			}
			return true;
		}
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!mOnScale) {
				if (mPaused)
					return false;
				ImageViewTouch imageView = getCurrentImageView();
				if (imageView != null) {
					// Scroll distances are old minus new position, so they are negated to move the
					// picture with the finger.
					imageView.panBy(-distanceX, -distanceY);
					imageView.center(true, true);
					imageView.center(true, true);
				}

			}
			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			return super.onUp(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mControlsShow) {
			} else {
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mPaused)
				return false;
			ImageViewTouch imageView = getCurrentImageView();
			if (imageView != null) {
				// A base zoom below 1 means the picture was shrunk to fit. Then a scale above 2
				// returns to 1, and anything else zooms to 3 at the tap point.
				if (imageView.mBaseZoom < 1f) {
					if (imageView.getScale() > 2f) {
						imageView.zoomTo(1f);
					} else {
						imageView.zoomToPoint(3f, e.getX(), e.getY());
					}
				} else {
					// Otherwise the midpoint of the zoom range decides; e.g. with min 1 and max 4
					// the midpoint is 2.5, so scale 3 zooms out to 1 and scale 1.5 zooms in to 4
					// at the tap.
					if (imageView.getScale() > (imageView.mMinZoom + imageView.mMaxZoom) / 2f) {
						imageView.zoomTo(imageView.mMinZoom);
					} else {
						imageView.zoomToPoint(imageView.mMaxZoom, e.getX(), e.getY());
					}
				}
			}

			return true;
		}
	}

	public boolean dispatchTouchEvent(MotionEvent m) {
		return mPaused ? true : super.dispatchTouchEvent(m);
	}

	private class ImagePagerAdapter extends PagerAdapter {
		/**
		 * Live pages by position; pages are added in instantiateItem, removed in destroyItem, and
		 * looked up for the current and previous page.
		 */
		public Map<Integer, ImageViewTouch> views = new HashMap<Integer, ImageViewTouch>();

		@Override
		public int getCount() {
			return mImageListBitmap.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageViewTouch imageView = new ImageViewTouch(NewsImageDetailActivity.this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			imageView.setBackgroundColor(Color.BLACK);
			imageView.setFocusableInTouchMode(true);
			// A null bitmap leaves the page as a blank black view.
			if (mImageListBitmap.get(position) != null) {
				imageView.setImageBitmapResetBase(mImageListBitmap.get(position), true);
			}
			((ViewPager) container).addView(imageView);
			views.put(position, imageView);
			return imageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			ImageViewTouch imageView = (ImageViewTouch) object;
			imageView.clear();
			((ViewPager) container).removeView(imageView);
			views.remove(position);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the pager starts fresh when the activity is recreated.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}

	/* 装载图片 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			// "0" reports a failed request and "1" a successful one.
			String ret = "0";
			
			int sdkint=android.os.Build.VERSION.SDK_INT;
			Log.d(toString(),"..............sdkint = " + sdkint);

			List<String> imageUrls = new ArrayList<String>();
			List<Map<String, String>> retList = new ArrayList<Map<String, String>>();
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("image", "");
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("Method", "GetImageDetail");
			jl_params.put("id", String.valueOf(NewsImageDetailActivity.this.newsId));
			Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest(
					"http://api.tournament.example/atpapp.ashx", 
					jl_params, parser);
			
			if (result.get("result").equals("1")) {
				List<Map<String, Object>> resultList = (List<Map<String, Object>>) result.get("list");
				for (Map<String, Object> map : resultList) {
					// A missing "img" becomes "" and later a null bitmap, keeping the lists
					// aligned.
					imageUrls.add((map.get("img") != null) ? map.get("img").toString() : "");
					mDescList.add(map.get("remark").toString());
				}
				// Success is reported even if the list is empty or downloads return null.
				ret = "1";

				if (imageUrls.size() > 0) {
					for (String url : imageUrls) {
						if (!url.equals("")) {
							Bitmap b = null;
							// Above Jelly Bean (API 16) the context-based loader is tried first,
							// and the no-cache loader is used if it returns null.
							if (sdkint > android.os.Build.VERSION_CODES.JELLY_BEAN) {
								b=ImageUtil.loadBitmapFromNetwork(mySelf, url);
								Log.d(toString(),".........bitmap1 = " + b);
								if (b == null) {
									b = ImageUtil.loadBitmapNocache(url);
								}
								Log.d(toString(),".........bitmap3 = " + b);
							}
							else { // SDK 16 及以下直接加载，不缓存到本地
								b = ImageUtil.loadBitmapNocache(url);
								Log.d(toString(),".........bitmap2 = " + b);
							}

							mImageListBitmap.add(b);
						} else {
							mImageListBitmap.add(null);
						}
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			// On failure the progress bar is hidden and the pager and controls stay hidden.
			if (result.equals("0")) {
				loadingPb.setVisibility(View.GONE);
				Toast toast = Toast.makeText(mySelf, "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// On success the pager is shown before loadView builds its adapter.
				loadingPb.setVisibility(View.GONE);
				mViewPager.setVisibility(View.VISIBLE);
				mBottom.setVisibility(View.VISIBLE);

				loadView();
			}

		}

	}

	@Override
	public void onClick(View v) {
		
	}

	protected void onDestroy() {
		// Only the bitmap of the page on screen is recycled here.
		ImageViewTouch imageView = getCurrentImageView();
		if (imageView != null) {
			imageView.mBitmapDisplayed.recycle();
			imageView.clear();
		}
		super.onDestroy();

	}

	private ImageViewTouch getCurrentImageView() {
		// 图片尚未加载完成时还没有适配器
		if (mPagerAdapter == null) {
			return null;
		}
		// Returns null if the current position has no live view in the adapter.
		return mPagerAdapter.views.get(mViewPager.getCurrentItem());
	}

}
