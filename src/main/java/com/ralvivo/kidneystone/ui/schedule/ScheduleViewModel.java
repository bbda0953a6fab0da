/*
 * Prepares a single text for observers: a line with the current Firebase user's email when someone
 * is signed in, or a fixed sign-in prompt otherwise, fixed when the model is built.
 */
package com.ralvivo.kidneystone.ui.schedule;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.auth.FirebaseAuth;

public class ScheduleViewModel extends ViewModel {

    public MutableLiveData<String> mText =  new MutableLiveData<>();

    public ScheduleViewModel() {

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            mText.setValue("Пользователь: " + FirebaseAuth.getInstance().getCurrentUser().getEmail());
        } else {
            mText.setValue("Войдите в аккаунт");
        }
    }

    public LiveData<String> getText() {
        return mText;
    }
}
