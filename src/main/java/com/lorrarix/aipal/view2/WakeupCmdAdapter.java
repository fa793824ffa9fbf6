/*
 * Feeds an expandable list in which each WakeupCmdData is one group, showing an icon, a title and
 * up to two example commands. Each group has exactly one child that lists all of its commands, one
 * per line. Group and child backgrounds are picked by position so that the rows stack as one card:
 * the first row uses the top shape and the last visible row uses the bottom shape. View holders
 * stored in each row's tag let recycled rows skip the findViewById lookups.
 */
package com.lorrarix.aipal.view2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrarix.aipal.R;

import java.util.List;

public class WakeupCmdAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<WakeupCmdData> datas;
    private LayoutInflater inflater;

    public WakeupCmdAdapter(Context context, List<WakeupCmdData> datas) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.datas = datas;
    }

    @Override
    public int getGroupCount() {
        // The data list is held as given, not copied, so changes to it show on the next refresh.
        return datas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has a single child, the joined command text.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return datas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Builds on List.toString: ["a", "b", "c"] prints as "[a, b, c]" and becomes "a\nb\nc". A
        // command that itself contains ", " is split across lines too.
        String cmd = datas.get(groupPosition).cmds.toString()
                .replace("[", "")
                .replace("]", "")
                .replace(", ", "\n");
        return cmd;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, which stay stable only while the data list is not reordered.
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

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cmd_content_group, parent, false);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.icon.setImageResource(datas.get(groupPosition).iconRes);
        holder.title.setText(datas.get(groupPosition).title);
        holder.subtitle.setText(
                (datas.get(groupPosition).cmds.size() > 2 ? datas.get(groupPosition).cmds.subList(0, 2) : datas.get(groupPosition).cmds)//取前两个范例
                        .toString()
                        .replace("[", "")
                        .replace("]", "")
        );
        if (isExpanded) {
            holder.arrow.setImageResource(R.drawable.arrow_up);
            holder.bottomLine.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setImageResource(R.drawable.arrow_down);
            holder.bottomLine.setVisibility(View.GONE);
        }
        // No divider is drawn above the first group.
        holder.topLine.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);

        // Position 0 is tested first, so a one-group list uses the top shape even though that
        // group is also the last.
        if (groupPosition == 0) {
            convertView.setBackgroundResource(R.drawable.bg_item_top);
        } else if (groupPosition == (datas.size() - 1)) {
            // An expanded last group is followed by its child, so the group takes the centre shape
            // and the child below carries the bottom one.
            convertView.setBackgroundResource(isExpanded ? R.drawable.bg_item_center : R.drawable.bg_item_bottom);
        } else {
            convertView.setBackgroundResource(R.drawable.bg_item_center);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cmd_content_child, parent, false);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        holder.cmd.setText(getChild(groupPosition, childPosition).toString());

        // Only the last group's child closes the card; other children sit between group rows.
        if (groupPosition == (datas.size() - 1)) {
            convertView.setBackgroundResource(R.drawable.bg_item_bottom);
        } else {
            convertView.setBackgroundResource(R.drawable.bg_item_center);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children cannot be selected; only the groups react to taps by expanding.
        return false;
    }

    public static class GroupViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
        ImageView arrow;
        View topLine;
        View bottomLine;

        public GroupViewHolder(View view) {
            icon = view.findViewById(R.id.item_cmd_content_icon);
            title = view.findViewById(R.id.item_cmd_content_title);
            subtitle = view.findViewById(R.id.item_cmd_content_subtitle);
            arrow = view.findViewById(R.id.item_cmd_content_arrow);
            topLine = view.findViewById(R.id.item_cmd_content_top_line);
            bottomLine = view.findViewById(R.id.item_cmd_content_bottom_line);
        }
    }

    public static class ChildViewHolder {
        TextView cmd;

        public ChildViewHolder(View view) {
            cmd = view.findViewById(R.id.item_cmd_content_child_cmd);
        }
    }

    /**
     * cmds must be non-null, because it is sized and printed both for the subtitle and for the
     * child text.
     */
    public static class WakeupCmdData {
        public String title;
        public List<String> cmds;
        public int iconRes;
    }
}
