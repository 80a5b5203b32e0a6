/*
 * Binds a list of ranking rows in which each item is either one player or a pair of players drawn
 * side by side. An item holding a "maps" key is a pair whose list supplies two player maps; any
 * other item is itself the player. Both layouts sit in one inflated view, and getView shows one by
 * toggling visibility, then fills rank, name, nation, turn-pro year and two images from map keys.
 * A player named "Bye", or one without a nonzero "memberid", is shown as name text only with no
 * images and no tap action; any other player opens PlayerDetailsActivity with the member id under
 * "id".
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdaza.atp.PlayerDetailsActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.util.ImageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayersAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Rows as maps, taken from the caller without copying and indexed one to one with list
     * positions, which is why getCount is simply its size.
     */
    private List<HashMap> data;
    private int listItemLayout;

    /**
     * The context serves both to inflate rows and to start PlayerDetailsActivity; the layout
     * resource must contain the views of both the single and the pair layout.
     */
    public PlayersAdapter(Context context, List data, int itemLayoutResource) {
        this.mContext = context;
        this.data = data;
        this.listItemLayout = itemLayoutResource;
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

    /**
     * Holds the children of both layouts of one row view: unsuffixed fields belong to the
     * single-player layout, fields ending in 1 and 2 to the left and right players of the pair
     * layout, which share rankView2.
     */
    final class ViewHolder {
        public RelativeLayout player;
        public LinearLayout playerItem;
        public ImageView headImgView;
        public TextView rankView;
        public TextView nameView;
        public TextView nationView;
        public TextView yearView;
        public ImageView nationImgView;
        public ImageView rightArrowView;

        //Double
        public RelativeLayout player1;
        public RelativeLayout player2;
        public LinearLayout playerItem2;
        public TextView rankView2;

        public ImageView headImgView1;
        public TextView nameView1;
        public TextView nationView1;
        public TextView yearView1;
        public ImageView nationImgView1;
        public ImageView rightArrowView1;

        public ImageView headImgView2;
        public TextView nameView2;
        public TextView nationView2;
        public TextView yearView2;
        public ImageView nationImgView2;
        public ImageView rightArrowView2;

        /**
         * Text views that show a name alone when a player has no details to display, one in the
         * single layout and one on each side of the pair.
         */
        public TextView player_name_bye;
        public TextView player1_name_bye;
        public TextView player2_name_bye;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final so the single-player click listener can capture the row map.
        final HashMap map = data.get(position);
        ViewHolder holder = null;
        // All children of both layouts are resolved up front because a recycled view may be asked
        // to show either kind of item next.
        if (convertView == null) {
            convertView = View.inflate(mContext, listItemLayout, null);
            holder = new ViewHolder();
            holder.player = (RelativeLayout) convertView.findViewById(R.id.player_rela);
            holder.player1 = (RelativeLayout) convertView.findViewById(R.id.player_1);
            holder.player2 = (RelativeLayout) convertView.findViewById(R.id.player_2);
            holder.playerItem = (LinearLayout) convertView.findViewById(R.id.player_item);
            holder.rankView = (TextView) convertView.findViewById(R.id.player_rank);
            holder.nameView = (TextView) convertView.findViewById(R.id.player_name);
            holder.nationView = (TextView) convertView.findViewById(R.id.player_nation);
            holder.yearView = (TextView) convertView.findViewById(R.id.player_year);
            holder.headImgView = (ImageView) convertView.findViewById(R.id.player_head_img);
            holder.nationImgView = (ImageView) convertView.findViewById(R.id.plary_nation_img);
            holder.rightArrowView = (ImageView) convertView.findViewById(R.id.right_arrow);

            holder.playerItem2 = (LinearLayout) convertView.findViewById(R.id.player_item2);
            holder.rankView2 = (TextView) convertView.findViewById(R.id.player_rank2);
            holder.nameView1 = (TextView) convertView.findViewById(R.id.player_name1);
            holder.nationView1 = (TextView) convertView.findViewById(R.id.player_nation1);
            holder.yearView1 = (TextView) convertView.findViewById(R.id.player_year1);
            holder.headImgView1 = (ImageView) convertView.findViewById(R.id.player_head_img1);
            holder.nationImgView1 = (ImageView) convertView.findViewById(R.id.plary_nation_img1);
            holder.rightArrowView1 = (ImageView) convertView.findViewById(R.id.right_arrow1);

            holder.nameView2 = (TextView) convertView.findViewById(R.id.player_name2);
            holder.nationView2 = (TextView) convertView.findViewById(R.id.player_nation2);
            holder.yearView2 = (TextView) convertView.findViewById(R.id.player_year2);
            holder.headImgView2 = (ImageView) convertView.findViewById(R.id.player_head_img2);
            holder.nationImgView2 = (ImageView) convertView.findViewById(R.id.plary_nation_img2);
            holder.rightArrowView2 = (ImageView) convertView.findViewById(R.id.right_arrow2);

            holder.player_name_bye = (TextView) convertView.findViewById(R.id.player_name_bye);
            holder.player1_name_bye = (TextView) convertView.findViewById(R.id.player1_name_bye);
            holder.player2_name_bye = (TextView) convertView.findViewById(R.id.player2_name_bye);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The "maps" key alone decides the layout; its value must be a list holding at least two
        // player maps, otherwise list.get(1) throws IndexOutOfBoundsException.
        if(map.containsKey("maps")){
            //player2结构
            holder.rankView2.setText(map.get("position").toString());

            Map<String, Object> map1 = new HashMap<>();
            Map<String, Object> map2 = new HashMap<>();

            // Both branches set both visibilities because a recycled view may last have shown the
            // other kind of item; exactly one layout is visible afterwards.
            holder.playerItem.setVisibility(View.GONE);
            holder.playerItem2.setVisibility(View.VISIBLE);

            // 背景区分
            if (position % 2 == 0) {
                // Backgrounds alternate by row parity: rows 0, 2, 4 get races_bg_1 and rows 1, 3,
                // 5 get races_bg_2, applied to whichever layout is showing.
                holder.playerItem2.setBackgroundResource(R.color.races_bg_1);
            } else {
                holder.playerItem2.setBackgroundResource(R.color.races_bg_2);
            }

            List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("maps");
            map1 = list.get(0);
            // An empty "memberid" is left as 0 instead of being parsed, so "" and "0" both lead to
            // the name-only branch below; a non-numeric value makes Integer.parseInt throw while
            // binding.
            int mID1 = 0;
            if(!map1.get("memberid").toString().equals("")) {
                mID1 = Integer.parseInt(map1.get("memberid").toString());
            }
            // Copied into a final local so the click listener captures the id as parsed at bind
            // time.
            final int mid1 = mID1;
            // Both players' pictures are reset to the transparent drawable before either branch
            // runs, so pictures from the row this view showed last are cleared even when a branch
            // sets no image.
            holder.headImgView1.setImageResource(R.drawable.trans);
            holder.nationImgView1.setImageResource(R.drawable.trans);

            holder.headImgView2.setImageResource(R.drawable.trans);
            holder.nationImgView2.setImageResource(R.drawable.trans);
            // 第一个
            if(map1.get("name").toString().equals("Bye")){
                // A "Bye" entry and an entry whose id is 0 are drawn the same way: the name goes
                // into the name-only text, the detail texts are emptied, images and arrow are
                // hidden and the click listener is removed so a tap does nothing.
                holder.player1_name_bye.setVisibility(View.VISIBLE);
                holder.player1_name_bye.setText(map1.get("name").toString());
                holder.nameView1.setText("");
                holder.nationView1.setText("");
                holder.yearView1.setText("");
                holder.headImgView1.setVisibility(View.GONE);
                holder.nationImgView1.setVisibility(View.GONE);
                holder.rightArrowView1.setVisibility(View.GONE);
                holder.player1.setOnClickListener(null);
            }else if(mID1 == 0){
                holder.player1_name_bye.setVisibility(View.VISIBLE);
                holder.player1_name_bye.setText(map1.get("name").toString());
                holder.nameView1.setText("");
                holder.nationView1.setText("");
                holder.yearView1.setText("");
                holder.headImgView1.setVisibility(View.GONE);
                holder.nationImgView1.setVisibility(View.GONE);
                holder.rightArrowView1.setVisibility(View.GONE);
                holder.player1.setOnClickListener(null);
            }else{
                // A real player: the name-only text is hidden, views the other branches may have
                // hidden on a recycled row are shown again, the nation and turn-pro year texts get
                // their labels, and a tap opens the player's details.
                holder.player1_name_bye.setVisibility(View.GONE);
                holder.headImgView1.setVisibility(View.VISIBLE);
                holder.nationImgView1.setVisibility(View.VISIBLE);
                holder.rightArrowView1.setVisibility(View.VISIBLE);
                holder.nameView1.setTextSize(14);
                holder.nameView1.setText(map1.get("name").toString());
                holder.nationView1.setText("国家：" + map1.get("nation").toString());
                holder.yearView1.setText("转入职业年份：" + map1.get("occupationyear").toString());
                ImageUtil.setImageSource(holder.headImgView1, map1.get("headimg").toString());
                ImageUtil.setImageSource(holder.nationImgView1, map1.get("nationimg").toString());
                holder.player1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, PlayerDetailsActivity.class);
                        Bundle bundel = new Bundle();
                        bundel.putInt("id", mid1);
                        intent.putExtras(bundel);
                        mContext.startActivity(intent);
                    }
                });
            }
            //Player2
            map2 = list.get(1);
            // The right player follows the same rules as the left one, with its own id parsed and
            // captured the same way.
            int mID2 = 0;
            if(!map2.get("memberid").toString().equals("")) {
                mID2 = Integer.parseInt(map2.get("memberid").toString());
            }
            final int mid2 = mID2;
            if(map2.get("name").toString().equals("Bye")){
                holder.player2_name_bye.setVisibility(View.VISIBLE);
                holder.player2_name_bye.setText(map2.get("name").toString());
                holder.nameView2.setText("");
                holder.nationView2.setText("");
                holder.yearView2.setText("");
                holder.headImgView2.setVisibility(View.GONE);
                holder.nationImgView2.setVisibility(View.GONE);
                holder.rightArrowView2.setVisibility(View.GONE);
                holder.player2.setOnClickListener(null);
            }else if(mID2 == 0){
                holder.player2_name_bye.setVisibility(View.VISIBLE);
                holder.player2_name_bye.setText(map2.get("name").toString());
                holder.nameView2.setText("");
                holder.nationView2.setText("");
                holder.yearView2.setText("");
                holder.headImgView2.setVisibility(View.GONE);
                holder.nationImgView2.setVisibility(View.GONE);
                holder.rightArrowView2.setVisibility(View.GONE);
                holder.player2.setOnClickListener(null);
            }else{
                holder.player2_name_bye.setVisibility(View.GONE);
                holder.headImgView2.setVisibility(View.VISIBLE);
                holder.nationImgView2.setVisibility(View.VISIBLE);
                holder.rightArrowView2.setVisibility(View.VISIBLE);
                holder.nameView2.setText(map2.get("name").toString());
                holder.nameView2.setTextSize(14);
                holder.nationView2.setText("国家：" + map2.get("nation").toString());
                holder.yearView2.setText("转入职业年份：" + map2.get("occupationyear").toString());
                // Besides the image reset above, the background of both right-side image views is
                // set to the transparent drawable before the sources are applied.
                holder.headImgView2.setBackgroundResource(R.drawable.trans);
                holder.nationImgView2.setBackgroundResource(R.drawable.trans);
                ImageUtil.setImageSource(holder.headImgView2, map2.get("headimg").toString());
                ImageUtil.setImageSource(holder.nationImgView2, map2.get("nationimg").toString());
                holder.player2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, PlayerDetailsActivity.class);
                        Bundle bundel = new Bundle();
                        bundel.putInt("id", mid2);
                        intent.putExtras(bundel);
                        mContext.startActivity(intent);
                    }
                });
            }
        }else{
            //player1结构
            holder.rankView.setText(map.get("position").toString());
            // Single-player layout, read directly from the item: the same three cases as in the
            // pair layout, with the pair layout hidden.
            holder.playerItem.setVisibility(View.VISIBLE);
            holder.playerItem2.setVisibility(View.GONE);
            // 背景区分
            if (position % 2 == 0) {
                holder.playerItem.setBackgroundResource(R.color.races_bg_1);
            } else {
                holder.playerItem.setBackgroundResource(R.color.races_bg_2);
            }
            // Clears pictures left from the row this view showed last, as in the pair layout.
            holder.headImgView.setImageResource(R.drawable.trans);
            holder.nationImgView.setImageResource(R.drawable.trans);
            if(map.get("name").toString().equals("Bye")){
                // A "Bye" name is shown as text only and the row is made untappable.
                holder.player_name_bye.setText(map.get("name").toString());
                holder.player_name_bye.setVisibility(View.VISIBLE);
                holder.nameView.setText("");
                holder.nationView.setText("");
                holder.yearView.setText("");
                holder.headImgView.setVisibility(View.GONE);
                holder.nationImgView.setVisibility(View.GONE);
                holder.rightArrowView.setVisibility(View.GONE);
                holder.player.setOnClickListener(null);
            }else if(map.get("memberid").toString().equals("") || Integer.parseInt(map.get("memberid").toString()) == 0){
                holder.player_name_bye.setText(map.get("name").toString());
                holder.player_name_bye.setVisibility(View.VISIBLE);
                holder.nameView.setText("");
                holder.nationView.setText("");
                holder.yearView.setText("");
                holder.headImgView.setVisibility(View.GONE);
                holder.nationImgView.setVisibility(View.GONE);
                holder.rightArrowView.setVisibility(View.GONE);
                holder.player.setOnClickListener(null);
            }else{
                holder.player_name_bye.setVisibility(View.GONE);
                holder.headImgView.setVisibility(View.VISIBLE);
                holder.nationImgView.setVisibility(View.VISIBLE);
                holder.rightArrowView.setVisibility(View.VISIBLE);
                holder.nameView.setTextSize(14);
                holder.nameView.setText(map.get("name").toString());
                holder.nationView.setText("国家：" + map.get("nation").toString());
                holder.yearView.setText("转入职业年份：" + map.get("occupationyear").toString());
                holder.headImgView.setBackgroundResource(R.drawable.trans);
                holder.nationImgView.setBackgroundResource(R.drawable.trans);
                ImageUtil.setImageSource(holder.headImgView, map.get("headimg").toString());
                // The nation picture is set only when "nationimg" is non-empty; otherwise the
                // transparent drawable set above stays.
                if(!map.get("nationimg").toString().equals("")){
                    ImageUtil.setImageSource(holder.nationImgView, map.get("nationimg").toString());
                }
                // This listener re-reads "memberid" from the captured map when tapped, treating an
                // empty value as 0, so the id sent is the map's value at tap time rather than one
                // captured at bind time.
                holder.player.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int mid = 0;
                        if(!map.get("memberid").toString().equals("")) {
                            mid = Integer.parseInt(map.get("memberid").toString());
                        }
                        Intent intent = new Intent(mContext, PlayerDetailsActivity.class);
                        Bundle bundel = new Bundle();
                        bundel.putInt("id", mid);
                        intent.putExtras(bundel);
                        mContext.startActivity(intent);
                    }
                });
            }
        }
        // Returned whether freshly inflated or recycled; the tag still holds the ViewHolder for
        // the next reuse.
        return convertView;
    }


}
