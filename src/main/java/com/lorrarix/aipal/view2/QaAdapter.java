/*
 * Binds a numbered list of questions to item_qa rows for a RecyclerView and reports row taps by
 * position to one listener. Rows get a top, middle or bottom background by position, and the
 * divider line is hidden on the last row. updateData swaps the whole list and redraws every row.
 */
package com.lorrarix.aipal.view2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrarix.aipal.R;

import java.util.List;

public class QaAdapter extends RecyclerView.Adapter<QaAdapter.MyHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference and read directly when binding and counting, so it must not be null.
     */
    private List<Question> data;
    private OnClickListener listener;

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onClick(int position);
    }

    public static class Question {
        public String id;
        public String title;
        public String answer;
    }

    public QaAdapter(Context context, List<Question> data) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    public void updateData(List<Question> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return new MyHolder(inflater.inflate(R.layout.item_qa, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(MyHolder myHolder, final int position) {
        // Numbers are 1-based; for example, position 0 shows "1. " followed by the title.
        myHolder.question.setText((position + 1) + ". " + data.get(position).title);
        myHolder.line.setVisibility(View.VISIBLE);
        // The first row takes the top background even when it is also the last, so a one-item list
        // keeps its divider.
        if (position == 0) {
            myHolder.itemView.setBackgroundResource(R.drawable.bg_item_top);
        } else if (position == data.size() - 1) {
            myHolder.itemView.setBackgroundResource(R.drawable.bg_item_bottom);
            myHolder.line.setVisibility(View.GONE);
        } else {
            myHolder.itemView.setBackgroundResource(R.drawable.bg_item_center);
        }
        // The position is captured when the row is bound; the listener is read when the tap
        // happens, and taps are ignored while it is null.
        myHolder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView question;
        public ImageView arrow;
        public View line;

        public MyHolder(View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.item_qa_question);
            arrow = itemView.findViewById(R.id.item_qa_arrow);
            line = itemView.findViewById(R.id.item_qa_line);
        }
    }
}
