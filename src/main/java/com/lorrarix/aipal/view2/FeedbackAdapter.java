/*
 * Backs a vertical feedback list where each FeedbackItem is drawn as one of three row kinds: a
 * pool of question-category words, a text message row, or a user voice-message row. The item's
 * ITEM_TYPE ordinal is used as the RecyclerView view type, so getItemViewType, onCreateViewHolder
 * and onBindViewHolder all branch on the same number, and each holder class matches the layout it
 * was inflated from. The list is held by reference and swapped through updateData, which redraws
 * every row.
 */
package com.lorrarix.aipal.view2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrarix.aipal.R;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.widget.WordPoolLayout;

import java.util.Arrays;
import java.util.List;

public class FeedbackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "FeedbackAdapter";

    private LayoutInflater inflater;
    private Context context;
    /**
     * Held by reference, not copied; may be null, in which case the adapter reports zero rows.
     */
    private List<FeedbackItem> list;

    public FeedbackAdapter(Context context, List<FeedbackItem> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Passing the same list object after changing its contents also works, because
     * notifyDataSetChanged makes the view reread every row.
     */
    public void updateData(List<FeedbackItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE.TYPE_QUESTION.ordinal()) {
            return new QuestionTypeHolder(inflater.inflate(R.layout.item_feedback_type_question,
                    parent, false));

        } else if (viewType == ITEM_TYPE.TYPE_TXZ_MSG.ordinal()) {
            return new TxzMsgHolder(inflater.inflate(R.layout.item_feedback_type_txz_msg,
                    parent, false));
        } else {
            // Reached for TYPE_USER_MSG, the one remaining enum constant, and for any other value.
            return new UserMsgHolder(inflater.inflate(R.layout.item_feedback_type_user_msg,
                    parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FeedbackItem item = list.get(position);
        LogUtil.d(TAG, "onBindViewHolder: " + item.toString());
        // The casts below rely on RecyclerView having built this holder in onCreateViewHolder for
        // the same view type.
        int viewType = getItemViewType(position);
        if (viewType == ITEM_TYPE.TYPE_QUESTION.ordinal()) {
            QuestionTypeHolder quesHolder = (QuestionTypeHolder) holder;
            // Fills the word pool with the item's keyword array, one entry per category.
            quesHolder.questionPool.setWords(item.quesionType);
        } else if (viewType == ITEM_TYPE.TYPE_TXZ_MSG.ordinal()) {

            TxzMsgHolder txzMsgHolder = (TxzMsgHolder) holder;
            txzMsgHolder.txzMsg.setText(item.txzMsg);
        } else {
            UserMsgHolder userMsgHolder = (UserMsgHolder) holder;
            // pcmLength is a String, so setText shows it as written (for example "10") rather than
            // treating it as a string resource id.
            userMsgHolder.userLength.setText(item.pcmLength);
            // The status icon is always the success drawable, whatever the item holds.
            userMsgHolder.userStatus.setImageResource(R.drawable.feedback_user_msg_status_success);
        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero rows.
        if (list != null && !list.isEmpty()) {
            return list.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With a null or empty list this falls back to the question type; otherwise position must
        // be within the list's bounds.
        if (list != null && !list.isEmpty()) {
            return list.get(position).type.ordinal();
        }
        return ITEM_TYPE.TYPE_QUESTION.ordinal();
    }

    public static class QuestionTypeHolder extends RecyclerView.ViewHolder {
        public WordPoolLayout questionPool;

        public QuestionTypeHolder(@NonNull View itemView) {
            super(itemView);
            questionPool = itemView.findViewById(R.id.feedback_word_pool);
        }
    }

    public static class TxzMsgHolder extends RecyclerView.ViewHolder {
        public ImageView txzIcon;
        public TextView txzMsg;

        public TxzMsgHolder(@NonNull View itemView) {
            super(itemView);
            txzIcon = itemView.findViewById(R.id.feedback_txz_msg_icon);
            txzMsg = itemView.findViewById(R.id.feedback_txz_msg_text);
        }
    }

    public static class UserMsgHolder extends RecyclerView.ViewHolder {
        public ImageView userIcon;
        public RelativeLayout msgLayout;
        public ImageView userVoice;
        public TextView userLength;
        public ImageView userStatus;

        public UserMsgHolder(@NonNull View itemView) {
            super(itemView);
            userIcon = itemView.findViewById(R.id.feedback_user_msg_icon);
            msgLayout = itemView.findViewById(R.id.feedback_user_msg_layout);
            userVoice = itemView.findViewById(R.id.feedback_user_msg_voice);
            userLength = itemView.findViewById(R.id.feedback_user_msg_length);
            userStatus = itemView.findViewById(R.id.feedback_user_msg_status);
        }
    }

    /**
     * Plain data for one row: quesionType is read for TYPE_QUESTION rows, pcmLength for
     * TYPE_USER_MSG rows and txzMsg for TYPE_TXZ_MSG rows, while pcmPath appears only in toString.
     */
    public static class FeedbackItem {
        public ITEM_TYPE type;
        public String[] quesionType;
        public String pcmPath;
        public String pcmLength;
        public String txzMsg;

        @Override
        public String toString() {
            // Arrays.toString prints the array's contents rather than its identity, and prints
            // "null" for a null array.
            return "FeedbackItem{" +
                    "type=" + type +
                    ", quesionType=" + Arrays.toString(quesionType) +
                    ", pcmPath='" + pcmPath + '\'' +
                    ", pcmLength=" + pcmLength +
                    ", txzMsg='" + txzMsg + '\'' +
                    '}';
        }
    }

    /**
     * The declaration order sets the integer view types. Reordering changes the numbers but not
     * the row mapping, because every comparison goes through ordinal().
     */
    public enum ITEM_TYPE {
        TYPE_QUESTION, TYPE_USER_MSG, TYPE_TXZ_MSG
    }
}
