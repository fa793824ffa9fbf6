/*
 * Feeds an ExpandableListView with voice command groups: each AsrCmdData is one group and each key
 * of its cmds map is one child, whose value lists that child's phrases. Group rows show an icon, a
 * title and a preview of the first two phrases of the map's first entry; child rows show the key
 * and all its phrases one per line. Both row types reuse convertView through holders stored in the
 * view tag, and backgrounds are picked so the whole list reads as one card with top, center and
 * bottom shapes.
 */
package com.lorrarix.aipal.view2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrarix.aipal.R;

import java.util.List;

public class AsrCmdAdapter extends BaseExpandableListAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so a caller that changes the list must notify the adapter
     * before the list redraws.
     */
    private List<AsrCmdData> datas;

    public AsrCmdAdapter(Context context, List<AsrCmdData> datas) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.datas = datas;
    }

    @Override
    public int getGroupCount() {
        return datas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts keys in cmds, not the phrases inside them.
        return datas.get(groupPosition).cmds.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return datas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children follow the map's index order as read by keyAt and valueAt, which for ArrayMap
        // is by key hash, not by insertion order.
        return datas.get(groupPosition).cmds.keyAt(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @SuppressLint({"SetTextI18n", "ResourceAsColor"})
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cmd_content_group, parent, false);
            groupViewHolder = new GroupViewHolder(convertView);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        groupViewHolder.icon.setImageResource(datas.get(groupPosition).iconRes);
        groupViewHolder.title.setText(datas.get(groupPosition).title);
        // e.g. phrases [open, close, stop] preview as "open, close"; a list of one or two is shown
        // whole and a null list gives empty text.
        List<String> cmd = datas.get(groupPosition).cmds.valueAt(0);
        groupViewHolder.subtitle.setText(cmd != null ? (cmd.size() > 2 ? cmd.subList(0, 2) : cmd).toString().replace("[", "").replace("]", "") : "");
        if (isExpanded) {
            groupViewHolder.arrow.setImageResource(R.drawable.arrow_up);
            groupViewHolder.bottomLine.setVisibility(View.VISIBLE);
        } else {
            groupViewHolder.arrow.setImageResource(R.drawable.arrow_down);
            groupViewHolder.bottomLine.setVisibility(View.GONE);
        }
        // A divider is drawn above every group except the first.
        groupViewHolder.topLine.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
        // First group takes the top shape; the last group takes the bottom shape only when
        // collapsed and the center shape when expanded, because its children then continue the
        // card; every other group takes the center shape.
        if (groupPosition == 0) {
            convertView.setBackgroundResource(R.drawable.bg_item_top);
        } else if (groupPosition == (datas.size() - 1)) {
            if (isExpanded) {
                convertView.setBackgroundResource(R.drawable.bg_item_center);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_item_bottom);
            }
        } else {
            convertView.setBackgroundResource(R.drawable.bg_item_center);
        }
        return convertView;
    }

    @SuppressLint({"SetTextI18n", "ResourceAsColor"})
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cmd_content_child_asr, parent, false);
            childViewHolder = new ChildViewHolder(convertView);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        childViewHolder.title.setText(datas.get(groupPosition).cmds.keyAt(childPosition));
        // e.g. [open, close] is shown as "open" and "close" on separate lines.
        childViewHolder.cmd.setText(datas.get(groupPosition).cmds.valueAt(childPosition).toString().replace("[", "").replace("]", "").replace(", ", "\n"));
        // Only the last child of the last group gets the bottom shape.
        if (groupPosition == (datas.size() - 1) && isLastChild) {
            convertView.setBackgroundResource(R.drawable.bg_item_bottom);
        } else {
            convertView.setBackgroundResource(R.drawable.bg_item_center);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are display-only, so taps on them are not treated as selections.
        return false;
    }

    /**
     * Filled by the caller; cmds maps a child title to its phrases and must be non-null with at
     * least one entry, since getGroupView reads valueAt(0).
     */
    public static class AsrCmdData {
        public int iconRes;
        public String title;
        public ArrayMap<String, List<String>> cmds;
    }

    /**
     * Looks up a group row's views once per inflated row, so rebinding a reused row skips
     * findViewById.
     */
    public static class GroupViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
        ImageView arrow;
        View topLine;
        View bottomLine;

        public GroupViewHolder(View convertView) {
            icon = convertView.findViewById(R.id.item_cmd_content_icon);
            title = convertView.findViewById(R.id.item_cmd_content_title);
            subtitle = convertView.findViewById(R.id.item_cmd_content_subtitle);
            arrow = convertView.findViewById(R.id.item_cmd_content_arrow);
            topLine = convertView.findViewById(R.id.item_cmd_content_top_line);
            bottomLine = convertView.findViewById(R.id.item_cmd_content_bottom_line);
        }
    }

    public static class ChildViewHolder {
        TextView title;
        TextView cmd;

        public ChildViewHolder(View convertView) {
            title = convertView.findViewById(R.id.item_cmd_content_child_title);
            cmd = convertView.findViewById(R.id.item_cmd_content_child_cmd);
        }
    }
}
