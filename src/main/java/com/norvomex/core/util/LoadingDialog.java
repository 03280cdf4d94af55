package com.norvomex.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.norvomex.core.R;

/**
 * Shown over the current Activity while a payment runs; only IvyPay.endPay dismisses it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
    }
}
