/*
 * Shows one stored tag, loaded from the content Uri in the host activity's intent, and lets the
 * user preview its fields and turn write protection on or off before writing. A loader started in
 * onViewCreated fills the tag fields and builds the NDEF message into the inherited mNdefMessage
 * field. The info panel's click handler reads those same fields to build the preview dialog. The
 * read-only menu item flips the inherited mWriteProtect flag, and onTagWritten records the write
 * time through the provider and logs an analytics event.
 */
package com.dalnetra.writer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalnetra.util.ErrorUtils;
import com.dalnetra.writer.R;
import com.dalnetra.writer.WriterApp;
import com.dalnetra.writer.provider.TagPreviewer;
import com.dalnetra.writer.provider.TagsProvider;
import com.dalnetra.writer.provider.TagsTableColumns;
import com.dalnetra.writer.ui.BetterAsyncTask;
import com.dalnetra.writer.ui.DrawableHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class WriteTagFragment extends BaseNFCFragment {
	/**
	 * Name, type key and raw JSON data of the tag. They stay null until onLoadFinished has filled
	 * them from the cursor.
	 */
	private String mTagName;
	private String mTagType;
	private String mTagData;

	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
			// Queries the single tag Uri the activity was started with, passing no projection,
			// selection or sort order, so every column comes back.
			Uri uri = getActivity().getIntent().getData();
			return new CursorLoader(getActivity(), uri, null, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
			// Only the first row is read, since the Uri names a single tag.
			cursor.moveToFirst();
			mTagName = cursor.getString(cursor.getColumnIndex(TagsTableColumns.NAME));
			mTagType = cursor.getString(cursor.getColumnIndex(TagsTableColumns.TYPE));
			mTagData = cursor.getString(cursor.getColumnIndex(TagsTableColumns.DATA));

			// Update information about this tag
			int colors = getTagTypeColors(mTagType);
			// getTagTypeColors gives a color resource id for the type, which DrawableHelper turns
			// into the panel background.
			getView().findViewById(R.id.tag_info).setBackgroundDrawable(DrawableHelper.fromColorStateList(getActivity(), colors));

			int icon = TagsProvider.getTypeIcon(mTagType);
			((ImageView)getView().findViewById(R.id.icon)).setImageResource(icon);

			((TextView) getView().findViewById(R.id.tag_name)).setText(mTagName);

			// The message is built from the same cursor row. Its encoded length feeds the header
			// twice: once to pick the plural form and once as the format argument, so a 40-byte
			// message shows as the type name followed by the 40-bytes string in brackets.
			mNdefMessage = TagsProvider.createNdefMessage(cursor);
			int tagSize = mNdefMessage.toByteArray().length;
			String tagSizeString = getResources().getQuantityString(R.plurals.tag_bytes_format, tagSize, tagSize);

			((TextView) getView().findViewById(R.id.tag_type)).setText(String.format("%s (%s)",
					TagsProvider.getTypeName(mTagType), tagSizeString));
		}

		@Override
		public void onLoaderReset(Loader<Cursor> cursorLoader) {
		}
	};

	public static WriteTagFragment create(Bundle args) {
		WriteTagFragment frag = new WriteTagFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Calling this in onViewCreated so that getView() will not
		// return null.
		getLoaderManager().restartLoader(0, null, mLoaderCallbacks);

		// Tapping the info panel builds the preview from the loaded type and JSON. The rows come
		// back as label/value maps in display order.
		getView().findViewById(R.id.tag_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					List<Map<String, String>> items = TagPreviewer.previewTag(mTagType, mTagData);
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.tag_content)
							.setAdapter(new TagContentAdapter(getActivity(), items), null)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				} catch (JSONException ex) {
					// A JSON string that does not parse shows a short toast instead of the dialog.
					Toast.makeText(
							getActivity(), "Error generating preview: " + ErrorUtils.getMessage(ex), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.write_tag, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The lock icon mirrors mWriteProtect. The supportInvalidateOptionsMenu calls in
		// onOptionsItemSelected make this method run again, so the icon follows each change.
		if (mWriteProtect) {
			menu.findItem(R.id.read_only).setIcon(R.drawable.ic_action_lock_closed);
		} else {
			menu.findItem(R.id.read_only).setIcon(R.drawable.ic_action_lock_open);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.read_only) {
			// Turning protection off takes effect at once, while turning it on first asks the user
			// to confirm.
			if (mWriteProtect) {
				mWriteProtect = false;
				getActivity().supportInvalidateOptionsMenu();
			} else {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dialog buttons share this listener, so only the positive button
						// sets the flag, and cancel leaves it false.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							mWriteProtect = true;
							getActivity().supportInvalidateOptionsMenu();
						}
					}
				};

				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.write_protection)
						.setMessage(R.string.write_protection_desc)
						.setPositiveButton(R.string.protect, dialogListener)
						.setNegativeButton(android.R.string.cancel, dialogListener)
						.show();
			}
		}
		return true;
	}

	@Override
	protected void onTagWritten() {
		// Update the written at timestamps of this tag
		new BetterAsyncTask<Boolean>(getActivity(), false) {
			@Override
			protected Boolean doInBackground() throws Exception {
				// Runs off the main thread. It rereads the tag Uri from the intent and stamps
				// WRITTEN_AT with the current time, and its result is ignored.
				Uri uri = getActivity().getIntent().getData();
				TagsProvider.updateTimestamp(getActivity(), uri);
				return true;
			}

			@Override
			protected void onResult(Boolean result) {
			}
		}.execute();

		// The event label is the type key, with a suffix when protection was on, so web becomes
		// web_readonly. mWriteCount is sent as the event value.
		String label = mTagType;
		if (mWriteProtect) {
			label = label + "_readonly";
		}
		WriterApp.getInstance().getTracker().trackEvent("WriteTag", "wroteTag", label, mWriteCount);
	}

	/**
	 * Maps a type key to a background color resource. Types other than the four listed, such as
	 * phone, text or email, all share tag_bg_other.
	 */
	private int getTagTypeColors(String tagType) {
		return tagType.equals(TagsProvider.TAG_TYPE_WEB) ? R.color.tag_bg_web :
				tagType.equals(TagsProvider.TAG_TYPE_FOURSQUARE) ? R.color.tag_bg_foursquare :
						tagType.equals(TagsProvider.TAG_TYPE_MANAGER) ? R.color.tag_bg_manager :
								tagType.equals(TagsProvider.TAG_TYPE_VCARD) ? R.color.tag_bg_vcard : R.color.tag_bg_other;
	}

	/**
	 * Binds each preview map's label and value entries to the row's two text views. These key
	 * strings must match the ones TagPreviewer puts into its maps.
	 */
	private class TagContentAdapter extends SimpleAdapter {
		public TagContentAdapter(Context context, List<Map<String, String>> items) {
			super(context, items, R.layout.tag_content_row, new String[] { "label", "value" },
					new int[] { R.id.label, R.id.value });
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabling every row makes the dialog list display-only, so no row can be selected.
			return false;
		}
	}
}
