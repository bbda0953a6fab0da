/*
 * Checks the clients tab under Robolectric: which thread cards it shows, what each card holds, and
 * how it reacts to server changes and to leaving the screen. Setup signs in a doctor whose
 * description and work phone are set. patientThread then signs out, creates a patient with a
 * thread to the doctor and stays signed in, so later steps act as the last patient until another
 * user signs in. The card helper lays out the recycler and finds a card by its name text, while
 * bind drives the adapter directly and waits for the avatar. Server changes are written through
 * Firebase references and awaited with waitUntil.
 */
package com.ralvivo.kidneystone.ui.clients;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.interfaces.ThreadType;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.firebase.FirebasePaths;
import co.chatsdk.ui.manager.BaseInterfaceAdapter;

import com.ralvivo.kidneystone.ClientChatActivity;
import com.ralvivo.kidneystone.MainActivity;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.TestHost;
import com.ralvivo.kidneystone.data.DoctorTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The clients tab: one card per private thread, kept up to date from the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsListTest {
    /**
     * One day in milliseconds, used to put expirations a day ahead of or behind now.
     */
    private static final long DAY = 24 * 3600_000L;
    private String doctor;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        doctor = TestHost.chatUser("doctor@mail.example", MainActivity.ROLE_DOCTOR);
        TestHost.setMeta(MainActivity.META_KEY_GOOGLE_ACCOUNT, "doctor@gmail.example",
                MainActivity.META_KEY_DESCRIPTION, "Уролог", MainActivity.META_KEY_WORK_PHONE, "+7 495 000");
    }

    @After
    public void tearDown() throws Exception {
        TestHost.closeScreens();
    }

    @Test
    public void doctorSeesCardsOpensChatAndFollowsServer() throws Exception {
        // An expiration a day ahead keeps this card's license valid; the second patient's, a day
        // behind, makes the expired label show.
        Thread anna = patientThread("anna@mail.example", "Камни в почках", System.currentTimeMillis() + DAY);
        anna.setMetaValue(MainActivity.META_KEY_THREAD_PUBLIC_NOTE, "Пить больше воды");
        ChatSDK.thread().pushThreadMeta(anna).blockingAwait();
        // Pushes one task onto the first thread, so its card gets exactly one task row; that count
        // is checked again after rebinding below.
        TestHost.await(DoctorTask.createOrUpdateSimpleTask(null, "Анализ мочи", "утром", System.currentTimeMillis(), 30)
                .push(anna));
        // patientThread stays signed in, so the current user here is still the first patient.
        String annaId = ChatSDK.currentUserID();
        patientThread("boris@mail.example", "", System.currentTimeMillis() - DAY);
        // A third patient with no thread: the doctor's list still holds only the two threads.
        String olga = TestHost.chatUser("olga@mail.example", MainActivity.ROLE_PATIENT);
        TestHost.signOut();
        // Read after sign-out; the card's last-online line must show this value formatted as day,
        // month, year and time.
        long annaOnline = (Long) TestHost.serverValue("users/" + annaId + "/lastOnline");

        TestHost.signIn("doctor@mail.example");
        MainActivity main = TestHost.startMain();
        ContactsListFragment list = TestHost.contactsList(main);
        // Two cards for the two private threads; the card helper looks each one up by the name it
        // shows.
        assertEquals(2, list.mContactsAdapter.getItemCount());
        View card = card(list, "anna");
        assertEquals("Камни в почках", text(card, R.id.contact_active_date));
        String description = text(card, R.id.contact_description);
        assertTrue(description, description.startsWith("Пить больше воды"));
        assertTrue(description, description.contains(main.getString(R.string.recomendations)));
        assertEquals("Анализ мочи", text(((LinearLayout) card.findViewById(R.id.lyt_tasks)).getChildAt(0), R.id.task_name));
        assertEquals(main.getString(R.string.last_online, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(annaOnline))),
                text(card, R.id.contact_last_online));
        assertEquals(View.GONE, card.findViewById(R.id.txt_license_expired).getVisibility());
        assertEquals(View.VISIBLE, card(list, "boris").findViewById(R.id.txt_license_expired).getVisibility());

        // Tapping the card root must start the client chat screen with this thread's entity id.
        card.findViewById(R.id.contact_card_view_root).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ClientChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(anna.getEntityID(), chat.getStringExtra(BaseInterfaceAdapter.THREAD_ENTITY_ID));

        // Olga's phone opens a thread with the doctor, then it is deleted: the list is told of a
        // row inserted at the end, then of that row removed.
        List<String> told = new ArrayList<>();
        list.mContactsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told.add("+" + start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told.add("-" + start);
            }
        });
        // One multi-path update writes the thread and both users' links to it at once, as another
        // phone would.
        String tid = FirebasePaths.firebaseRef().child("threads").push().getKey();
        Map<String, Object> thread = new HashMap<>();
        thread.put("threads/" + tid + "/type", ThreadType.Private1to1);
        thread.put("threads/" + tid + "/creator", olga);
        thread.put("threads/" + tid + "/users/" + olga, true);
        thread.put("threads/" + tid + "/users/" + doctor, true);
        thread.put("users/" + olga + "/threads/" + tid, true);
        thread.put("users/" + doctor + "/threads/" + tid, true);
        FirebasePaths.firebaseRef().updateChildren(thread);
        // The new card joins at index 2, after the two existing cards, so the observer records +2.
        TestHost.waitUntil(() -> list.mContactsAdapter.getItemCount() == 3 && card(list, "olga") != null);

        // Setting every path to null deletes the same entries in one update, and the row leaves
        // from index 2 again.
        thread.replaceAll((key, value) -> null);
        FirebasePaths.firebaseRef().updateChildren(thread);
        TestHost.waitUntil(() -> list.mContactsAdapter.getItemCount() == 2);
        assertNull(card(list, "olga"));
        assertEquals("[+2, -2]", told.toString());

        // Notes changed on another phone rebind Anna's card: its task rows are not added again.
        for (String note : new String[]{"Пить два литра воды", "Пить три литра воды"}) {
            // Each note is set straight on the thread's server meta; once the card shows it, one
            // second of main-looper time lets delayed work run before the task rows are counted.
            FirebasePaths.threadRef(anna.getEntityID()).child("meta").child(MainActivity.META_KEY_THREAD_PUBLIC_NOTE).setValue(note);
            TestHost.waitUntil(() -> text(card(list, "anna"), R.id.contact_description).startsWith(note));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Still one row: rebinding the card must not add the thread's task to the row layout a
            // second time.
            assertEquals(1, ((LinearLayout) card(list, "anna").findViewById(R.id.lyt_tasks)).getChildCount());
        }
    }

    @Test
    public void patientSeesWorkPhoneAndGetsExpiration() throws Exception {
        // Expiration 0 leaves it unset, and the patient stays signed in, so this test sees the
        // doctor's card from the patient's side.
        patientThread("anna@mail.example", "", 0);

        MainActivity main = TestHost.startMain();
        ContactsListFragment list = TestHost.contactsList(main);
        View card = card(list, "doctor");
        // For a patient, the card's second line joins the doctor's description, the work phone
        // label and the number.
        assertEquals("Уролог. " + main.getString(R.string.work_phone) + " +7 495 000", text(card, R.id.contact_active_date));
        assertEquals(View.GONE, card.findViewById(R.id.txt_license_expired).getVisibility());
        String tid = ChatSDK.thread().getThreads(ThreadType.Private).get(0).getEntityID();
        // The expiration is written after the list opens, so waiting for it avoids reading null.
        TestHost.waitUntil(() -> TestHost.serverValue("threads/" + tid + "/meta/" + MainActivity.META_KEY_PATIENT_EXPIRATION_DATE) != null);
        long expires = Long.parseLong((String) TestHost.serverValue("threads/" + tid + "/meta/" + MainActivity.META_KEY_PATIENT_EXPIRATION_DATE));
        // With none set before, the stored expiration is now plus seven days, checked to within a
        // minute.
        assertEquals(System.currentTimeMillis() + 7 * DAY, expires, 60_000);
    }

    @Test
    public void aCardFollowsOnlyTheThreadItShows() throws Exception {
        String anna = patientThread("anna@mail.example", "", 0).getEntityID();
        // Each patient gets an avatar of a different shape, the first wider than tall and the
        // second taller than wide, so the shown image tells whose avatar loaded.
        TestHost.setMeta("avatarURL", png(12, 7));
        // Sent by the first patient, this message is unread for the doctor, which makes that
        // thread's card blink.
        ChatSDK.thread().sendMessageWithText("Здравствуйте", ChatSDK.db().fetchThreadWithEntityID(anna));
        String boris = patientThread("boris@mail.example", "", 0).getEntityID();
        TestHost.setMeta("avatarURL", png(7, 12));
        TestHost.switchTo("doctor");
        MainActivity main = TestHost.startMain();
        ContactsListFragment list = TestHost.contactsList(main);
        ContactsCardAdapter adapter = list.mContactsAdapter;
        // The holder is made apart from the recycler, so only the test decides which thread it is
        // bound to.
        ContactsCardAdapter.ThreadViewHolder card = (ContactsCardAdapter.ThreadViewHolder)
                adapter.createViewHolder(list.mRecyclerView, ContactsCardAdapter.TYPE_USER);

        // Anna's message is unread: bound again and again, her card blinks once; read, it stops.
        for (int i = 0; i < 2; i++)
            bind(adapter, card, anna);
        // Binding the same unread thread twice must not add the card to the blink list twice.
        assertEquals(1, Collections.frequency(adapter.mBlinkList, card));
        ChatSDK.db().fetchThreadWithEntityID(anna).lastMessage().setRead(true);
        bind(adapter, card, anna);
        assertFalse(adapter.mBlinkList.contains(card));

        // Reused for Boris, the card does not blink for Anna's new message.
        bind(adapter, card, boris);
        // Once the card is reused for the second thread, a message in the first thread must not
        // make it blink; idling runs the updates that message causes.
        ChatSDK.thread().sendMessageWithText("Как самочувствие?", ChatSDK.db().fetchThreadWithEntityID(anna));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.mBlinkList.contains(card));

        // Anna's new, larger avatar, still loading when the card is reused for Boris, does not
        // replace his once it has loaded (for another card).
        ChatSDK.db().fetchThreadWithEntityID(anna).otherUser().setAvatarURL(png(300, 150));
        // Binds to the first thread, now with a 300 by 150 avatar, without waiting, so that load
        // is still running when the card is rebound to the second thread.
        adapter.bindViewHolder(card, adapter.itemList.indexOf(ChatSDK.db().fetchThreadWithEntityID(anna)));
        bind(adapter, card, boris);
        // A fresh holder bound to the first thread waits until that avatar has loaded; the reused
        // card must keep the second patient's image.
        bind(adapter, adapter.createViewHolder(list.mRecyclerView, ContactsCardAdapter.TYPE_USER), anna);
        // The first layer of the card's transition drawable is checked: taller than wide means the
        // second patient's 7 by 12 image.
        Drawable avatar = ((TransitionDrawable) card.mAvatarImage.getDrawable()).getDrawable(0);
        assertTrue(avatar.getIntrinsicWidth() < avatar.getIntrinsicHeight());
    }

    @Test
    public void leavingTheScreenWhileTheListLoads() throws Exception {
        // Crashes on other threads would not fail the test by themselves, so the default handler
        // collects them; the old handler is restored in finally.
        java.lang.Thread.UncaughtExceptionHandler handler = java.lang.Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        java.lang.Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<MainActivity> screen = TestHost.buildActivity(MainActivity.class).setup();
            TestHost.waitUntil(screen.get()::isInitializationDone);
            // The list fragment sits in the child fragment manager of the nav host fragment.
            ContactsListFragment list = (ContactsListFragment) screen.get().getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
            // Closing while the list may still be loading must raise no crash and must leave the
            // adapter's blink timer cancelled.
            screen.close();
            TestHost.closeScreens();
            assertEquals("[]", crashes.toString());
            assertTrue(shadowOf(list.mContactsAdapter.blink_timer).isCancelled());
        } finally {
            java.lang.Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** Binds the card to the thread, as the list does, and waits for its avatar. */
    private static void bind(ContactsCardAdapter adapter, ContactsCardAdapter.ViewHolder card, String tid) {
        ImageView avatar = ((ContactsCardAdapter.ThreadViewHolder) card).mAvatarImage;
        // Clearing the image first makes the wait below see only the avatar loaded by this bind.
        avatar.setImageDrawable(null);
        // The adapter position is the thread's index in the adapter's item list.
        adapter.bindViewHolder(card, adapter.itemList.indexOf(ChatSDK.db().fetchThreadWithEntityID(tid)));
        TestHost.waitUntil(() -> avatar.getDrawable() != null);
    }

    /** An image file of that size; gives its URL. */
    private static String png(int width, int height) throws Exception {
        // A temporary file, deleted when the JVM exits.
        File png = File.createTempFile("avatar", ".png");
        png.deleteOnExit();
        try (OutputStream out = new FileOutputStream(png)) {
            // An empty bitmap of the given size is written as PNG; only its width and height
            // matter to the tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file URL that the avatar loader can read.
        return Uri.fromFile(png).toString();
    }

    /** A patient of the doctor with a thread between them; expires 0 leaves the expiration unset. Stays signed in. */
    private Thread patientThread(String email, String description, long expires) throws Exception {
        // Signs out whoever is signed in, so the new patient is created and left signed in.
        TestHost.signOut();
        TestHost.chatUser(email, MainActivity.ROLE_PATIENT);
        // The parent id ties the patient to the doctor.
        TestHost.setMeta(MainActivity.META_KEY_DESCRIPTION, description, MainActivity.META_KEY_PARENT_ID, doctor,
                MainActivity.META_KEY_GOOGLE_ACCOUNT, email);
        // The thread with the doctor is created from the patient's side and awaited.
        Thread thread = ChatSDK.thread().createThread("", ChatSDK.db().user(doctor)).blockingGet();
        // A nonzero expiration is pushed to the thread's meta as a string of milliseconds.
        if (expires != 0) {
            thread.setMetaValue(MainActivity.META_KEY_PATIENT_EXPIRATION_DATE, "" + expires);
            ChatSDK.thread().pushThreadMeta(thread).blockingAwait();
        }
        return thread;
    }

    private static View card(ContactsListFragment list, String name) {
        RecyclerView view = list.mRecyclerView;
        // Measuring and laying out at 1080 by 4000 px makes the recycler create child views for
        // its items; these are matched on their name text, and null comes back if none matches.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        for (int i = 0; i < view.getChildCount(); i++)
            if (name.equals(text(view.getChildAt(i), R.id.contact_name)))
                return view.getChildAt(i);
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
