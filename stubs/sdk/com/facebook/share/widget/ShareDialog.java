// Stand-in for the Facebook sign-in service's share dialog (com.facebook.share.widget; a sign-in
// service is not rebuilt). With a valid login of the StandInAccount the content is posted to that
// account's feed and the callback succeeds; otherwise the share is cancelled.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.StandInAccount;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
    }

    @Override
    public void show(ShareContent content) {
        // No dialog opens and the activity is ignored; the outcome is posted at once, where the
        // Facebook SDK waits for the user.
        new Handler(Looper.getMainLooper()).post(() -> {
            StandInAccount account = StandInAccount.get();
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (account == null || token == null || !account.id.equals(token.getUserId())) {
                if (callback != null) {
                    callback.onCancel();
                }
                return;
            }
            String link = content.getContentUrl() != null ? content.getContentUrl().toString() : null;
            account.post(account.id, null, link);
            if (callback != null) {
                callback.onSuccess(new Sharer.Result());
            }
        });
    }
}
