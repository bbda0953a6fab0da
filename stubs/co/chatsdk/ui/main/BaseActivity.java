// Stand-in for Chat SDK's BaseActivity (the Chat SDK is not served here).
package co.chatsdk.ui.main;

import androidx.appcompat.app.AppCompatActivity;

import co.chatsdk.core.utils.DisposableList;

/** An activity whose subscriptions in disposableList end with it. */
public class BaseActivity extends AppCompatActivity {
    public DisposableList disposableList = new DisposableList();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposableList.dispose();
    }
}
