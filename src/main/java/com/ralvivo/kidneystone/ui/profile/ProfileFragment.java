/*
 * Shows the signed-in ChatSDK user's profile and lets the user edit it, pick a Google account,
 * change the avatar and sign out. The view model's LiveData only triggers the first fill: the
 * observer ignores its value and reads every field from ChatSDK.currentUser(). The edit dialog
 * callback refreshes the same text fields after a confirmed edit. The email row starts the account
 * picker, and its result returns through onActivityResult, which stores the account in the user's
 * meta data. Changes to meta data or the avatar are sent with ChatUtils.forcePush().
 */
package com.ralvivo.kidneystone.ui.profile;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import co.chatsdk.core.dao.User;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.ui.chat.MediaSelector;
import co.chatsdk.ui.utils.ImagePickerUploader;
import co.chatsdk.ui.utils.ToastHelper;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.AccountPicker;
import com.google.firebase.auth.FirebaseAuth;
import com.ralvivo.kidneystone.MainActivity;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.util.ChatUtils;
import com.ralvivo.kidneystone.util.DialogHelper;
import com.ralvivo.kidneystone.util.Tools;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ProfileFragment extends Fragment {

    public ProfileViewModel profileViewModel;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the account-picker request is handled, and only when it succeeded; the intent
        // extras are read without a null check, so an OK result is assumed to carry data.
        if(requestCode == MainActivity.REQUEST_CODE_EMAIL && resultCode == Activity.RESULT_OK) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // equalsIgnoreCase returns false for a null stored value, so a first pick is saved,
            // while picking the same account again in any letter case skips the write and the
            // push.
            if(email != null && !email.equalsIgnoreCase(ChatSDK.currentUser().metaStringForKey("google_account"))) {
                ChatSDK.currentUser().setMetaValue("google_account", email);
                ChatUtils.forcePush();
            }
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view model is scoped to this fragment, so it lives through configuration changes of
        // the fragment.
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        View root = inflater.inflate(R.layout.fragment_aboutme, container, false);

        final TextView nameTV = root.findViewById(R.id.name);
        final TextView phoneTV = root.findViewById(R.id.phone);
        final TextView emailTV = root.findViewById(R.id.email);
        final LinearLayout lytPhones = root.findViewById(R.id.lyt_phones);
        final LinearLayout lytWorkPhone = root.findViewById(R.id.lyt_work_phone);
        final LinearLayout lytEmail = root.findViewById(R.id.lyt_email);
        final LinearLayout lytName = root.findViewById(R.id.lyt_name);
        final LinearLayout lytLocation = root.findViewById(R.id.lyt_location);
        final TextView publicPhoneTV = root.findViewById(R.id.public_phone);
        final TextView descriptionTV = root.findViewById(R.id.description);
        final TextView locationTV = root.findViewById(R.id.location);
        final ImageView avatarImageView = root.findViewById(R.id.image);
        AppCompatButton btnSignout = root.findViewById(R.id.bt_signout);
        
        // Logs out of both ChatSDK and Firebase, then recreates the activity so it is rebuilt in
        // the signed-out state.
        btnSignout.setOnClickListener((v)->{
            ChatSDK.auth().logout();
            FirebaseAuth.getInstance().signOut();
            getActivity().recreate();
        });


        // One listener is shared by the phone, name and location rows; after the positive button
        // it copies the edited values back into the text views, but the email and avatar are left
        // as they were.
        View.OnClickListener showEdit = (v) ->{
            DialogHelper.showEditProfileDialog(getContext(), (dialog, which) -> {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    Timber.d("Edit profile success");
                    nameTV.setText(ChatSDK.currentUser().getName());
                    phoneTV.setText(ChatSDK.currentUser().getPhoneNumber());
                    // The work phone is shown only for non-patient roles, and an empty value keeps
                    // whatever text the view already had.
                    if(!ChatUtils.isPatientRole()) {
                        if (!StringUtils.isEmpty(ChatSDK.currentUser().metaStringForKey("work_phone")))
                            publicPhoneTV.setText(ChatSDK.currentUser().metaStringForKey("work_phone"));
                    }
                    locationTV.setText(ChatSDK.currentUser().getLocation());
                    descriptionTV.setText(ChatSDK.currentUser().metaStringForKey("user_description") );
                    Tools.toast(getContext().getResources().getString(R.string.profile_has_been_changed), getContext(), R.color.green_700);
                }
            });
        };
        lytPhones.setOnClickListener(showEdit);
        lytName.setOnClickListener(showEdit);
        lytLocation.setOnClickListener(showEdit);

        lytEmail.setOnClickListener((v) -> {
            try {
                // The picker is limited to accounts of type "com.google"; a device without a
                // picker only logs the exception.
                Intent intent = AccountPicker.newChooseAccountIntent(null,
                        null, new String[]{"com.google"}, false, null, null, null, null);
                startActivityForResult(intent, MainActivity.REQUEST_CODE_EMAIL);
            }  catch (ActivityNotFoundException e) {
                Timber.e(e);
            }
        });

        avatarImageView.setOnClickListener((v) ->{
            // getActivity() is null once the fragment is detached, so the click is ignored then.
            MainActivity context = (MainActivity) getActivity();
            if(context != null) {
                // If profile picture available then view them.
                if (ChatSDK.profilePictures() != null) {
                    ChatSDK.profilePictures().startProfilePicturesActivity(context, ChatSDK.currentUser().getEntityID());
                } else {
                    ImagePickerUploader uploader = new ImagePickerUploader(MediaSelector.CropType.Square);
                    // The subscription is added to the activity's disposable list instead of being
                    // held by the fragment.
                    context.getDisposableList().add(uploader.choosePhoto(context).subscribe((imageResult, throwable) -> {
                        if(throwable == null) {
                            // The local file is shown at once, while the uploaded URL is what is
                            // stored on the user and pushed.
                            avatarImageView.setImageURI(Uri.fromFile(new File(imageResult.uri)));
                            ChatSDK.currentUser().setAvatarURL(imageResult.url);
                            ChatUtils.forcePush();
                        } else {
                            Timber.e(throwable);
                            ToastHelper.show(context, throwable.getLocalizedMessage());
                        }
                    }));
                }
            }
        });

        // The emitted string is not used; the callback fires when the view lifecycle starts and
        // fills every view from the current user, skipping all of it when no user is signed in.
        profileViewModel.getText().observe(getViewLifecycleOwner(), (v)->{
            User user = ChatSDK.currentUser();
            if(user != null) {
                nameTV.setText(user.getName());
                phoneTV.setText(user.getPhoneNumber());
                if(!ChatUtils.isPatientRole()) {
                    if (!StringUtils.isEmpty(user.metaStringForKey("work_phone")))
                        publicPhoneTV.setText(user.metaStringForKey("work_phone"));
                }
                locationTV.setText(user.getLocation());
                descriptionTV.setText(user.metaStringForKey("user_description"));
                // The account email wins; the picked Google account is the fallback, and when both
                // are empty the layout's own text stays.
                if (!StringUtils.isEmpty(user.getEmail())) {
                    emailTV.setText(user.getEmail());
                } else  if (!StringUtils.isEmpty(user.metaStringForKey("google_account"))) {
                    emailTV.setText(user.metaStringForKey("google_account"));
                }
                if(ChatUtils.isPatientRole()) {
                    lytWorkPhone.setVisibility(View.GONE);
                }
                // Glide is tied to the activity and shows the placeholder while the avatar URL
                // loads.
                Glide.with(getActivity()).load(user.getAvatarURL()).placeholder(R.drawable.ic_avatar_placeholder).into(avatarImageView);
            }
        });


        return root;
    }
}
