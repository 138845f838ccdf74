/*
 * Lets the user write a web tag either from a typed URL or by picking a browser bookmark. A
 * CursorLoader queries the bookmarks provider. Its first result builds the list header (a form
 * with a URL field and a write button, between two text headers) and installs BookmarksAdapter;
 * later results only swap the cursor. Both the form and a tapped bookmark end in writeTag, which
 * stores the URL and an optional title through TagsProvider and opens WriteTagActivity with the
 * returned Uri.
 */
package com.dalnetra.writer.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dalnetra.writer.R;
import com.dalnetra.writer.activity.URLTagActivity;
import com.dalnetra.writer.activity.WriteTagActivity;
import com.dalnetra.writer.provider.TagsProvider;
import com.dalnetra.writer.ui.FieldValidator;
import com.dalnetra.writer.ui.ListViewUtil;

public class URLTagFragment extends SherlockListFragment {
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
            return new CursorLoader(getActivity(), Browser.BOOKMARKS_URI, null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A null adapter marks the first result, so the headers are added before any adapter
            // is set. The adapter is also null again after onLoaderReset clears it.
            if (getListAdapter() == null) {
                ListViewUtil.addHeaderText(getListView(), R.string.enter_url);
                final View headerView = getActivity().getLayoutInflater().inflate(R.layout.fragment_tag_url, null);
                headerView.findViewById(R.id.write_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Proceeds only if FieldValidator accepts the url field. The text is
                        // trimmed before the scheme check.
                        if (FieldValidator.validateFields(headerView, new int[]{R.id.url})) {
                            String url = ((EditText) headerView.findViewById(R.id.url)).getText().toString().trim();

                            // If no scheme is provided, add http.
                            if (TextUtils.isEmpty(Uri.parse(url).getScheme())) {
                                url = "http://" + url;
                            }

                            // Write tag without a title for manually entered URLs
                            writeTag(url, null);
                        }
                    }
                });

                // Initialize the URL field if one is provided
                if (getActivity().getIntent().hasExtra(URLTagActivity.EXTRA_URL)) {
                    ((EditText) headerView.findViewById(R.id.url)).setText(getActivity().getIntent()
                            .getStringExtra(URLTagActivity.EXTRA_URL));
                }
                // Passing false keeps the form row from acting as a selectable list item, so taps
                // go to its own widgets.
                getListView().addHeaderView(headerView, null, false);
                ListViewUtil.addHeaderText(getListView(), R.string.choose_bookmark);
                // The adapter takes the first cursor; later cursors replace it through swapCursor
                // in the else branch.
                setListAdapter(new BookmarksAdapter(getActivity(), cursor));
            } else {
                ((CursorAdapter) getListAdapter()).swapCursor(cursor);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (isVisible()) {
                // Reset the list as it's being destroyed and it shouldn't be used anymore.
                setEmptyText(null);
                setListAdapter(null);
                // setListShown(false) switches the list fragment to its progress indicator.
                setListShown(false);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Rows draw their own divider in bindView, so the list's divider is removed. The
        // transparent selector hides the press highlight.
        getListView().setDividerHeight(0);
        getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Load the browser bookmarks into the list
        getLoaderManager().restartLoader(0, getArguments(), mLoaderCallbacks);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Subtract header count before retrieving position in data set
        Cursor cursor = (Cursor) getListAdapter().getItem(position - l.getHeaderViewsCount());
        // getItem returns the adapter's cursor moved to the tapped row, so the columns are read
        // from that row. With h header views, list position h is bookmark row 0.
        String title = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.TITLE));
        String url = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.URL));
        writeTag(url, title);
    }

    /**
     * description is the bookmark title, or null for a typed URL.
     */
    private void writeTag(String url, String description) {
        Uri tag = TagsProvider.insertOrUpdateWebTag(getActivity(), -1, url, description);
        WriteTagActivity.startForTag(getActivity(), tag);
    }

    private class BookmarksAdapter extends CursorAdapter {
        public BookmarksAdapter(Context context, Cursor c) {
            // Passing false turns off the adapter's own requery, so new data arrives only from the
            // loader through swapCursor.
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
            String title = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.TITLE));
            String url = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.URL));
            ((TextView) view.findViewById(android.R.id.text1)).setText(title);
            ((TextView) view.findViewById(android.R.id.text2)).setText(url);
            // Hides the divider on the last bookmark: with 5 rows, only row 4 has none.
            view.findViewById(R.id.divider).setVisibility(cursor.isLast() ? View.GONE : View.VISIBLE);
        }
    }
}
