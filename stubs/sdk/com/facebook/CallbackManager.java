// Stand-in for the Facebook sign-in service (com.facebook.*): routes the results of the stand-in's
// login and share dialogs to the callbacks registered with it. The stand-in shows no screen of its
// own, so no activity result belongs to it and onActivityResult returns false.
package com.facebook;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, android.content.Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
