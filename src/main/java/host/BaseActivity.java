/*
 * Gives every screen up-navigation on the action bar and ties its Volley requests to its lifetime.
 * startRequest tags a request with the activity, and onDestroy cancels by that tag through the
 * shared session store, while submitRequest leaves requests untagged.
 */
package host;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import app.clip.Services;

import com.android.volley.Request;

/**
 * Base of every screen: the action bar's home button goes back, and requests can be tied to the
 * screen's life.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * When true, onCreate shows home as up on the action bar. Subclasses without that button set
     * it to false before calling super.onCreate.
     */
    protected boolean actionBarEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActionBar can return null, for example under a theme without an action bar, so both
        // the flag and the bar are checked.
        final ActionBar actionBar = getActionBar();
        if (actionBarEnabled && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button finishes the activity instead of starting a parent, so the user
            // returns to whatever screen lies below.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Enqueues a request owned by this activity; it is cancelled when the activity is destroyed.
     */
    protected final void startRequest(Request<?> request) {
        request.setTag(this);
        // The tag is set before the request is queued, so that onDestroy can find it.
        Services.getSessionStore().add(request);
    }

    /**
     * Enqueues a request that outlives this activity.
     */
    protected final void submitRequest(Request<?> request) {
        // Left untagged, so the cancel in onDestroy does not reach it.
        Services.getSessionStore().add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes this activity, the same tag that startRequest sets.
        Services.getSessionStore().cancelRequests(this);
    }
}
