/*
 * WebView whose context can be swapped and which tries to run javascript: URLs by sending a
 * message straight to an internal WebViewCore through reflection. initReflection looks up the
 * mProvider field, then mWebViewCore on the provider and its sendMessage(Message) method. loadUrl
 * uses that path for javascript: URLs when the method was found and the normal load otherwise.
 */
package se.elvenia.taxijaktdriver;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Message;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainWebView extends WebView {
    /**
     * Lets the view run against another context, such as an activity, after being created on the
     * application context.
     */
    public void setBaseContext(Context baseContext) {
        mutableContextWrapper.setBaseContext(baseContext);
    }
    MutableContextWrapper mutableContextWrapper;
    public MainWebView(MutableContextWrapper context) {
        super(context);
        mutableContextWrapper = context;
        getSettings().setJavaScriptEnabled(true);
        initReflection();
    }

    public MainWebView(Context context) {
        this(new MutableContextWrapper(context));
    }

    private Object webViewCore;
    private Method sendMessageMethod;
    private static final int EXECUTE_JS = 194;

    // Looks up the internal WebViewCore and its sendMessage method to run JavaScript directly
    private void initReflection() {
        Object webViewProvider;
        Class webViewProviderClass = WebView.class;
        Class webViewCoreClass;
        // If mProvider is missing, mWebViewCore is looked up on WebView itself. Every failure is
        // swallowed and leaves sendMessageMethod null.
        try {
            Field fieldMProvider = WebView.class
                    .getDeclaredField("mProvider");
            fieldMProvider.setAccessible(true);
            webViewProvider = fieldMProvider.get(this);
            try {
                webViewProviderClass = webViewProvider.getClass();
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
            webViewProvider = this;
        }
        try {
            Field fieldMWebViewCore = webViewProviderClass
                    .getDeclaredField("mWebViewCore");
            fieldMWebViewCore.setAccessible(true);
            webViewCore = fieldMWebViewCore.get(webViewProvider);

            if (webViewCore != null) {

                webViewCoreClass = webViewCore.getClass();

                sendMessageMethod = webViewCoreClass
                        .getDeclaredMethod("sendMessage",
                                Message.class);
                sendMessageMethod.setAccessible(true);
            }

        } catch (Throwable e) {
        }
    }

    private void loadJs(String url) {
        // The lookup is retried on each javascript: URL for as long as it keeps failing.
        if (sendMessageMethod == null) {
            initReflection();
        }

        if (sendMessageMethod != null) {
            Message msg = Message.obtain(null, EXECUTE_JS, url);
            try {
                sendMessageMethod.invoke(webViewCore, msg);
            } catch (Throwable t) {
            }
        }
    }

    public void loadUrl(String url) {
        // Only URLs that begin with "javascript:" take this path. When no sendMessage method was
        // found, loadJs does nothing and the normal loadUrl runs.
        if (url.indexOf("javascript:") == 0) {
            loadJs(url);
            if (sendMessageMethod == null) {
                super.loadUrl(url);
            }
        } else {
            super.loadUrl(url);
        }
    }
}
