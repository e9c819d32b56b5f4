// Stand-in for the WebView's page side: Robolectric's WebView runs no JavaScript and keeps only the
// last script, so this shadow also records every script the app hands the page, in order.
package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    private static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (SCRIPTS) { SCRIPTS.add(script); }
    }

    /** The scripts handed over since the last call. */
    public static List<String> drain() {
        synchronized (SCRIPTS) {
            List<String> scripts = new ArrayList<>(SCRIPTS);
            SCRIPTS.clear();
            return scripts;
        }
    }
}
