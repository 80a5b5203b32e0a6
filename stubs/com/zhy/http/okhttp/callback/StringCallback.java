// Small working replacement for the HTTP helper library's text callback: OkHttpUtils calls one of these
// on the main thread with the response body, or with the failure.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * Unlike the library's callback, there are no onBefore, onAfter or inProgress hooks.
 */
public abstract class StringCallback {
	public abstract void onError(Call call, Exception e, int id);

	public abstract void onResponse(String response, int id);
}
