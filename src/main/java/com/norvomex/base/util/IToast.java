/*
 * Shows short toasts on the activity that ActivityUtil holds. Both methods do nothing when that
 * activity is null, and toast also needs debug set.
 */
package com.norvomex.base.util;

import android.widget.Toast;

import com.norvomex.base.ActivityUtil;

public class IToast {
    /**
     * False by default, so toast shows nothing until a caller sets it.
     */
    public static boolean debug;
    public static void toast(String msg){
        if (debug && ActivityUtil.getInstance().getActivity() != null) {
            Toast.makeText(ActivityUtil.getInstance().getActivity() , msg , Toast.LENGTH_SHORT).show();
        }
    }
    public static void toastAnyway(String msg){
        if (ActivityUtil.getInstance().getActivity() != null) {
            Toast.makeText(ActivityUtil.getInstance().getActivity() , msg , Toast.LENGTH_SHORT).show();
        }
    }

}
