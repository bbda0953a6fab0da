/*
 * Sets up the chat SDK with Firebase storage and push modules when the screen is created, and
 * shows a confirm dialog. Tapping the floating button opens FirebaseUI email sign-in. When that
 * result comes back under RC_SIGN_IN with RESULT_OK, authenticateWithCachedToken signs in to the
 * chat SDK. On success it installs the app's interface adapter and profile screen, removes a tab
 * and opens the chat main activity. The button is disabled while authentication runs.
 */
package com.ralvivo.kidneystone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.core.session.Configuration;
import co.chatsdk.firebase.FirebaseNetworkAdapter;
import co.chatsdk.firebase.file_storage.FirebaseFileStorageModule;
import co.chatsdk.firebase.push.FirebasePushModule;
import co.chatsdk.ui.manager.BaseInterfaceAdapter;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class OldTestActivity extends AppCompatActivity {

    public FloatingActionButton floadLoginButton;
    public static String TAG = "Kidney Stone";

    /**
     * The button stays disabled until the Completable ends. doFinally re-enables it after either
     * success or error, and a failure is only logged. Observing on the main thread lets the
     * success block touch the UI.
     */
    @SuppressLint("CheckResult")
    public void authenticateWithCachedToken () {
        floadLoginButton.setEnabled(false);

        ChatSDK.auth().authenticate()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> floadLoginButton.setEnabled(true))
                .subscribe(() -> {
                    ChatSDK.shared().setInterfaceAdapter(new KidneyChatInterfaceAdapter(OldTestActivity.this));
                    ChatSDK.ui().setProfileActivity(KidneyChatProfileActivity.class);
                    // Drops the tab at index 1 of the chat UI before the main activity starts.
                    ChatSDK.ui().removeTab(1);
                    ChatSDK.ui().startMainActivity(OldTestActivity.this);
                }, throwable -> Timber.i("fail"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A sign-in that is cancelled or fails, or any other request code, leads to nothing. Only
        // a successful RC_SIGN_IN result goes on to chat authentication.
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                authenticateWithCachedToken();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        floadLoginButton = findViewById(R.id.fab);
        floadLoginButton.setOnClickListener(v -> {
                    startAuthenticationActivity();
                });

        // Runs on every onCreate, so it appears again when the activity is recreated.
        Dialogs.showConfirmDialog(this);


        // Initialize Chat SDK
        try {
            // Builds a configuration that points the SDK at the "prod" root path.
            Configuration.Builder builder = new Configuration.Builder();
            builder.firebaseRootPath("prod");
            ChatSDK.initialize(this, builder.build(), FirebaseNetworkAdapter.class, BaseInterfaceAdapter.class);
        } catch (Exception e) {
            // A failed initialization is only logged. The module activations below still run.
            Timber.e(e, e.getLocalizedMessage());
        }

        FirebaseFileStorageModule.activate();
        FirebasePushModule.activate();
    }

    /**
     * Links the sign-in launch in startAuthenticationActivity to the check in onActivityResult.
     */
    public static final int RC_SIGN_IN = 9911;

    public void startAuthenticationActivity(){
        // Email is the only sign-in provider offered.
        List<AuthUI.IdpConfig> providers = new ArrayList<>();
        providers.add(new AuthUI.IdpConfig.EmailBuilder().build());

        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .build(),
                RC_SIGN_IN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scrolling, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything, and other items go to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
