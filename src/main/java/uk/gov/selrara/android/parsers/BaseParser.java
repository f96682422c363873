/*
 * Base for feed parsers: holds one feed URL and opens an input stream either from that URL or from
 * a bundled asset.
 */
package uk.gov.selrara.android.parsers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class BaseParser {

    //Allow only 30 sec for the XML download
    private final static int CONNECTION_TIMEOUT_MILLIS = 30000;
    private final URL feedUrl;

    protected BaseParser(String feedUrl) {
        try {
            // A malformed URL makes construction fail with an unchecked exception, not the later
            // fetch.
            this.feedUrl = new URL(feedUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    protected InputStream getInputStream() {
        try {
            // Each call opens a new connection, and the caller owns the returned stream.
            URLConnection connection = feedUrl.openConnection();
            // A connect or read timeout surfaces as an IOException, rethrown unchecked.
            connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
            connection.setReadTimeout(CONNECTION_TIMEOUT_MILLIS);
            return connection.getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected InputStream getInputStreamFromAssets(Context context, String name) {
        try {
            // A missing asset name also surfaces as a RuntimeException.
            return context.getAssets().open(name);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
