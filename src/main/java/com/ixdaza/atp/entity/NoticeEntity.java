/*
 * A read-only holder for the parsed push notice reply: the response status plus a nested Data
 * holding the notice title and content.
 */
package com.ixdaza.atp.entity;

/**
 * 推送通知的内容：{"response":N,"data":{"title":"…","content":"…"}}，response大于0为成功
 */
public class NoticeEntity {
	private int response;
	private Data data;

	public int getResponse() {
		return response;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private String title;
		private String content;

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}
	}
}
