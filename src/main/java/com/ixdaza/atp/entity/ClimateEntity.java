/*
 * A read-only holder for the parsed weather reply: the response status plus a nested Data holding
 * the temperature text and the climate description.
 */
package com.ixdaza.atp.entity;

/**
 * 城市天气：{"response":N,"data":{"temperature":"20/28","climate":"…"}}，response大于0为成功
 */
public class ClimateEntity {
	private int response;
	private Data data;

	public int getResponse() {
		return response;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private String temperature;
		private String climate;

		public String getTemperature() {
			return temperature;
		}

		public String getClimate() {
			return climate;
		}
	}
}
