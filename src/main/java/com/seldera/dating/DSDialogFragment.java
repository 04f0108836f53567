/*
 * Builds a non-cancelable AlertDialog in one of two forms, chosen by which factory filled the
 * private fields: a vertical list of item strings, or positive, negative and neutral buttons.
 * onCreateDialog reads those fields, puts title and text into a custom header view and attaches
 * one shared click listener. That listener records the choice in clickedButton and notifies on the
 * fragment's own monitor, so another thread can block on the fragment until a choice is made.
 * onCreateView keeps the window unfocusable until it is shown, then copies the activity's system
 * UI visibility and makes the window focusable again.
 */
package com.seldera.dating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class DSDialogFragment extends DialogFragment {

    /**
     * Null until the first click, then the `which` value of that click: the 0-based item position
     * in list form, or DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL (-1, -2,
     * -3) in button form. It is written under the fragment's lock.
     */
    public Integer clickedButton;

    private String title;

    private String question;

    /**
     * A non-null array selects list form in onCreateDialog, and the three button labels are then
     * not used.
     */
    private String[] buttons;

    private String message;

    private String positiveButton;

    private String negativeButton;

    private String neutralButton;

    //Note: creates a dialog fragment with a vertical item list
    public static DSDialogFragment newInstance(String title, String question, String[] buttons) {
        DSDialogFragment fragment = new DSDialogFragment();
        fragment.title = title;
        fragment.question = question;
        fragment.buttons = buttons;
        // Back presses and touches outside cannot dismiss the dialog, so it only closes through
        // the click listener's choices.
        fragment.setCancelable(false);

        return fragment;
    }

    //Note: creates a dialog fragment with positive, negative and neutral buttons
    public static DSDialogFragment newInstance (String title, String message, String positiveButton, String negativeButton, String neutralButton) {
        DSDialogFragment fragment = new DSDialogFragment();
        fragment.title = title;
        fragment.message = message;
        fragment.positiveButton = positiveButton;
        fragment.negativeButton = negativeButton;
        fragment.neutralButton = neutralButton;
        fragment.setCancelable(false);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Keeps the activity's system ui visibility while the dialog is shown
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The flags are copied only after the window is shown; updateViewLayout pushes the cleared
        // flag into the already attached window, which changing the attributes alone would not do.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() { 
            @Override 
            public void onShow(DialogInterface dialog) { 
                getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility()); 
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); 
                WindowManager windowManager = (WindowManager)getActivity().getSystemService(getActivity().WINDOW_SERVICE);
                windowManager.updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes()); 
            }
        }); 

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
        // The header is inflated with no parent, and both the title and the text go into it, so
        // the builder's own title and message are never set.
        View dialogTitle = View.inflate(getActivity(), R.layout.alert_dialog_header, null);

        setTextById(dialogTitle, android.R.id.title, title); 
        // Only one factory fills each of question and message, so this picks the text of whichever
        // form was built.
        setTextById(dialogTitle, android.R.id.message, question != null ? question : message);

        if (buttons != null) {
            // Each string is shown in the android.R.id.title TextView of the alert_dialog_item
            // layout.
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.alert_dialog_item, android.R.id.title, buttons);
            builder.setAdapter(adapter, onClickListener); 
        } else { 
            builder
                .setPositiveButton(positiveButton, onClickListener)
                .setNegativeButton(negativeButton, onClickListener)
                .setNeutralButton(neutralButton, onClickListener);
        } 

        builder
            .setCustomTitle(dialogTitle) 
            .setCancelable(false);

        return builder.create();
    }

    /**
     * Returns silently on a null view, a null or empty value, or an id missing from the view,
     * leaving the layout's default text in place.
     */
    private void setTextById(View view, int id, String value) {
        if (view == null) return;

        if (value == null) return;

        if (value.isEmpty()) return;

        TextView textView = view.findViewById(id);

        if (textView == null) return;

        textView.setText(value);
    }

    /**
     * Both dialog forms share this listener; synchronized is needed because notify() throws
     * IllegalMonitorStateException unless the caller holds the fragment's monitor.
     */
    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() { 
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Note: stores the clicked button and wakes a thread waiting on this fragment
            synchronized (DSDialogFragment.this) {
                // For example, tapping the second list item stores 1, and tapping the positive
                // button stores -1.
                clickedButton = which;
                DSDialogFragment.this.notify();
            } 
        }
    }; 
}
