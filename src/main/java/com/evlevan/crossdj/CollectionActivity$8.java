package com.evlevan.crossdj;

import com.google.android.gms.tasks.Task;

/**
 * Holds a CollectionActivity reference and offers an onComplete(Task) callback whose body is
 * empty.
 */
class CollectionActivity$8 {
    final /* synthetic */ CollectionActivity this$0;

    CollectionActivity$8(CollectionActivity collectionActivity) {
        this.this$0 = collectionActivity;
    }

    public void onComplete(Task task) {
    }
}
