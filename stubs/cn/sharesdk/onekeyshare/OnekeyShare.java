// Plain stand-in for the social-share panel (no share service here). It records what it is asked to
// share; show() keeps it as OnekeyShare.getLastShown() and shows a toast naming the title.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.widget.Toast;

public class OnekeyShare {
	private static OnekeyShare lastShown;

	public String title;
	public String titleUrl;
	public String url;
	public String text;
	public String imageUrl;
	public String imagePath;
	public String siteUrl;
	public boolean silent;
	public boolean ssoDisabled;

	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	/**
	 * Only stored here; ShareSDK's OnekeyShare, when silent, shares at once without showing its
	 * edit page.
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void show(Context context) {
		lastShown = this;
		Toast.makeText(context, "分享：" + title, Toast.LENGTH_SHORT).show();
	}

	/** The share last shown, or null. */
	public static OnekeyShare getLastShown() {
		return lastShown;
	}
}
