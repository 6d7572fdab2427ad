// Stand-in for the Facebook sign-in service (com.facebook.internal): a dialog that reports its
// outcome to the callback registered for a CallbackManager.
package com.facebook.internal;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    protected FacebookCallback<RESULT> callback;

    /**
     * The CallbackManager is ignored, unlike in the Facebook SDK.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        this.callback = callback;
    }

    public abstract void show(CONTENT content);
}
