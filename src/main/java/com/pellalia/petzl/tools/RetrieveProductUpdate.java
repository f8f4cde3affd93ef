package com.pellalia.petzl.tools;

import android.os.AsyncTask;
import android.util.Log;

import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.appliances.LampVirtualDevice;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Fetches the update catalogue in the background and hands its offers to
 * TabHostActivity.notifyProductsUpdates, which picks the ones for the connected lamp. The address
 * is the string resource update_catalogue_url, unless the system property of the same name is
 * set (the start command and the tests point it at a local server that way).
 */
public class RetrieveProductUpdate extends AsyncTask<Void, Void, ArrayList<ProductUpdate>> {

    public static final String TAG = "RetrieveProductUpdate";
    public static final String URL_PROPERTY = "update_catalogue_url";

    /**
     * Not needed for the request: the catalogue lists every product, and notifyProductsUpdates
     * matches the offers against the connected lamp itself.
     */
    private LampVirtualDevice lampVirtualDevice;
    private TabHostActivity delegate;

    public void setLampVirtualDevice(LampVirtualDevice lampVirtualDevice) {
        this.lampVirtualDevice = lampVirtualDevice;
    }

    public void setDelegate(TabHostActivity delegate) {
        this.delegate = delegate;
    }

    /**
     * The catalogue lists every product; an unreachable server or a bad document gives an empty
     * list.
     */
    @Override
    protected ArrayList<ProductUpdate> doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            // A set system property wins over the resource. The delegate must be set before
            // execute: it is read here and again in onPostExecute.
            String address = System.getProperty(URL_PROPERTY, delegate.getString(R.string.update_catalogue_url));
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Any status other than 200 gives an empty list.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP error " + connection.getResponseCode());
                return new ArrayList<>();
            }
            ProductUpdateSAXXMLHandler handler = new ProductUpdateSAXXMLHandler();
            InputStream input = connection.getInputStream();
            SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
            // Reached only when parsing succeeded; on any failure the disconnect below releases
            // the connection.
            input.close();
            return handler.retrieveProductList();
        } catch (Exception e) {
            Log.e(TAG, "Update catalogue not read", e);
            return new ArrayList<>();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<ProductUpdate> updates) {
        // Runs on the main thread; the delegate is told even when the list is empty.
        delegate.notifyProductsUpdates(updates);
    }
}
