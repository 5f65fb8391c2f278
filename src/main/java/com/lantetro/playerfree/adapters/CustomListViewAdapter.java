/*
 * Adapts a list of RowItem entries to row views and feeds the quick-scroll bar one letter per
 * position. Alongside the items it keeps a map of selected positions, and each change to that map
 * calls notifyDataSetChanged so getView repaints the highlighted rows. getView recycles rows
 * through a ViewHolder, then applies the selection background, the theme colours and a text size
 * chosen from the "sizeList" preference. The theme is read once in the constructor, while the size
 * preference is read on every getView call. Outside the black and grey themes, colours are applied
 * only when CheckFullVersion reports its extra package installed.
 */
package com.lantetro.playerfree.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.andraskindler.quickscroll.Scrollable;
import com.lantetro.playerfree.FolderPlayerActivity;
import com.lantetro.playerfree.R;
import com.lantetro.playerfree.logic.CheckFullVersion;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CustomListViewAdapter extends ArrayAdapter<RowItem> implements Scrollable {

    Context context;
    int theme;
    private SharedPreferences preferences;
    /**
     * Keyed by adapter position, not by item, so entries keep pointing at a position after the
     * list changes. getView highlights any position that has a key, whatever its Boolean value.
     */
    private HashMap<Integer, Boolean> musicSelection = new HashMap<>();
    List<RowItem> itemsList;

    public CustomListViewAdapter(Context context, int resourceId,
                                 List<RowItem> items) {
        super(context, resourceId, items);
        this.context = context;
        itemsList = items;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Captured once, so a theme change only shows in rows drawn by an adapter built
        // afterwards.
        theme = PreferenceProfile.getInstance(context).getTheme();
    }

    /**
     * Uses the first character of the row title, and returns null for a position outside the list,
     * such as -1 or size().
     */
    @Override
    public String getIndicatorForPosition(int childposition, int groupposition) {
        // return the string label for the current position
        return itemsList!=null && itemsList.size()>childposition && childposition>=0?itemsList.get(childposition).getTitle().substring(0, 1):null;
    }

    @Override
    public int getScrollPosition(int childposition, int groupposition) {
        // return the position the adapter should scroll to when the indicator is moved
        // in this case we just return the current position in the adapter, meaning that every item will have its own mark on the scrollbar
        return childposition;
    }

    /**
     * Stores the flag and redraws so the highlight appears at once; storing false still leaves a
     * key for that position.
     */
    public void setNewMusicSelection(int position, boolean value) {
        musicSelection.put(position, value);
        notifyDataSetChanged();
    }

    /**
     * A position never stored reads as false, since the null from the map is not unboxed.
     */
    public boolean isMusicPositionChecked(int position) {
        Boolean result = musicSelection.get(position);
        return result == null ? false : result;
    }

    /**
     * Returns the map's live key set, which includes positions stored with false; after
     * clearMusicSelection it still reflects the replaced map, not the new one.
     */
    public Set<Integer> getMusicCurrentCheckedPosition() {
        return musicSelection.keySet();
    }


    public void removeMusicSelection(int position) {
        musicSelection.remove(position);
        notifyDataSetChanged();
    }

    public void clearMusicSelection() {
        // Replaces the map instead of clearing it, so a key set taken earlier keeps its old
        // contents.
        musicSelection = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }

    /**
     * Holder for the list items.
     */
    static class ViewHolder {
        TextView txtTitle;
        TextView txtDesc;
        TextView txtDetail;
        CircularImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        RowItem rowItem = getItem(position);
        Log.d("CustomListviewAdapter", "GetView called");
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated and its child views are looked up once; the holder is stored as
        // the tag so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row, null);
            holder = new ViewHolder();
            holder.txtDetail = (TextView) convertView.findViewById(R.id.detailRight);
            holder.txtDesc = (TextView) convertView.findViewById(R.id.detail);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.rowtext);
            holder.imageView = (CircularImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        //reset the selected view
        convertView.setBackgroundColor(Color.TRANSPARENT);

        //set selection
        if (musicSelection.get(position) != null) {
            // Selected rows get a theme colour; for blue, green, white and red this happens only
            // with the extra package installed, otherwise the row stays transparent from the reset
            // above.
            if (theme == FolderPlayerActivity.COLOR_SCHEME_BLACK)
                convertView.setBackgroundResource(R.color.grey_600);
            else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREY)
                convertView.setBackgroundResource(R.color.grey_400);
            else if (theme == FolderPlayerActivity.COLOR_SCHEME_BLUE)
            {
                if (CheckFullVersion.getInstance(context).isFullInstalled()) {
                    convertView.setBackgroundResource(R.color.light_blue_100);
                }
            }
            else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREEN)
            {
                if (CheckFullVersion.getInstance(context).isFullInstalled()) {
                    convertView.setBackgroundResource(R.color.light_green_100);
                }
            } else if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE)
            {
                if (CheckFullVersion.getInstance(context).isFullInstalled()) {
                    convertView.setBackgroundResource(R.color.grey_400);
                }
            } else if (theme == FolderPlayerActivity.COLOR_SCHEME_RED)
            {
                if (CheckFullVersion.getInstance(context).isFullInstalled()) {
                    convertView.setBackgroundResource(R.color.red_50);
                }
            } 
        }

        //set theme
        if (theme == FolderPlayerActivity.COLOR_SCHEME_BLACK)
            holder.txtTitle.setTextColor(Color.WHITE);
        else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREY)
            holder.txtTitle.setTextColor(Color.BLACK);
        else {
            // For the remaining themes the title colour is set only with the extra package
            // installed; otherwise it keeps whatever colour the inflated or recycled view already
            // had.
            if (CheckFullVersion.getInstance(context).isFullInstalled()) {
                holder.txtTitle.setTextColor(Color.BLACK);
            }
        }


        holder.txtDetail.setText(rowItem.getDetail());
        holder.txtDesc.setText(rowItem.getDesc());
        holder.txtTitle.setText(rowItem.getTitle());
        holder.imageView.setImageDrawable(rowItem.getImageId());

        // Defaults to "1". For example, "3" gives a 16 sp title and 13 sp details, while a value
        // outside 1 to 3 leaves the sizes the view already had.
        String sizeList = preferences.getString("sizeList", "1");
        if ((sizeList).contentEquals("2")) {
            holder.txtTitle.setTextSize(15);
            holder.txtDesc.setTextSize(12);
            holder.txtDetail.setTextSize(12);
        } else if ((sizeList).contentEquals("3")) {
            holder.txtTitle.setTextSize(16);
            holder.txtDesc.setTextSize(13);
            holder.txtDetail.setTextSize(13);
        } else if ((sizeList).contentEquals("1")) {
            holder.txtTitle.setTextSize(14);
            holder.txtDesc.setTextSize(10);
            holder.txtDetail.setTextSize(10);
        }

        // Border colour follows the theme; the black theme sets none, so its rows keep the border
        // the view already has.
        if (theme == FolderPlayerActivity.COLOR_SCHEME_GREY)
            holder.imageView.setBorderColor(context.getResources().getColor(R.color.grey_600));
        else if (theme == FolderPlayerActivity.COLOR_SCHEME_BLUE)
        {
            if (CheckFullVersion.getInstance(context).isFullInstalled()) {
                holder.imageView.setBorderColor(context.getResources().getColor(R.color.light_blue_700));
            }
        } else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREEN)
    {
        if (CheckFullVersion.getInstance(context).isFullInstalled()) {
            holder.imageView.setBorderColor(context.getResources().getColor(R.color.light_green_700));
        }
    } else if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE)
    {
        if (CheckFullVersion.getInstance(context).isFullInstalled()) {
            holder.imageView.setBorderColor(context.getResources().getColor(R.color.grey_600));
        }
    } else if (theme == FolderPlayerActivity.COLOR_SCHEME_RED) {
            if (CheckFullVersion.getInstance(context).isFullInstalled()) {
                holder.imageView.setBorderColor(context.getResources().getColor(R.color.red_600));
            }
        } 

        return convertView;
    }
}
