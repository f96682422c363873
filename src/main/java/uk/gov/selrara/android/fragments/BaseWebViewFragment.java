/*
 * Hosts a WebView that is the fragment's whole view and forwards page start, finish and error
 * events to an optional listener. The WebView is created in onCreateView, so loadUrl and the
 * history helpers need that to have run first. Links followed inside a page load in this same
 * WebView. JavaScript is enabled and a fixed user agent string is sent.
 */
package uk.gov.selrara.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BaseWebViewFragment extends Fragment {
    private WebView mWebView;
    private WebViewLoaderListener mLoaderListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mWebView = new WebView(getActivity().getApplicationContext());
        mWebView.setWebViewClient(new DefaultEmbeddedWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUserAgentString(
                "Mozilla/5.0 (Android; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3");

        return mWebView;
    }

    /**
     * May be set, replaced or cleared to null at any time; each callback reads the field when its
     * event arrives, and null silences them.
     */
    public void setWebViewLoaderListener(WebViewLoaderListener listener) {
        mLoaderListener = listener;
    }

    public interface WebViewLoaderListener {
        void onPageLoadStarted(String url);

        void onPageLoadFinished(String url);

        void onPageLoadError(int errorCode, String description);
    }

    private class DefaultEmbeddedWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every navigation inside this WebView.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (mLoaderListener != null) {
                mLoaderListener.onPageLoadStarted(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mLoaderListener != null) {
                mLoaderListener.onPageLoadFinished(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the code and description reach the listener, not the failing URL.
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (mLoaderListener != null) {
                mLoaderListener.onPageLoadError(errorCode, description);
            }
        }
    }

    /**
     * Throws NullPointerException if called before onCreateView has created the WebView, as do the
     * history methods below.
     */
    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Pairs with goBack, as webViewCanGoForward pairs with goForward, so callers can check the
     * history before moving.
     */
    public boolean webViewCanGoBack() {
        return mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }

    public boolean webViewCanGoForward() {
        return mWebView.canGoForward();
    }

    public void goForward() {
        mWebView.goForward();
    }
}
