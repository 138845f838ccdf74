/*
 * Collects an address, subject and body for an email tag and shows the encoded tag size while the
 * user types. The write button saves the tag through TagsProvider and opens WriteTagActivity for
 * it. A single TextWatcher calls updateSize after every change in any of the three fields.
 */
package com.dalnetra.writer.fragment;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalnetra.util.NdefTagWriter;
import com.dalnetra.writer.R;
import com.dalnetra.writer.activity.WriteTagActivity;
import com.dalnetra.writer.provider.TagsProvider;

public class EmailTagFragment extends SherlockFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_email, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText emailView = (EditText) getView().findViewById(R.id.email);
        final EditText subjectView = (EditText) getView().findViewById(R.id.subject);
        final EditText bodyView = (EditText) getView().findViewById(R.id.body);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSize();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        };

        // The same watcher instance is attached to all three fields, so editing any of them
        // recalculates the size.
        for (EditText editView : new EditText[] { emailView, subjectView, bodyView} ) {
            editView.addTextChangedListener(textWatcher);
        }

        view.findViewById(R.id.write_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the address is required. Subject and body may be left empty.
                if (TextUtils.isEmpty(emailView.getText())) {
                    emailView.setError(getString(R.string.error_blank));
                } else {
                    // Clears any error left by an earlier attempt with an empty address.
                    emailView.setError(null);
                    Uri tagUri = TagsProvider.insertOrUpdateEmailTag(getActivity(), -1, emailView.getText().toString(), subjectView.getText().toString(), bodyView.getText().toString());
                    WriteTagActivity.startForTag(getActivity(), tagUri);
                }
            }
        });
    }

    /**
     * Reads all three fields fresh by view id on each call instead of using the values passed to
     * the watcher.
     */
    private void updateSize() {
        String to = ((EditText) getView().findViewById(R.id.email)).getText().toString();
        String subject = ((EditText) getView().findViewById(R.id.subject)).getText().toString();
        String body = ((EditText) getView().findViewById(R.id.body)).getText().toString();

        TextView tagSizeView = (TextView) getView().findViewById(R.id.tag_size);
        // When the address is empty the size label is cleared, following the same rule as the
        // write button, which also requires an address.
        if (!TextUtils.isEmpty(to)) {
            NdefMessage message = NdefTagWriter.ndefMessageForEmail(to, subject, body);
            // Counts the bytes of the full NDEF message for the email, and that count also chooses
            // the plural string.
            int size = message.toByteArray().length;
            tagSizeView.setText(getResources().getQuantityString(R.plurals.tag_bytes_format, size, String.valueOf(size)));
        } else {
            tagSizeView.setText("");
        }
    }
}
