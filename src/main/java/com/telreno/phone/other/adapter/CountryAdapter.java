package com.telreno.phone.other.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.other.db.model.CountryCode;
import com.telreno.phone.other.util.PinYin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One list made of three sections: recent codes, then shortcut codes, then all codes. Positions
 * run through all three in that order.
 */
public class CountryAdapter extends BaseAdapter implements SectionIndexer {
    private Context mContext;
    private List<CountryCode> recentCodes;
    private List<CountryCode> shortcutCodes;
    private List<CountryCode> allCodes;
    /**
     * Unfiltered lists. filter reads these, while setData replaces only the lists being shown.
     */
    private List<CountryCode> rawRecentCodes;
    private List<CountryCode> rawShortcutCodes;
    private List<CountryCode> rawAllCodes;

    public CountryAdapter(Context context){
        this(context, null, null, null);
    }

    /**
     * Null lists become empty lists. The shown lists and the raw lists start out as the same
     * objects.
     */
    public CountryAdapter(Context context,List<CountryCode> allCodes,List<CountryCode> shortcutCodes,List<CountryCode> topHitCodes) {
        this.mContext = context;
        if(allCodes==null)
            allCodes=new ArrayList<CountryCode>();
        if(shortcutCodes==null)
            shortcutCodes=new ArrayList<CountryCode>();
        if(topHitCodes==null)
            topHitCodes=new ArrayList<CountryCode>();

        this.rawAllCodes = allCodes;
        this.rawShortcutCodes = shortcutCodes;
        this.rawRecentCodes = topHitCodes;

        this.allCodes = allCodes;
        this.shortcutCodes = shortcutCodes;
        this.recentCodes = topHitCodes;
    }

    @Override
    public int getCount() {
        return (recentCodes==null? 0 : recentCodes.size())+(shortcutCodes==null?0:shortcutCodes.size())+(allCodes==null?0:allCodes.size());
    }

    @Override
    public Object getItem(int position) {
        // Example: with 2 recent and 3 shortcut codes, position 6 maps to allCodes index 6-2-3=1.
        int topHitSize = recentCodes==null?0:recentCodes.size();
        int shortcutSize = shortcutCodes==null?0:shortcutCodes.size();
        return (position<topHitSize)?recentCodes.get(position):(position<topHitSize+shortcutSize)?shortcutCodes.get(position-topHitSize):allCodes.get(position-topHitSize-shortcutSize);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stores new unfiltered data and shows it at once, so any earlier filter result is dropped.
     */
    public void setRawData(List<CountryCode> allCodes,List<CountryCode> shortcutCodes,List<CountryCode> topHitCodes){
        if(allCodes==null)
            allCodes=new ArrayList<CountryCode>();
        if(shortcutCodes==null)
            shortcutCodes=new ArrayList<CountryCode>();
        if(topHitCodes==null)
            topHitCodes=new ArrayList<CountryCode>();

        this.rawAllCodes = allCodes;
        this.rawShortcutCodes = shortcutCodes;
        this.rawRecentCodes = topHitCodes;

        this.setData(allCodes,shortcutCodes,topHitCodes);
    }

    /**
     * Replaces only the shown lists. An empty search brings back whatever setRawData last stored.
     */
    public void setData(List<CountryCode> allCodes,List<CountryCode> shortcutCodes,List<CountryCode> topHitCodes){
        if(allCodes==null)
            allCodes=new ArrayList<CountryCode>();
        if(shortcutCodes==null)
            shortcutCodes=new ArrayList<CountryCode>();
        if(topHitCodes==null)
            topHitCodes=new ArrayList<CountryCode>();

        this.allCodes = allCodes;
        this.shortcutCodes = shortcutCodes;
        this.recentCodes = topHitCodes;

        notifyDataSetChanged();
    }

    /**
     * filter content of list according to the search text
     */
    public void filter(String searchText) {
        // Only the country fields are lowercased and the search text is used as given, so
        // uppercase letters in it will not match.
        Locale current = Locale.getDefault();
        // While searching, matches appear only in the all-codes section and the recent and
        // shortcut sections are empty. Empty text restores all three raw lists.
        if (searchText.length() > 0) {
            List<CountryCode> countryCodes = new ArrayList<CountryCode>();
            if(rawAllCodes!=null){
                for (CountryCode countryCode : rawAllCodes){
                    if(countryCode.getIndex().toLowerCase(current).contains(searchText)
                            ||
                            countryCode.getCode().toLowerCase(current).contains(searchText)
                            ||
                            countryCode.getName().toLowerCase(current).contains(searchText)){
                        countryCodes.add(countryCode);
                    }
                }
            }
            this.setData(countryCodes, null, null);
        } else {
            this.setData(rawAllCodes, rawShortcutCodes, rawRecentCodes);
        }
    }

    static class ViewHolder {
        TextView tvCatalog;//分组目录
        TextView tvNick;//姓名
        TextView tvCode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_country, null);
            holder.tvCatalog = (TextView)convertView.findViewById(R.id.textView1);
            holder.tvNick = (TextView)convertView.findViewById(R.id.textView2);
            holder.tvCode = (TextView)convertView.findViewById(R.id.textView3);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Hide the header first, because a recycled row may still show one.
        holder.tvCatalog.setVisibility(View.GONE);

        int topHitSize = recentCodes==null?0:recentCodes.size();
        int shortcutSize = shortcutCodes==null?0:shortcutCodes.size();
        CountryCode countryCode;
        if(position<topHitSize){
            countryCode = recentCodes.get(position);
            // Each fixed section shows its header only on its first row.
            if(position==0){
                holder.tvCatalog.setVisibility(View.VISIBLE);
                holder.tvCatalog.setText(R.string.top_hit_country_code_group);
            }
        }else if(position<topHitSize+shortcutSize){
            countryCode = shortcutCodes.get(position-topHitSize);
            if((position-topHitSize)==0){
                holder.tvCatalog.setVisibility(View.VISIBLE);
                holder.tvCatalog.setText(R.string.shortcut_country_code_group);
            }
        }else{
            countryCode = allCodes.get(position-topHitSize-shortcutSize);

            //get first char from pinying
            String initial = getPingYin(countryCode.getIndex());
            if(initial.length()>0){
                initial = initial.toUpperCase().substring(0, 1);
            }else{
                initial = countryCode.getName().toUpperCase().substring(0, 1);
            }

            if((position-topHitSize-shortcutSize)==0){
                holder.tvCatalog.setVisibility(View.VISIBLE);
                holder.tvCatalog.setText(initial);
            }else{
                //get first char from pinying
                String lastInitial = getPingYin(allCodes.get(position-topHitSize-shortcutSize-1).getIndex());

                if(lastInitial.length()>0){
                    lastInitial = lastInitial.toUpperCase().substring(0, 1);
                }else{
                    lastInitial = allCodes.get(position-topHitSize-shortcutSize-1).getName().toUpperCase().substring(0, 1);
                }
                if (!initial.equals(lastInitial)) {
                    holder.tvCatalog.setVisibility(View.VISIBLE);
                    holder.tvCatalog.setText(initial);
                }
            }
        }
        holder.tvNick.setText(countryCode.getName());
        holder.tvCode.setText(countryCode.getCode());
        return convertView;
    }

    /**
     * Delegates to PinYin.getPinYin with this adapter's context.
     */
    public String getPingYin(String inputString) {
        return PinYin.getPinYin(mContext, inputString);
    }

    @Override
    public int getPositionForSection(int section) {
        // Scans all codes in order and compares each first letter with section as a char code,
        // e.g. 'C' is 67. The first match is offset past the recent and shortcut rows. Returns -1
        // when nothing matches.
        int count = allCodes.size();
        for (int i=0;i<count;i++) {
            String initial = getPingYin(allCodes.get(i).getIndex());
            char firstChar;
            if(initial.length()>0){
                firstChar = initial.toUpperCase().charAt(0);
            }else{
                firstChar = allCodes.get(i).getName().toUpperCase().charAt(0);
            }
            if (firstChar == section) {
                return (recentCodes==null?0:recentCodes.size())+i+(shortcutCodes==null?0:shortcutCodes.size());
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
