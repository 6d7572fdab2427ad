package tv.obdaria.android.fragment;

import androidx.fragment.app.Fragment;

import app.clip.Services;

import com.android.volley.Request;

public abstract class BaseListFragment extends Fragment {

    /**
     * Enqueues and starts processing a request owned by this fragment.
     * 
     * @param request The request.
     */
    protected final void startRequest(Request<?> request) {
        // Setting the tag lets cancelRequests(this) in onDestroyView cancel this request.
        request.setTag(this);
        Services.getSessionStore().add(request);
    }
    
    /**
     * Enqueues a request.
     * 
     * @param request The request to submit.
     */
    protected final void submitRequest(Request<?> request) {
        // No tag is set, so this request is not cancelled with the view.
        Services.getSessionStore().add(request);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Services.getSessionStore().cancelRequests(this);
    }
}
