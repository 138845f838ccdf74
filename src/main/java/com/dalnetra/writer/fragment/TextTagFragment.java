/*
 * Lets the user type free text for a text tag, shows the encoded size while typing, and stores and
 * writes the tag on demand. Each text change calls updateSize, which builds the NDEF text record
 * with the device's default language and shows its byte count. The write button rejects empty
 * text, then stores text and language through TagsProvider and passes the returned Uri to
 * WriteTagActivity. Text passed in the launching intent is filled in after the watcher is
 * attached, so its size appears at once.
 */
package com.dalnetra.writer.fragment;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalnetra.util.NdefTagWriter;
import com.dalnetra.writer.R;
import com.dalnetra.writer.activity.TextTagActivity;
import com.dalnetra.writer.activity.WriteTagActivity;
import com.dalnetra.writer.provider.TagsProvider;

import java.util.Locale;

public class TextTagFragment extends SherlockFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_text, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Calculate byte size when text changes in real time using the TextWatcher interface
        EditText editText = (EditText) view.findViewById(R.id.text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateSize();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        getView().findViewById(R.id.write_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) getView().findViewById(R.id.text);
                // Only an empty field is rejected; text made only of spaces passes.
                if (editText.getText().length() == 0) {
                    editText.setError(getString(R.string.error_blank));
                } else {
                    editText.setError(null);
                    // Uses the same default-locale language code as updateSize.
                    String language = Locale.getDefault().getLanguage();
                    Uri tag = TagsProvider.insertOrUpdateTextTag(getActivity(), -1,
                            editText.getText().toString(), language);
                    WriteTagActivity.startForTag(getActivity(), tag);
                }
            }
        });

        // Pre-populate text value if provided in the intent
        if (getActivity().getIntent().hasExtra(TextTagActivity.EXTRA_TEXT)) {
            editText.setText(getActivity().getIntent().getStringExtra(TextTagActivity.EXTRA_TEXT));
        }
    }

    /**
     * Looks the views up through getView(), so it relies on the view existing. An empty field
     * blanks the label instead of showing a count.
     */
    private void updateSize() {
        // Update tag size in real-time
        TextView tagSizeView = (TextView) getView().findViewById(R.id.tag_size);
        String text = ((EditText) getView().findViewById(R.id.text)).getText().toString();
        if (text.length() > 0) {
            String language = Locale.getDefault().getLanguage();
            NdefMessage ndefMessage = NdefTagWriter.ndefMessageForText(text, language);
            int byteSize = ndefMessage.toByteArray().length;
            // getQuantityString chooses the plural form from byteSize and inserts the number as
            // text.
            tagSizeView.setText(getResources().getQuantityString(R.plurals.tag_bytes_format, byteSize,
                    String.valueOf(byteSize)));
        } else {
            tagSizeView.setText("");  // Clear size indicator
        }
    }
}
