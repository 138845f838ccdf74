/*
 * Builds the screen for a phone tag: the user enters a number, picks call or SMS from a spinner,
 * and for SMS also a message. A shared TextWatcher and the spinner listener both call updateSize,
 * which builds the NDEF message the tag would hold and shows its byte count. The write button
 * validates the fields, stores the tag through TagsProvider, and hands the returned Uri to
 * WriteTagActivity. Spinner position 1 is the SMS entry because of the order in which
 * PhoneActionAdapter adds its two maps, and both visibility and validation depend on that order.
 */
package com.dalnetra.writer.fragment;

import android.content.Context;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalnetra.util.NdefTagWriter;
import com.dalnetra.writer.R;
import com.dalnetra.writer.activity.WriteTagActivity;
import com.dalnetra.writer.provider.TagsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields; all state lives in the views, so each handler looks them up again by id.
 */
public class PhoneTagFragment extends SherlockFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_phone, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Spinner actionSpinner = (Spinner) view.findViewById(R.id.action_spinner);
        actionSpinner.setAdapter(PhoneActionAdapter.create(getActivity()));
        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the SMS map added second in PhoneActionAdapter.create, so the
                // message box is shown only for SMS. For call it is GONE and takes no space.
                getView().findViewById(R.id.message).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                // Recomputed because the action changes the encoded message, so the same number
                // can give a different byte count for call and for SMS.
                updateSize();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Register for TextWatcher callbacks to update byte size
        final EditText phoneView = (EditText) getView().findViewById(R.id.phone);
        final EditText messageView = (EditText) getView().findViewById(R.id.message);
        // One watcher instance serves both fields. It ignores which field changed and recomputes
        // from both.
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSize();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        for (EditText editText : new EditText[]{phoneView, messageView}) {
            editText.addTextChangedListener(watcher);
        }

        view.findViewById(R.id.write_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validate fields
                if (TextUtils.isEmpty(phoneView.getText())) {
                    // Returning here leaves the message field's error untouched and stores
                    // nothing.
                    phoneView.setError(getString(R.string.error_blank));
                    return;
                }
                phoneView.setError(null);

                // Validate message (that it's not blank if performing SMS)
                final boolean isSms = (actionSpinner.getSelectedItemPosition() == 1);
                if (isSms && TextUtils.isEmpty(messageView.getText())) {
                    messageView.setError(getString(R.string.error_blank));
                    return;
                }
                // Cleared even when call is chosen, so an error set while SMS was selected does
                // not linger on the hidden field.
                messageView.setError(null);

                // Store the tag and start the WriteTagActivity
                Uri tagUri = TagsProvider.insertOrUpdatePhoneTag(getActivity(), -1,
                        phoneView.getText().toString(), isSms, messageView.getText().toString());
                // The message text is stored even when the call action is chosen, with isSms
                // passed alongside it. The resulting Uri is what WriteTagActivity receives.
                WriteTagActivity.startForTag(getActivity(), tagUri);
            }
        });
    }

    /**
     * Reads all three inputs through getView() on each call, so it relies on the view existing, as
     * it does when called from the view's own listeners. The selected spinner item is one of the
     * maps from PhoneActionAdapter, and its "value" entry holds the PHONE_ACTION constant handed
     * to NdefTagWriter.
     */
    private void updateSize() {
        String phoneNumber = ((EditText) getView().findViewById(R.id.phone)).getText().toString();
        String message = ((EditText) getView().findViewById(R.id.message)).getText().toString();
        Map<String, ?> selectedAction = (Map<String, ?>) ((Spinner) getView().findViewById(R.id.action_spinner)).getSelectedItem();
        String actionName = (String) selectedAction.get("value");

        TextView tagSizeView = (TextView) getView().findViewById(R.id.tag_size);
        // With an empty number no message is built and the label is blanked, so clearing the field
        // after typing shows nothing rather than a stale count.
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Tag size depends on the selected action (call or message)
            NdefMessage ndefMessage = NdefTagWriter.ndefMessageForPhone(phoneNumber, actionName, message);
            int byteSize = ndefMessage.toByteArray().length;
            // The count both picks the plural form and fills the format argument, so 1 gives the
            // singular string and 42 the plural one, each with the number inserted.
            tagSizeView.setText(getResources().getQuantityString(R.plurals.tag_bytes_format, byteSize,
                    String.valueOf(byteSize)));
        } else {
            tagSizeView.setText("");  // Clear size indicator
        }
    }

    /**
     * Maps each action to a spinner row: "label" is shown through text1, and "value" is read back
     * in updateSize.
     */
    private static class PhoneActionAdapter extends SimpleAdapter {
        public static PhoneActionAdapter create(Context context) {
            List<Map<String, ?>> actions = new ArrayList<Map<String, ?>>();

            Map<String, Object> call = new HashMap<String, Object>();
            call.put("value", TagsProvider.PHONE_ACTION_CALL);
            call.put("label", context.getString(R.string.call_phone));
            actions.add(call);

            Map<String, Object> sms = new HashMap<String, Object>();
            sms.put("value", TagsProvider.PHONE_ACTION_SMS);
            sms.put("label", context.getString(R.string.sms_phone));
            actions.add(sms);

            return new PhoneActionAdapter(context, actions);
        }

        private PhoneActionAdapter(Context context, List<Map<String, ?>> actions) {
            super(context, actions, android.R.layout.simple_spinner_item, new String[]{"label"},
                    new int[]{android.R.id.text1});

            // Drop-down rows use the platform's dropdown layout, while the closed spinner uses
            // simple_spinner_item.
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }
}
