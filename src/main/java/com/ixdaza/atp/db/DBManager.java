/*
 * Reads every three-field line of region.csv into memory once in the constructor. The pickers'
 * queries are answered by scanning those rows in column, so provinces, a province's cities and a
 * city's areas come out distinct and in file order.
 */
package com.ixdaza.atp.db;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The region list (province, city, area) for the area pickers, read once from the asset
 * region.csv: one "province,city,area" line per area, in display order.
 */
public class DBManager {

	private List<String[]> rows = new ArrayList<String[]>();

	public DBManager(Activity context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open("region.csv"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] row = line.trim().split(",");
				// Lines that do not split into exactly three fields, blank ones included, are
				// skipped; a read error is logged and rows keeps whatever was read before it.
				if (row.length == 3) {
					rows.add(row);
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e("DBManager", e.toString());
		}
	}

	public List<String> queryProvince() {
		return column(0, -1, null);
	}

	public List<String> queryCity(String provinceName) {
		return column(1, 0, provinceName);
	}

	public List<String> queryArea(String cityName) {
		return column(2, 1, cityName);
	}

	/** the distinct values of column col, in order, of the rows whose column key equals value */
	private List<String> column(int col, int key, String value) {
		List<String> list = new ArrayList<String>();
		for (String[] row : rows) {
			// A key of -1 matches every row, as queryProvince uses; list.contains keeps only the
			// first appearance of each value.
			if ((key < 0 || row[key].equals(value)) && !list.contains(row[col])) {
				list.add(row[col]);
			}
		}
		return list;
	}
}
