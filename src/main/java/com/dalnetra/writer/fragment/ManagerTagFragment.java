/*
 * Shows the details of one tag fetched from the manager service, identified by the tag number in
 * the fragment arguments. onCreate reads that number, onViewCreated starts a background loader,
 * and onLoadFinished builds a read-only property list with a header and a footer holding a write
 * button. The button saves the tag through TagsProvider and opens WriteTagActivity on the saved
 * row. A RESULT_OK from that activity is passed on as this activity's result, and this activity
 * then finishes.
 */
package com.dalnetra.writer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.humaorie.dollar.Dollar;
import com.dalnetra.manager.ManagerClient;
import com.dalnetra.manager.ManagerTag;
import com.dalnetra.writer.R;
import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.activity.WriteTagActivity;
import com.dalnetra.writer.provider.TagsProvider;
import com.dalnetra.writer.ui.BetterArrayAdapter;
import com.dalnetra.writer.ui.BetterAsyncLoader;
import com.dalnetra.writer.ui.BetterAsyncTask;
import com.dalnetra.writer.ui.ListLoaderCallbacks;
import com.dalnetra.writer.ui.ListViewUtil;

import java.util.ArrayList;
import java.util.List;

public class ManagerTagFragment extends SherlockListFragment {
    /**
     * Key for the tag number. It must be present as a String, because onCreate reads it with
     * getString and the loader sends it to ManagerClient.getTag.
     */
    public static final String ARGUMENT_TAG_NUMBER = "com.dalnetra.writer.arg_tag_number";

    private static final int REQUEST_WRITE_TAG = 1;

    /**
     * Set in onCreate, before onViewCreated starts the loader that reads it.
     */
    private String mTagNumber;

    private ListLoaderCallbacks<ManagerTag> mLoaderCallbacks =
            new ListLoaderCallbacks<ManagerTag>(this) {

                @Override
                protected void onLoadFinished(final ManagerTag tag) {
                    // Clears any adapter first so the header and footer can be added; older
                    // ListView versions reject addHeaderView and addFooterView while an adapter is
                    // attached.
                    setListAdapter(null);

                    ListViewUtil.addHeaderText(getListView(), getString(R.string.tag_info));

                    // Setup footer view
                    View footerView = getActivity().getLayoutInflater()
                            .inflate(R.layout.fragment_tag_manager_footer, null);

                    footerView.findViewById(R.id.write_button).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Store tag in database
                                    Uri tagUri = TagsProvider.insertOrUpdateManagerTag(
                                            getActivity(),
                                            -1L,
                                            tag);

                                    // Invoke write tag activity
                                    Intent writeIntent = new Intent(
                                            getActivity(), WriteTagActivity.class);
                                    // The URI of the stored row tells WriteTagActivity which tag
                                    // to write.
                                    writeIntent.setData(tagUri);
                                    // Started for a result so onActivityResult can pass success
                                    // back up.
                                    startActivityForResult(writeIntent, REQUEST_WRITE_TAG);
                                }
                            });
                    // Added as not selectable, so only its button reacts to taps.
                    getListView().addFooterView(footerView, null, false);

                    // Rows are built in a fixed order (URL, name, type, data), skipping empty
                    // values; a tag with no URL yields three rows starting at the name.
                    List<TagProperty> properties = new ArrayList<TagProperty>();
                    addIfNotEmpty(properties, getString(R.string.tag_label_url), tag.getUrl());
                    addIfNotEmpty(properties, getString(R.string.tag_label_name), tag.getName());
                    addIfNotEmpty(properties, getString(R.string.tag_label_type),
                            tag.getDisplayType());
                    addIfNotEmpty(properties, getString(R.string.tag_label_data), tag.getData());

                    // Dollar.$(...).toArray() turns the list into the array that
                    // BetterArrayAdapter takes; the adapter is set after the header and footer are
                    // in place.
                    setListAdapter(new TagPropertiesAdapter(
                            Dollar.$(properties).toArray()));
                }

                @Override
                public Loader<BetterAsyncTask.TaskResult<ManagerTag>> onCreateLoader(int id,
                                                                                     Bundle args) {
                    return new BetterAsyncLoader<ManagerTag>(getActivity(), -1L) {
                        @Override
                        protected ManagerTag doLoadInBackground() throws Exception {
                            String key = WriterApp.getInstance().getManagerApiKey();
                            // mTagNumber comes from the arguments, so a reload fetches the same
                            // tag with the stored key.
                            return ManagerClient.getTag(key, mTagNumber);
                        }
                    };
                }

                private void addIfNotEmpty(List<TagProperty> properties,
                                           String name,
                                           String value) {
                    // TextUtils.isEmpty is true for null and for zero-length text, so missing
                    // fields produce no row.
                    if (!TextUtils.isEmpty(value)) {
                        properties.add(new TagProperty(name, value));
                    }
                }
            };

    /*======================================================================================
                                  Constructor-related methods
    ======================================================================================*/

    public static ManagerTagFragment create(Bundle arguments) {
        // The bundle must carry ARGUMENT_TAG_NUMBER, because onCreate calls
        // getArguments().getString on it.
        ManagerTagFragment fragment = new ManagerTagFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /*======================================================================================
                                          Lifecycle methods
    ======================================================================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTagNumber = getArguments().getString(ARGUMENT_TAG_NUMBER);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setDividerHeight(0);
        // Loader id 0; restarting discards any earlier load for this fragment.
        getLoaderManager().restartLoader(0, getArguments(), mLoaderCallbacks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_TAG && resultCode == Activity.RESULT_OK) {
            // Marks the host activity's result as OK, so a caller that started it for a result,
            // such as ManagerFragment, sees the success.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /*======================================================================================
                               Private classes
    ======================================================================================*/

    private static class TagProperty {
        public String name;
        public String value;

        public TagProperty(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private class TagPropertiesAdapter extends BetterArrayAdapter<TagProperty> {
        public TagPropertiesAdapter(TagProperty[] values) {
            super(values);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every property row is disabled, so rows are neither clickable nor highlighted.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_2, null);
            }

            // The value fills text1 and its label fills text2.
            TagProperty property = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(property.value);
            ((TextView) view.findViewById(android.R.id.text2)).setText(property.name);
            // Only the last property row hides its divider; the list's own divider was set to zero
            // height in onViewCreated.
            view.findViewById(R.id.divider)
                    .setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

            return view;
        }
    }
}
