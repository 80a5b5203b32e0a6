/*
 * Shows match results as two-row score cards: each record's "maps" list supplies the two players,
 * and its "score" string supplies the set points. An empty or "W/O" score shows names and the
 * winner marker only. Any other score is split by Util.ScoreFormat, using the isDouble flag, into
 * two String arrays, which are placed on the rows according to which player's results equals 1.
 * Rows reuse views through a ViewHolder, so every branch rewrites all twelve views, and a recycled
 * card never shows stale scores or markers.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaza.atp.R;
import com.ixdaza.atp.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckTableAdapter extends BaseAdapter {

    private Context mContext;
    private List<HashMap> data;
    private int listItemLayout;
    /**
     * This flag is passed to Util.ScoreFormat on every bind. Set it through setDouble before the
     * list is shown, or existing rows only pick up the change on their next bind.
     */
    private boolean isDouble=false;
    public boolean isDouble() {
        return isDouble;
    }

    public void setDouble(boolean isDouble) {
        this.isDouble = isDouble;
    }

    public CheckTableAdapter(Context c, List data, int listItemLayout) {
        this.mContext = c;
        this.data = data;
        this.listItemLayout = listItemLayout;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each record must hold a "score" string and a "maps" list. Each map in that list needs
        // "name" and an integer "results".
        HashMap<String, Object> map = data.get(position);
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, listItemLayout, null);
            vh = new ViewHolder();
            vh.player1NameView = (TextView) convertView.findViewById(R.id.player_name1);
            vh.player1Point1View = (TextView) convertView.findViewById(R.id.player1_point_1);
            vh.player1Point2View = (TextView) convertView.findViewById(R.id.player1_point_2);
            vh.player1Point3View = (TextView) convertView.findViewById(R.id.player1_point_3);
            vh.player1ScoreView = (TextView) convertView.findViewById(R.id.player1_score);
            vh.player2NameView = (TextView) convertView.findViewById(R.id.player_name2);
            vh.player2Point1View = (TextView) convertView.findViewById(R.id.player2_point_1);
            vh.player2Point2View = (TextView) convertView.findViewById(R.id.player2_point_2);
            vh.player2Point3View = (TextView) convertView.findViewById(R.id.player2_point_3);
            vh.player2ScoreView = (TextView) convertView.findViewById(R.id.player2_score);
            vh.player1ImageView = (ImageView) convertView.findViewById(R.id.player1_win);
            vh.player2ImageView = (ImageView) convertView.findViewById(R.id.player2_win);


            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }


        // Index 0 of the list is drawn on the first row and index 1 on the second.
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("maps");

        // A null or empty list falls through to the else branch, which blanks every view.
        if (list != null && list.size() > 0) {
            Map<String, Object> map1 = list.get(0);
            Map<String, Object> map2 = list.get(1);
            String player1Name = map1.get("name").toString();
            String player2Name = map2.get("name").toString();
            // An empty score or "W/O" clears all eight point and total views. The only result
            // shown is then the winner marker.
            if (map.get("score").toString().equals("") || map.get("score").toString().equals("W/O")) {
                vh.player1Point1View.setText("");
                vh.player1Point2View.setText("");
                vh.player1Point3View.setText("");
                vh.player1ScoreView.setText("");
                vh.player2Point1View.setText("");
                vh.player2Point2View.setText("");
                vh.player2Point3View.setText("");
                vh.player2ScoreView.setText("");
                // Both markers are reset to transparent before one is set, so a recycled view
                // never keeps an old winner. If neither player has results 1, both stay
                // transparent. If both do, only the first row is marked.
                vh.player2ImageView.setBackgroundResource(R.drawable.trans);
                vh.player1ImageView.setBackgroundResource(R.drawable.trans);
                if (Integer.parseInt(map1.get("results").toString()) == 1) {
                    vh.player1ImageView.setBackgroundResource(R.drawable.check_table_win);
                } else if (Integer.parseInt(map2.get("results").toString()) == 1) {
                    vh.player2ImageView.setBackgroundResource(R.drawable.check_table_win);
                }

            } else {
                // Entries 0 to 2 of each array go into the three point views and entry 3 into the
                // total. So each array returned by Util.ScoreFormat must have at least four
                // entries.
                Map<String, Object> scoreMap=Util.ScoreFormat(map.get("score").toString(),isDouble);
                String[] player1 =(String[]) scoreMap.get("player1");
                String[] player2 =(String[]) scoreMap.get("player2");
                // When map1 has results 1, the "player1" array goes on the first row. Otherwise
                // the arrays swap rows, so whichever row has results 1 in map1 or not, the
                // "player1" array lands on the row of map1 only when map1 won, and on the row of
                // map2 otherwise.
                if (Integer.parseInt(map1.get("results").toString()) == 1) {
                    vh.player1Point1View.setText(player1[0]);
                    vh.player1Point2View.setText(player1[1]);
                    vh.player1Point3View.setText(player1[2]);
                    vh.player1ScoreView.setText(player1[3]);
                    vh.player2Point1View.setText(player2[0]);
                    vh.player2Point2View.setText(player2[1]);
                    vh.player2Point3View.setText(player2[2]);
                    vh.player2ScoreView.setText(player2[3]);
                } else {
                    vh.player1Point1View.setText(player2[0]);
                    vh.player1Point2View.setText(player2[1]);
                    vh.player1Point3View.setText(player2[2]);
                    vh.player1ScoreView.setText(player2[3]);
                    vh.player2Point1View.setText(player1[0]);
                    vh.player2Point2View.setText(player1[1]);
                    vh.player2Point3View.setText(player1[2]);
                    vh.player2ScoreView.setText(player1[3]);
                }
                vh.player2ImageView.setBackgroundResource(R.drawable.trans);
                vh.player1ImageView.setBackgroundResource(R.drawable.trans);
                if (Integer.parseInt(map1.get("results").toString()) == 1) {
                    vh.player1ImageView.setBackgroundResource(R.drawable.check_table_win);
                } else if (Integer.parseInt(map2.get("results").toString()) == 1) {
                    vh.player2ImageView.setBackgroundResource(R.drawable.check_table_win);
                }

            }

            // A '|' in a name becomes a line break, so "A|B" shows as two lines, one name per
            // line.
            player1Name = player1Name.replace("|", "\n");
            player2Name = player2Name.replace("|", "\n");

            vh.player1NameView.setText(player1Name);
            vh.player2NameView.setText(player2Name);

        } else {
            // Blanking the names and markers here matters because a recycled view would otherwise
            // keep the previous match's players.
            vh.player1Point1View.setText("");
            vh.player1Point2View.setText("");
            vh.player1Point3View.setText("");
            vh.player1ScoreView.setText("");
            vh.player2Point1View.setText("");
            vh.player2Point2View.setText("");
            vh.player2Point3View.setText("");
            vh.player2ScoreView.setText("");
            vh.player1NameView.setText("");
            vh.player2NameView.setText("");
            vh.player1ImageView.setBackgroundResource(R.drawable.trans);
            vh.player2ImageView.setBackgroundResource(R.drawable.trans);
        }

        return convertView;
    }

    class ViewHolder {
        public TextView player1NameView;
        public TextView player1Point1View;
        public TextView player1Point2View;
        public TextView player1Point3View;
        public TextView player1ScoreView;
        public TextView player2NameView;
        public TextView player2Point1View;
        public TextView player2Point2View;
        public TextView player2Point3View;
        public TextView player2ScoreView;
        public ImageView player1ImageView;
        public ImageView player2ImageView;
    }
}
