// Stand-in for MaterialDialog of material-dialogs 0.9.x (com.afollestad.materialdialogs), which is
// built on the old support library: a list dialog over androidx's AlertDialog.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * Unlike the library's MaterialDialog, which is itself an Android Dialog, this class only wraps an
 * AlertDialog and offers just dismiss. Its Builder sets nothing but a title, items and a list
 * callback.
 */
public class MaterialDialog {

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    private final AlertDialog dialog;

    protected MaterialDialog(final Builder builder) {
        dialog = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setItems(builder.items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (builder.listCallback != null) {
                            ListView list = dialog.getListView();
                            View itemView = list.getChildAt(which - list.getFirstVisiblePosition());
                            builder.listCallback.onSelection(MaterialDialog.this, itemView, which, builder.items[which]);
                        }
                    }
                })
                .create();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected CharSequence[] items;
        protected ListCallback listCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder items(int itemsRes) {
            items = context.getResources().getTextArray(itemsRes);
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            listCallback = callback;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog materialDialog = new MaterialDialog(this);
            materialDialog.dialog.show();
            return materialDialog;
        }
    }
}
