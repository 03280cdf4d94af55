package com.norvomex.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * kind picks which FBAuth callback gets the completed task. Any value other than 0, 1 or 2 goes to
 * onConsumerTaskResult.
 */
public final class ConsumerTaskListener implements OnCompleteListener {

    public final int kind;
    public final androidx.core.util.Consumer consumer;

    public ConsumerTaskListener(androidx.core.util.Consumer consumer, int kind) {
        this.kind = kind;
        this.consumer = consumer;
    }

    @Override
    public final void onComplete(Task task) {
        switch (kind) {
            case 0:
                FBAuth.onConsumerTaskComplete(consumer, task);
                break;
            case 1:
                FBAuth.onConsumerTaskFinished(consumer, task);
                break;
            case 2:
                FBAuth.onConsumerTaskDone(consumer, task);
                break;
            default:
                FBAuth.onConsumerTaskResult(consumer, task);
        }
    }


}
