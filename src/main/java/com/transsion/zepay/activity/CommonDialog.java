/*
 * Builds and shows a two-button confirmation dialog from the dialog_common layout. The nested
 * builder collects the title, button texts, colors, click listeners and cancel flags, and create()
 * reads them all at once to inflate the layout and wire the buttons. show() and dismiss() only act
 * once create() has built a dialog. On dismissal the builder clears its dialog, context and every
 * listener it held, so after that show() and dismiss() do nothing.
 */
package com.transsion.zepay.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.transsion.zepay.R;

/**
 * Dialog subclass with a private constructor, so instances come only from
 * CommonDialogBuilder.create().
 */
public class CommonDialog extends Dialog {

    private CommonDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class CommonDialogBuilder {
        private Context context;
        private String title;
        private String sureText;
        private String cancelText;
        private View.OnClickListener sureListener;
        private View.OnClickListener cancelListener;
        /**
         * Default ARGB text colors; setCancelColor and setSureColor replace them, but only before
         * create() reads them.
         */
        private int cancelColor = 0xff444444;
        private int sureColor = 0xff0096ff;
        /**
         * Set by create() and nulled by the dismiss listener, which is why show() and dismiss()
         * check it for null.
         */
        private CommonDialog dialog;
        private OnDismissListener dismissListener;
        /**
         * Both flags default to true, so the dialog closes on back or on a touch outside unless a
         * caller turns them off.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private OnKeyListener keyListener;

        public CommonDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog title
         */
        public CommonDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Builds the dialog from the fields as they stand at this call; setters called later do
         * not change this dialog. Returns the builder so the caller can chain show().
         */
        public CommonDialogBuilder create() {
            dialog = new CommonDialog(context, R.style.dialog);
            final RelativeLayout root = (RelativeLayout) View.inflate(context, R.layout.dialog_common, null);
            //set title
            TextView tv = root.findViewById(R.id.tv_title);
            tv.setText(title);

            //set the cancel button
            TextView cancel = root.findViewById(R.id.tv_cancel);
            cancel.setTextColor(cancelColor);
            cancel.setText(cancelText);
            // A null or empty cancelText hides the cancel button (GONE), so a builder given only
            // setSureButton shows a single button.
            if (TextUtils.isEmpty(cancelText)) {
                cancel.setVisibility(View.GONE);
            }

            //set the cancel button click listener
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                    // The caller's listener runs first and the dialog then dismisses whether or
                    // not a listener was set, so every button press closes the dialog.
                    dialog.dismiss();
                }
            });

            final TextView confirm = root.findViewById(R.id.tv_sure);
            confirm.setTextColor(sureColor);
            //set the confirm button
            confirm.setText(sureText);
            // Same rule as the cancel button: with no sure text, the confirm button is hidden.
            if (TextUtils.isEmpty(sureText)) {
                confirm.setVisibility(View.GONE);
            }
            //set the confirm button click listener
            confirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (sureListener != null) {
                        sureListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            // Runs on every dismissal, by button, back key or outside touch. It forwards to
            // dismissListener if one is set, detaches the inflated root, then nulls the dialog,
            // context and all listeners so the closed dialog keeps none of them reachable.
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (null != dismissListener) {
                        dismissListener.onDismiss(dialog);
                    }
                    if (root.getParent() != null) {
                        ((ViewGroup) root.getParent()).removeView(root);
                    }
                    // Qualified with CommonDialogBuilder.this because the parameter named dialog
                    // shadows the builder's field.
                    CommonDialogBuilder.this.dialog.setOnKeyListener(null);
                    CommonDialogBuilder.this.dialog.setOnDismissListener(null);
                    CommonDialogBuilder.this.dialog = null;
                    keyListener = null;

                    CommonDialogBuilder.this.context = null;
                    dismissListener = null;
                    cancelListener = null;
                    sureListener = null;
                }
            });
            dialog.setContentView(root);
            // setCanceledOnTouchOutside(true) makes a Dialog cancelable again, so it goes first.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setCancelable(cancelable);
            // A key listener is installed only when one was given.
            if (null != keyListener) {
                dialog.setOnKeyListener(keyListener);
            }
            return this;
        }

        /**
         * No-op before create() or after the dialog has been dismissed.
         */
        public void show() {
            if (null != dialog) {
                dialog.show();
            }
        }

        public void dismiss() {
            if (null != dialog) {
                dialog.dismiss();
            }
        }

        /**
         * Set the sure button action
         * @param listener The click listener for the positive button of the dialog.
         * @param text The text of the positive button.
         */
        public CommonDialogBuilder setSureButton(View.OnClickListener listener, String text) {
            this.sureListener = listener;
            this.sureText = text;
            return this;
        }

        public CommonDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CommonDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public CommonDialogBuilder setOnKeyListener(final OnKeyListener onKeyListener) {
            keyListener = onKeyListener;
            return this;
        }

        /**
         * Set the cancel button action
         * @param listener The click listener for the negative button of the dialog.
         * @param text The text of the negative button.
         */
        public CommonDialogBuilder setCancelButton(View.OnClickListener listener, String text) {
            this.cancelListener = listener;
            this.cancelText = text;
            return this;
        }

        public CommonDialogBuilder setCancelColor(int cancelColor) {
            this.cancelColor = cancelColor;
            return this;
        }

        public CommonDialogBuilder setSureColor(int sureColor) {
            this.sureColor = sureColor;
            return this;
        }
    }
}
