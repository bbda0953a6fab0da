/*
 * Shows the user's private chat threads as cards: a two-column grid in landscape, otherwise a
 * snapping vertical list. onResume calls refreshList, which waits for the host activity and chat
 * session, builds the adapter once, and then, for an authenticated user with a role, polls for
 * threads on a background thread. It then fills the adapter on the UI thread. threadRemoved and
 * threadUpdated forward single changes only after that first fill has set adapter_inited, and
 * onDestroy cancels the adapter's blink_timer.
 */
package com.ralvivo.kidneystone.ui.clients;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.chatsdk.core.dao.ThreadMetaValue;
import co.chatsdk.core.interfaces.ThreadType;
import co.chatsdk.core.session.ChatSDK;

import com.ralvivo.kidneystone.MainActivity;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.GridLayoutItemDecoration;
import com.ralvivo.kidneystone.util.SnappingLinearLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ContactsListFragment extends Fragment
{
    public ViewGroup root;
    public RecyclerView mRecyclerView;
    public ContactsCardAdapter mContactsAdapter;
    public View progressBar;
    public View fbAddClientButton;
    public int _previous_orientation;
    public boolean adapter_inited;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused when the view is recreated, so views looked up
        // from root stay tied to the same hierarchy.
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_clients, container, false);
        }
        fbAddClientButton = root.findViewById(R.id.fab_add_topic);
        // Hidden by default; refreshList makes it visible only for the doctor role.
        fbAddClientButton.setVisibility(View.GONE);
        return root;
    }

    private void setRecyclerViewLayout(int orientation)
    {
        // _previous_orientation starts at 0, which matches neither landscape nor portrait, so the
        // first call always sets a layout manager; later calls with the same orientation skip it,
        // which keeps a second grid decoration from being added.
        if (_previous_orientation == orientation)
            return;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            final GridLayoutItemDecoration decoration = new GridLayoutItemDecoration(getActivity(), R.dimen.spacing_xmedium);
            mRecyclerView.addItemDecoration(decoration);
        }
        else
        {
            mRecyclerView.setLayoutManager(new SnappingLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            // Removes the spacing decoration that the landscape branch added, assuming it is at
            // index 0.
            if (mRecyclerView.getItemDecorationCount() > 0)
                mRecyclerView.removeItemDecorationAt(0);
        }
        _previous_orientation = orientation;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Stops the adapter's timer so it does not keep firing after the fragment is gone.
        if (mContactsAdapter != null)
            mContactsAdapter.blink_timer.cancel();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshList();
    }

    public void refreshList()
    {
        MainActivity activity = (MainActivity) getActivity();
        // Returns only when an activity exists and reports that initialization is not yet done.
        if(activity != null && !activity.isInitializationDone())
            return;
        if(ChatSDK.a() == null)
            return;
        // The adapter is created once with an empty list; later refreshes reuse it, so updateOrAdd
        // merges threads instead of duplicating them.
        if (mContactsAdapter == null) {
            progressBar = root.findViewById(R.id.pbar);
            mContactsAdapter = new ContactsCardAdapter(new ArrayList<>(), getActivity());
            mContactsAdapter.setOnItemClickListener((view, thread, position) -> { Timber.i("User clicked"); });
        }

        if(ChatSDK.auth().isAuthenticatedThisSession() && ChatUtils.hasRole())
        {
            if(ChatUtils.isDoctorRole())
            {
                Timber.i("refreshList: doctor role");
                fbAddClientButton.setVisibility(View.VISIBLE);
            }
            else if(ChatUtils.isPatientRole())
            {
                Timber.i("refreshList: patient role");
            }

            // setRecyclerViewLayout uses mRecyclerView, so the view must be looked up before it
            // runs.
            mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
            int orientation = getResources().getConfiguration().orientation;
            setRecyclerViewLayout(orientation);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(mContactsAdapter);
            progressBar.setVisibility(View.VISIBLE);

            // Polls at most 20 times, 100 ms apart, and stops as soon as any private thread
            // exists. After about 2 s with none, it continues with an empty list. An interrupt is
            // only printed, and the loop keeps going.
            Thread thread = new Thread(() -> {
                // wait up to about two seconds for the private threads to be loaded
                int attemptsLeft = 20;
                while (ChatSDK.thread().getThreads(ThreadType.Private).size() == 0 && attemptsLeft-- > 0) {
                    try { Thread.sleep(100); }
                    catch (InterruptedException e) { e.printStackTrace(); }
                }
                ChatSDK.currentUser().setMetaValue("last_sign_in_local", "" + System.currentTimeMillis());
                ArrayList<co.chatsdk.core.dao.Thread> threads = (ArrayList<co.chatsdk.core.dao.Thread>) ChatSDK.thread().getThreads(ThreadType.Private);
                Timber.i("refreshList: Number of threads %s", threads.size());
                // Adapter and view changes are posted to the UI thread.
                activity.runOnUiThread(() -> {
                    boolean isDoc = ChatUtils.isDoctorRole();
                    int counter = 0 ;
                    for (co.chatsdk.core.dao.Thread t : threads) {
                        mContactsAdapter.updateOrAdd(t);
                        // Counts threads whose other user is a patient whose parent_id matches the
                        // current user ID, ignoring case.
                        if(isDoc && ChatUtils.isPatientRole(t.otherUser()) && ChatSDK.currentUserID().equalsIgnoreCase(t.otherUser().metaStringForKey("parent_id")))
                            counter++;
                        // For a patient, each thread without an expiration_date gets one seven
                        // calendar days from now, in epoch milliseconds, and is pushed to the
                        // backend.
                        if(ChatUtils.isPatientRole()) {
                            ThreadMetaValue expiration_date = t.metaValueForKey("expiration_date");
                            if(expiration_date == null || StringUtils.isEmpty(expiration_date.getValue()) ) {
                                //no expiration date for chat
                                Calendar c = Calendar.getInstance();
                                c.add(Calendar.DAY_OF_YEAR, 7);//7days expiration
                                t.setMetaValue("expiration_date", "" + c.getTimeInMillis());
                                ChatSDK.thread().pushThreadMeta(t).subscribe();
                            }
                        }
                    }
                    // Only raises the used count: with 2 codes used and 5 own patients, 3 are
                    // consumed; with 6 already used, nothing changes.
                    if(ChatUtils.getDocCodesUsed() < counter)
                        ChatUtils.consumeDoctorCode(counter-ChatUtils.getDocCodesUsed()); //bring used doctor codes up to the number of own patients
                    progressBar.setVisibility(View.GONE);
                    // Until this is set, threadRemoved and threadUpdated ignore incoming events.
                    adapter_inited = true;
                });
            }, "Init contacts thread");
            thread.start();
        }
        else
        {
            Timber.i("refreshList: no role or not authentificated");
        }
    }

    public void threadRemoved(co.chatsdk.core.dao.Thread thr)
    {
        if(!adapter_inited)
            return;
        // Skips work when the fragment is not attached or the adapter has not been built yet.
        if(!isAdded() || mContactsAdapter == null)
            return;
        mContactsAdapter.removeItemData(thr);
    }

    public void threadUpdated(co.chatsdk.core.dao.Thread thr)
    {
        if(!adapter_inited)
            return;
        if(!isAdded() || mContactsAdapter == null)
            return;
        mContactsAdapter.updateOrAdd(thr);
    }
}
