/*
 * Builds and shows a custom-styled AlertDialog from settings collected before the first show call.
 * Setters store values in fields, and the first show creates a DialogHolder. Its constructor
 * creates and shows the dialog, inflates R.layout.dialog_layout into the window and applies each
 * stored setting. Afterwards setTitle, setMessage and setCancelable also forward to the holder so
 * a visible dialog updates, while button, background and content settings are read only during
 * that first build. Later show calls redisplay the same AlertDialog.
 */
package com.tornero.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.call.confirm.R;

public class DialogBuilder {

    private Context context;

    private View contentView;
    /**
     * -1 marks "no background resource"; the two button text resource ids below use the same
     * sentinel.
     */
    private int backgroundResId = -1;
    /**
     * Defaults to false, so unless setCancelable(true) is called the dialog ignores back presses
     * and outside touches.
     */
    private boolean cancelable;
    private boolean shown = false;
    private Drawable background;
    private int positiveButtonTextResId = -1;
    private int negativeButtonTextResId = -1;
    View.OnClickListener positiveListener;
    View.OnClickListener negativeListener;

    private int contentLayoutResId;

    private CharSequence title;
    private int titleResId;
    private CharSequence message;
    private int messageResId;

    private String positiveText;
    private String negativeText;

    private Button positiveButton;
    private Button negativeButton;

    private AlertDialog dialog;
    private View customView;

    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Null until the first show; the setters check it to decide whether to update the live dialog
     * too.
     */
    private DialogHolder holder;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Sets the ListView height to the measured height of all its rows plus the dividers between
     * them. For example, three rows of 48 px with a 2 px divider give 144 + 2 × 2 = 148 px.
     * Without an adapter the height is left unchanged.
     */
    private void setListViewHeightToContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            int totalHeight = 0;
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                View view = adapter.getView(i, null, listView);
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
                view.measure(0, 0);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.height = totalHeight +
                    (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(layoutParams);
        }
    }

    private boolean isBlank(String text) {
        return text == null || text.isEmpty();
    }

    private static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Takes a string resource id; it is only read when the dialog is first built, so calling it
     * after show has no visible effect.
     */
    public DialogBuilder setNegativeButton(int buttonText, View.OnClickListener listener) {
        this.negativeButtonTextResId = buttonText;
        this.negativeListener = listener;
        return this;
    }

    public DialogBuilder setTitle(CharSequence title) {
        this.title = title;
        if (this.holder != null) {
            this.holder.setTitle(title);
        }
        return this;
    }

    /**
     * If a button gets both a string and a resource id, the string is applied later during the
     * build and wins.
     */
    public DialogBuilder setPositiveButton(String buttonText, View.OnClickListener listener) {
        positiveText = buttonText;
        positiveListener = listener;
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (this.holder != null) {
            this.holder.setCancelable(this.cancelable);
        }
        return this;
    }

    /**
     * The first call builds and shows the dialog; later calls reshow the same instance, keeping
     * its views and settings.
     */
    public void show() {
        if (!shown) {
            holder = new DialogHolder();
        } else {
            dialog.show();
        }
        shown = true;
    }

    public DialogBuilder setMessage(CharSequence message) {
        this.message = message;
        if (this.holder != null) {
            this.holder.setMessage(message);
        }
        return this;
    }

    /**
     * Requires an earlier show, because dialog is only assigned when the holder is created.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    private class DialogHolder {

        private LinearLayout buttonLayout;
        private TextView titleView;
        private TextView messageView;
        private ViewGroup contentContainer;
        private Window window;

        private DialogHolder() {
            dialog = new AlertDialog.Builder(context).create();
            // The dialog is shown before its window content is set: AlertDialog installs its own
            // layout when first shown, so the setContentView below replaces it instead of being
            // overwritten.
            dialog.show();
            // let the dialog take focus so the soft keyboard can be shown
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
            window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.dialog_layout, null);
            layout.setFocusable(true);
            layout.setFocusableInTouchMode(true);
            // Replaces the transparent drawable set just above, so dialog_window is the background
            // that remains on the window.
            window.setBackgroundDrawableResource(R.drawable.dialog_window);
            window.setContentView(layout);
            titleView = window.findViewById(R.id.title);
            messageView = window.findViewById(R.id.message);
            buttonLayout = window.findViewById(R.id.buttonLayout);

            positiveButton = buttonLayout.findViewById(R.id.btn_p);
            negativeButton = buttonLayout.findViewById(R.id.btn_n);

            contentContainer = window.findViewById(R.id.message_content_root);

            // customView goes into the contentView container, separate from message_content_view
            // and message_content_root used further down.
            if (customView != null) {
                LinearLayout contentView = window.findViewById(R.id.contentView);
                contentView.removeAllViews();
                contentView.addView(customView);
            }

            // The resource id is applied first and the text second, so when both exist the
            // CharSequence title shows; the title view is hidden only when neither is set.
            if (titleResId != 0) {
                setTitle(titleResId);
            }

            if (title != null) {
                setTitle(title);
            }

            if (title == null && titleResId == 0) {
                titleView.setVisibility(View.GONE);
            }

            // Same order as the title, but the message view is never hidden.
            if (messageResId != 0) {
                setMessage(messageResId);
            }

            if (message != null) {
                setMessage(message);
            }

            // A button is shown when it has a resource id or a non-blank string, with the string
            // branch running second, and hidden when it has neither. Zero elevation removes the
            // button shadow on Lollipop and later.
            if (positiveButtonTextResId != -1) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(positiveButtonTextResId);
                positiveButton.setOnClickListener(positiveListener);
                if (isLollipop()) {
                    positiveButton.setElevation(0);
                }
            }

            if (negativeButtonTextResId != -1) {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(negativeButtonTextResId);
                negativeButton.setOnClickListener(negativeListener);
                if (isLollipop()) {
                    negativeButton.setElevation(0);
                }
            }

            if (!isBlank(positiveText)) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(positiveText);
                positiveButton.setOnClickListener(positiveListener);
                if (isLollipop()) {
                    positiveButton.setElevation(0);
                }
            }

            if (!isBlank(negativeText)) {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(negativeText);
                negativeButton.setOnClickListener(negativeListener);

                if (isLollipop()) {
                    negativeButton.setElevation(0);
                }
            }

            if (isBlank(positiveText) && (positiveButtonTextResId == -1)) {
                positiveButton.setVisibility(View.GONE);
            }

            if (isBlank(negativeText) && (negativeButtonTextResId == -1)) {
                negativeButton.setVisibility(View.GONE);
            }

            // A background drawable is applied after the resource, so it takes precedence when
            // both are given.
            if (backgroundResId != -1) {
                LinearLayout actualWindow = window.findViewById(R.id.material_background);
                actualWindow.setBackgroundResource(backgroundResId);
            }

            if (background != null) {
                LinearLayout actualWindow = window.findViewById(R.id.material_background);
                if (isJellyBean()) {
                    // setBackground exists from Jelly Bean on; older versions use the deprecated
                    // setBackgroundDrawable.
                    actualWindow.setBackground(background);
                } else {
                    actualWindow.setBackgroundDrawable(background);
                }
            }

            // This reads the builder's contentView field, since the local one above ends with its
            // block; a view takes precedence over a layout resource.
            if (contentView != null) {
                setContentView(contentView);
            } else if (contentLayoutResId != 0) {
                setContentLayout(contentLayoutResId);
            }

            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setCancelable(cancelable);

            if (onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener);
            }
        }

        public void setTitle(int titleResId) {
            this.titleView.setText(titleResId);
        }

        /**
         * Fills message_content_view with a single view at full width and height; a ListView first
         * gets a fixed height covering all its rows.
         */
        public void setContentView(View view) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (view instanceof ListView) {
                setListViewHeightToContent((ListView) view);
            }
            LinearLayout contentlayout = window.findViewById(R.id.message_content_view);
            if (contentlayout != null) {
                contentlayout.removeAllViews();
                contentlayout.addView(view);
            }

            // Only direct children are scanned, and after the clear the added view is the only
            // one, so an AutoCompleteTextView gets focus only when it is that view itself.
            final int childCount = contentlayout != null ? contentlayout.getChildCount() : 0;
            for (int i = 0; i < childCount; i++) {
                if (contentlayout.getChildAt(i) instanceof AutoCompleteTextView) {
                    AutoCompleteTextView textedit = (AutoCompleteTextView) contentlayout.getChildAt(i);
                    textedit.setFocusable(true);
                    textedit.requestFocus();
                    textedit.setFocusableInTouchMode(true);
                }
            }
        }


        public void setTitle(CharSequence title) {
            this.titleView.setText(title);
        }

        public void setCancelable(boolean cancelable) {
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setCancelable(cancelable);
        }

        public void setMessage(int messageResId) {
            // If the layout has no R.id.message view, the message is dropped without error.
            if (messageView != null) {
                messageView.setText(messageResId);
            }
        }

        public void setMessage(CharSequence message) {
            if (messageView != null) {
                messageView.setText(message);
            }
        }

        /**
         * Clears message_content_root and inflates the layout straight into it as its children,
         * unlike setContentView, which targets message_content_view.
         */
        public void setContentLayout(int resourceId) {
            contentContainer.removeAllViews();
            LayoutInflater.from(contentContainer.getContext()).inflate(resourceId, contentContainer);
        }

    }
}
