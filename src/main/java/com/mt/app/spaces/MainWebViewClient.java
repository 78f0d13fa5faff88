/*
 * Decides how the WebView handles each navigation and reacts to page lifecycle events and load
 * errors. Links to the app's own domains and OAuth pages stay in the WebView, picture URLs go to
 * the activity's downloader, and all other links open externally. A pending oldHost on the
 * SpacesApp singleton rewrites the next navigation to the current host once. The page start and
 * finish callbacks reset UI the page may have changed (pull-to-refresh, fullscreen) and keep the
 * activity's backLoad, errorRefresh and prevUrl fields in step.
 */
package com.mt.app.spaces;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gcm.GCMRegistrar;

import java.net.URI;
import java.net.URISyntaxException;

class MainWebViewClient extends WebViewClient {
    private MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * String-based callback for older versions; both overloads funnel into handleUri, so behaviour
     * matches across API levels.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        return handleUri(view, uri);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return handleUri(view, uri);
    }

    /**
     * Returns true when the app has taken over the navigation and false when the WebView should
     * load the URL itself.
     */
    private boolean handleUri(WebView view, Uri uri) {
        if (SpacesApp.INSTANCE.oldHost == null) {
            android.util.Log.e("ERRORA", "asdasd" + uri.toString());

            String url = uri.toString();
            // URLs ending in any picture extension are downloaded instead of opened, before any
            // host check.
            for (String ext: Const.EXT.PICTURE) {
                if (url.endsWith(ext)) {
                    activity.downloadFile(uri);
                    return true;
                }
            }
            String uriHost = uri.getHost();
            if(uriHost != null && uriHost.startsWith("www.")){
                uriHost = uriHost.substring(4);
            }
            if (uri != null && uriHost != null && (isOurLink(uri) || isOAuthLink(uri))){
                // A logout link carrying CK but no rid gets the push registration id appended and
                // the new URL is loaded. For example, query "logout=1&CK=x" becomes
                // "logout=1&CK=x&rid=" followed by the id. A URL that already has rid is left
                // alone.
                if (uri.getQueryParameter("logout") != null && uri.getQueryParameter("rid") == null) {
                    String CK = uri.getQueryParameter("CK");
                    if (CK != null) {
                        try {
                            GCMRegistrar.checkDevice(SpacesApp.INSTANCE.context);
                            GCMRegistrar.checkManifest(SpacesApp.INSTANCE.context);
                            String regId = GCMRegistrar.getRegistrationId(SpacesApp.INSTANCE.context);
                            URI newUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQuery() + "&rid=" + regId, uri.getFragment());
                            activity.webview.loadUrl(newUri.toString());
                            return false;
                        } catch (URISyntaxException | RuntimeException e) {
                            android.util.Log.e("ERRORA", e.toString());
                        }
                    }
                }
                return false;
            }
            // Any other link goes to the system with ACTION_VIEW.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
            return true;
        } else {
            // Every occurrence of the old host in the URL is replaced with the current host and
            // the result is loaded. oldHost is then cleared, so only this one navigation is
            // rewritten.
            String loadedUrl = uri.toString();
            view.loadUrl(loadedUrl.replace(SpacesApp.INSTANCE.oldHost, Const.getHost()));
            android.util.Log.e("LOADED", loadedUrl.replace(SpacesApp.INSTANCE.oldHost, Const.getHost()) + ", " + SpacesApp.INSTANCE.oldHost + ", " + Const.getHost());
            SpacesApp.INSTANCE.oldHost = null;
            return true;
        }
    }

    /**
     * Needs a non-null host, which handleUri checks first. It matches the app host and its
     * subdomains, subdomains of two fixed domains, and any host containing one of three
     * file-domain labels.
     */
    private boolean isOurLink(Uri uri){
        String uriHost = uri.getHost();
        return (uriHost.equals(Const.getHost()) || uriHost.endsWith("." + Const.getHost()) || uriHost.endsWith(".spaces-games.com") || uriHost.endsWith(".spac.me")
                || uriHost.contains(".imagefiles.me") || uriHost.contains(".userfiles.me") || uriHost.contains(".superfiles.me"));
    }

    /**
     * Any URL containing "oauth" in any letter case, or any host containing "login.vk", counts as
     * an OAuth step.
     */
    private boolean isOAuthLink(Uri uri){
        String urlString = uri.toString();
        String urlHost = uri.getHost();
        return urlString.toLowerCase().contains("oauth") || urlHost.contains("login.vk");
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This callback carries no frame information, so a failed subresource is reported too;
        // only about:blank and URLs containing "neoapi" are ignored.
        if(!failingUrl.equals("about:blank") && !failingUrl.contains("neoapi")) {
            String errorDescription = getErrorDescription(errorCode, description, failingUrl);
            activity.showError(errorDescription);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        String url = req.getUrl().toString();
        // The newer callback also ignores subresource failures, so only main-page loads reach
        // showError.
        if(req.isForMainFrame() && !url.equals("about:blank") && !url.contains("neoapi")) {
            String errorDescription = getErrorDescription(rerr.getErrorCode(), rerr.getDescription(), url);
            activity.showError(errorDescription);
        }
    }

    /**
     * Host-lookup and connection failures share one fixed message; any other code gets a message
     * carrying the WebView's description and the failing URL.
     */
    private String getErrorDescription(int errorCode, CharSequence description, String url){
        String resultDescription;
        switch (errorCode) {
            case ERROR_HOST_LOOKUP:
                resultDescription = "Отсутствует интернет-соединение";
                break;
            case ERROR_CONNECT:
                resultDescription = "Отсутствует интернет-соединение";
                break;
            default:
                resultDescription = "Произошла ошибка.\n Описание: " + description +"\n Ссылка: " + url;
                break;
        }
        return resultDescription;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Before API 21 the base callback is skipped during a back navigation or when the previous
        // URL starts again.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!activity.backLoad && (activity.prevUrl == null || !activity.prevUrl.equals(url))) {
                super.onPageStarted(view, url, favicon);
            }
        } else {
            super.onPageStarted(view, url, favicon);
        }
        // Each new page re-enables pull-to-refresh and leaves fullscreen, undoing the previous
        // page's pullToRefresh and fullscreen prompt commands.
        if(!activity.swipeRefreshLayout.isEnabled()) {
            activity.swipeRefreshLayout.setEnabled(true);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = activity.getWindow().getDecorView();
            // The fullscreen state is cleared, together with the translucent status flag, only
            // when fullscreen is the sole visibility flag set.
            if(decorView.getWindowSystemUiVisibility() == View.SYSTEM_UI_FLAG_FULLSCREEN){
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // Before API 11 the override logic also runs here, and loading stops when it has taken the
        // link over.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            if(shouldOverrideUrlLoading(view, url)){
                view.stopLoading();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // After an error refresh, the main layout is restored once a page finishes loading.
        if(activity.errorRefresh){
            activity.setContentView(activity.mainView);
            activity.errorRefresh = false;
        }
        if(activity.backLoad){
            activity.backLoad = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (activity.swipeRefreshLayout.isRefreshing()) {
                activity.swipeRefreshLayout.setRefreshing(false);
            }
        }
        // Kept for the same-URL check in onPageStarted on older versions.
        activity.prevUrl = url;
    }
}
