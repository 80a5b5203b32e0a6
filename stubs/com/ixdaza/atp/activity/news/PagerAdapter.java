// Small replacement of a library no registry serves: the pager adapter (old View-based API) that
// NewsImageDetailActivity's own ViewPager uses. Written from its callers.
package com.ixdaza.atp.activity.news;

import android.os.Parcelable;
import android.view.View;

public abstract class PagerAdapter {
	public abstract int getCount();

	/** adds the page's view to container and returns the object that stands for it */
	public abstract Object instantiateItem(View container, int position);

	public abstract void destroyItem(View container, int position, Object object);

	public void startUpdate(View container) {
	}

	public void finishUpdate(View container) {
	}

	public abstract boolean isViewFromObject(View view, Object object);

	public Parcelable saveState() {
		return null;
	}

	public void restoreState(Parcelable state, ClassLoader loader) {
	}
}
