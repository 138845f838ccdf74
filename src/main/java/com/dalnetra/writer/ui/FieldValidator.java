/*
 * Marks each listed text field that is empty or whitespace-only with the blank-field error, clears
 * the error on the others, and returns true only when every field has text.
 */
package com.dalnetra.writer.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalnetra.writer.R;

/**
 * Checks that text fields are not blank. Each blank field gets the blank-field error, and every
 * other field loses its error.
 */
public class FieldValidator {
    public static boolean validateFields(Activity activity, int... fieldIds) {
        return validateFields(activity.getWindow().getDecorView(), fieldIds);
    }

    public static boolean validateFields(View root, int[] fieldIds) {
        boolean valid = true;
        // Every field is checked even after a blank one, so all blanks show their error at once;
        // an empty id list gives true.
        for (int fieldId : fieldIds) {
            // Each id must name a TextView under root: a missing id gives null and throws on the
            // next line, and another view type throws ClassCastException here.
            TextView field = (TextView) root.findViewById(fieldId);
            if (TextUtils.getTrimmedLength(field.getText()) == 0) {
                field.setError(root.getContext().getString(R.string.error_blank));
                valid = false;
            } else {
                field.setError(null);
            }
        }
        return valid;
    }
}
