/*
 * Shows a catalog of tag kits fetched over HTTP and starts checkout for the kit the user buys. A
 * loader, restarted on each onCreate, downloads the catalog JSON, decodes each entry's base64
 * thumbnail scaled to screen density, and returns ShopItem objects. The loader callbacks then add
 * a header and a footer and install ShopAdapter. Rows are disabled, so a purchase starts only from
 * a row's buy button, which forwards its position through performItemClick to onListItemClick.
 * That method posts the item to the checkout endpoint in a background task, opens the URL it
 * returns and finishes the activity.
 */
package com.dalnetra.writer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.humaorie.dollar.Dollar;
import com.dalnetra.util.BetterJsonReader;
import com.dalnetra.writer.R;
import com.dalnetra.writer.ui.BetterAsyncLoader;
import com.dalnetra.writer.ui.BetterAsyncTask;
import com.dalnetra.writer.ui.FilterableListAdapter;
import com.dalnetra.writer.ui.ListLoaderCallbacks;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base address and paths are joined by shopUrl, and both endpoints carry the same app query
 * parameter.
 */
public class ShopFragment extends SherlockListFragment {
    private static final String SHOP_URI = "https://www.shop.example/";
    private static final String CATALOG_PATH = "checkout/catalog.json?app=writer";
    private static final String CHECKOUT_PATH = "checkout/buy.json?app=writer";

    /**
     * The system property com.dalnetra.writer.shop_uri, read at each call, can replace SHOP_URI.
     */
    private static String shopUrl(String path) {
        // The path is appended as is, so a replacement base must end with a slash, just as
        // SHOP_URI does.
        return System.getProperty("com.dalnetra.writer.shop_uri", SHOP_URI) + path;
    }

    /**
     * The loader's result type wraps the item array in BetterAsyncTask.TaskResult. The overrides
     * below take the item array on success and the exception on failure.
     */
    private ListLoaderCallbacks<ShopItem[]> mLoaderCallbacks = new ListLoaderCallbacks<ShopItem[]>(this) {
        @Override
        public Loader<BetterAsyncTask.TaskResult<ShopItem[]>> onCreateLoader(int i, Bundle bundle) {
            return new ShopCatalogLoader(getActivity());
        }

        @Override
        protected void onLoadFinished(ShopItem[] shopItems) {
            // Add recommended kits header and more button
            View headerView = getActivity().getLayoutInflater().inflate(R.layout.list_header, null);
            TextView headerTextView = (TextView) headerView.findViewById(android.R.id.text1);
            // Horizontal padding is zeroed while the layout's top and bottom padding are kept.
            headerTextView.setPadding(0, headerTextView.getPaddingTop(), 0,
                    headerTextView.getPaddingBottom());
            headerTextView.setText(R.string.recommended_kits);
            // Passing false makes the header non-selectable. Header and footer are added before
            // setListAdapter, which older platform versions of ListView require.
            getListView().addHeaderView(headerView, null, false);

            // Footer linking to more products
            View moreView = getActivity().getLayoutInflater().inflate(R.layout.shop_more, null);
            moreView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://nfctags.shop.example"));
                    // NEW_TASK opens the viewing app in a task of its own rather than on top of
                    // this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            getListView().addFooterView(moreView, null, false);
            // ShopAdapter reads its divider rule from getListAdapter(), so it must be the adapter
            // set here.
            setListAdapter(new ShopAdapter(shopItems));
        }

        @Override
        protected void onLoadFailed(Exception e) {
            // Remove list adapter and show error message
            setListAdapter(null);
            // With no adapter, the list's empty view shows this text in place of the rows.
            setEmptyText(getString(R.string.shop_unavailable));
        }
    };

    /**
     * restartLoader discards any loader already registered under id 0, so each new fragment
     * instance fetches the catalog again instead of reusing an earlier result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the loader to fetch shop catalog
        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ListView) view.findViewById(android.R.id.list)).setDivider(null);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // position is a ShopAdapter index, not a list position. Clicks arrive only through
        // ShopAdapter.onClick, which passes the buy button's tag, so no header offset is
        // subtracted.
        final ShopItem item = (ShopItem) getListAdapter().getItem(position);
        new BetterAsyncTask<String>(getActivity(), true, false) {
            @Override
            protected String doInBackground() throws Exception {
                HttpPost post = new HttpPost(shopUrl(CHECKOUT_PATH));
                // Encodes the item as index 0 with quantity 1, giving the form fields items[0][id]
                // and items[0][quantity].
                post.setEntity(new UrlEncodedFormEntity(item.toParams(0, 1), "UTF-8"));
                HttpResponse response = new DefaultHttpClient().execute(post);
                String respBody = EntityUtils.toString(response.getEntity());
                JSONObject respJson = new JSONObject(respBody);
                // A reply without a "url" string makes getString throw a JSONException here.
                return respJson.getString("url");
            }

            @Override
            protected void onResult(String url) {
                // The checkout page opens in a separate task. The activity then finishes, so
                // returning does not land back on the shop list.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // Finish the activity
                getActivity().finish();
            }

            @Override
            protected void onError(Exception e) {
                // Shows the same unavailable text as a failed catalog load, with no detail from
                // the exception.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.shop_unavailable)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }.execute();
    }

    /**
     * Loads the catalog off the main thread and returns it as an array of ShopItem.
     */
    private static class ShopCatalogLoader extends BetterAsyncLoader<ShopItem[]> {
        public ShopCatalogLoader(Context context) {
            super(context, -1);
        }

        @Override
        protected ShopItem[] doLoadInBackground() throws Exception {
            final List<ShopItem> items = new ArrayList<ShopItem>();

            // Fetch JSON data for catalog
            HttpGet get = new HttpGet(shopUrl(CATALOG_PATH));
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(get);
            StatusLine status = response.getStatusLine();
            // Any status other than 200 aborts before parsing. The message pairs code and reason:
            // 503 with "Service Unavailable" gives "503 Service Unavailable".
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception(String.format("%s %s", status.getStatusCode(),
                        status.getReasonPhrase()));
            }

            // Define handler to parse json to ShopItem objects
            BetterJsonReader.JSONObjectArrayHandler handler = new BetterJsonReader.JSONObjectArrayHandler() {
                @Override
                public void onArrayItem(JSONObject jsonObject) throws Exception {
                    // Each entry must hold thumbnail, id, name, description and price. A missing
                    // key makes getString or getDouble throw, which ends the whole load.
                    byte[] bytes = Base64.decode(jsonObject.getString("thumbnail"), Base64.DEFAULT);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inScaled = true;
                    // Thumbnails are treated as drawn for extra-high density (320 dpi) and scaled
                    // to the screen. On a 160 dpi screen, a 200-pixel-wide image decodes 100
                    // pixels wide.
                    opts.inDensity = DisplayMetrics.DENSITY_XHIGH;
                    opts.inTargetDensity = getContext().getResources().getDisplayMetrics().densityDpi;
                    Bitmap thumb = BitmapFactory.decodeStream(
                            new ByteArrayInputStream(bytes, 0, bytes.length), null, opts);

                    // Items keep the array's order, because the handler appends each one as it is
                    // parsed.
                    items.add(new ShopItem(jsonObject.getString("id"), jsonObject.getString("name"),
                            jsonObject.getString("description"), jsonObject.getDouble("price"), thumb));
                }
            };

            // Both branches feed the same handler, so the items are the same either way. The
            // streaming path avoids holding the whole body as one String.
            if (BetterJsonReader.isSupported()) {
                // Use streaming JSON parser for efficiency
                Reader reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
                BetterJsonReader.readJSONObjectArray(reader, handler);
            } else {
                // Read entire response body into memory. Expensive for large packets.
                String body = EntityUtils.toString(response.getEntity());
                JSONArray jsonArray = new JSONArray(body);
                for (int i = 0; i < jsonArray.length(); i++) {
                    handler.onArrayItem(jsonArray.getJSONObject(i));
                }
            }

            // Convert list to array and return
            return Dollar.$(items).toArray();
        }
    }

    /**
     * Immutable record of one catalog entry. The price is kept as sent by the server and is only
     * scaled when ShopAdapter formats it.
     */
    private static class ShopItem {
        private final String mId;
        private final String mName;
        private final String mDescription;
        private final double mPrice;
        private final Bitmap mThumbnail;

        public ShopItem(String id, String name, String description, double price, Bitmap thumbnail) {
            mId = id;
            mName = name;
            mDescription = description;
            mPrice = price;
            mThumbnail = thumbnail;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public double getPrice() {
            return mPrice;
        }

        public Bitmap getThumbnail() {
            return mThumbnail;
        }

        /**
         * Builds form fields in an indexed array style, so several items could share one request.
         * With index 2 and quantity 3, the fields are items[2][id]=<id> and items[2][quantity]=3.
         */
        public List<NameValuePair> toParams(int index, int quantity) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(makeParamName("id", index), getId()));
            params.add(new BasicNameValuePair(makeParamName("quantity", index),
                    Integer.toString(quantity)));
            return params;
        }

        private String makeParamName(String key, int index) {
            return String.format("items[%d][%s]", index, key);
        }
    }

    /**
     * An inner class so it can reach the fragment's activity and list view. The buy button carries
     * its row position as a tag, which onClick turns into an item click.
     */
    @SuppressWarnings("ConstantConditions")
    private class ShopAdapter extends FilterableListAdapter<ShopItem> implements View.OnClickListener {
        public ShopAdapter(ShopItem[] items) {
            updateItems(items);
        }

        @Override
        public View getView(int position, View view, final ViewGroup parent) {
            // The click listener is attached only when a row is first inflated, and recycled rows
            // keep it. The position tag below is reset on every call because a reused row may now
            // show another item.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.shop_item, null);
                view.findViewById(R.id.buy_button).setOnClickListener(this);
            }

            // Update item reference
            view.findViewById(R.id.buy_button).setTag(position);

            ShopItem item = getItem(position);
            // Price is divided by 100 and shown in US dollars, so 1999 becomes $19.99 whatever the
            // device locale.
            String priceLabel = NumberFormat.getCurrencyInstance(Locale.US)
                    .format(item.getPrice() / 100.0);

            ((TextView) view.findViewById(R.id.name)).setText(Html.fromHtml(item.getName()));
            ((TextView) view.findViewById(R.id.price)).setText(priceLabel);
            ((TextView) view.findViewById(R.id.description)).setText(Html.fromHtml(item.getDescription()));
            ((ImageView) view.findViewById(R.id.thumb)).setImageBitmap(item.getThumbnail());
            // Compares against the adapter's own count, which excludes header and footer. With 3
            // items, rows 0 and 1 show the divider and row 2 hides it.
            boolean showDivider = position != ShopFragment.this.getListAdapter().getCount() - 1;
            view.findViewById(R.id.divider).setVisibility(showDivider ? View.VISIBLE : View.GONE);

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disable touch events on the rows, so that users must click the "Buy Now" button in order
            // to purchase the kit. onItemClick(...) won't be called if the row is disabled, so we're able to
            // disable touch events but intercept the clicks using an OnClickListener.
            return false;
        }

        @Override
        public void onClick(View view) {
            Integer position = (Integer) view.getTag();
            // Id -1 is passed since the fragment reads only the position. This reaches
            // onListItemClick even though isEnabled returns false for every row.
            getListView().performItemClick(view, position, -1);
        }
    }
}
