package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Pay's helper that shows the Google Pay sheet for a task that needs the user;
 * the sheet's answer comes back to the activity's onActivityResult under the given request code.
 */
public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    private static final String EXTRA_STATUS = "com.google.android.gms.wallet.EXTRA_STATUS";

    public static <T> void resolveTask(Task<T> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(completed -> {
            Exception e = completed.getException();
            if (e instanceof PaymentsClient.SheetRequiredException) {
                activity.startActivityForResult(((PaymentsClient.SheetRequiredException) e).sheet, requestCode);
            }
        });
    }

    /** The status that an answer with RESULT_ERROR carries, or null when it has none. */
    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
    }
}
