package com.ralvivo.kidneystone.pool;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvivo.kidneystone.R;

/**
 * Builder that shows a custom layout whose icon, title, message and scroll views replace the stock
 * dialog parts; the icon, title and message setters write into those views.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {
    public LinearLayout view;
    public TextView title = null;
    public TextView message = null;
    public ScrollView scrollView = null;
    public ImageView icon = null;
    public WindowManager.LayoutParams lp;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
        // Inflate and set the layout for the dialog
        view = (LinearLayout) View.inflate(context, R.layout.alert_dialog_message, null);
        // Set up the custom title
        title = view.findViewById(R.id.title);
        // Set up the custom message
        message = view.findViewById(R.id.message);
        // Set up the custom scroll view
        scrollView = view.findViewById(R.id.scrollView);
        // Set up the custom icon
        icon = view.findViewById(R.id.icon);
        // Set the custom view
        super.setView(view);
    }

    @Override
    public AlertDialog create() {
        // Create the dialog
        AlertDialog dialog = super.create();
        // Set up the layout params
        lp = new WindowManager.LayoutParams();
        // Keeps the dialog's own window attributes and overrides only the size; show() applies
        // them, because Builder.show() calls create() first.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Return the dialog
        return dialog;
    }

    public View getView(){
        return view;
    }

    @Override
    public AlertDialog.Builder setView(View _view){
        // Hides the stock message area and appends the view to the inflated layout below the
        // title; weight 1 lets it fill the remaining height.
        message.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        _view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        this.view.addView(_view);
        return this;
    }

    public AlertDialog.Builder setViewOver(View _view){
        // Replaces the whole inflated layout, so the title and message set on this builder are not
        // displayed.
        super.setView(_view);
        message.setVisibility(View.GONE);
        return this;
    }

    @Override
    public AlertDialog show() {
        // Show the dialog
        AlertDialog dialog = super.show();
        // Applied after the dialog is shown so the full-screen size takes effect.
        dialog.getWindow().setAttributes(lp);
        // Return the dialog
        return dialog;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(int iconResource) {
        this.icon.setImageResource(iconResource);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(int resourceId) {
        this.message.setText(resourceId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(int titleResourceId) {
        this.title.setText(titleResourceId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(Drawable iconDrawable) {
        this.icon.setImageDrawable(iconDrawable);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(CharSequence text) {
        // A null message hides the message view.
        if(text == null){
            this.message.setVisibility(View.GONE);
        }else{
            this.message.setVisibility(View.VISIBLE);
            String htmlText = text.toString();
            // Html.fromHtml collapses newlines, so "a\nb" would show as "a b" without this; text
            // is parsed as HTML.
            htmlText = htmlText.replace("\n","<br/>");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                this.message.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
            }else{
                this.message.setText(Html.fromHtml(htmlText));
            }
        }
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(CharSequence title) {
        // A null title hides the title view.
        if(title == null){
            this.title.setVisibility(View.GONE);
        }else{
            this.title.setVisibility(View.VISIBLE);
            this.title.setText(title);
        }
        return this;
    }
}
