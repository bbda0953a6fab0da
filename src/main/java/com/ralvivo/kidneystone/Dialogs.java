/*
 * Restyles the buttons of an AlertDialog that is already showing and builds a one-button
 * introductory dialog. layoutDialogButtons finds the dialog's button panel through the positive
 * button's parent, makes the panel and its parent transparent, and recolours the buttons. It then
 * gives every button the same weighted layout and a rounded background.
 */
package com.ralvivo.kidneystone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class Dialogs {

    public static void layoutDialogButtons(Context activity, AlertDialog dialog)
    {
        // Buttons are looked up only while the dialog is showing, when AlertDialog has built its
        // button views; a null or hidden dialog is left untouched.
        if (dialog != null && dialog.isShowing())
        {
            Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            // The positive button is the anchor: its parent is taken as the button panel, so
            // without it nothing is styled.
            if (confirmButton != null)
            {
                ViewGroup buttonPanelOfAlertDialogLayout = (ViewGroup) confirmButton.getParent();
                try {
                    // Any exception while recolouring the panel, its parent or the button text is
                    // swallowed, and the layout steps below still run.
                    buttonPanelOfAlertDialogLayout.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                    LinearLayout customPanelOfAlertDialogLayout = (LinearLayout) buttonPanelOfAlertDialogLayout.getParent();
                    customPanelOfAlertDialogLayout.setBackgroundColor(activity.getResources().getColor(R.color.transparent));

                    confirmButton.setTextColor(activity.getResources().getColor(R.color.amber_100));
                    if (cancelButton != null)
                        cancelButton.setTextColor(activity.getResources().getColor(R.color.amber_100));
                    if (neutralButton != null)
                        neutralButton.setTextColor(activity.getResources().getColor(R.color.amber_100));
                }
                catch (Exception e)
                {

                }

                for (int i=0; i<buttonPanelOfAlertDialogLayout.getChildCount();i++)
                {
                    if (buttonPanelOfAlertDialogLayout.getChildAt(i).getVisibility() != View.VISIBLE)
                    {
                        buttonPanelOfAlertDialogLayout.getChildAt(1).setVisibility(View.GONE);
                    }
                }

                // The one params object is given weight 10 and a 10px left margin and is then
                // shared by all present buttons, so they split the row equally; with two buttons
                // each gets half of the free width.
                LinearLayout.LayoutParams  confirmButtonLL = (LinearLayout.LayoutParams)confirmButton.getLayoutParams();
                confirmButtonLL.weight = 10;
                confirmButtonLL.setMargins(10,0,0,0);
                confirmButton.setLayoutParams(confirmButtonLL);
                confirmButton.setBackgroundResource(R.drawable.btn_rounded_primary);


                if (cancelButton != null) {
                    cancelButton.setLayoutParams(confirmButtonLL);
                    cancelButton.setBackgroundResource(R.drawable.btn_rounded_primary);

                }

                if (neutralButton != null) {
                    neutralButton.setLayoutParams(confirmButtonLL);
                    neutralButton.setBackgroundResource(R.drawable.btn_rounded_primary);
                }
            }
        }
    }



    /**
     * The agree button's listener does nothing, so tapping it only closes the dialog with
     * AlertDialog's default behaviour.
     */
    public static void showConfirmDialog(Context activity) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.text_intro_tittle);
        builder.setMessage(R.string.text_intro);
        builder.setPositiveButton(R.string.AGREE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();


    }

}
