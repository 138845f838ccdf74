/*
 * Adds rows to a ListView as header views: unselectable section titles, and selectable rows with
 * an icon, a title, a description and an optional divider. The resource-id overloads resolve their
 * strings and delegate to the String overloads. Each call appends a header, so callers add them in
 * display order.
 */
package com.dalnetra.writer.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetra.writer.R;

public class ListViewUtil {
    public static View addHeaderText(ListView listView, int res) {
        return addHeaderText(listView, listView.getContext().getString(res));
    }

    public static View addHeaderText(ListView listView, String text) {
        final View headerView = View.inflate(listView.getContext(), R.layout.list_header, null);
        ((TextView) headerView.findViewById(android.R.id.text1)).setText(text);
        // Any title added after an earlier header gets half its top padding, so stacked sections
        // sit closer together.
        if (listView.getHeaderViewsCount() > 0) {
            headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop() / 2,
                    headerView.getPaddingRight(), headerView.getPaddingBottom());
        }
        // Passing false makes the title row unselectable, so it cannot be clicked.
        listView.addHeaderView(headerView, null, false);
        return headerView;
    }

    public static void addHeaderItem(ListView listView,
                                     int drawable, int title, int description, boolean last) {
        String titleStr = null;
        String descriptionStr = null;
        // An id of zero or less skips the lookup and leaves the text null.
        if (title > 0) {
            titleStr = listView.getContext().getString(title);
        }
        if (description > 0) {
            descriptionStr = listView.getContext().getString(description);
        }
        addHeaderItem(listView, drawable, titleStr, descriptionStr, last);
    }

    public static void addHeaderItem(ListView listView,
                                     int drawable, String title, String description, boolean last) {
        final View v = View.inflate(listView.getContext(), R.layout.main_list_item, null);
        final ImageView imageView = (ImageView) v.findViewById(R.id.image);
        imageView.setImageResource(drawable);
        ((TextView) v.findViewById(android.R.id.text1)).setText(title);
        ((TextView) v.findViewById(android.R.id.text2)).setText(description);
        // A row flagged as last hides its divider so no line shows under the final item.
        v.findViewById(R.id.divider).setVisibility(last ? View.GONE : View.VISIBLE);
        listView.addHeaderView(v, null, true);
    }
}
