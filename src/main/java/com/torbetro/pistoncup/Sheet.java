/*
 * Builds and shows a dialog anchored to the bottom of the screen and styled as a sheet; the
 * chained setters only record values until show() is called. show() stacks a title, an optional
 * message, an optional custom view, an optional tappable option list and buttons into one column.
 * A primary button appears only when a positive label is set, while the secondary button is always
 * added and reads Close when no negative label was given. Each button and option dismisses the
 * dialog before calling its listener. Lists of more than seven options get a text filter that
 * rebuilds the list through fill().
 */
package com.torbetro.pistoncup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Sheet {
    static final class Builder {
        private final Activity activity;
        private String title = "", message, positive, negative;
        private CharSequence[] items;
        private View custom;
        private DialogInterface.OnClickListener positiveAction, negativeAction, itemAction;
        private DialogInterface.OnCancelListener cancelAction;

        Builder(Activity activity) { this.activity = activity; }
        Builder setView(View view) { custom = view; return this; }
        Builder setTitle(String value) { title = value; return this; }
        Builder setMessage(String value) { message = value; return this; }
        Builder setItems(CharSequence[] value, DialogInterface.OnClickListener action) {
            items = value; itemAction = action; return this;
        }
        Builder setPositiveButton(String label, DialogInterface.OnClickListener action) {
            positive = label; positiveAction = action; return this;
        }
        Builder setNegativeButton(String label, DialogInterface.OnClickListener action) {
            negative = label; negativeAction = action; return this;
        }
        Builder setOnCancelListener(DialogInterface.OnCancelListener action) {
            cancelAction = action; return this;
        }

        /**
         * Each call builds a new Dialog from the current settings and returns it, so the caller
         * can dismiss it later.
         */
        Dialog show() {
            Dialog dialog = new Dialog(activity);
            // Requested before setContentView(), as Android requires for window features.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout sheet = Ui.column(activity);
            sheet.setPadding(Ui.dp(activity, 22), Ui.dp(activity, 12), Ui.dp(activity, 22), Ui.dp(activity, 24));
            sheet.setBackground(Ui.glass(activity, 0xff1c2922, 28));
            View handle = new View(activity);
            handle.setBackground(Ui.background(activity, 0xff688272, 3, 0));
            LinearLayout.LayoutParams handleLayout =
                new LinearLayout.LayoutParams(Ui.dp(activity, 38), Ui.dp(activity, 4));
            handleLayout.gravity = Gravity.CENTER;
            handleLayout.bottomMargin = Ui.dp(activity, 22);
            sheet.addView(handle, handleLayout);
            // The header reads CHOOSE for option lists and PREFERENCES for any other sheet.
            sheet.addView(Ui.label(activity, "PISTON CUP  /  " + (items == null ? "PREFERENCES" : "CHOOSE")));
            Ui.gap(sheet, 10);
            sheet.addView(Ui.text(activity, title, 25, 0xfff1f5f9, true));
            Ui.gap(sheet, 18);
            if (message != null) {
                sheet.addView(Ui.text(activity, message, 15, 0xffa5b1c8, false));
                Ui.gap(sheet, 22);
            }
            if (custom != null) {
                sheet.addView(custom);
                Ui.gap(sheet, 18);
            }
            if (items != null) {
                LinearLayout list = Ui.column(activity);
                ScrollView scroll = new ScrollView(activity);
                scroll.setFillViewport(false);
                scroll.addView(list);
                // Long option lists get a search field
                if (items.length > 7) {
                    EditText filter = new EditText(activity);
                    filter.setSingleLine(true);
                    filter.setTextSize(15);
                    filter.setTextColor(0xfff1f5f9);
                    filter.setHintTextColor(0xffa5b1c8);
                    filter.setHint("Find an option…");
                    filter.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12),
                        Ui.dp(activity, 16), Ui.dp(activity, 12));
                    filter.setBackground(Ui.background(activity, 0xff0b101b, 16, 0xff303d57));
                    sheet.addView(filter);
                    Ui.gap(sheet, 12);
                    filter.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
                        @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                            // The list is rebuilt on every keystroke, and both sides pass through
                            // RaceSearch.normal, so case, accents and punctuation are ignored.
                            fill(list, dialog, text.toString());
                        }
                        @Override public void afterTextChanged(Editable text) { }
                    });
                }
                fill(list, dialog, "");
                // The scroll area is capped at 48% of the screen height; below the cap it takes 62
                // dp per item, so 3 items ask for 186 dp. The height counts all items, not just
                // those the filter leaves.
                int height = Math.min(Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.48f),
                    Ui.dp(activity, items.length * 62));
                sheet.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                Ui.gap(sheet, 16);
            }
            if (positive != null) {
                sheet.addView(Ui.action(activity, positive, true, () -> {
                    dialog.dismiss();
                    // The listener receives BUTTON_POSITIVE as its which argument after the dialog
                    // is dismissed.
                    if (positiveAction != null) positiveAction.onClick(dialog, Dialog.BUTTON_POSITIVE);
                }));
                Ui.gap(sheet, 10);
            }
            sheet.addView(Ui.action(activity, negative == null ? "Close" : negative, false, () -> {
                dialog.dismiss();
                if (negativeAction != null) negativeAction.onClick(dialog, Dialog.BUTTON_NEGATIVE);
            }));
            dialog.setContentView(sheet);
            // Buttons and options call dismiss(), which does not fire this listener; it runs only
            // when the dialog is cancelled, for example by Back.
            if (cancelAction != null) dialog.setOnCancelListener(cancelAction);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background leaves only the sheet's own background drawn.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.68f);
                window.setGravity(Gravity.BOTTOM);
                // ADJUST_RESIZE keeps the filter field above the keyboard, and ALWAYS_HIDDEN keeps
                // the keyboard closed when the sheet opens.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            dialog.show();
            Ui.enter(sheet);
            if (window != null)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }

        /**
         * Runs once from show() and again on each filter change. An empty query normalizes to "",
         * which every string contains, so all options show.
         */
        private void fill(LinearLayout list, Dialog dialog, String query) {
            list.removeAllViews();
            String needle = RaceSearch.normal(query);
            for (int i = 0; i < items.length; i++) {
                if (!RaceSearch.normal(items[i].toString()).contains(needle)) continue;
                // The index in the full items array, not the filtered position, so listeners get
                // the same index whether or not a filter is active.
                int choice = i;
                TextView option = Ui.text(activity, items[i].toString(), 15, 0xfff1f5f9, true);
                option.setGravity(Gravity.CENTER_VERTICAL);
                option.setMinHeight(Ui.dp(activity, 56));
                option.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12),
                    Ui.dp(activity, 16), Ui.dp(activity, 12));
                option.setBackground(Ui.ripple(activity,
                    Ui.background(activity, 0xff25372d, 15, 0)));
                option.setOnClickListener(view -> {
                    dialog.dismiss();
                    if (itemAction != null) itemAction.onClick(dialog, choice);
                });
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.bottomMargin = Ui.dp(activity, 6);
                list.addView(option, layout);
            }
            // Keeps the scroll area from appearing blank when the filter excludes every option.
            if (list.getChildCount() == 0)
                list.addView(Ui.text(activity, "No matching options", 14, 0xffa5b1c8, false));
        }
    }
}
