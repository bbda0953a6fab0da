/*
 * Shows a list of doctor tasks in a RecyclerView. The adapter keeps its own list. Each public
 * mutator changes that list and then sends RecyclerView the matching insert, remove, range or
 * change event, so only the affected rows are rebound. Binding fills each row with the task's
 * name, HTML description, status text and icon. A tap on the row goes to the optional
 * OnItemClickListener.
 */
package com.ralvivo.kidneystone.data;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.Tools;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class DoctorTaskAdapter extends RecyclerView.Adapter<DoctorTaskAdapter.ViewHolder> {
    public static final int TYPE_SIMPLE_TASK = 0;
    public static final int TYPE_PROGRESS = 1;

    public NavController navController;
    public ArrayList<DoctorTask> itemList;

    public interface OnItemClickListener {
        void onItemClick(View view, DoctorTask task, int pos);
    }

    public void addItemData(DoctorTask task) {
        itemList.add(task);
        // The appended task sits at the last index, so the insert event uses size - 1. For
        // example, with 3 items the new task lands at index 3.
        notifyItemInserted(itemList.size() - 1);
    }

    public void clearItemData() {
        itemList.clear();
        // Every position is gone at once, so a full data-set change is sent instead of per-item
        // removals.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty count is reported when itemList has been set to null.
        return itemList == null ? 0 : itemList.size();
    }

    public DoctorTask getItemValue(int position) {
        return itemList.get(position);
    }

    public OnItemClickListener mOnItemClickListener;

    public ArrayList<DoctorTask> getItems() {
        return itemList;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports TYPE_SIMPLE_TASK, so binding and view creation always take the
        // simple-task branch.
        return TYPE_SIMPLE_TASK;
    }

    public void insertItemData(DoctorTask task, int position) {
        itemList.add(position, task);
        notifyItemInserted(position);
    }

    public void removeItemData(DoctorTask task) {
        // The index is read before removal, because it cannot be found afterwards. If the task is
        // absent, nothing is removed and no event is sent.
        int position = itemList.indexOf(task);
        itemList.remove(task);
        if (position != -1)
            notifyItemRemoved(position);
    }

    public void setItemData(List<DoctorTask> items) {
        // The old size is kept before clearing so the removal event covers the old rows. For
        // example, 5 old and 3 new tasks give remove(0, 5) and then insert(0, 3).
        int size = itemList.size();
        itemList.clear();
        itemList.addAll(items);
        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, itemList.size());
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void updateItem(DoctorTask task) {
        // The task is found through equals. Only a task already in the list triggers a rebind.
        int index = itemList.indexOf(task);
        if (index != -1)
            notifyItemChanged(index);
    }

    static public class ProgressViewHolder extends ViewHolder implements View.OnClickListener {
        public ProgressBar mProgress;

        public ProgressViewHolder(View v) {
            super(v);
            mProgress = (ProgressBar) v.findViewById(R.id.pbar);
        }

        @Override
        public void onClick(View view) {

        }
    }

    static public class DoctorTaskViewHolder extends ViewHolder implements View.OnClickListener {
        public LinearLayout mLytRoot;
        public TextView mTaskName;
        public TextView mTaskStatus;
        public TextView mDescription;
        public ImageView mIconView;

        public DoctorTaskViewHolder(View v) {
            super(v);

            mLytRoot = (LinearLayout) v.findViewById(R.id.lyt_task_item);
            mTaskName = (TextView) v.findViewById(R.id.task_name);
            mTaskStatus = (TextView) v.findViewById(R.id.task_status);
            mDescription = (TextView) v.findViewById(R.id.task_description);
            mIconView = (ImageView) v.findViewById(R.id.task_icon);
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * The item view's Context is cached here, and binding uses it for the status string and the
     * icon drawable.
     */
    static public class ViewHolder extends RecyclerView.ViewHolder {
        public Context context;

        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
        }

        public Context getContext() {
            return context;
        }
    }

    public DoctorTaskAdapter(ArrayList<DoctorTask> tasks, Activity activity) {
        // The list is copied, so later adds or removes on the caller's list do not change the
        // adapter's rows. The DoctorTask objects themselves are shared.
        this.itemList = new ArrayList<>(tasks);
    }

    /**
     * Animates the TextView's maxLines property to the given line count over 200 ms.
     */
    private void collapseTextView(final TextView textView, final int line) {
        final ObjectAnimator anim = ObjectAnimator.ofInt(textView,
                "maxLines",
                line).setDuration(200);

        anim.start();
    }

    /**
     * Animates maxLines up to the current line count over 200 ms, so every line of the text
     * becomes visible.
     */
    private void expandTextView(final TextView textView) {
        ObjectAnimator anim = ObjectAnimator.ofInt(textView,
                "maxLines",
                textView.getLineCount()).setDuration(200);
        anim.start();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, final int position) {
        int itemViewType = getItemViewType(position);
        DoctorTask task = itemList.get(position);
        switch (itemViewType) {
            case TYPE_SIMPLE_TASK:
                DoctorTaskViewHolder itemHolder = (DoctorTaskViewHolder) holder;
                itemHolder.mTaskName.setText(task.getTaskName());
                // Newlines are turned into <br/> so line breaks survive when the description is
                // rendered as HTML.
                Tools.setHtmlText(itemHolder.mDescription, task.getTaskDescription().replace("\n", "<br/>"));
                itemHolder.mTaskStatus.setText(task.getStatusString(itemHolder.getContext()));
                // Patients do not see the status line; other roles do.
                itemHolder.mTaskStatus.setVisibility(ChatUtils.isPatientRole() ? View.GONE : View.VISIBLE);
                // The listener gets the status TextView, not the row, as its view. The position is
                // read at click time, so it reflects moves made after binding.
                itemHolder.mLytRoot.setOnClickListener(v -> {
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(itemHolder.mTaskStatus, task, itemHolder.getBindingAdapterPosition());
                });
                // The icon comes from the task's drawable resource id, resolved through the row's
                // Context.
                itemHolder.mIconView.setImageDrawable(itemHolder.getContext().getDrawable(task.getIconResourceID()));
                break;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        switch (viewType) {
            case TYPE_SIMPLE_TASK:
                // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
                holder = new DoctorTaskViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.doctor_task_row, parent, false));
                break;
            case TYPE_PROGRESS:
                break;
        }
        return holder;
    }
}
