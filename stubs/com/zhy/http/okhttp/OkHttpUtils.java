// Small working replacement for the HTTP helper library: OkHttpUtils.get().url(..).addParams(..).build()
// .execute(callback) sends a GET through okhttp3 and hands the body (any 2xx answer) or the failure to the
// callback on the main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
	private static final OkHttpClient client = new OkHttpClient();

	public static GetBuilder get() {
		return new GetBuilder();
	}

	public static class GetBuilder {
		private String url;
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		public GetBuilder url(String url) {
			this.url = url;
			return this;
		}

		public GetBuilder addParams(String key, String value) {
			params.put(key, value);
			return this;
		}

		public RequestCall build() {
			HttpUrl.Builder b = HttpUrl.get(url).newBuilder();
			for (Map.Entry<String, String> p : params.entrySet())
				b.addQueryParameter(p.getKey(), p.getValue());
			return new RequestCall(new Request.Builder().url(b.build()).get().build());
		}
	}

	public static class RequestCall {
		private final Request request;

		RequestCall(Request request) {
			this.request = request;
		}

		/**
		 * Unlike the library, a null callback is not replaced by a do-nothing one, and the id
		 * passed back is always 0, since this builder has no id() setter.
		 */
		public void execute(final StringCallback callback) {
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			client.newCall(request).enqueue(new Callback() {
				public void onFailure(final Call call, final IOException e) {
					mainHandler.post(new Runnable() {
						public void run() {
							callback.onError(call, e, 0);
						}
					});
				}

				public void onResponse(final Call call, Response response) {
					try {
						if (!response.isSuccessful())
							throw new IOException("HTTP " + response.code());
						final String body = response.body().string();
						mainHandler.post(new Runnable() {
							public void run() {
								callback.onResponse(body, 0);
							}
						});
					} catch (IOException e) {
						onFailure(call, e);
					} finally {
						response.close();
					}
				}
			});
		}
	}
}
