/*
 * Main screen that drives app start-up and then hosts the bottom-navigation UI. onCreate hides the
 * action bar and bottom bar and checks calendar permissions. Start-up then goes through
 * initializationStep2 (Firebase sign-in if nobody is signed in) and initializationStep3 (chat SDK
 * set-up on a background thread). authenticateWithCachedToken then marks init_done, asks for a
 * Google account once, schedules background work, and routes chat thread events to the contacts
 * list. Users without a role pick one in a dialog and enter an access code that links them to
 * another user, after which initUIByRole reveals the navigation. Subscriptions share
 * disposableList, which onDestroy disposes.
 */
package com.ralvivo.kidneystone;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import co.chatsdk.core.dao.User;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.core.types.ConnectionType;
import co.chatsdk.core.utils.ActivityResult;
import co.chatsdk.core.utils.ActivityResultPushSubjectHolder;
import co.chatsdk.core.utils.DisposableList;
import co.chatsdk.ui.utils.ToastHelper;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ralvivo.kidneystone.ui.clients.ContactsListFragment;
import com.ralvivo.kidneystone.util.Billing;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.CheckLastMessageWorker;
import com.ralvivo.kidneystone.util.DialogHelper;
import com.ralvivo.kidneystone.util.TaskWorker;
import com.ralvivo.kidneystone.util.Tools;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity  {
        /**
         * Role values compared with the role string returned by the choose-role dialog in
         * updateContactsList; the doctor and patient branches there key off these exact strings.
         */
        public static final String TAG = "KIDNEY_STONE";
        public static final String ROLE_DOCTOR = "doctor";
        public static final String ROLE_NURSE = "nurse";
        public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_PATIENT = "patient";
    /**
     * Metadata keys stored on chat users and threads; updateContactsList writes role, parent_id,
     * doc_codes and the thread expiration date, and reads doctor_access_code_time from the matched
     * user.
     */
    public static final String META_KEY_ROLE = "role";
    public static final String META_KEY_DOCTOR_LICENSES = "doc_codes";
    public static final String META_KEY_DOCTOR_LICENSES_USED = "doc_codes_used";
    public static final String META_KEY_GOOGLE_ACCOUNT = "google_account";
    public static final String META_KEY_PATIENT_EXPIRATION_DATE = "expiration_date";
    public static final String META_KEY_GOOGLE_CALENDAR_EVENT_ID = "google_calendar_event_id";
    public static final String META_KEY_THREAD_PRIVATE_NOTE = "private_note";
    public static final String META_KEY_THREAD_PUBLIC_NOTE = "public_note";
    public static final String META_KEY_PARENT_ID = "parent_id";
    public static final String META_KEY_REFERER_CODE = "referrer-access-code";
    public static final String META_KEY_DOCTOR_CODE = "doctor_access_code";
    public static final String META_KEY_WORK_PHONE = "work_phone";
    public static final String META_KEY_LAST_SIGN_IN = "last_sign_in_local";
    public static final String META_KEY_DOCTOR_CODE_TIME = "doctor_access_code_time";
    public static final String META_KEY_DESCRIPTION = "user_description";
    /**
     * Request code of the Google account picker; onActivityResult stores the chosen account only
     * when this code arrives with RESULT_OK.
     */
    public static final int REQUEST_CODE_EMAIL = 3003;
    /**
     * Holds every subscription this activity registers (thread events, background task sync);
     * onDestroy disposes them all at once, and getDisposableList lets other classes add to the
     * same list.
     */
    public DisposableList disposableList = new DisposableList();
    public NavController mNavController;
    public static final String SHARED_KEY_AUTO_ANALISYS = "analisys_auto_list";
    public static final String SHARED_KEY_AUTO_PILS = "pills_auto_list";
    public static final String SHARED_KEY_AUTO_POOLS = "pools_auto_list";
    public static final String SHARED_KEY_AUTO_STUDIES = "sudies_auto_list";

    /**
     * Guard so initWorkManager cancels and re-enqueues work at most once per activity instance,
     * even though both the authentication callback and the account-picker result call it.
     */
    public boolean work_init_done;

    /**
     * Becomes true only after chat authentication succeeds; isInitializationDone exposes it.
     */
    public boolean init_done;

    /**
     * Hidden in onCreate and made visible only by initUIByRole once the user's role is known.
     */
    public BottomNavigationView mBottomNavigationView;

    /**
     * Returns the static instance assigned in each onCreate; it is null until the first
     * MainActivity has been created, and a later onCreate replaces it.
     */
    public static Billing getBilling() {
        return billing;
    }

    public static Billing billing;

    public static final int RC_SIGN_IN = 9991;
    public boolean mSignInProcessBegin;

    /**
     * Both entries must be granted before start-up continues; verifyPermissions and
     * onRequestPermissionsResult check each one separately.
     */
    public static String[] PERMISSIONS = {
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.WRITE_CALENDAR,
    };
    public static final int REQUEST_CALENDAR_PERMISSIONS = 3002;
    /**
     * Tag placed on both periodic requests in initWorkManager and used there to query for already
     * scheduled work.
     */
    public static final String SYNC_WORKER_TAG = "doctor_task_sync_worker";

    /**
     * Reveals the main UI once a role exists. The title is set only for doctor or patient roles,
     * but the bottom-bar label falls back to "my doctors" for any role that is not doctor, because
     * that ternary tests only the doctor role.
     */
    final void initUIByRole(ContactsListFragment contactsList){
        if (ChatUtils.isDoctorRole())
            getSupportActionBar().setTitle(R.string.tittle_my_patients);
        else if (ChatUtils.isPatientRole())
            getSupportActionBar().setTitle(R.string.tittle_my_doctors);
        getSupportActionBar().show();
        mBottomNavigationView.setVisibility(View.VISIBLE);
        mBottomNavigationView.getMenu().findItem(R.id.navigation_clients)
                .setTitle(ChatUtils.isDoctorRole() ? R.string.tittle_my_patients : R.string.tittle_my_doctors);
        mBottomNavigationView.invalidate();
        contactsList.refreshList();
    }

    /**
     * Returns true only when both calendar permissions are already granted; otherwise it fires the
     * permission request and returns false, and the answer arrives in onRequestPermissionsResult
     * under REQUEST_CALENDAR_PERMISSIONS, so callers must stop on false.
     */
    public static boolean verifyPermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
        ) {
            return true;
        }
        else {
            ActivityCompat.requestPermissions(activity,PERMISSIONS, REQUEST_CALENDAR_PERMISSIONS);
            return false;
        }
    }
    @SuppressLint("CheckResult")
    public void authenticateWithCachedToken() {
        // Runs on the thread started by initializationStep3; with no Firebase user there is
        // nothing to authenticate with, so sign-in is started again instead.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            startAuthenticationActivity();
            Timber.d("User not logged into Firebase, call authorization activity");
            return;
        }
        // Results are observed on the main thread, so the fragment lookups, dialogs and account
        // picker below run on the UI thread.
        ChatSDK.auth().authenticate().observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {}).subscribe(() -> {
                    Timber.v("ChatSDK.auth().authenticate() done");
                    init_done = true;
                    // Can open the choose-role dialog if the user has no role yet, so it follows
                    // setting init_done.
                    updateContactsList();
                    // The account picker is restricted to the "com.google" account type; its
                    // result returns as REQUEST_CODE_EMAIL, which stores the name and calls
                    // initWorkManager. Once the name is stored, later authentications skip the
                    // picker and start work directly.
                    if (StringUtils.isEmpty(ChatSDK.currentUser().metaStringForKey(META_KEY_GOOGLE_ACCOUNT))) {
                        try {
                            final Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                                    new String[]{"com.google"}, false, null, null, null, null);
                            startActivityForResult(intent, REQUEST_CODE_EMAIL);
                        } catch (final ActivityNotFoundException anfe) {
                            Timber.e(anfe);
                        }
                    } else
                        initWorkManager();
                // The nav host's child fragment manager holds the current destination, so
                // contactsList is set only when the screen showing at this moment is a
                // ContactsListFragment; it is captured once, and events are dropped if it was
                // null.
                Fragment fragment = getSupportFragmentManager()
                        .findFragmentById(R.id.nav_host_fragment);
                ContactsListFragment contactsList = null;
                if (fragment != null && fragment.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof ContactsListFragment)
                   contactsList = (ContactsListFragment) (fragment
                            .getChildFragmentManager().findFragmentById(R.id.nav_host_fragment));
                final ContactsListFragment finalContactsList = contactsList;
                // Added to disposableList so onDestroy ends the subscription. Added and updated
                // threads go to threadUpdated, removed threads to threadRemoved, and every other
                // event type is only logged.
                disposableList.add(ChatSDK.events().sourceOnMain().subscribe(event -> {
                    if (event.type != null) {
                        Timber.d("Network event: %s", event.type.name());
                        switch (event.type) {
                            case ThreadAdded:
                            case ThreadDetailsUpdated:
                            case ThreadMetaUpdated:
                                if (finalContactsList != null)
                                    finalContactsList.threadUpdated(event.thread);
                                break;
                            case ThreadRemoved:
                                if (finalContactsList != null)
                                    finalContactsList.threadRemoved(event.thread);
                                break;
                        }
                    }
                }));
            }, t -> {
                Timber.e(t, "ChatSDK.auth().authenticate() failed");
                // For a DatabaseException whose message contains "Permission", the Firebase
                // profile (name, email, photo if any) is copied onto the chat user, which is
                // updated and pushed before the activity finishes. Any other error is only logged,
                // and the UI stays hidden because initUIByRole is never reached.
                if (t instanceof DatabaseException && t.getMessage().contains("Permission")) {
                    User user = ChatSDK.currentUser();
                    final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    user.setName(firebaseUser.getDisplayName());
                    user.setEmail(firebaseUser.getEmail());
                    if(firebaseUser.getPhotoUrl() != null)
                        user.setAvatarURL(firebaseUser.getPhotoUrl().toString());
                    user.update();
                    ChatUtils.forcePush();
                    finish();
                }
                Timber.i("fail chat login: %s", t.getLocalizedMessage());
            });
    }

    /**
     * Runs once per instance because of work_init_done. It cancels all of the app's work and
     * prunes finished records, then queries the sync tag. When the query is empty it schedules the
     * periodic workers. When tagged work is still reported, patients run a one-off task sync
     * instead of scheduling.
     */
    private void initWorkManager() {
        if(work_init_done)
            return;
        work_init_done = true;
        WorkManager.getInstance(this).cancelAllWork();
        WorkManager.getInstance(this).pruneWork().getResult();
        // get() blocks until the query resolves; its interruption or execution exceptions are
        // caught below and only logged.
        final ListenableFuture<List<WorkInfo>> workInfosByTag = WorkManager.getInstance(this).getWorkInfosByTag(SYNC_WORKER_TAG);
        try {
            if (workInfosByTag.get() == null || workInfosByTag.get().size() == 0) {
                // Both periodic workers run only while a network connection is available.
                Constraints constraints =
                        new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                if (ChatUtils.isPatientRole()) {
                    // Only patients get the task worker, every 30 minutes.
                    final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(TaskWorker.class, 30, TimeUnit.MINUTES)
                            .setConstraints(constraints)
                            .addTag(SYNC_WORKER_TAG)
                            .build();
                    WorkManager.getInstance(this).enqueue(request);
                }
                // Every role gets this worker: the period is 15 minutes, which is WorkManager's
                // minimum periodic interval, and the first run waits 10 minutes.
                final PeriodicWorkRequest overdue_request = new PeriodicWorkRequest.Builder(CheckLastMessageWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .addTag(SYNC_WORKER_TAG)
                        .setInitialDelay(10, TimeUnit.MINUTES)
                        .build();
                WorkManager.getInstance(this).enqueue(overdue_request);
          }
            else if (ChatUtils.isPatientRole())
                 disposableList.add(ChatUtils.syncTasksInBackground(MainActivity.this, disposableList).subscribe(() -> {
                        Timber.v("Sync at start success");
                    }, Timber::e));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three outcomes: the sign-in result, a successful account pick, and everything else. A
        // cancelled account picker falls through to the last branch, so no account is stored and
        // the picker appears again after the next authentication.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
        if (resultCode == Activity.RESULT_OK) {
            // Sign-in succeeded, set up the UI
            Timber.i("Sign in success");
            initializationStep3();
        } else {
            // Sign-in failed, ask whether to retry
            DialogHelper.showAlertYesNoDialog(this, getResources().getString(R.string.info),
                    getResources().getString(R.string.login_required), (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    startAuthenticationActivity();
                else
                    finish();
            });
        }
    }
    else if (requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_OK) {
            // A null account name is ignored, which leaves work scheduling to the next time the
            // account is picked.
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName != null) {
            final User currentUser = ChatSDK.currentUser();
            currentUser.setMetaValue(META_KEY_GOOGLE_ACCOUNT, accountName);
            ChatUtils.forcePush();
            initWorkManager();
        }
    }
    else
        ActivityResultPushSubjectHolder.shared().onNext(new ActivityResult(requestCode, resultCode, data));
    }

    /**
     * Launches FirebaseUI sign-in with email and phone providers and Smart Lock; its result comes
     * back to onActivityResult as RC_SIGN_IN and continues at initializationStep3.
     */
    public void startAuthenticationActivity() {
        Timber.i("Begin firebase signin process");
        final List<AuthUI.IdpConfig> providers = new ArrayList<>();
        providers.add(new AuthUI.IdpConfig.EmailBuilder().build());
        providers.add(new AuthUI.IdpConfig.PhoneBuilder().build());
        final AuthUI.SignInIntentBuilder signInIntentBuilder = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setIsSmartLockEnabled(true);
        signInIntentBuilder.setLogo(R.drawable.kidney512);
        // Create and launch sign-in intent
        startActivityForResult(
                signInIntentBuilder.build(),
                RC_SIGN_IN);
    }

    public void onAddClientFABClick(View view) {
        DialogHelper.showAddContactDialog(this, ChatSDK.currentUser() ,null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window created there.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Window features must be requested before setContentView adds content, so the
                // transition setup comes first.
                getWindow().requestFeature(android.view.Window.FEATURE_ACTIVITY_TRANSITIONS); //Allow transitions on this screen
                getWindow().setEnterTransition(new Fade()); //Set the fade effect
                getWindow().setExitTransition(new Fade());
            }
        setContentView(R.layout.activity_kidney_clients);
        mBottomNavigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_clients, R.id.navigation_profile, R.id.navigation_schedule)
                .build();
        // The three top-level destinations show no up arrow; the same controller drives both the
        // action bar and the bottom bar.
        mNavController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, mNavController, appBarConfiguration);
        NavigationUI.setupWithNavController(mBottomNavigationView, mNavController);
        mNavController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            if (destination.getId() == R.id.navigation_clients) {
                System.out.println();
            }
        });
        // A new Billing is built on each creation and published through the static field read by
        // getBilling.
        final Billing billing1 = new Billing(MainActivity.this);
        billing = billing1;
            final ActionBar supportActionBar = getSupportActionBar();
            // The action bar and bottom bar stay hidden until initUIByRole runs after the role is
            // known.
            supportActionBar.hide();
        mBottomNavigationView.setVisibility(View.GONE);

        // Timber is planted before the first log call that follows.
        Tools.timberPlant();

        Timber.v("verifyPermissions");
        // When permissions are missing, start-up pauses here and resumes from
        // onRequestPermissionsResult.
        if (verifyPermissions(this)) {
            initializationStep2();
        }
    }

    /**
     * Chooses sign-in for a missing Firebase user; otherwise it goes straight to chat set-up.
     */
    private void initializationStep2() {
        Timber.v("initializationStep2");
        if (FirebaseAuth.getInstance().getCurrentUser() == null)
            startAuthenticationActivity();
        else
            initializationStep3();
    }

    /**
     * Chat SDK initialization runs first on a separate thread because goOnline and
     * authenticateWithCachedToken both go through ChatSDK afterwards.
     */
    private void initializationStep3() {
        Timber.v("initializationStep3");
       new Thread( () -> {
           ChatUtils.initChatSDK(MainActivity.this);
           ChatSDK.core().goOnline();
           initAlertReminder();
           authenticateWithCachedToken();
       }, "Chat SDK initialization thread").start();
    }

    public DisposableList getDisposableList() {
        return disposableList;
    }

    public boolean isInitializationDone() {
        return init_done;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every subscription before going offline; going offline is skipped when
        // ChatSDK.a() returns null.
        disposableList.dispose();
        if (ChatSDK.a() != null)
            ChatSDK.core().goOffline();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_CALENDAR_PERMISSIONS)
        {
            // Re-reads both permissions instead of grantResults. On denial only a toast is shown
            // and start-up stays paused, since nothing here asks again.
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                Timber.d("Calendar and accounts permissions granted");
                initializationStep2();
            } else {
                ToastHelper.show(getApplicationContext(), getResources().getString(
                        R.string.permission_accept_required));
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void updateContactsList() {
        // Acts only while the visible destination is a ContactsListFragment; on any other screen
        // it returns without doing anything.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        ContactsListFragment contactsListFragment = null;
        if (fragment != null) {
            Fragment childFragment = fragment.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
            if (childFragment instanceof ContactsListFragment) {
                contactsListFragment = (ContactsListFragment) childFragment;
            }
        }
        final ContactsListFragment contactsListFragmentFinal = contactsListFragment;
        if (contactsListFragmentFinal == null)
            return;
        // No stored role: the dialog returns an access code (first argument) and the chosen role;
        // either being null closes the activity.
        if (!ChatUtils.hasRole())
            DialogHelper.showChooseRoleDialog(this, ChatSDK.currentUser(), (dialog, role) -> {
            if (dialog == null || role == null) {
                finish();
                return;
            }
            final String accessCode = dialog;
            final String roleTmp = role;
            ArrayList<User> list = new ArrayList<>();
            if (ROLE_PATIENT.equals(roleTmp)) {
                // Patient path: every user matching the code other than the current user is
                // collected, and only the first match is used on completion; a lookup error
                // reopens the dialog through updateContactsList.
                ChatUtils.findUserByCode(accessCode).observeOn(AndroidSchedulers.mainThread())
                       .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull User user) {
                        if (!user.isMe()) {
                            list.add(user);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Timber.e(e);
                        updateContactsList();
                    }

                    @Override
                    public void onComplete() {
                        // A match also requires the code not to be "999999"; otherwise the code is
                        // treated as not found.
                        if(list.size() > 0 && !"999999".equals(accessCode)) {
                            final User user = list.get(0);
                            long code_time = ChatUtils.getMetaValueLong(user, META_KEY_DOCTOR_CODE_TIME);
                            // The doctor's code expires one hour (60 * 60 * 1000 = 3,600,000 ms)
                            // after it was stamped, and a missing stamp (0) counts as expired. For
                            // example, a code stamped at 10:00 and used at 11:05 is 3,900,000 ms
                            // old, so it is rejected and the dialog reopens after OK.
                            if(code_time == 0 || (System.currentTimeMillis() - code_time) > (60 * 60 * 1000)) {
                                DialogHelper.showAlertOKDialog(MainActivity.this, getString(R.string.info),
                                    getString(R.string.code_expired), (d, which) -> updateContactsList());
                                return;
                            }
                            // Only a new contact gets a thread. The flow adds the contact, creates
                            // the thread, sends the contact card (when that module exists) and an
                            // "activate:" message with the code, then opens the chat.
                            if (!ChatSDK.contact().exists(user)) {
                                ChatSDK.contact().addContact(user, ConnectionType.Contact).observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(() -> {
                                            // Create a thread
                                            ChatSDK.thread().createThread("", user, ChatSDK.currentUser()).observeOn(AndroidSchedulers.mainThread())
                                                    .doFinally(() -> {
                                                    }).subscribe(thread -> {
                                                // Send contact
                                                if(ChatSDK.contactMessage() != null)
                                                    ChatSDK.contactMessage().sendMessageWithContact(user, thread);
                                                // Send activation code
                                                ChatSDK.thread().sendMessageWithText("activate:"+accessCode, thread);
                                                // Set initial expiration date
                                                final Calendar calendar = Calendar.getInstance();
                                                // The initial expiration is seven days from now,
                                                // stored as a millisecond string on the thread; for
                                                // example, a link made on day 100 of the year
                                                // expires on day 107.
                                                calendar.add(Calendar.DAY_OF_YEAR, 7);
                                                thread.setMetaValue(META_KEY_PATIENT_EXPIRATION_DATE, calendar.getTimeInMillis()+"");
                                                ChatSDK.thread().pushThreadMeta(thread).subscribe(() -> Timber.v("Update thread meta, done"), Timber::e);
                                                ChatSDK.ui().startChatActivityForID(getApplicationContext(), thread.getEntityID());
                                            }, e -> {
                                                Timber.e(e);
                                                ToastHelper.show(getApplicationContext(), e.getLocalizedMessage());
                                            });
                                        }, ChatSDK::logError);
                            }
                            // Role and parent id are set whether or not the contact already
                            // existed, and before the asynchronous contact creation above
                            // finishes; parent_id records the matched user.
                            ChatSDK.currentUser().setMetaValue(META_KEY_ROLE, roleTmp);
                            ChatSDK.currentUser().setMetaValue(META_KEY_PARENT_ID, user.getEntityID());
                            final FirebaseStorage storage = FirebaseStorage
                                    .getInstance();
                            StorageReference storageRef = storage.getReference();
// Create a reference to the image
                            StorageReference imageRef = storageRef.child("files/patient.png");
                            // The avatar uses the download URL of the stored patient image, and a
                            // fixed URL is used if that lookup fails; either way the user is
                            // pushed.
                            imageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    ChatSDK.currentUser().setAvatarURL(uri.toString());
                                    ChatUtils.forcePush();
                                }
                            }).addOnFailureListener(e -> {
                                ChatSDK.currentUser().setAvatarURL("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET.appspot.com/o/files" +
                                        "%2Fpatient.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");
                                ChatUtils.forcePush();
                            });
                            initUIByRole(contactsListFragmentFinal);
                        } else {
                            Tools.toast(MainActivity.this.getResources().getString(R.string.code_not_found),
                                    MainActivity.this, R.color.red_500);

                            // No match: after the red toast, the dialog reopens one second later;
                            // the Handler uses the main looper, since this callback is observed on
                            // the main thread.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    MainActivity.this.updateContactsList();
                                }
                            }, 1000L);
                        }
                    }
                });
           }
            else if (ROLE_DOCTOR.equals(roleTmp)) {
                // Doctor path: same lookup, but with no code exclusion or one-hour expiry check,
                // and no thread expiration or parent id.
                ChatUtils.findUserByCode(accessCode).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<User>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                            }

                            @Override
                            public void onNext(@NonNull User user) {
                                if (!user.isMe()) {
                                    list.add(user);
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                Timber.e(e);
                                updateContactsList();
                            }

                            @Override
                            public void onComplete() {
                                if(list.size() > 0) {
                                    final User user = list.get(0);
                                    if (!ChatSDK.contact().exists(user)) {
                                        ChatSDK.contact().addContact(user, ConnectionType.Contact).observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(() -> {
                                                    // Create a thread
                                                    ChatSDK.thread().createThread("", user, ChatSDK.currentUser()).observeOn(AndroidSchedulers.mainThread())
                                                            .doFinally(() -> {
                                                            }).subscribe(thread -> {
                                                        // Send contact
                                                        ChatSDK.contactMessage().sendMessageWithContact(user, thread);
                                                        // Open the chat
                                                        ChatSDK.ui().startChatActivityForID(getApplicationContext(), thread.getEntityID());
                                                    }, e ->{
                                                        Timber.e(e);
                                                    });
                                                }, ChatSDK::logError);
                                    }
                                    ChatSDK.currentUser().setMetaValue(META_KEY_ROLE, roleTmp);
                                    // Records doc_codes as "1" for the new doctor.
                                    ChatSDK.currentUser().setMetaValue(META_KEY_DOCTOR_LICENSES, "1");
                                    final FirebaseStorage storage = FirebaseStorage
                                            .getInstance();
                                    StorageReference storageRef = storage.getReference();
// Create a reference to the image
                                    StorageReference imageRef = storageRef.child("files/medic.png");
                                    imageRef.getDownloadUrl().addOnSuccessListener(uri -> {
                                        ChatSDK.currentUser().setAvatarURL(uri.toString());
                                        ChatUtils.forcePush();
                                    }).addOnFailureListener(e -> {
                                        ChatSDK.currentUser().setAvatarURL("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET.appspot.com/o/files" +
                                                "%2Fmedic.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");
                                        ChatUtils.forcePush();
                                    });
                                    // Admin contacts are added, then the UI is revealed and a
                                    // success toast is shown.
                                    ChatUtils.addAdminContacts(MainActivity.this);
                                    initUIByRole(contactsListFragmentFinal);
                                    Tools.toast(MainActivity.this.getResources().getString(R.string.create_user_success),
                                            MainActivity.this, R.color.green_500);
                                } else {
                                    Tools.toast(MainActivity.this.getResources().getString(R.string.code_not_found),
                                            MainActivity.this, R.color.red_500);
                                    Handler handler = new Handler();
                                    handler.postDelayed(() -> {
                                        MainActivity.this.updateContactsList();
                                    }, 1000L);
                                }

                            }
                        });
            }
        });
        else
            initUIByRole(contactsListFragmentFinal);
    }

    private void initAlertReminder() {

    }
}
