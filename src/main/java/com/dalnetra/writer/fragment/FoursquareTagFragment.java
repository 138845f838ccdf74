/*
 * Finds Foursquare venues near the device so one can be written as a tag. onResume asks the
 * network and GPS providers for updates and adds the passive provider if either is on. If neither
 * is enabled, it offers the location settings instead. The first location fix stops the updates
 * and starts a venue search through a loader that calls ManagerClient.foursquareVenueSearch with
 * the location and the search text. Results fill a list under a search header, and tapping a venue
 * saves it through TagsProvider and opens WriteTagActivity. setListShown and setEmptyText are
 * overridden to switch between the layout's own loading panel and the list.
 */
package com.dalnetra.writer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dalnetra.manager.FoursquareVenue;
import com.dalnetra.manager.ManagerClient;
import com.dalnetra.util.ErrorUtils;
import com.dalnetra.writer.R;
import com.dalnetra.writer.activity.WriteTagActivity;
import com.dalnetra.writer.provider.TagsProvider;
import com.dalnetra.writer.ui.BetterArrayAdapter;
import com.dalnetra.writer.ui.BetterAsyncLoader;
import com.dalnetra.writer.ui.BetterAsyncTask;
import com.dalnetra.writer.ui.ListLoaderCallbacks;
import com.dalnetra.writer.ui.ListViewUtil;

public class FoursquareTagFragment extends SherlockListFragment {
    private static final String TAG = FoursquareTagFragment.class.getSimpleName();
    /**
     * The most recent fix. It is set in onLocationChanged and reused by later searches started
     * from the search box.
     */
    private Location mLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_foursquare, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Because setEmptyText is overridden, this shows the loading panel with the "finding
        // location" text.
        setEmptyText(getString(R.string.finding_location));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Stops location updates while paused. onResume requests them again, so coming back to the
        // screen produces a new fix and a new search.
        manager.removeUpdates(mLocationListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean foundProvider = false;
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            foundProvider = true;
            // A minimum time and distance of 0 ask for updates as often as the provider can give
            // them. Only the first fix is used, because the listener unregisters itself.
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        }
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            foundProvider = true;
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }

        // Location updates are requested only when at least one provider is enabled. If none is,
        // the dialog lets the user open the settings or leave.
        if (!foundProvider) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } else {
                        // Every button except the positive one finishes the activity.
                        getActivity().finish();
                    }
                }
            };

            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.location_off)
                .setMessage(R.string.location_off_info)
                .setPositiveButton(R.string.location_settings, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
        } else {
            // Also listen to the passive provider
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mLocationListener);
            getListView().setDividerHeight(0);
        }
    }

    @Override
    public void setListShown(boolean shown) {
        // The progress spinner is always made visible, and `shown` switches between the loading
        // panel and the list.
        getView().findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.loading).setVisibility(shown ? View.GONE : View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEmptyText(CharSequence text) {
        // Whatever the text, this shows the loading panel and hides the list.
        getView().findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        ((TextView) getView().findViewById(R.id.loading_text)).setText(text);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Subtracts the header views added on the first load, so the position matches the adapter
        // index.
        FoursquareVenue venue = (FoursquareVenue) getListAdapter()
            .getItem(position - l.getHeaderViewsCount());
        Uri tagUri = TagsProvider.insertOrUpdateFoursquareTag(getActivity(), -1, venue.getName(), venue.getId());
        WriteTagActivity.startForTag(getActivity(), tagUri);
    }

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "LocationListener.onStatusChanged: " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The listener unregisters itself on the first fix, so each resume triggers at most
            // one automatic search.
            manager.removeUpdates(mLocationListener);
            mLocation = location;
            searchForVenues();
        }
    };

    private void searchForVenues() {
        setEmptyText(getString(R.string.searching_for_venues));
        EditText searchText = (EditText) getView().findViewById(R.id.search);
        // The search field sits in the header, which is added only after the first results arrive.
        // The first search therefore runs with a null query.
        String query = (searchText != null) ? searchText.getText().toString() : null;

        Bundle args = new Bundle();
        args.putParcelable("location", mLocation);
        args.putString("query", query);
        // Restarting loader 0 replaces any search still in progress with the new location and
        // query.
        getLoaderManager().restartLoader(0, args, mLoaderCallbacks);
    }

    private ListLoaderCallbacks<FoursquareVenue[]> mLoaderCallbacks = new ListLoaderCallbacks<FoursquareVenue[]>(this) {
        @Override
        public Loader<BetterAsyncTask.TaskResult<FoursquareVenue[]>> onCreateLoader(int id, Bundle bundle) {
            final Location location = bundle.getParcelable("location");
            final String query = bundle.getString("query");
            return new BetterAsyncLoader<FoursquareVenue[]>(getActivity(), -1) {
                @Override
                protected FoursquareVenue[] doLoadInBackground() throws Exception {
                    return ManagerClient.foursquareVenueSearch(location, query);
                }
            };
        }

        @Override
        protected void onLoadFinished(FoursquareVenue[] venues) {
            // On the first results, the headers and the adapter are added once. Later searches
            // only replace the adapter's items, so the headers are never added twice.
            if (getListAdapter() == null) {
                getListView().addHeaderView(createHeaderView(), null, false);
                ListViewUtil.addHeaderText(getListView(), R.string.nearby_venues);
                setListAdapter(new VenuesAdapter(venues));
            } else {
                ((BetterArrayAdapter<FoursquareVenue>) getListAdapter()).updateItems(venues);
            }
        }

        @Override
        protected void onLoadFailed(Exception ex) {
            // After the base handling runs, the loading panel shows the error text.
            super.onLoadFailed(ex);

            setEmptyText(String.format(getString(R.string.foursquare_error_format), ErrorUtils.getMessage(ex)));
            // Hides the spinner so the error message stays as a finished state instead of looking
            // like loading.
            getView().findViewById(R.id.loading_progress).setVisibility(View.GONE);
        }
    };

    private class VenuesAdapter extends BetterArrayAdapter<FoursquareVenue> {
        public VenuesAdapter(FoursquareVenue[] items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_2, null);
            }

            FoursquareVenue venue = getItem(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(venue.getName());

            String address = venue.getAddress();
            // The distance is used both to pick the plural form and as the value in the formatted
            // text.
            String distance = getResources().getQuantityString(R.plurals.distance_format, venue.getDistance(), venue.getDistance());

            // Shows the distance alone when there is no address. Otherwise it shows the distance,
            // a space, then the address.
            if (TextUtils.isEmpty(address)) {
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(distance);
            } else {
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(distance + " " + address);
            }
            return convertView;
        }
    }

    private View createHeaderView() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.foursquare_search_header, null);
        ((EditText) v.findViewById(R.id.search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Starts a search on the keyboard's search action or on any key-down event sent to
                // this listener.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    searchForVenues();
                    // Returning true marks the action as handled.
                    return true;
                } else {
                    return false;
                }
            }
        });
        return v;
    }
}
