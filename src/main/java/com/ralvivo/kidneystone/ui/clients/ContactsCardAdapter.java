/*
 * Shows chat threads as contact cards in a RecyclerView, keeping its own copy of the thread list
 * and notifying the view of each change. Binding a card wires three asynchronous sources: a
 * subscription to new-message events for that thread, a Glide avatar load that builds a two-layer
 * avatar, and a doctor-task read that renders task rows and the HTML description once it
 * completes. Holders of cards with unread messages go into a shared blink list. A countdown timer
 * started in the constructor flips every listed avatar every 500 ms. Holders leave the list when
 * rebound or detached from the window. The constructor needs an activity hosting the
 * nav_host_fragment view.
 */
package com.ralvivo.kidneystone.ui.clients;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import co.chatsdk.core.dao.ThreadMetaValue;
import co.chatsdk.core.dao.User;
import co.chatsdk.core.events.EventType;
import co.chatsdk.core.events.NetworkEvent;
import co.chatsdk.core.session.ChatSDK;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.prongbang.eptv.ExpandableTextView;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.data.DoctorTask;
import com.ralvivo.kidneystone.pool.PoolDialog;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.Tools;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ContactsCardAdapter extends RecyclerView.Adapter<ContactsCardAdapter.ViewHolder> {

    /**
     * Only TYPE_USER is ever returned by getItemViewType, so the progress layout is built only if
     * a caller asks for that type directly.
     */
    public static final int TYPE_USER = 0;
    public static final int TYPE_PROGRESS = 1;
    /**
     * A private copy of the list passed to the constructor; later changes to the caller's list are
     * not seen unless passed through the methods below.
     */
    public ArrayList<co.chatsdk.core.dao.Thread> itemList;
    public OnItemClickListener mOnItemClickListener;
    /**
     * Holders whose avatar currently blinks. Filled by new-message events and by avatar loads of
     * unread threads. Emptied per holder on rebind and on detach.
     */
    public List<ThreadViewHolder> mBlinkList = new ArrayList<>();
    /**
     * Runs for Long.MAX_VALUE milliseconds, so in practice it never finishes and keeps ticking
     * every 500 ms while the process lives.
     */
    public CountDownTimer blink_timer;
    /**
     * Starts false, so the first tick reverses each transition, the second starts it, and so on,
     * alternating avatar and new-message icon.
     */
    public boolean transition_direction;
    /**
     * Turns the expand icon 180 degrees about its own centre; together with rotate_backward it
     * shows the expanded or collapsed state.
     */
    public RotateAnimation rotate_forward = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF
            , 0.5f);
    public RotateAnimation rotate_backward = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF
            , 0.5f);
    /**
     * Navigation.findNavController throws if the activity has no nav_host_fragment view, so
     * construction fails for such an activity.
     */
    public NavController navController;

    public ContactsCardAdapter(ArrayList<co.chatsdk.core.dao.Thread> itemList, Activity activity) {
        this.itemList = new ArrayList<>(itemList);
        this.navController = Navigation.findNavController(activity, R.id.nav_host_fragment);

        if (blink_timer != null) {
            blink_timer.cancel();
        }

        // Toggles the avatar transition of every blinking holder each tick
        blink_timer = new CountDownTimer(Long.MAX_VALUE, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                for (ThreadViewHolder holder : mBlinkList) {
                    // A holder whose avatar has not loaded yet still shows the plain placeholder,
                    // not a TransitionDrawable, and is skipped until the load installs one.
                    if (holder.mAvatarImage.getDrawable() instanceof TransitionDrawable) {
                        TransitionDrawable transitionDrawable = (TransitionDrawable) holder.mAvatarImage.getDrawable();
                        if (transition_direction) {
                            // The 200 ms fade fits inside the 500 ms tick, so each fade finishes
                            // before the next flip starts.
                            transitionDrawable.startTransition(200);
                        } else {
                            transitionDrawable.reverseTransition(200);
                        }
                    }
                }

                transition_direction = !transition_direction;
            }

            @Override
            public void onFinish() {

            }
        }.start();

        // Fill-after keeps the icon at its end angle; without it the icon would snap back after
        // each 300 ms turn.
        rotate_backward.setFillAfter(true);
        rotate_backward.setDuration(300);
        rotate_backward.setInterpolator(new LinearInterpolator());

        rotate_forward.setDuration(300);
        rotate_forward.setInterpolator(new LinearInterpolator());
        rotate_forward.setFillAfter(true);
    }

    /**
     * Base holder that caches its view's context, used later for resources, inflation and Glide.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Context context;

        public ViewHolder(View v) {
            super(v);
            context = v.getContext();
        }

        public Context getContext() {
            return context;
        }
    }

    /**
     * Appends at the end and notifies only that slot; with three items present the new one is
     * announced at index 3.
     */
    public void addItemData(co.chatsdk.core.dao.Thread thread) {
        this.itemList.add(thread);
        this.notifyItemInserted(this.itemList.size() - 1);
    }

    public void clearItemData() {
        this.itemList.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reports zero when the list is null.
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_USER;
    }

    public co.chatsdk.core.dao.Thread getItemValue(int position) {
        // A position past the end gives null instead of throwing; a negative position still
        // throws.
        return position < this.itemList.size() ? this.itemList.get(position) : null;
    }

    /**
     * The position must lie between 0 and the current size, or the list add throws before any
     * notification.
     */
    public void insertItemData(co.chatsdk.core.dao.Thread thread, int position) {
        this.itemList.add(position, thread);
        this.notifyItemInserted(position);
    }

    /**
     * Card holder; the event subscription and the avatar future are kept per holder so a rebind
     * can end those of the thread it showed before.
     */
    public static class ThreadViewHolder extends ViewHolder implements View.OnClickListener {

        public TextView mUserName;
        public TextView mActiveToDateText;
        public ExpandableTextView mDescription;
        public LinearLayout mTasksLayout;
        public ImageView mAvatarImage;
        public TextView mLastOnline;
        public TextView mTextExpired;
        public ImageView mExpandIcon;
        public ConstraintLayout mExpandTextLayout;
        public LinearLayout mCardRootView;
        public Disposable mEventsDisposable;
        public FutureTarget<Drawable> mAvatarTarget;

        public ThreadViewHolder(View itemView) {
            super(itemView);

            mCardRootView = itemView.findViewById(R.id.contact_card_view_root);
            mExpandTextLayout = itemView.findViewById(R.id.lyt_expand_text);
            mUserName = itemView.findViewById(R.id.contact_name);
            mActiveToDateText = itemView.findViewById(R.id.contact_active_date);
            mDescription = itemView.findViewById(R.id.contact_description);
            mTextExpired = itemView.findViewById(R.id.txt_license_expired);
            mExpandIcon = itemView.findViewById(R.id.img_expand_icon);
            mLastOnline = itemView.findViewById(R.id.contact_last_online);
            mTasksLayout = itemView.findViewById(R.id.lyt_tasks);
            mAvatarImage = itemView.findViewById(R.id.contact_avatar);

            Timber.v("Create new ThreadViewHolder");
        }

        @Override
        public void onClick(View v) {
        }
    }

    public void removeItemData(co.chatsdk.core.dao.Thread thread) {
        // Found by the thread's equals; a thread not in the list changes nothing.
        int position = this.itemList.indexOf(thread);
        if (position != -1) {
            this.itemList.remove(thread);
            this.notifyItemRemoved(position);
        }
    }

    /**
     * Announces removal of the old count, then insertion of the new count; with 5 old and 3 new
     * threads it removes 0..5 and inserts 0..3.
     */
    public void setItemData(ArrayList<co.chatsdk.core.dao.Thread> itemList) {
        int len = this.itemList.size();
        this.itemList.clear();
        this.itemList.addAll(itemList);
        this.notifyItemRangeRemoved(0, len);
        this.notifyItemRangeInserted(0, this.itemList.size());
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Only redraws the existing slot; the stored object is not replaced, so the thread must
     * already equal an item in the list.
     */
    public void updateItem(co.chatsdk.core.dao.Thread thread) {
        int position = this.itemList.indexOf(thread);
        if (position != -1) {
            this.notifyItemChanged(position);
        }
    }

    /**
     * Existing threads are redrawn in place; unknown ones are appended at the end.
     */
    public void updateOrAdd(co.chatsdk.core.dao.Thread thread) {
        int position = this.itemList.indexOf(thread);
        if (position != -1) {
            this.notifyItemChanged(position);
        } else {
            Timber.v(":updateOrAdd addItemData");
            this.addItemData(thread);
        }
    }

    @Override
    @SuppressLint("CheckResult")
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Always TYPE_USER, so the cast below always meets a ThreadViewHolder.
        int type = getItemViewType(position);

        co.chatsdk.core.dao.Thread thread = itemList.get(position);
        // A thread with no other user returns before any view is bound.
        User user = thread != null ? thread.otherUser() : null;

        if (user == null && thread != null) {
            Timber.d("Thread " + thread.getEntityID() + ", has no other user");
            return;
        }

        if (type == TYPE_USER) {

            ThreadViewHolder threadHolder = (ThreadViewHolder) holder;
            Resources resources = threadHolder.getContext().getResources();

            if (thread != null) {
                // Each new message in this thread marks it read and starts the card blinking. The
                // contains check keeps the holder in the blink list once. The holder's subscription
                // and blinking for the thread it showed before end first.
                if (threadHolder.mEventsDisposable != null)
                    threadHolder.mEventsDisposable.dispose();
                mBlinkList.remove(threadHolder);
                threadHolder.mEventsDisposable = ChatSDK.events().sourceOnMain()
                        .filter(NetworkEvent.filterType(EventType.MessageAdded))
                        .filter(NetworkEvent.filterThreadEntityID(thread.getEntityID()))
                        .subscribe(networkEvent -> {
                            networkEvent.message.setRead(true);
                            if (ChatSDK.readReceipts() != null) {
                                ChatSDK.readReceipts().markRead(thread);
                            }
                            if (!mBlinkList.contains(threadHolder))
                                mBlinkList.add(threadHolder);
                        });

                // Tapping the card opens the chat screen for this thread by its entity ID.
                threadHolder.mCardRootView.setOnClickListener(view -> {
                    ChatSDK.ui().startChatActivityForID(threadHolder.getContext(), thread.getEntityID());
                });

                String description = user.metaStringForKey("user_description");
                String descriptionText = description;

                // Patients also see the other user's work phone: a description "X" becomes "X. "
                // plus the work-phone label, a space and the number.
                if (ChatUtils.isPatientRole() && !StringUtils.isEmpty(thread.otherUser().metaStringForKey("work_phone"))) {

                    descriptionText = description +
                            ". " +
                            threadHolder.getContext().getResources().getString(R.string.work_phone) +
                            " " +
                            user.metaStringForKey("work_phone");
                }

                // This view receives the user description, with the phone when added, despite its
                // field name.
                threadHolder.mActiveToDateText.setText(descriptionText);
                ThreadMetaValue threadDescription = thread.metaValueForKey("public_note");
                // The thread's public note, or an empty string, is set as plain text here;
                // onComplete below reads it back to build the HTML description.
                threadHolder.mDescription.setText(threadDescription != null ? threadDescription.getValue() : "");

                // Tasks collect across every onNext emission and are rendered only in onComplete;
                // on error nothing is rendered and the description stays plain.
                List<DoctorTask> tasks = new ArrayList<>();

                ChatUtils.readDoctorTasks(thread).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<DoctorTask>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull List<DoctorTask> doctorTasks) {
                        tasks.addAll(doctorTasks);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Timber.e(e);
                    }

                    @Override
                    public void onComplete() {
                        // Task rows from the card's previous binding are removed before new ones
                        // are added, so a recycled card never shows both.
                        threadHolder.mTasksLayout.removeAllViews();

                        StringBuilder sb = new StringBuilder(threadHolder.mDescription.getText());

                        if (tasks.size() > 0) {

                            // A blank HTML line separates note and recommendations only when a
                            // note exists; with no note the heading starts the text.
                            if (!StringUtils.isEmpty(sb)) {
                                sb.append("<br/><br/>");
                            }

                            sb.append("<font color=#000000>")
                                    .append(threadHolder.context.getResources().getString(R.string.recomendations))
                                    .append("</font><br/>");

                            threadHolder.mTasksLayout.setVisibility(View.VISIBLE);

                            for (DoctorTask task : tasks) {

                                // Inflated with attachToRoot false so the row takes the parent's
                                // layout params, then added explicitly below.
                                View taskView = LayoutInflater.from(threadHolder.getContext()).inflate(R.layout.doctor_task_row, threadHolder.mTasksLayout, false);
                                TextView taskName = taskView.findViewById(R.id.task_name);
                                TextView taskStatus = taskView.findViewById(R.id.task_status);
                                TextView taskComment = taskView.findViewById(R.id.task_description);
                                ImageView icon = taskView.findViewById(R.id.task_icon);
                                LinearLayout itemLayout = taskView.findViewById(R.id.lyt_task_item);

                                taskStatus.setVisibility(View.GONE);
                                taskName.setTextSize(14);
                                taskName.setText(task.getTaskName());
                                icon.setImageDrawable(threadHolder.getContext().getDrawable(task.getIconResourceID()));

                                // Pool tasks open a pool dialog instead of showing their description
                                if (task.getType() == DoctorTask.TYPE_POOL) {
                                    taskComment.setVisibility(View.GONE);

                                    itemLayout.setOnClickListener(view -> {
                                        PoolDialog.show(threadHolder.getContext(), task.getTaskDescription(), thread, task);
                                    });

                                } else {
                                    // Raw newlines would be lost in HTML rendering, so each one
                                    // becomes a br tag.
                                    Tools.setHtmlText(taskComment, task.getTaskDescription().replace("\n", "<br/>"));
                                }
                                threadHolder.mTasksLayout.addView(taskView);
                            }
                            threadHolder.mTasksLayout.invalidate();
                        }

                        // Note and recommendation heading are rendered together as HTML into the
                        // expandable view.
                        Tools.setHtmlText(threadHolder.mDescription, sb.toString());

                        // The expand control is enabled only when the rendered text needs more
                        // than two lines.
                        if (threadHolder.mDescription.getLineCount() > 2) {
                            threadHolder.mExpandIcon.setVisibility(View.VISIBLE);
                            threadHolder.mExpandTextLayout.setOnClickListener(view -> {
                                // A max line count of two or less means collapsed, so a tap
                                // expands; otherwise it collapses, and the icon turns to match.
                                if (threadHolder.mDescription.getMaxLines() <= 2) {
                                    threadHolder.mDescription.expandTextView();
                                    threadHolder.mExpandIcon.startAnimation(rotate_forward);
                                } else {
                                    threadHolder.mDescription.collapseTextView();
                                    threadHolder.mExpandIcon.startAnimation(rotate_backward);
                                }
                            });
                        }
                    }
                });
            }

            threadHolder.mUserName.setText(user.getName());

            // For doctors a thread with zero or negative expiredIn shows the expired-license
            // label.
            if (ChatUtils.isDoctorRole() && ChatUtils.expiredIn(thread) <= 0) {
                threadHolder.mTextExpired.setVisibility(View.VISIBLE);
            }

            // submit() loads without a target view, so the listener installs the image itself. A
            // load still running for the thread the holder showed before is cancelled.
            if (threadHolder.mAvatarTarget != null)
                threadHolder.mAvatarTarget.cancel(true);
            threadHolder.mAvatarTarget = Glide.with(threadHolder.context)
                    .load(user.getAvatarURL())
                    .placeholder(R.drawable.ic_avatar_placeholder)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            // With submit() this callback is not tied to a view, so the view work
                            // is posted to the context's main looper.
                            new Handler (threadHolder.getContext().getMainLooper()).post (()->{
                                // A load for a thread the holder no longer shows is dropped.
                                if (target != threadHolder.mAvatarTarget)
                                    return;

                                // Layer one is the avatar and layer two the new-message icon; the
                                // blink timer's transitions cross-fade between them.
                                TransitionDrawable transitionDrawable = new TransitionDrawable(
                                        new Drawable[]{
                                                drawable,
                                                threadHolder.context.getDrawable(R.drawable.ic_new_message)});

                                transitionDrawable.setCrossFadeEnabled(true);
                                threadHolder.mAvatarImage.setImageDrawable(transitionDrawable);
                                // Unread threads start blinking as soon as their avatar arrives;
                                // the contains check keeps a holder in the list once.
                                if (!thread.isLastMessageWasRead() && !mBlinkList.contains(threadHolder))
                                    mBlinkList.add(threadHolder);
                            });
                            // Returning false lets Glide also complete the future with the
                            // drawable as usual.
                            return false;
                        }
                    })
                    .submit();

            // Without an SDK last-online date, the sign-in metadata is read as epoch milliseconds;
            // a non-numeric value makes parseLong throw.
            Date online = user.getLastOnline();

            if (online == null && user.metaValueForKey("last_sign_in_local") != null) {
                online = new Date(Long.parseLong(user.metaValueForKey("last_sign_in_local").getValue()));
            }

            // Day, month, four-digit year and 24-hour time, filled into the last_online string.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            if (online != null) {
                threadHolder.mLastOnline.setText(String.format(resources.getString(R.string.last_online), sdf.format(online)));
            } else {
                threadHolder.mLastOnline.setText(resources.getString(R.string.last_online_long_time_ago));
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        View v = null;
        switch (viewType) {
            case TYPE_USER:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contacts_card_view, parent, false);
                viewHolder = new ThreadViewHolder(v);
                break;
            case TYPE_PROGRESS:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_progress_item, parent, false);
                viewHolder = new ProgressViewHolder(v);
        }
        return viewHolder;
    }

    public interface OnItemClickListener {
        /**
         * Receives the tapped view, its thread and the adapter position.
         */
        void onItemClick(View v, co.chatsdk.core.dao.Thread thread, int position);
    }

    /**
     * Holder for the progress-bar row, built only for TYPE_PROGRESS.
     */
    public static class ProgressViewHolder extends ViewHolder implements View.OnClickListener {

        public ProgressBar mProgress;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            mProgress = itemView.findViewById(R.id.pbar);
        }

        @Override
        public void onClick(View view) {

        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Dropping the holder stops the timer from flipping a card that is off screen; a new
        // message or a rebind adds it again.
        mBlinkList.remove(holder);
    }


}
