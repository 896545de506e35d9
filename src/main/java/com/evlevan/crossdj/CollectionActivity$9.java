package com.evlevan.crossdj;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

class CollectionActivity$9
implements View.OnClickListener {
    final /* synthetic */ String val$appScheme;
    final /* synthetic */ AlertDialog val$promoteAppDialog;
    final /* synthetic */ CollectionActivity this$0;
    final /* synthetic */ Bundle val$firebaseBundle;

    CollectionActivity$9(CollectionActivity collectionActivity, String string2, Bundle bundle, AlertDialog alertDialog) {
        this.this$0 = collectionActivity;
        this.val$appScheme = string2;
        this.val$firebaseBundle = bundle;
        this.val$promoteAppDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok_btn) {
            // Any view other than ok_btn skips the store launch but still reaches the dismiss
            // below.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + this.val$appScheme));
            this.this$0.startActivity(intent);
        }
        this.val$promoteAppDialog.dismiss();
    }
}
