/*
 * Shows networks in a list sorted by name and filtered by a search query, and lets the user toggle
 * each one as a favorite. The host supplies the networks and favorite ids through setNetworks and
 * the query through filterNetworks. The adapter reads both filteredNetworks and favoriteIds, so
 * each must be current before notifyDataSetChanged. Taps toggle ids in favoriteIds and mark the
 * list edited; saveFavorites sends the ids in a ProfileUpdateRequest only after a change and
 * reports the outcome through FavoritesListener.
 */
package tv.obdaria.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import api.request.ProfileUpdateRequest;

import app.api.AppUtils;

import host.BaseActivity;

import model.Network;
import model.Profile;
import model.Tag;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RkNetworkImageView;

public final class FavoriteNetworksListFragment extends BaseListFragment {

	private static final String TAG = AppUtils.buildLogTag(FavoriteNetworksListFragment.class);

	public interface FavoritesListener {

		void onSaveResult(boolean success);

	}

	private ListView listView;
	private FrameLayout progressLayout;
	private TextView emptyView;

	private FavoritesListener listener;
	private String query;

	/**
	 * Full list from setNetworks; filteredNetworks is the subset the adapter shows, rebuilt from
	 * this list by filterNetworks.
	 */
	private ArrayList<Network> networks = new ArrayList<>();
	private final ArrayList<Network> filteredNetworks = new ArrayList<>();
	/**
	 * Favorite ids stored as strings of Network.id, the form used by the adapter, the tap handler
	 * and the save request.
	 */
	private ArrayList<String> favoriteIds = new ArrayList<>();

	private boolean edited = false;

	private final NetworkAdapter adapter = new NetworkAdapter();

	private static int compareByName(Network left, Network right) {
		return left.name.compareToIgnoreCase(right.name);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelableArrayList("networks", networks);
		outState.putStringArrayList("favorites", favoriteIds);
		outState.putString("query", query);
		outState.putBoolean("edited", edited);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this::onItemClick);

		// filteredNetworks is not saved, so it is rebuilt from the restored networks and query.
		if(savedInstanceState != null) {
			networks = savedInstanceState.getParcelableArrayList("networks");
			favoriteIds = savedInstanceState.getStringArrayList("favorites");
			query = savedInstanceState.getString("query");
			edited = savedInstanceState.getBoolean("edited");

			filterNetworks(query);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorite_network_list, container, false);

		listView = (ListView)view.findViewById(android.R.id.list);
		progressLayout = (FrameLayout)view.findViewById(R.id.layout_progress);
		emptyView = (TextView)view.findViewById(android.R.id.empty);

		return view;
	}

	public void saveFavorites() {
		// With no toggles there is nothing to send, so success is reported at once without a
		// request.
		if(edited) {
			progressLayout.setVisibility(View.VISIBLE);
			startRequest(new ProfileUpdateRequest(null,
					null,
					favoriteIds,
					null,
					this::onFavoritesSaved,
					this::onFavoritesSaveFailed,
					(BaseActivity)getActivity()));
		} else {
			if(listener != null) {
				listener.onSaveResult(true);
			}
		}
	}

	public void filterNetworks(String query) {
		this.query = query;

		if(TextUtils.isEmpty(query)) {
			filteredNetworks.clear();
			filteredNetworks.addAll(networks);
		} else {
			Network network;

			filteredNetworks.clear();

			int size = networks.size();
			for(int i = 0; i < size; ++i) {
				network = networks.get(i);
				// Matches when the query starts the name or starts any word in it, because
				// (\w*\W+)* can only skip whole words followed by separators. Example: "the
				// history channel" matches "his" after skipping "the ", but not "ory", which
				// starts inside a word. Pattern.quote makes any regex characters in the query
				// match literally.
				if(network.name.toLowerCase().matches(String.format("(\\w*\\W+)*%s.*", Pattern.quote(query.toLowerCase())))) {
					filteredNetworks.add(network);
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Sorts the caller's list in place and rebuilds the filter with the current query before the
	 * favorites are assigned; the second notify makes the rows show the new favorite ids.
	 */
	public void setNetworks(ArrayList<Network> networks, ArrayList<String> favoriteIds) {
		this.networks = networks;
		sortNetworks();
		filterNetworks(query);
		this.favoriteIds = favoriteIds;
		adapter.notifyDataSetChanged();
	}

	public void setListener(FavoritesListener listener) {
		this.listener = listener;
	}

	private void sortNetworks() {
		Collections.sort(networks, FavoriteNetworksListFragment::compareByName);
	}

	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		boolean favorite;
		// Read through the parent, which maps the position to the adapter's filtered list.
		Network network = (Network)parent.getItemAtPosition(position);
		String networkId = String.valueOf(network.id);

		if(favoriteIds.contains(networkId)) {
			favoriteIds.remove(networkId);
			favorite = false;
		} else {
			favoriteIds.add(networkId);
			favorite = true;
		}

		edited = true;
		((NetworkItemView)view).bind(network, favorite);
	}

	private void onFavoritesSaved(Profile updatedProfile) {
		if(listener != null) {
			listener.onSaveResult(true);
		}
	}

	private void onFavoritesSaveFailed(VolleyError error) {
		Log.e(TAG, "Error updating favorite networks", error);
		progressLayout.setVisibility(View.INVISIBLE);
		AppUtils.showShortToast(R.string.toast_favorite_network_update_failed);

		if(listener != null) {
			listener.onSaveResult(false);
		}
	}

	private static class NetworkItemView extends RelativeLayout {

		private final RkNetworkImageView logoView;
		private final TextView titleView;
		private final ImageView favoriteButton;

		public NetworkItemView(Context context) {
			super(context);

			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					getResources().getDimensionPixelSize(R.dimen.list_item_height)));

			inflate(context, R.layout.list_item_favorite_network, this);

			logoView = (RkNetworkImageView)findViewById(R.id.image_logo);
			titleView = (TextView)findViewById(R.id.text_title);
			favoriteButton = (ImageView)findViewById(R.id.button_favorite);
		}

		public void bind(Network network, boolean favorite) {
			// A network without a tag or logo URL gets a null URL, which clears any logo left over
			// from a recycled row.
			Tag channelTag = network.network;

			if(channelTag != null && channelTag.logoUrl != null) {
				logoView.setImageUrl(channelTag.logoUrl.toString());
			} else {
				logoView.setImageUrl(null);
			}

			titleView.setText(network.name);
			favoriteButton.setImageDrawable(ContextCompat.getDrawable(getContext(),
					favorite
					? R.drawable.icon_favorite_filled
					: R.drawable.icon_favorite));
		}

	}

	private class NetworkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filteredNetworks.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredNetworks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions in the filtered list, so they change whenever the filter
			// changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NetworkItemView view;

			// Recycled rows of this type are reused; any other view is replaced with a new row.
			if(convertView instanceof NetworkItemView) {
				view = (NetworkItemView)convertView;
			} else {
				view = new NetworkItemView(parent.getContext());
			}

			Network network = (Network)getItem(position);
			view.bind(network, favoriteIds.contains(String.valueOf(network.id)));

			return view;
		}

	}

}
