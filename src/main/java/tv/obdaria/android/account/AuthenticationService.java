package tv.obdaria.android.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import accountauth.AccountAuthenticator;

/**
 * A bound Service that instantiates the authenticator
 * when created.
 */
public final class AuthenticationService extends Service {

    /**
     * Created in onCreate, which the platform calls before onBind, so onBind sees it set.
     */
    private AccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {

        //  return binder when intent arrives
        return this.authenticator
                       .getIBinder();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        //  prepare authentication engine
        this.authenticator = new AccountAuthenticator(this);
    }
}
