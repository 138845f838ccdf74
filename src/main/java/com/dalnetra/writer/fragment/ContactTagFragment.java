/*
 * Lets the user choose which fields of one contact go into a vCard tag. The contact comes from a
 * URI in the activity's intent extra or, without one, from the system contact picker. Both paths
 * end in showContact, which restarts a loader that loads a Contact in the background. Once it
 * loads, the non-name fields are listed with checkboxes, and tapping a row toggles whether that
 * field is exported and recalculates the encoded size. The write button stores the vCard through
 * TagsProvider and opens WriteTagActivity for the stored tag.
 */
package com.dalnetra.writer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.humaorie.dollar.Dollar;
import com.dalnetra.contacts.Contact;
import com.dalnetra.contacts.ContactItem;
import com.dalnetra.util.NdefTagWriter;
import com.dalnetra.writer.R;
import com.dalnetra.writer.activity.ContactTagActivity;
import com.dalnetra.writer.activity.WriteTagActivity;
import com.dalnetra.writer.provider.TagsProvider;
import com.dalnetra.writer.ui.BetterAsyncLoader;
import com.dalnetra.writer.ui.BetterAsyncTask;
import com.dalnetra.writer.ui.FilterableListAdapter;
import com.dalnetra.writer.ui.ListLoaderCallbacks;
import com.dalnetra.writer.ui.ListViewUtil;

import java.util.Comparator;

public class ContactTagFragment extends SherlockListFragment {
    private static final String TAG = ContactTagFragment.class.getSimpleName();
    private static final int REQUEST_CONTACT = 1;
    /**
     * Assigned only in onLoadFinished, and only when the loaded contact has more than one item.
     * The write button and updateSize both read it.
     */
    private Contact mContact;

    public ContactTagFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra holds the contact URI as a string, so it is parsed back into a Uri here.
        if (getActivity().getIntent().hasExtra(ContactTagActivity.EXTRA_CONTACT_URI)) {
            Uri uri = Uri.parse(getActivity().getIntent().getStringExtra(ContactTagActivity.EXTRA_CONTACT_URI));
            showContact(uri);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // The picked contact comes back through onActivityResult.
            startActivityForResult(intent, REQUEST_CONTACT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setDividerHeight(0);
        getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        View headerView =
            getActivity().getLayoutInflater().inflate(R.layout.fragment_contact_tag_header, null);
        headerView.findViewById(R.id.write_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A contact with fewer than two exported items counts as having nothing to write.
                // For example, if only one item is still exported, the no_fields dialog appears
                // and nothing is stored.
                if (mContact.getExportedItems().length <= 1) {
                    new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.no_fields)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                } else {
                    // Saves the display name and the current vCard text, then passes the returned
                    // row URI to WriteTagActivity.
                    Uri uri = TagsProvider.insertOrUpdateVCardTag(getActivity(), -1, mContact.getDisplayName(), mContact.toVCard());
                    WriteTagActivity.startForTag(getActivity(), uri);
                }
            }
        });
        // Added as a non-selectable header, so tapping it never reaches onListItemClick. It still
        // counts in getHeaderViewsCount.
        getListView().addHeaderView(headerView, null, false);
        ListViewUtil.addHeaderText(getListView(), R.string.fields_to_include);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ContactItemsAdapter adapter = (ContactItemsAdapter) getListAdapter();
        // List positions include the header views, so the header count is subtracted to get the
        // adapter index. With two headers, list position 2 is adapter item 0.
        ContactItem item = adapter.getItem(position - l.getHeaderViewsCount());
        // Flips the export flag. notifyDataSetChanged then redraws the checkbox, and updateSize
        // measures the vCard again.
        item.setExported(!item.isExported());
        adapter.notifyDataSetChanged();
        updateSize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as backing out of the picker, closes the activity
        // as cancelled.
        if (resultCode != Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        } else {
            showContact(data.getData());
        }
    }

    private void showContact(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        // Using restartLoader with id 0 drops any earlier loader, so a new URI always triggers a
        // fresh load.
        getLoaderManager().restartLoader(0, args, mLoaderCallbacks);
    }

    private ListLoaderCallbacks<Contact> mLoaderCallbacks = new ListLoaderCallbacks<Contact>(this) {
        @Override
        public Loader<BetterAsyncTask.TaskResult<Contact>> onCreateLoader(int id, Bundle bundle) {
            final Uri uri = bundle.getParcelable("uri");
            return new BetterAsyncLoader<Contact>(getActivity(), -1) {
                @Override
                protected Contact doLoadInBackground() throws Exception {
                    return Contact.loadFromUri(getActivity(), uri);
                }
            };
        }

        @Override
        protected void onLoadFinished(Contact contact) {
            // A contact with one item or none is rejected. A toast is shown and the activity
            // finishes as cancelled.
            if (contact.getItems().length <= 1) {
                Toast.makeText(
                    getActivity(),
                    R.string.empty_contact,
                    Toast.LENGTH_SHORT).show();
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            } else {
                mContact = contact;

                // List all non-name fields
                ContactItem[] nonNameFields = Dollar.$(mContact.getItems())
                    .filter(new Dollar.Function<Boolean, ContactItem>() {
                        @Override
                        public Boolean call(ContactItem item) {
                            // Drops structured-name rows from the list, because the name appears
                            // in the header's name field instead.
                            return !item.getMimetype().equals(StructuredName.CONTENT_ITEM_TYPE);
                        }
                    })
                    .toArray();

                ((TextView) getListView().findViewById(R.id.name)).setText(mContact.getDisplayName());
                // The adapter receives only the non-name items, and its isVisible check applies
                // the same name filter again.
                setListAdapter(new ContactItemsAdapter(nonNameFields));
                updateSize();
            }
        }
    };

    private class ContactItemsAdapter extends FilterableListAdapter<ContactItem> {
        public ContactItemsAdapter(ContactItem[] items) {
            super(items);
        }

        @Override
        public boolean isVisible(ContactItem item) {
            return !item.getMimetype().equals(StructuredName.CONTENT_ITEM_TYPE);
        }

        @Override
        protected Comparator<? super ContactItem> getComparator() {
            return new Comparator<ContactItem>() {
                @Override
                public int compare(ContactItem lhs, ContactItem rhs) {
                    // Rows are ordered by their type label, using String.compareTo, which is
                    // case-sensitive.
                    return lhs.getTypeDisplay().compareTo(rhs.getTypeDisplay());
                }
            };
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_2, null);
                // The checkbox is made visible once, when a row view is first inflated. Recycled
                // rows keep it visible.
                convertView.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
            }

            ContactItem item = getItem(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).
                setText(item.getValueDisplay());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getTypeDisplay());
            ((CheckBox) convertView.findViewById(R.id.checkbox)).setChecked(item.isExported());
            // Hides the divider on the last row only. With three items, only position 2 has no
            // divider.
            convertView.findViewById(R.id.divider).setVisibility((position == getCount() - 1) ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    private void updateSize() {
        // Measures the complete NDEF message built from the current vCard, not just the vCard
        // text. The same byte count picks the plural form and is also the number shown.
        int bytes = NdefTagWriter.ndefMessageForVcard(mContact.toVCard()).toByteArray().length;
        ((TextView) getView().findViewById(R.id.size))
            .setText(getResources().getQuantityString(
                    R.plurals.tag_bytes_format,
                    bytes,
                    String.valueOf(bytes)));
    }
}
