/*
 * Builds the home screen as one list: fixed header rows that open the tag editors or the shop
 * screen, followed by the locally saved tags read through TagsProvider. onViewCreated adds the
 * headers and starts a CursorLoader. Each loaded cursor becomes a new TagsAdapter, and the
 * recent-tags header is shown only when that cursor has rows. Clicks are routed by list position,
 * so the header order in onViewCreated and the position checks in onListItemClick must stay in
 * step. Tag rows also get a context menu whose delete item removes the tag through the content
 * resolver.
 */
package com.dalnetra.writer.fragment;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.dalnetra.writer.R;
import com.dalnetra.writer.activity.AboutActivity;
import com.dalnetra.writer.activity.ContactTagActivity;
import com.dalnetra.writer.activity.EmailTagActivity;
import com.dalnetra.writer.activity.EraseTagActivity;
import com.dalnetra.writer.activity.PhoneTagActivity;
import com.dalnetra.writer.activity.ShopActivity;
import com.dalnetra.writer.activity.TextTagActivity;
import com.dalnetra.writer.activity.URLTagActivity;
import com.dalnetra.writer.activity.WriteTagActivity;
import com.dalnetra.writer.provider.TagsDBHelper;
import com.dalnetra.writer.provider.TagsProvider;
import com.dalnetra.writer.provider.TagsTableColumns;
import com.dalnetra.writer.ui.ListViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainFragment extends SherlockListFragment {
    /**
     * Opened by showPrivacyPolicy with an ACTION_VIEW intent.
     */
    private static final String PRIVACY_POLICY_URL = "http://app.example/privacy.html";

    /**
     * The header row directly above the saved tags, kept so onLoadFinished can hide it when there
     * are none.
     */
    private View mRecentTagsHeader;

    /**
     * Loader id 0 queries every tag row with TagsDBHelper.PROJECTION and no selection.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                    // Puts the most recently written tags first; tags with equal written_at values
                    // are ordered newest created_at first.
                    return new CursorLoader(getActivity(),
                            TagsProvider.CONTENT_URI,
                            TagsDBHelper.PROJECTION,
                            null, null,
                            "written_at DESC, created_at DESC");
                }

                @Override
                public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
                    TagsAdapter adapter = new TagsAdapter(getActivity(), cursor);

                    // getCount() is the cursor's row count, so with zero saved tags the
                    // recent-tags header disappears and the list ends after the shop row.
                    if (adapter.getCount() > 0) {
                        mRecentTagsHeader.setVisibility(View.VISIBLE);
                    } else {
                        mRecentTagsHeader.setVisibility(View.GONE);
                    }

                    // The headers were all added in onViewCreated before the loader started, so
                    // they already exist when the adapter is attached; older ListView versions
                    // reject addHeaderView once an adapter is set.
                    setListAdapter(adapter);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> cursorLoader) {
                }
            };

    /*======================================================================================
                                           Lifecycle methods
    ======================================================================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add R.menu.main to the host's menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView list = getListView();
        // Rows draw their own divider (R.id.divider), so the list's divider and highlight are
        // switched off.
        list.setDividerHeight(0);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Long presses on any row reach onCreateContextMenu, which filters out the header rows.
        registerForContextMenu(list);

        // Header order fixes the click positions: 0 write_tag title, 1 web address, 2 contact, 3
        // advanced, 4 buy_tags title, 5 shop item, 6 recent_tags title, so saved tags start at
        // position 7.
        ListViewUtil.addHeaderText(list, R.string.write_tag);
        ListViewUtil.addHeaderItem(list, R.drawable.ic_home_url,
                R.string.web_address, R.string.web_tag_description, false);
        ListViewUtil.addHeaderItem(list, R.drawable.ic_home_vcard,
                R.string.address_book_contact,
                R.string.contact_tag_description, false);

        ListViewUtil.addHeaderItem(list, R.drawable.ic_home_advanced,
                R.string.advanced_tags,
                R.string.advanced_tags_description, true);

        ListViewUtil.addHeaderText(list, R.string.buy_tags);
        ListViewUtil.addHeaderItem(list, R.drawable.ic_home_shop,
                R.string.dalnetra_store,
                R.string.dalnetra_store_description, true);

        // Added last so it sits directly above the cursor rows; the reference is kept for
        // onLoadFinished.
        mRecentTagsHeader = ListViewUtil.addHeaderText(getListView(), R.string.recent_tags);

        // restartLoader, unlike initLoader, discards any earlier loader with id 0, so a recreated
        // view always runs a fresh query.
        getLoaderManager().restartLoader(0, getArguments(), mLoaderCallbacks);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions 1, 2, 3 and 5 are the clickable header items. Title rows 0, 4 and 6 match no
        // branch: with seven headers, 6 is not greater than 7 - 1.
        if (position == 1) {
            startActivity(new Intent(getActivity(), URLTagActivity.class));
        } else if (position == 2) {
            startActivity(new Intent(getActivity(), ContactTagActivity.class));
        } else if (position == 3) {
            showAdvancedDialog();
        } else if (position == 5) {
            startActivity(new Intent(getActivity(), ShopActivity.class));
        } else if (position > l.getHeaderViewsCount() - 1) {
            // With seven headers this branch takes positions 7 and up, the saved tags. id is the
            // adapter row id, which a CursorAdapter takes from the cursor's _id column, so the URI
            // points at that tag's row.
            Uri uri = ContentUris.withAppendedId(TagsProvider.CONTENT_URI, id);
            WriteTagActivity.startForTag(getActivity(), uri);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // Only inflate context menu for tag items
        AdapterView.AdapterContextMenuInfo contextMenuInfo =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // AdapterContextMenuInfo.position counts header rows too, so only rows at or past the
        // header count (the saved tags) get the delete menu.
        if (contextMenuInfo.position >= getListView().getHeaderViewsCount()) {
            getActivity().getMenuInflater().inflate(R.menu.tag_context, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays false for items other than delete, leaving them to other handlers.
        boolean handled = false;

        if (item.getItemId() == R.id.delete) {
            AdapterView.AdapterContextMenuInfo contextMenuInfo =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The row id from the cursor's _id column, the same id onListItemClick uses to open a
            // tag.
            long tagId = contextMenuInfo.id;
            Uri tagUri = ContentUris.withAppendedId(TagsProvider.CONTENT_URI, tagId);
            // The row is removed only through the provider. This method does not touch the
            // adapter, so the visible list changes only when the loader delivers a new cursor.
            getActivity().getContentResolver().delete(tagUri, null, null);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Starts true and is reset only in the fallback branch, so the three known items report
        // handled.
        boolean handled = true;
        if (item.getItemId() == R.id.erase_tag) {
            startActivity(new Intent(getActivity(), EraseTagActivity.class));
        } else if (item.getItemId() == R.id.about) {
            startActivity(new Intent(getActivity(), AboutActivity.class));
        } else if (item.getItemId() == R.id.privacy_policy) {
            showPrivacyPolicy();
        } else {
            handled = false;
        }

        return handled;
    }

    /*======================================================================================
                                       Private methods
    ======================================================================================*/

    private void showAdvancedDialog() {
        // Each map is one dialog row. The keys in from are bound in order to text1, text2 and the
        // image view, and the list order sets the which index used below: 0 text, 1 phone, 2
        // email.
        List<Map<String, ?>> advancedItems = new ArrayList<Map<String, ?>>();

        Map item = new HashMap();
        item.put("title", getString(R.string.text));
        item.put("description", getString(R.string.text_description));
        // The drawable id is stored as an Integer; SimpleAdapter treats an Integer bound to an
        // ImageView as an image resource.
        item.put("image", R.drawable.ic_home_text);
        advancedItems.add(item);

        item = new HashMap();
        item.put("title", getString(R.string.phone));
        item.put("description", getString(R.string.phone_tag_description));
        item.put("image", R.drawable.ic_home_phone);
        advancedItems.add(item);

        item = new HashMap();
        item.put("title", getString(R.string.email));
        item.put("description", getString(R.string.email_tag_description));
        item.put("image", R.drawable.ic_home_email);
        advancedItems.add(item);

        String[] from = new String[]{"title", "description", "image"};
        ListAdapter adapter = new SimpleAdapter(getActivity(),
                advancedItems,
                R.layout.main_list_item,
                from,
                new int[]{android.R.id.text1, android.R.id.text2, R.id.image}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Clears the layout's padding on every row, including recycled ones, so the rows
                // sit flush inside the dialog.
                v.setPadding(0, 0, 0, 0);
                return v;
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row's index in advancedItems; the cancel button only
                        // dismisses the dialog and does not reach this listener.
                        if (which == 0) {
                            startActivity(new Intent(getActivity(), TextTagActivity.class));
                        } else if (which == 1) {
                            startActivity(new Intent(getActivity(), PhoneTagActivity.class));
                        } else if (which == 2) {
                            startActivity(new Intent(getActivity(), EmailTagActivity.class));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(R.string.advanced_tags)
                .show();
    }

    private void showPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(PRIVACY_POLICY_URL));

        PackageManager manager = getActivity().getPackageManager();
        // resolveActivity returns null when no installed app handles the view intent; then nothing
        // opens, and startActivity cannot throw ActivityNotFoundException.
        if (intent.resolveActivity(manager) != null) {
            startActivity(intent);
        }
    }

    /*======================================================================================
                                     Inner classes
    ======================================================================================*/

    public class TagsAdapter extends CursorAdapter {

        public TagsAdapter(Context context, Cursor c) {
            // The false argument turns off automatic requery; new data arrives only as a new
            // adapter from onLoadFinished.
            super(context, c, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_2, null);
            bindView(view, context, cursor);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String name = cursor.getString(cursor.getColumnIndex(TagsTableColumns.NAME));

            // The stored type string is shown through TagsProvider.getTypeName rather than as it
            // is stored.
            String type = cursor.getString(cursor.getColumnIndex(TagsTableColumns.TYPE));

            ((TextView) view.findViewById(android.R.id.text1)).setText(name);
            ((TextView) view.findViewById(android.R.id.text2)).setText(TagsProvider.getTypeName(type));
            // isLast() tests the cursor's current position, which CursorAdapter has moved to this
            // row before binding, so only the final tag hides its divider.
            view.findViewById(R.id.divider).setVisibility(cursor.isLast() ? View.GONE : View.VISIBLE);
        }
    }
}
