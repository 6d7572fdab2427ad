package tv.obdaria.android.fragment;

import androidx.fragment.app.Fragment;

import app.clip.Services;

import network.FileRequest;

public abstract class BaseListFragment extends Fragment {

    /**
     * Enqueues and starts processing a request owned by this fragment.
     * 
     * @param request The request.
     */
    protected final void startRequest(FileRequest<?> request) {
        // Setting the owner lets cancelFor(this) in onDestroyView cancel this request.
        request.setOwner(this);
        Services.getRequestQueue().enqueue(request);
    }
    
    /**
     * Enqueues a request.
     * 
     * @param request The request to submit.
     */
    protected final void submitRequest(FileRequest<?> request) {
        // No owner is set, so this request is not cancelled with the view.
        Services.getRequestQueue().enqueue(request);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Services.getRequestQueue().cancelFor(this);
    }
}
