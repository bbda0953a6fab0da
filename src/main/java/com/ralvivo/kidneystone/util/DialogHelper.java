/*
 * Builds and shows the app's modal dialogs: OK and yes/no alerts, the role chooser used at
 * registration, the add-contact dialog with purchasable codes, profile editing, thread notes, and
 * a task editor that produces DoctorTask objects. Most dialogs start from getBaseDialog, which
 * inflates a title-less, cancelable layout and applies the requested size when the dialog is
 * shown. Results go back to callers through OnRoleChooseListener, OnCreateDoctorTaskListener or
 * DialogInterface.OnClickListener callbacks. The static rdialog holds the role chooser, and
 * showAddContactDialog, showChooseRoleDialog and showProfileNoteDialog each return without showing
 * anything while it is on screen. Profile changes are saved locally with User.update before
 * ChatUtils.forcePush is called.
 */
package com.ralvivo.kidneystone.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentActivity;

import co.chatsdk.core.dao.ThreadMetaValue;
import co.chatsdk.core.dao.User;
import co.chatsdk.core.session.ChatSDK;

import com.chaos.view.PinView;
import com.google.android.material.textfield.TextInputLayout;
import com.shawnlin.numberpicker.NumberPicker;
import com.ralvivo.kidneystone.MainActivity;
import com.ralvivo.kidneystone.R;
import com.ralvivo.kidneystone.data.AutoCompleteCustomAdapter;
import com.ralvivo.kidneystone.data.DoctorTask;
import com.ralvivo.kidneystone.data.TaskSpinnerArrayAdapter;
import com.ralvivo.kidneystone.pool.Pool;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Holds only static members, so every method is called on the class and shares the two static
 * fields below.
 */
public class DialogHelper {

    /**
     * Set only by showChooseRoleDialog and never reset to null here; the guards test isShowing(),
     * so once it is dismissed the other dialogs can open again.
     */
    public static Dialog rdialog;
    /**
     * Shared pattern for the task editor's begin-date button: it formats the text shown there and
     * parses that same text back on save, so anything written to that button must follow this
     * pattern in the default locale.
     */
    public static DateFormat date_format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

    /**
     * The width and height are WindowManager layout values such as WRAP_CONTENT or a pixel size.
     * They are applied in the show listener, which copies the window's attributes as they are at
     * show time, so a caller can still change the animation or background on the returned dialog
     * and keep those changes.
     */
    public static Dialog getBaseDialog(Context context, int layoutId, int width, int height) {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAnimation_Window;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.setCancelable(true);
        dialog.setOnShowListener(dialogInterface -> {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = width;
            lp.height = height;
            dialog.getWindow().setAttributes(lp);
        });
        return dialog;
    }

    public static final int CODE_LENGTH = 100000;

    /**
     * Turns the current text of nameInput into a card at the top of containerView, then clears the
     * field. The text is not checked, so an empty field still produces a card with an empty name.
     */
    public static void inflateNewCardForAnalysis(Activity activity, LinearLayout containerView, EditText nameInput) {
        LayoutInflater layoutInflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cardView = layoutInflater.inflate(R.layout.analsysis_card_layout, null);
        TextView analName = cardView.findViewById(R.id.analysis_name);
        View deleteControl = cardView.findViewById(R.id.lyt_delete);
        // The lambda captures this card's own view, so each card's delete control removes only
        // that card.
        deleteControl.setOnClickListener(v -> containerView.removeView(cardView));
        analName.setText(nameInput.getText());
        // The field is emptied so the next entry starts blank; the task editor builds its
        // description from the cards, not from this field.
        nameInput.setText(null);
        // Index 0 puts the newest card on top. The task editor's edit mode relies on this and
        // inserts saved items from last to first to keep their order.
        containerView.addView(cardView, 0);
        containerView.invalidate();
    }

    /**
     * Returns at once while the role chooser is showing. This dialog is not stored in rdialog, so
     * it does not block the other guarded dialogs.
     */
    public static void showAddContactDialog(Context context, User u, OnRoleChooseListener listener) {
        if(rdialog != null && rdialog.isShowing()) {
            return;
        }
        final Dialog dialog = getBaseDialog(context, R.layout.dialog_add_contact, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Replaces the animation that getBaseDialog set; the show listener copies the current
        // attributes, so this choice survives the resize.
        dialog.getWindow().getAttributes().windowAnimations = R.style.ScaleFromCenter_Window;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.blue_grey_10)));

        // Back or outside-touch cancel reports two nulls, the same as the close button, so the
        // caller sees both paths as closing without a choice.
        dialog.setOnCancelListener(dialog1 -> {
            if(listener != null) {
                listener.onClick(null, null);
            }
        });

        LinearLayout lyt_doctor_code = dialog.findViewById(R.id.lyt_doctor_code);
        LinearLayout lyt_patient_code = dialog.findViewById(R.id.lyt_patient_code);
        ToggleButton tbDoctor = dialog.findViewById(R.id.tbDoctor);
        ToggleButton tbPatient = dialog.findViewById(R.id.tbPatient);
        Button btn_new_code = dialog.findViewById(R.id.btn_new_code);
        Button btn_close = dialog.findViewById(R.id.bt_close);
        TextView txtCodesLeft = dialog.findViewById(R.id.txtCodesLeft);
        PinView et_patient_code = dialog.findViewById(R.id.firstPinView);
        PinView doc_ref_code = dialog.findViewById(R.id.secondPinView);
        // The count is captured once when the dialog is built. The new-code button tests this
        // captured value, while the label is refreshed from ChatUtils after each purchase.
        int countDocCodes = ChatUtils.getDocCodesLeft();
        // Integer division by 50, so for example 120 purchased gives 2 and 49 gives 0; this value
        // is passed unchanged to every purchase call below.
        int limit = ChatUtils.getDocCodesPurchased()/50;
        txtCodesLeft.setText(""+countDocCodes);
        Button btnBuy1 = dialog.findViewById(R.id.btn_buy_1);
        Button btnBuy5 = dialog.findViewById(R.id.btn_buy_5);
        Button btnBuy10 = dialog.findViewById(R.id.btn_buy_10);
        // Each label is the pack size followed by the price string that billing returns for that
        // product id.
        btnBuy1.setText("1 ("+MainActivity.getBilling().getPriceString("sku_1_patient")+")");
        btnBuy5.setText("5 ("+MainActivity.getBilling().getPriceString("sku_5_patient")+")");
        btnBuy10.setText("10 ("+MainActivity.getBilling().getPriceString("sku_10_patient")+")");
        // When a purchase completes, the codes are credited first, then the remaining-count label
        // and the second pin view are refreshed from ChatUtils, so both show the values after the
        // credit.
        btnBuy1.setOnClickListener(view-> {
            MainActivity.getBilling().purchase(Billing.SKU_1, limit, (purchaseToken, purchase) -> {
                ChatUtils.purchaseDocCodes(context,1, purchase);
                txtCodesLeft.setText(""+ChatUtils.getDocCodesLeft());
                doc_ref_code.setText(ChatUtils.getPatientCode(false));

            });
        });
        btnBuy5.setOnClickListener(view-> {
            MainActivity.getBilling().purchase(Billing.SKU_5, limit, (purchaseToken, purchase) -> {
                ChatUtils.purchaseDocCodes(context,5,  purchase);
                txtCodesLeft.setText(""+ChatUtils.getDocCodesLeft());
                doc_ref_code.setText(ChatUtils.getPatientCode(false));
            });
        });
        btnBuy10.setOnClickListener(view-> {
            MainActivity.getBilling().purchase(Billing.SKU_10, limit, (purchaseToken, purchase) -> {
                ChatUtils.purchaseDocCodes(context,10,  purchase);
                txtCodesLeft.setText(""+ChatUtils.getDocCodesLeft());
                doc_ref_code.setText(ChatUtils.getPatientCode(false));
            });
        });

        // Shared by both toggles and told apart by view id. The doctor side loads the referral
        // code into the second pin view. A section is swapped only when the target one is GONE, so
        // clicking the already active role does not animate again. Both toggles are then set
        // explicitly, because a ToggleButton flips itself on every click and the pair must stay
        // exclusive.
        View.OnClickListener roleListener = v -> {
            if(v.getId() == R.id.tbDoctor) {
                doc_ref_code.setText(ChatUtils.getReferralCode());
                if(lyt_doctor_code.getVisibility() == View.GONE) {
                    Tools.expand(lyt_doctor_code);
                    Tools.collapse(lyt_patient_code);
                }
                tbDoctor.setChecked(true);
                tbPatient.setChecked(false);
            } else {
                if(lyt_patient_code.getVisibility() == View.GONE) {
                    Tools.expand(lyt_patient_code);
                    Tools.collapse(lyt_doctor_code);
                }
                tbPatient.setChecked(true);
                tbDoctor.setChecked(false);
            }
        };

        tbDoctor.setOnClickListener(roleListener);
        tbPatient.setOnClickListener(roleListener);

        // Starts with the patient role selected.
        tbDoctor.setChecked(false);
        tbPatient.setChecked(true);

        // A code is requested from ChatUtils on every click, even when it will not be shown. With
        // no codes left at build time, the pin view shows dashes and is disabled for the rest of
        // this dialog's life.
        btn_new_code.setOnClickListener((v)-> {
            String new_code = ChatUtils.getPatientCode(true);
            if (countDocCodes > 0) {
                et_patient_code.setText(new_code);
            }else{
                et_patient_code.setText("------");
                et_patient_code.setEnabled(false);
            }
        });

        // The listener gets nulls before dismiss; a plain dismiss does not fire the cancel
        // listener, so it is notified only once.
        btn_close.setOnClickListener(v -> {
            if(listener != null) {
                listener.onClick(null, null);
            }
            dialog.dismiss();
        });



        dialog.show();
    }

    /**
     * Single-button variant. When called off the main thread it posts the work to the activity's
     * UI thread, because the dialog has to be built there; on the main thread it builds it
     * directly.
     */
    public static void showAlertOKDialog(final Activity activity, final String title, final String message, final DialogInterface.OnClickListener clickListener) {
        final boolean isInMainThread = Looper.myLooper() == Looper.getMainLooper();
        if(isInMainThread) {
            showAlertYesNoDialogMain(activity, title, message, true, clickListener);
        } else {
            activity.runOnUiThread(() -> showAlertYesNoDialogMain(activity, title, message, true, clickListener));
        }
    }

    /**
     * Two-button variant with the same thread handling as showAlertOKDialog.
     */
    public static void showAlertYesNoDialog(final Activity activity, final String title, final String message, final DialogInterface.OnClickListener clickListener) {
        final boolean isInMainThread = Looper.myLooper() == Looper.getMainLooper();
        if(isInMainThread) {
            showAlertYesNoDialogMain(activity, title, message, false, clickListener);
        } else {
            activity.runOnUiThread(() -> showAlertYesNoDialogMain(activity, title, message, false, clickListener));
        }
    }

    /**
     * Must run on the main thread; the two wrappers above make sure of this. Yes reports
     * BUTTON_POSITIVE and No reports BUTTON_NEGATIVE, each after dismissing. The close button and
     * a back-press cancel dismiss without calling the listener at all.
     */
    public static void showAlertYesNoDialogMain(Context context, final String title, final String message, final boolean isOkOnly, final DialogInterface.OnClickListener onClickListener) {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().getAttributes().windowAnimations = R.style.ScaleFromCenter_Window;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_yes_no);
        dialog.setCancelable(true);
        // These attributes are prepared here but applied only after show() at the end of the
        // method.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Full width, narrowed on each side by horizontalMargin. For example, a 48-pixel dimension
        // on a 1080-pixel-wide screen gives about 0.044 of the width.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // horizontalMargin is a fraction of the screen width, so the margin in pixels is divided
        // by that width.
        lp.horizontalMargin = context.getResources().getDimension(R.dimen.spacing_mlarge) / context.getResources().getDisplayMetrics().widthPixels;

        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.text)).setText(message);

        // Closes without any callback, so a caller waiting for an answer gets none on this path.
        dialog.findViewById(R.id.bt_close).setOnClickListener(view -> {
            dialog.dismiss();
        });

        Button btYes = dialog.findViewById(R.id.bt_yes);
        // Dismisses first, then passes this dialog and BUTTON_POSITIVE to the listener, if one is
        // given.
        btYes.setOnClickListener(view -> {
            dialog.dismiss();
            if(onClickListener != null) {
                onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });

        Button btNo = dialog.findViewById(R.id.bt_no);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(onClickListener != null) {
                    onClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        };
        btNo.setOnClickListener(onClick);
        // OK-only mode relabels Yes to the OK string and hides No, leaving one answer,
        // BUTTON_POSITIVE.
        if(isOkOnly) {
            btYes.setText(context.getResources().getString(R.string.ok));
            btNo.setVisibility(View.GONE);
        }
        dialog.show();
        // Size and margin are applied to the window after it is shown.
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Stored in rdialog, so while it is showing a second call, and the add-contact and notes
     * dialogs, return early. The fields are filled from currentUser. Register needs a complete
     * PIN, saves the non-empty fields, then reports the PIN and the chosen role.
     */
    public static void showChooseRoleDialog(Context context, User currentUser, OnRoleChooseListener listener) {
        if(rdialog != null && rdialog.isShowing()) {
            return;
        }
        rdialog = getBaseDialog(context, R.layout.dialog_role_chooser, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rdialog.getWindow().getAttributes().windowAnimations = R.style.ScaleFromCenter_Window;
        rdialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.blue_grey_10)));

        rdialog.setOnCancelListener(dialog -> {
            if(listener != null) {
                listener.onClick(null, null);
            }
        });

        // Every child of this group is cast to ToggleButton in the change listener, so the layout
        // may hold only ToggleButtons there.
        RadioGroup roleRadioGroup = rdialog.findViewById(R.id.roleChooseToggleGroup);

        ToggleButton tbDoctor = rdialog.findViewById(R.id.tbDoctor);
        ToggleButton tbPatient = rdialog.findViewById(R.id.tbPatient);

        AppCompatEditText editFullName = rdialog.findViewById(R.id.editFullName);
        AppCompatEditText editCity = rdialog.findViewById(R.id.editCity);
        AppCompatEditText editPhone = rdialog.findViewById(R.id.editPhoneNumber);
        AppCompatEditText editDescription = rdialog.findViewById(R.id.editShortDescription);
        TextInputLayout editShortDescriptionLayout = rdialog.findViewById(R.id.editShortDescriptionLayout);

        editFullName.setText(currentUser.getName());
        editPhone.setText(currentUser.getPhoneNumber());
        editCity.setText(currentUser.getLocation());
        // Uses the same user_description meta key that the edit-profile dialog reads and writes.
        editDescription.setText(currentUser.metaStringForKey("user_description"));

        Button btn_register = rdialog.findViewById(R.id.bt_register);
        TextView pinDescription = rdialog.findViewById(R.id.txtPinDescription);
        PinView et_pin = rdialog.findViewById(R.id.firstPinView);

        // A click does not change state itself; it asks the group to check the clicked id, and the
        // group listener then updates every toggle.
        View.OnClickListener roleListeners = v -> {
            roleRadioGroup.check(v.getId());
        };

        // Each child is checked only if its id matches and is tinted accent or grey to match. The
        // switch sits inside the loop, so it repeats for each child with the same result, setting
        // the description hint and the PIN prompt for the chosen role.
        roleRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            for(int i = 0; i < group.getChildCount(); i++) {
                ToggleButton child = (ToggleButton) group.getChildAt(i);
                child.setChecked(child.getId() == checkedId);
                child.getBackground().setTint(context.getResources().getColor(child.isChecked() ? R.color.colorAccent : R.color.grey_400));
                switch (checkedId) {
                    case R.id.tbDoctor:
                        editShortDescriptionLayout.setHint(context.getResources().getString(R.string.register_description_doctor));
                        pinDescription.setText(R.string.enter_referal_code);
                        break;
                    case R.id.tbPatient:
                        editShortDescriptionLayout.setHint(context.getResources().getString(R.string.register_description_patient));
                        pinDescription.setText(R.string.enter_doctor_code);
                        break;
                }
            }
        });

        tbDoctor.setOnClickListener(roleListeners);
        tbPatient.setOnClickListener(roleListeners);

        // Sets the starting toggles directly. The tint, hint and prompt updates live in the group
        // listener, which runs when a toggle click calls check.
        tbDoctor.setChecked(false);
        tbPatient.setChecked(true);

        // An incomplete PIN is rejected and the dialog stays open: with six cells and four digits
        // typed, length 4 is less than 6, so the prompt turns red, a toast is shown and nothing is
        // saved.
        btn_register.setOnClickListener(v -> {
            if(et_pin.length() < et_pin.getItemCount()) {
                pinDescription.setTextColor(context.getResources().getColor(R.color.red_500));
                Tools.toast(context.getResources().getString(R.string.please_enter_code), context, R.color.red_500);
                return;
            }

            // Empty fields keep the user's existing values, so this dialog cannot clear a stored
            // field.
            if(!StringUtils.isEmpty(editDescription.getText())) {
                currentUser.setMetaValue("user_description", editDescription.getText().toString());
            }

            if(!StringUtils.isEmpty(editFullName.getText())) {
                currentUser.setName(editFullName.getText().toString());
            }

            if(!StringUtils.isEmpty(editCity.getText())) {
                currentUser.setLocation(editCity.getText().toString());
            }

            if(!StringUtils.isEmpty(editPhone.getText())) {
                currentUser.setPhoneNumber(editPhone.getText().toString());
            }

            // The user is saved locally first and the push follows.
            currentUser.update();
            ChatUtils.forcePush();

            if(listener != null) {
                // The role string is "doctor" only when the doctor toggle is checked, otherwise
                // "patient". The dismiss comes after the callback and does not fire the cancel
                // listener, so no second null report follows.
                listener.onClick(et_pin.getText().toString(), tbDoctor.isChecked() ? "doctor" : "patient");
            }
            rdialog.dismiss();
        });

        rdialog.show();
    }

    /**
     * Receives the entered code and role string, or two nulls when a dialog closes without a
     * choice. The add-contact and notes dialogs also use it as a plain completion callback and
     * always pass two nulls.
     */
    public interface OnRoleChooseListener {
        void onClick(final String code, final String role);
    }

    /**
     * Called only after a successful save, with the created or updated task.
     */
    public interface OnCreateDoctorTaskListener {
        void done(DoctorTask task);
    }

    /**
     * Creates a task when editTask is null and edits it otherwise. The task-type spinner decides
     * which sections show and which suggestion list feeds the name field. Save builds the task
     * through DoctorTask factories for the selected type. If no task comes out, an info alert is
     * shown and the dialog stays open. The context is cast to FragmentActivity for the date and
     * time pickers, so it must be one.
     */
    public static void showCreateTaskCustomDialog(final Activity context, final OnCreateDoctorTaskListener listener, final DoctorTask editTask) {

        // prefs supplies the saved suggestion sets and sp holds the hour preset; both come from
        // the default preferences file.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_event);
        dialog.setCancelable(true);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Built now and applied after show() at the end, the same pattern as the alert dialog.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;


        // binding view objects
        AutoCompleteTextView et_name = dialog.findViewById(R.id.et_name);
        EditText et_description = dialog.findViewById(R.id.et_description);

        LinearLayout eventForDrugs = dialog.findViewById(R.id.lyt_event_pills);
        LinearLayout eventSimple = dialog.findViewById(R.id.lyt_event_simple);

        LinearLayout eventForAnalysis = dialog.findViewById(R.id.lyt_analysis_cards);

        AppCompatCheckBox chIviteMe = dialog.findViewById(R.id.cb_ivite_me);
        AppCompatButton spnFromDate = dialog.findViewById(R.id.spn_from_date);
        TextView txtBeing = dialog.findViewById(R.id.lbl_begin);
        AppCompatSpinner spnWhenEatPills = dialog.findViewById(R.id.spn_when_pills);
        AppCompatSpinner spnDrugChooser = dialog.findViewById(R.id.spn_pool_chooser);
        AppCompatSpinner spnTaskTypes = dialog.findViewById(R.id.spn_task_type);
        NumberPicker numberPicker = dialog.findViewById(R.id.number_days_picker);
        NumberPicker numberPickerInDay = dialog.findViewById(R.id.number_inday_picker);
        // Button i holds the i-th daily dose time as "HH:mm". Save and edit mode read the first
        // numberPickerInDay value of these buttons, so that value must not exceed the five buttons
        // listed.
        ArrayList<Button> pickHourButons = new ArrayList<>();
        pickHourButons.add(dialog.findViewById(R.id.btn_hour_1));
        pickHourButons.add(dialog.findViewById(R.id.btn_hour_2));
        pickHourButons.add(dialog.findViewById(R.id.btn_hour_3));
        pickHourButons.add(dialog.findViewById(R.id.btn_hour_4));
        pickHourButons.add(dialog.findViewById(R.id.btn_hour_5));


        // Left empty, so the generic task types get an adapter with no suggestions.
        List<String> list = new ArrayList<>();

        // Spinner positions are compared directly with DoctorTask.TYPE_* constants below, so the
        // order of the names array has to match those constants.
        TaskSpinnerArrayAdapter taskTypeAdapter = new TaskSpinnerArrayAdapter(context, R.layout.item_spinner_task_row, context.getResources().getStringArray(R.array.array_task_event_names));

        spnTaskTypes.setAdapter(taskTypeAdapter);
        spnTaskTypes.setPromptId(R.string.please_choose_task);
        spnTaskTypes.setSelection(DoctorTask.TYPE_DRUG);
        // Every selection first restores a common base: date, name and description shown, the
        // drug, analysis and pool sections hidden, and the Done handler removed. The branch for
        // the type then changes only what differs, so switching types undoes the previous type's
        // changes.
        spnTaskTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                spnFromDate.setVisibility(View.VISIBLE);
                txtBeing.setVisibility(View.VISIBLE);

                et_description.setVisibility(View.VISIBLE);
                et_name.setVisibility(View.VISIBLE);
                eventForDrugs.setVisibility(View.GONE);
                eventSimple.setVisibility(View.VISIBLE);
                eventForAnalysis.setVisibility(View.GONE);
                et_name.setOnEditorActionListener(null);
                spnDrugChooser.setVisibility(View.GONE);
                // Suggestions are the user's saved pills first, then the asset list split on CRLF
                // line breaks; duplicates are kept, and the saved set's order is whatever the set
                // returns.
                if(position == DoctorTask.TYPE_DRUG) {
                    // day tasks
                    String pillsDataString = Tools.getDataFromAssets("pillows.txt", context);
                    String[] pills = pillsDataString.split("\r\n");
                    Set<String> userPills = prefs.getStringSet("pills_auto_list", new HashSet<>());
                    List<String> preferedUserPills = new ArrayList<>(userPills);
                    preferedUserPills.addAll(Arrays.asList(pills));
                    ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, preferedUserPills);
                    et_name.setAdapter(adapter);
                    eventForDrugs.setVisibility(View.VISIBLE);
                    eventSimple.setVisibility(View.GONE);
                    et_name.setHint(R.string.task_pills_name);

                } else if(position == DoctorTask.TYPE_STUDY) {

                    // studies
                    String studiesDataString = Tools.getDataFromAssets("studies.txt", context);
                    String[] studies = studiesDataString.split("\r\n");
                    Set<String> userStudies = prefs.getStringSet("sudies_auto_list", new HashSet<>());
                    List<String> preferedUserStudies = new ArrayList<>(userStudies);
                    preferedUserStudies.addAll(Arrays.asList(studies));
                    AutoCompleteCustomAdapter adapter = new AutoCompleteCustomAdapter(context, R.layout.simple_list_autofill_item, preferedUserStudies);
                    et_name.setAdapter(adapter);
                    et_name.setHint(R.string.task_study_name);

                } else if(position == DoctorTask.TYPE_ANALYSIS) {
                    // tasks with analysis
                    eventForAnalysis.setVisibility(View.VISIBLE);
                    et_description.setVisibility(View.GONE);
                    String analisysString = Tools.getDataFromAssets("analysis.txt", context);
                    String[] array_analisys = analisysString.split("\r\n");
                    Set<String> userAnalysis = prefs.getStringSet("analisys_auto_list", new HashSet<>());
                    List<String> preferedUserAnalysis = new ArrayList<>(userAnalysis);
                    preferedUserAnalysis.addAll(Arrays.asList(array_analisys));
                    AutoCompleteCustomAdapter adapter = new AutoCompleteCustomAdapter(context, R.layout.simple_list_autofill_item, preferedUserAnalysis);
                    et_name.setMaxLines(10);
                    et_name.setAdapter(adapter);
                    et_name.setHint(R.string.task_analysis_name);
                    // Returns true for every action, consuming it, but only IME_ACTION_DONE adds a
                    // card.
                    et_name.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                        if(actionId == EditorInfo.IME_ACTION_DONE) {
                            inflateNewCardForAnalysis(context, eventForAnalysis, et_name);
                        }
                        return true;
                    });
                } else if(position == DoctorTask.TYPE_POOL) {
                    // subscribe to drug pools
                    String poolsDataString = Tools.getDataFromAssets("pools.txt", context);
                    String[] poolLines = poolsDataString.split("\r\n");
                    List<Pool> pools = new ArrayList<>();
                    et_description.setVisibility(View.GONE);
                    et_name.setVisibility(View.GONE);
                    spnFromDate.setVisibility(View.GONE);
                    txtBeing.setVisibility(View.GONE);
                    spnDrugChooser.setVisibility(View.VISIBLE);
                    for(String line: poolLines){
                        String s[] = line.split(",", 3);
                        pools.add(new Pool(s[0], s[1], s[2]));
                    }

                    // The dropdown row's text view with id text shows each Pool's toString().
                    ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.simple_list_dropdown_item, R.id.text, pools);
                    spnDrugChooser.setAdapter(adapter);

                } else {
                    // Any other type uses the generic hint and an empty suggestion list.
                    et_name.setHint(R.string.task_name);
                    ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, list);
                    et_name.setAdapter(adapter);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Defaults the begin date to today, written with the shared pattern so save can parse it.
        spnFromDate.setText(date_format.format(Calendar.getInstance().getTime()));
        // The picker opens on tomorrow, and tomorrow is also its minimum date, so only today's
        // default text can name an earlier day. The chosen date is written with the same pattern
        // as the shared format.
        spnFromDate.setOnClickListener(view -> {
            Calendar calendarNow = Calendar.getInstance();
            calendarNow.add(Calendar.DATE, 1);
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                    (view1, year, monthOfYear, dayOfMonth) -> {
                        Calendar calendarNew = Calendar.getInstance();
                        calendarNew.set(Calendar.YEAR, year);
                        calendarNew.set(Calendar.MONTH, monthOfYear);
                        calendarNew.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        spnFromDate.setText(android.text.format.DateFormat.format("dd MMMM yyyy", calendarNew.getTime()));
                    },
                    calendarNow.get(Calendar.YEAR),
                    calendarNow.get(Calendar.MONTH),
                    calendarNow.get(Calendar.DAY_OF_MONTH)
            );
            datePickerDialog.setThemeDark(false);
            datePickerDialog.vibrate(false);
            datePickerDialog.setAccentColor(context.getResources().getColor(R.color.colorPrimary));
            datePickerDialog.setMinDate(calendarNow);
            datePickerDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "Datepickerdialog");
        });

        // Opens a 24-hour time picker that starts from the clicked button's text. That text is
        // split on ":" and parsed as integers, so it must stay in "HH:mm" form. The picked time is
        // written back to that button as "HH:mm".
        View.OnClickListener hourButtonListener = view -> {
            AppCompatButton btnTime = (AppCompatButton) view;
            Calendar calendarNow = Calendar.getInstance();
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                    (timePickerDialog1, hourOfDay, minute, second) -> {
                        Calendar calendarNew = Calendar.getInstance();
                        calendarNew.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendarNew.set(Calendar.MINUTE, minute);
                        calendarNew.set(Calendar.SECOND, second);
                        btnTime.setText(android.text.format.DateFormat.format("HH:mm", calendarNew.getTime()));
                    },
                    calendarNow.get(Calendar.HOUR_OF_DAY),
                    calendarNow.get(Calendar.MINUTE),
                    true
            );
            timePickerDialog.setThemeDark(false);
            String[] timeInit = btnTime.getText().toString().split(":");
            timePickerDialog.setStartTime(Integer.parseInt(timeInit[0]), Integer.parseInt(timeInit[1]));
            timePickerDialog.vibrate(false);
            timePickerDialog.setAccentColor(context.getResources().getColor(R.color.colorPrimary));
            timePickerDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "Timepickerdialog");
        };

        for(Button b : pickHourButons){
            b.setOnClickListener(hourButtonListener);
        }

        // Enables the first newVal hour buttons: a value of 3 enables indices 0, 1 and 2 and
        // disables 3 and 4.
        numberPickerInDay.setOnValueChangedListener((picker, oldVal, newVal) -> {
            for(int i = 0; i < pickHourButons.size(); ++i){
                Button b = pickHourButons.get(i);
                b.setEnabled( i < newVal );
            }
        });
        // Restores the last saved count of daily doses, or keeps the picker's current value when
        // none is stored. The enablement is applied again explicitly right after, not left to the
        // change listener.
        numberPickerInDay.setValue(sp.getInt("per_days_preset", numberPickerInDay.getValue()));

        for(int i = 0; i < pickHourButons.size(); ++i){
            Button b = pickHourButons.get(i);
            b.setEnabled( i < numberPickerInDay.getValue() );
        }

        dialog.findViewById(R.id.bt_close).setOnClickListener(view -> {
            dialog.dismiss();
        });

        Button bt_save = dialog.findViewById(R.id.bt_save);
        // The hour preset is saved before the task is built, so a save that then fails still
        // updates it. The first n hour texts are joined with trailing commas under a key ending in
        // n, for example n=2 with 08:00 and 20:00 gives "08:00,20:00," under "per_days_preset_2".
        bt_save.setOnClickListener(view -> {

            int inday_times = numberPickerInDay.getValue();
            SharedPreferences.Editor editor = sp.edit();
            String numbers = "";
            for(int i=0; i < inday_times; i++){
                Button btn = pickHourButons.get(i);
                numbers += btn.getText().toString() + ",";
            }
            editor.putString("per_days_preset_" + inday_times, numbers);
            editor.putInt("per_days_preset", inday_times);
            editor.apply();

            String description = "";
            // falls back to the task being edited when nothing new could be built, but not when
            // the begin date does not parse
            DoctorTask task = editTask;
            switch (spnTaskTypes.getSelectedItemPosition()){
                case DoctorTask.TYPE_TEXT:
                case DoctorTask.TYPE_STUDY:
                    try {
                        // The begin time is the parsed day's midnight plus 8*60*60*1000 =
                        // 28,800,000 ms, which is 08:00 local time; the last argument is 24*60 =
                        // 1440. A checked invite box copies the current user's google_account meta
                        // value. A date that does not parse gives null, which leads to the alert.
                        task = DoctorTask.createOrUpdateSimpleTask(editTask, et_name.getText().toString(), et_description.getText().toString(), date_format.parse(spnFromDate.getText().toString()).getTime() + 8*60*60*1000L, 24*60);
                        task.setType(spnTaskTypes.getSelectedItemPosition());
                        if(chIviteMe.isChecked()) {
                            task.setDoctorInviteMail(ChatSDK.currentUser().metaStringForKey("google_account"));
                        }
                    } catch (ParseException e) {
                        Timber.e(e);
                        task = null;
                    }
                    break;
                case DoctorTask.TYPE_DRUG: // day task
                    // Only the hour part of each enabled button is kept, so "08:30" becomes 8 and
                    // the minutes are dropped.
                    int[] hours = new int[numberPickerInDay.getValue()];
                    for(int i=0; i< hours.length; i++) {
                        Button btn = pickHourButons.get(i);
                        hours[i] = Integer.parseInt(btn.getText().toString().split(":")[0]);
                    }
                    String[] when_eat_pills_array = context.getResources().getStringArray(R.array.when_eat_pills);
                    String description_template = context.getString(R.string.txt_drug_task_description_template);
                    // The template is filled with the typed description, the repeat days, the dose
                    // count, the hours joined by commas (hours 8 and 20 give "8,20") and the label
                    // for the food-relation spinner position.
                    description = String.format(description_template, et_description.getText(), numberPicker.getValue(), hours.length,
                            StringUtils.join(hours, ','), when_eat_pills_array[spnWhenEatPills.getSelectedItemPosition()]);
                    try {
                        // Unlike simple tasks, a drug task's begin time is the parsed midnight
                        // with no 08:00 offset. The daily hours travel separately in hours.
                        task = DoctorTask.newOrUpdateDrugTask(editTask, et_name.getText().toString(), description, numberPicker.getValue(), date_format.parse(spnFromDate.getText().toString()).getTime(), hours, spnWhenEatPills.getSelectedItemPosition());
                    } catch (ParseException e) {
                        Timber.e(e);
                        task = null;
                    }
                    break;
                case DoctorTask.TYPE_ANALYSIS: // analysis
                    try {
                        StringBuilder tsk_description = new StringBuilder();
                        // The cards are read from top to bottom, each numbered from 1 and followed
                        // by "<br/>": cards A then B give "1) A<br/>2) B<br/>". Edit mode splits
                        // this format back into cards.
                        for(int i = 0; i < eventForAnalysis.getChildCount(); i++) {
                            TextView tv = eventForAnalysis.getChildAt(i).findViewById(R.id.analysis_name);
                            tsk_description.append(String.format(Locale.getDefault(), "%d) ", i+1));
                            tsk_description.append(tv.getText());
                            tsk_description.append("<br/>");
                        }
                        task = DoctorTask.createOrUpdateSimpleTask(editTask, context.getString(R.string.analyses_caption), tsk_description.toString(), date_format.parse(spnFromDate.getText().toString()).getTime() + 8*60*60*1000L, 24*60);
                        task.setType(spnTaskTypes.getSelectedItemPosition());
                        if(chIviteMe.isChecked()) {
                            task.setDoctorInviteMail(ChatSDK.currentUser().metaStringForKey("google_account"));
                        }
                    } catch (ParseException e) {
                        Timber.e(e);
                        task = null;
                    }
                    break;

                case DoctorTask.TYPE_POOL: // subscribe to drug pool
                    try {
                        // The task name is the pool's title, the description its uid, and the
                        // begin time now plus 3,600,000 ms (one hour); the date button is ignored.
                        // With no pool selected, task stays editTask, which is null for a new
                        // task, and that leads to the alert.
                        Pool pool = (Pool) spnDrugChooser.getSelectedItem();
                        if(pool != null) {
                            Calendar calendarNow = Calendar.getInstance();

                            task = DoctorTask.createOrUpdateSimpleTask(editTask, pool.title, pool.getUid(),   3600*1000L + calendarNow.getTimeInMillis(), 24 * 60);
                            task.setType(spnTaskTypes.getSelectedItemPosition());
                            if (chIviteMe.isChecked()) {
                                task.setDoctorInviteMail(ChatSDK.currentUser().metaStringForKey("google_account"));
                            }
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }
            }

            // Covers a failed parse, no pool selected, or a null editTask on an unhandled path;
            // the alert is shown and the dialog stays open for another try.
            if(task == null) {
                showAlertOKDialog(context, context.getResources().getString(R.string.info), context.getResources().getString(R.string.not_ready), null);
                return;
            }

            // Dismisses before handing the task over.
            dialog.dismiss();
            if (listener != null){
                listener.done(task);
            }
        });

        // Edit mode retitles the dialog and the save button, fills the fields from the task, and
        // locks the type spinner to the task's type so the save path matches how the task was
        // built.
        if (editTask != null){
            ((TextView) dialog.findViewById(R.id.dialog_tittle)).setText(context.getString(R.string.edit_tittle));
            bt_save.setText(context.getString(R.string.SAVE));
            et_description.setText(editTask.getTaskDescription());
            et_name.setText(editTask.getTaskName());
            if(!StringUtils.isEmpty(editTask.getDoctorInviteMail())) {
                chIviteMe.setChecked(true);
            }
            spnTaskTypes.setSelection(editTask.getType(), true);
            spnTaskTypes.setEnabled(false);
            // Round-trips the stored begin time through Date to the same millis; a simple task
            // stored at 08:00 still shows its own day.
            spnFromDate.setText(date_format.format(new Date(editTask.getBeginTime()).getTime()));
            if(editTask.getType() == DoctorTask.TYPE_ANALYSIS) {
                // String.split drops the trailing empty piece after the last "<br/>". Each item
                // keeps the text after its first ")", trimmed, so "2) Blood test" becomes "Blood
                // test".
                String[] analysisItems = editTask.getTaskDescription().split("<br/>");
                for(int i = analysisItems.length - 1; i >= 0; i--) {
                    String s = analysisItems[i];
                    et_name.setText(s.substring(s.indexOf(")")+1).trim());
                    // Each item is loaded through the same path as a typed entry, so it gets its
                    // own card with a working delete control. That path puts each card on top, so
                    // the items go in from the last and keep their saved order. The field is
                    // cleared again after the loop.
                    inflateNewCardForAnalysis(context, eventForAnalysis, et_name);
                }
                et_name.setText(null);
            } else if(editTask.getType() == DoctorTask.TYPE_DRUG) {
                // Only when the stored description contains "\n\t" is the part before it put back
                // as the typed description; otherwise the full stored text set above remains.
                if(editTask.getTaskDescription().contains("\n\t")) {
                    et_description.setText(editTask.getTaskDescription().split("\n\t")[0]);
                }
                numberPicker.setValue(editTask.getRepeatDays());
                // The dose count comes from the number of stored start times, the buttons are
                // enabled to match, and each start time's millis are shown as "HH:mm" on its
                // button in order.
                numberPickerInDay.setValue(editTask.getStartTimes().size());
                for(int i = 0; i < pickHourButons.size(); ++i){
                    Button b = pickHourButons.get(i);
                    b.setEnabled( i < numberPickerInDay.getValue() );
                }
                spnWhenEatPills.setSelection(editTask.getFoodRelation());
                for (int i = 0; i < editTask.getStartTimes().size(); i++) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(editTask.getStartTimes().get(i));
                    Button btnTime = pickHourButons.get(i);
                    btnTime.setText(android.text.format.DateFormat.format("HH:mm", c.getTime()));
                }
            }
        }

        dialog.show();
        // Applies the full-width, wrap-height size after show, as at the start of the method.
        dialog.getWindow().setAttributes(lp);
    }
    /**
     * Edits the ChatSDK current user. Cancel and the cancel button report BUTTON_NEGATIVE; save
     * writes the non-empty fields, saves locally, pushes, then reports BUTTON_POSITIVE. Patients
     * get the patient hint and no work-phone field.
     */
    public static void showEditProfileDialog(Context context, final DialogInterface.OnClickListener listener) {
        User currentUser = ChatSDK.currentUser();

        final Dialog dialog = getBaseDialog(context, R.layout.dialog_edit_profile, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.ScaleFromCenter_Window;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.blue_grey_10)));

        // The interface passed here is this same dialog, which the buttons pass explicitly.
        dialog.setOnCancelListener(dialogInterface->{
            if(listener != null) {
                listener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        AppCompatEditText editFullName = dialog.findViewById(R.id.editFullName);
        AppCompatEditText editCity = dialog.findViewById(R.id.editCity);
        AppCompatEditText editPhone = dialog.findViewById(R.id.editPhoneNumber);
        AppCompatEditText editWorkPhone = dialog.findViewById(R.id.editWorkPhoneNumber);
        AppCompatEditText editDescription = dialog.findViewById(R.id.editShortDescription);
        TextInputLayout editShortDescriptionLayout = dialog.findViewById(R.id.editShortDescriptionLayout);
        TextInputLayout editWorkPhoneLayout = dialog.findViewById(R.id.editWorkPhoneNumberLayout);

        editFullName.setText(currentUser.getName());
        editPhone.setText(currentUser.getPhoneNumber());
        editWorkPhone.setText(currentUser.metaStringForKey("work_phone"));
        editCity.setText(currentUser.getLocation());
        editDescription.setText(currentUser.metaStringForKey("user_description"));

        AppCompatButton btn_save = dialog.findViewById(R.id.bt_save);


        if(ChatUtils.isPatientRole()) {
            editShortDescriptionLayout.setHint(context.getResources().getString(R.string.register_description_patient));
        } else {
            editShortDescriptionLayout.setHint(context.getResources().getString(R.string.register_description_doctor));
        }


        if(ChatUtils.isPatientRole()) {
            editWorkPhoneLayout.setVisibility(View.GONE);
        }

        btn_save.setOnClickListener(v -> {
            if(!StringUtils.isEmpty(editDescription.getText())) {
                currentUser.setMetaValue("user_description", editDescription.getText().toString());
            }

            if(!StringUtils.isEmpty(editFullName.getText())) {
                currentUser.setName(editFullName.getText().toString());
            }

            if(!StringUtils.isEmpty(editCity.getText())) {
                currentUser.setLocation(editCity.getText().toString());
            }

            if(!StringUtils.isEmpty(editPhone.getText())) {
                currentUser.setPhoneNumber(editPhone.getText().toString());
            }

            // The work phone is stored as the work_phone meta value only for non-patient roles,
            // and only when it is not empty.
            if(!ChatUtils.isPatientRole()) {
                editWorkPhoneLayout.setVisibility(View.GONE);

                if(!StringUtils.isEmpty(editWorkPhone.getText())) {
                    currentUser.setMetaValue("work_phone", editWorkPhone.getText().toString());
                }
            }
            // Same save order as the role chooser: update locally, then force a push.
            currentUser.update();
            ChatUtils.forcePush();

            if(listener != null) {
                listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
            dialog.dismiss();
        });

        AppCompatButton btn_cancel = dialog.findViewById(R.id.bt_cancel);
        // The listener is called before dismiss, and dismiss does not fire the cancel listener, so
        // it gets one BUTTON_NEGATIVE.
        btn_cancel.setOnClickListener(v -> {
            if(listener != null) {
                listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
            dialog.dismiss();
        });

        dialog.show();
    }
    /**
     * Doctors can edit the thread's private_note and public_note meta values; everyone else sees
     * the public note read-only. The check-result lint is suppressed because the push
     * subscription's return value is not kept.
     */
    @SuppressLint("CheckResult")
    public static void showProfileNoteDialog(Context context, co.chatsdk.core.dao.Thread thread, OnRoleChooseListener listener) {
        if(rdialog != null && rdialog.isShowing()) {
            return;
        }
        final Dialog dialog = getBaseDialog(context, R.layout.dialog_doctor_note, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.ScaleFromCenter_Window;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.blue_grey_10)));


        TextView txtPublicNote = dialog.findViewById(R.id.txtPublicNote);
        EditText editPublicNote = dialog.findViewById(R.id.editPublicNote);
        EditText editPrivateNote = dialog.findViewById(R.id.editPrivateNote);

        dialog.setOnCancelListener(d -> {
            if(listener != null) {
                listener.onClick(null, null);
            }
        });

        LinearLayout layout_patient_note_public_patient = dialog.findViewById(R.id.lyt_patient_note_public_patient);
        LinearLayout layout_patient_note_public_doctor = dialog.findViewById(R.id.lyt_patient_note_public_doctor);
        LinearLayout layout_doctor_private_note = dialog.findViewById(R.id.lyt_doctor_private_note);

        Button btnSave = dialog.findViewById(R.id.bt_save);
        Button btnCancel = dialog.findViewById(R.id.bt_cancel);
        // Dismisses without calling the listener; only a back-press cancel and save notify it.
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // Only the doctor branch wires the save button and fills the two edit fields from thread
        // meta, leaving a field empty when its key is absent.
        if(ChatUtils.isDoctorRole()) {
            layout_patient_note_public_doctor.setVisibility(LinearLayout.VISIBLE);
            layout_doctor_private_note.setVisibility(LinearLayout.VISIBLE);

            ThreadMetaValue privateNote = thread.metaValueForKey("private_note");
            if(privateNote != null) {
                editPrivateNote.setText(privateNote.getValue());
            }

            ThreadMetaValue publicNote = thread.metaValueForKey("public_note");
            if(publicNote != null) {
                editPublicNote.setText(publicNote.getValue());
            }

            // Empty fields leave the stored notes unchanged. The meta push is asynchronous, so the
            // local update, the listener call and the dismiss all happen without waiting for it.
            btnSave.setOnClickListener(v -> {
                if(!StringUtils.isEmpty(editPrivateNote.getText())) {
                    thread.setMetaValue("private_note", editPrivateNote.getText().toString());
                }
                if(!StringUtils.isEmpty(editPublicNote.getText())) {
                    thread.setMetaValue("public_note", editPublicNote.getText().toString());
                }

                // Success is logged at verbose level and any error through Timber.e.
                ChatSDK.thread().pushThreadMeta(thread).subscribe(() -> Timber.v("Update thread meta, done"), Timber::e);
                thread.update();

                if(listener != null) {
                    listener.onClick(null, null);
                }
                dialog.dismiss();
            });
        } else {
            // Non-doctors get the patient layout with both edit fields disabled and no save
            // button. The public note goes into a plain TextView, and the private note is never
            // read on this path.
            layout_patient_note_public_patient.setVisibility(LinearLayout.VISIBLE);
            editPublicNote.setEnabled(false);
            editPrivateNote.setEnabled(false);
            btnSave.setVisibility(Button.GONE);
            ThreadMetaValue publicNote = thread.metaValueForKey("public_note");
            if(publicNote != null) {
                txtPublicNote.setText(publicNote.getValue());
            }
        }

        dialog.show();
    }
}
