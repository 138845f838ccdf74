/*
 * Shows either a login form or the user's tag list from the manager service, choosing between them
 * in loadContent by whether an API key is stored in default preferences. onCreateView stacks the
 * standard list content above the login form so loadContent can toggle their visibility. A login
 * stores the key returned by ManagerClient.getKey and calls loadContent again, which restarts the
 * loader that fetches the tag list. Logout removes the key and also calls loadContent. Tapping a
 * tag opens ManagerTagActivity for that tag's number, and a RESULT_OK from it finishes the host
 * activity.
 */
package com.dalnetra.writer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalnetra.manager.ManagerClient;
import com.dalnetra.manager.ManagerTag;
import com.dalnetra.writer.R;
import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.activity.ManagerTagActivity;
import com.dalnetra.writer.ui.BetterArrayAdapter;
import com.dalnetra.writer.ui.BetterAsyncLoader;
import com.dalnetra.writer.ui.BetterAsyncTask;
import com.dalnetra.writer.ui.FieldValidator;
import com.dalnetra.writer.ui.ListLoaderCallbacks;
import com.dalnetra.writer.ui.ListViewUtil;

/**
 * Lists tags from the manager service when an API key is stored in default preferences
 * (WriterApp.PREF_MANAGER_API_KEY). Otherwise it shows a login form instead of the list.
 */
public class ManagerFragment extends SherlockListFragment {
    /**
     * Request code for ManagerTagActivity; onActivityResult checks it before finishing.
     */
    private static final int REQUEST_SHOW_TAG = 1;

    /**
     * Holds the latest login request so a new login click or onDetach can cancel it.
     */
    private BetterAsyncTask<String> mLoginTask;

    private ListLoaderCallbacks<ManagerTag[]> mLoaderCallbacks =
            new ListLoaderCallbacks<ManagerTag[]>(this) {

                @Override
                public Loader<BetterAsyncTask.TaskResult<ManagerTag[]>> onCreateLoader(int id,
                                                                                       Bundle args) {
                    return new BetterAsyncLoader<ManagerTag[]>(getActivity(), -1L) {
                        @Override
                        protected ManagerTag[] doLoadInBackground() throws Exception {
                            // The key is read inside the background load, not when the loader is
                            // created.
                            String key = WriterApp.getInstance().getManagerApiKey();
                            return ManagerClient.getTagList(key);
                        }
                    };
                }

                @Override
                protected void onLoadFinished(ManagerTag[] tags) {
                    // The adapter stays null (loadContent cleared it), so the list fragment shows
                    // the no_tags empty text.
                    if (tags.length == 0) {
                        setEmptyText(getString(R.string.no_tags));
                    } else {
                        // loadContent clears only the adapter, not the header, so the header stays
                        // across logout and later logins. The check adds it just once, and it is
                        // added before the adapter is set.
                        if (getListView().getHeaderViewsCount() == 0) {
                            ListViewUtil.addHeaderText(getListView(), R.string.manager_tags);
                        }
                        setListAdapter(new ManagerTagAdapter(tags));
                    }
                }
            };

    /*======================================================================================
                                           Lifecycle methods
    ======================================================================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout wrapper = new LinearLayout(getActivity());
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        wrapper.setOrientation(LinearLayout.VERTICAL);

        // The superclass builds the standard list content. Giving it R.id.list_content lets
        // loadContent find and hide it. Height 0 with weight 1 makes it fill whatever space the
        // login form leaves.
        View content = super.onCreateView(inflater, container, savedInstanceState);
        content.setId(R.id.list_content);
        wrapper.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        View loginView = createLoginView(inflater);
        // Its height wraps its content; the list content above takes the remaining space.
        wrapper.addView(loginView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        return wrapper;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setDividerHeight(0);
        // The list and the login form must already exist before loadContent toggles them, so this
        // runs once the view is created.
        loadContent();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops a login that is still running when the fragment detaches; its onResult relies on
        // getActivity().
        if (mLoginTask != null) {
            mLoginTask.cancelIfRunning();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manager, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Logged in means the key entry exists; its value is not checked here.
        boolean isLoggedIn = preferences.contains(WriterApp.PREF_MANAGER_API_KEY);
        menu.findItem(R.id.logout).setVisible(isLoggedIn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.logout) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(WriterApp.PREF_MANAGER_API_KEY);
            // commit() writes synchronously, so loadContent below already sees the key gone: it
            // shows the login form and hides the logout item.
            editor.commit();

            loadContent();
        } else {
            // Other items are left to the superclass's result.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /*======================================================================================
                                       Private methods
    ======================================================================================*/

    private void loadContent() {
        // Resets the screen before deciding: no adapter, no empty text, and the progress indicator
        // in place of the list, so tags from an earlier key are not shown while the loader runs.
        setListAdapter(null);
        setEmptyText(null);
        setListShown(false);
        // Rebuilds the options menu so onPrepareOptionsMenu updates the logout item for the new
        // login state.
        getSherlockActivity().supportInvalidateOptionsMenu();

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences.contains(WriterApp.PREF_MANAGER_API_KEY)) {
            getView().findViewById(R.id.login).setVisibility(View.GONE);
            getView().findViewById(R.id.list_content).setVisibility(View.VISIBLE);

            // restartLoader drops any earlier load with id 0, so results fetched with a previous
            // key are not delivered.
            getLoaderManager().restartLoader(0, getArguments(), mLoaderCallbacks);
        } else {
            getView().findViewById(R.id.login).setVisibility(View.VISIBLE);
            // Without a key no loader starts, and the list stays hidden until a login stores one.
            getView().findViewById(R.id.list_content).setVisibility(View.GONE);
        }
    }

    private View createLoginView(LayoutInflater inflater) {
        final View loginView = inflater.inflate(R.layout.activity_manager_login, null);

        loginView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless FieldValidator accepts both the email and password
                // fields.
                if (FieldValidator.validateFields(getActivity(), R.id.email, R.id.password)) {
                    final String email = ((TextView) loginView.findViewById(R.id.email))
                            .getText().toString();

                    final String password = ((TextView) loginView.findViewById(R.id.password))
                            .getText().toString();

                    // A second tap cancels the earlier request before starting another, so
                    // mLoginTask always refers to the newest one.
                    if (mLoginTask != null) {
                        mLoginTask.cancelIfRunning();
                    }

                    mLoginTask = new BetterAsyncTask<String>(getActivity(), true, false) {

                        @Override
                        protected String doInBackground() throws Exception {
                            return ManagerClient.getKey(email, password);
                        }

                        @Override
                        protected void onResult(String key) {
                            // The key is saved and committed before loadContent, so loadContent
                            // takes the logged-in branch and starts the tag loader.
                            SharedPreferences preferences =
                                    PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(WriterApp.PREF_MANAGER_API_KEY, key);
                            editor.commit();

                            loadContent();
                        }
                    };

                    mLoginTask.execute();
                }
            }
        });

        return loginView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter does not count header rows, so the click position is shifted: with the
        // single manager_tags header, position 1 is the first tag.
        ManagerTag tag = (ManagerTag) getListAdapter()
                .getItem(position - l.getHeaderViewsCount());

        Intent intent = new Intent(getActivity(), ManagerTagActivity.class);
        // ManagerTagFragment reads this key with getString, so the number is passed as a String.
        intent.putExtra(ManagerTagFragment.ARGUMENT_TAG_NUMBER, String.valueOf(tag.getNumber()));
        startActivityForResult(intent, REQUEST_SHOW_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ManagerTagFragment sets RESULT_OK on its activity after a successful write; in that case
        // this screen closes as well.
        if (requestCode == REQUEST_SHOW_TAG && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }


    /*======================================================================================
                                     Private classes
    ======================================================================================*/

    private class ManagerTagAdapter extends BetterArrayAdapter<ManagerTag> {

        private ManagerTagAdapter(ManagerTag[] values) {
            super(values);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ManagerTag tag = getItem(position);

            if (view == null) {
                // Reuses the recycled row when one is given and inflates list_item_2 only
                // otherwise.
                view = View.inflate(getActivity(), R.layout.list_item_2, null);
            }

            ((TextView) view.findViewById(android.R.id.text1)).setText(tag.getDisplayName());
            ((TextView) view.findViewById(android.R.id.text2)).setText(tag.getDisplayTypeAndData());

            // Only the final row hides its divider; the list's own divider was set to zero height
            // in onViewCreated.
            boolean lastItem = position == getCount() - 1;
            view.findViewById(R.id.divider)
                    .setVisibility(lastItem ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
