/*
 * Shows long toasts and a progress dialog whose reference is kept in a static field.
 * hideProgressDialog dismisses the latest dialog shown, and a second call does nothing.
 */
package com.beldelin.platform.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class BeldelinToastUtil {
    private static ProgressDialog progressDialog;

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showProgressDialog(Context context, String title, String message) {
        progressDialog = ProgressDialog.show(context, title, message);
    }

    public static void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
