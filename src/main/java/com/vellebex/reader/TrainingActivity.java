/*
 * Hosts a WebView that serves only four bundled asset files and exposes a native bridge where the
 * page's script posts numbered requests. Each request is answered later by calling the page's
 * trainingReply with the same id. Scan actions launch a QR capture activity and finish in
 * onActivityResult, exit shows a confirmation dialog, and call runs on a worker thread through
 * TrainingLink. A busy flag admits one request at a time, and an epoch counter, bumped on pause
 * and destroy, causes replies from an older epoch to be dropped.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Training shell: the phone renders bundled web assets and forwards training requests to the QR-paired station.
 */
public final class TrainingActivity extends Activity {
    /**
     * Single thread, so station calls run one after another off the UI thread; onDestroy stops it
     * with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set when Bridge.post admits a request and cleared when that request's reply path ends; a
     * second post while it is set is refused.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private TrainingLink link;
    private WebView web;
    /**
     * Read from the bridge, worker and UI threads, hence volatile; each reply carries the epoch
     * captured when its request arrived and is discarded if the counter has moved since.
     */
    private volatile long epoch;
    private volatile boolean closed;
    /**
     * True while the external scanner is showing, so the pause it causes neither bumps epoch nor
     * cancels the link.
     */
    private boolean scanning;
    /**
     * Request id, action and epoch saved at scan launch so onActivityResult can route the result
     * back to the right page request.
     */
    private int scanId;
    private String scanAction;
    private long scanEpoch;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps the content out of screenshots and non-secure displays; the screen
        // stays on during the session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        link = new TrainingLink(this);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        // Storage, file and content access and form saving are off, so the page works only with
        // what the interceptor below serves.
        s.setDomStorageEnabled(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSaveFormData(false);
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // Exposed to the page as window.TrainingNative; post is its only annotated method.
        web.addJavascriptInterface(new Bridge(), "TrainingNative");
        web.setWebViewClient(new WebViewClient() {
            // Every request passes through here; anything other than https on the default port,
            // the asset host and one of four exact paths gets an empty text response, so the page
            // cannot fetch anything else.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String p = request.getUrl().getPath();
                boolean exact = "https".equals(request.getUrl().getScheme()) && request.getUrl().getPort() == -1
                        && "appassets.androidplatform.net".equals(request.getUrl().getHost()) && p != null
                        && p.matches("/assets/(training.html|training.js|training.css|logo.svg)");
                if (!exact) return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                try {
                    // Drops the eight-character "/assets/" prefix, e.g. "/assets/training.js"
                    // becomes "training.js", the name AssetManager.open expects.
                    String n = p.substring(8);
                    return new WebResourceResponse(n.endsWith("js") ? "application/javascript" : n.endsWith("css") ? "text/css" : n.endsWith("svg") ? "image/svg+xml" : "text/html", "UTF-8", getAssets().open(n));
                } catch (IOException e) { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // If the renderer dies, the pairing is wiped and the activity ends; returning true
                // tells WebView the crash was handled, so the app process is not killed.
                link.clear(); finish(); return true;
            }
            // Returning true blocks every navigation away from the loaded page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        });
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xfff3f4f6); root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Pads the root for bars and cutout, using the larger of the nav-bar and keyboard bottom
        // insets, e.g. 48 px bar and 800 px keyboard gives 800 px, so the page stays above the
        // keyboard while drawing edge to edge.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets content = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(content.left, content.top, content.right, Math.max(content.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        web.loadUrl("https://appassets.androidplatform.net/assets/training.html");

    }

    /**
     * Posted to the UI thread because evaluateJavascript must run there. value is inserted as a
     * JSON literal and error as a quoted JSON string, so the page receives trainingReply(id,
     * object or null, string or null).
     */
    private void reply(int id, JSONObject value, String error, long replyEpoch) {
        runOnUiThread(() -> {
            if (closed || replyEpoch != epoch || web == null) return;
            web.evaluateJavascript("window.trainingReply(" + id + "," + (value == null ? "null" : value) + "," + (error == null ? "null" : JSONObject.quote(error)) + ")", null);
        });
    }

    /**
     * Only results the scanner integrator recognizes are handled; others go to super. scanning and
     * busy are cleared before the epoch check so a stale scan cannot leave the bridge locked.
     */
    @Override public void onActivityResult(int request, int result, Intent data) {
        IntentResult scan = IntentIntegrator.parseActivityResult(request, result, data);
        if (scan == null) { super.onActivityResult(request, result, data); return; }
        scanning = false; busy.set(false);
        if (scanEpoch != epoch) return;
        try {
            String contents = scan.getContents();
            // Null contents means the user backed out of the scanner.
            if (contents == null) { reply(scanId, new JSONObject().put("cancelled", true), null, scanEpoch); return; }
            // Raw contents go to TrainingLink.pair; its exceptions become error replies through
            // the catch below.
            if ("pairScan".equals(scanAction)) { link.pair(contents); reply(scanId, new JSONObject().put("paired", true), null, scanEpoch); return; }
            // Approval codes must be this exact scheme, fuel or adblue, and 64 lowercase hex
            // characters; the thrown message becomes the error reply.
            if (!contents.matches("vellebex-training://(fuel|adblue)/[a-f0-9]{64}")) throw new IOException("Yalnız tanıtım kişisel onay QR’ını okutun.");
            reply(scanId, new JSONObject().put("code", contents), null, scanEpoch);
        } catch (Exception e) { reply(scanId, null, e.getMessage(), scanEpoch); }
    }

    /**
     * WebView calls these methods on its own background thread, so UI work is posted through
     * runOnUiThread.
     */
    final class Bridge {
            @JavascriptInterface public void post(int id, String action, String payload) {
            // Captured first so every reply to this request is tied to the epoch at arrival.
            long requestEpoch = epoch;
            // Rejected requests are answered without taking busy, so they never block later ones.
            if (closed || payload == null || payload.length() > 2048 || !Arrays.asList("pairScan", "approvalScan", "call", "exit").contains(action)) { reply(id, null, "İşlem desteklenmiyor.", requestEpoch); return; }
            // Atomic test-and-set admits one request; each path below that takes it must clear it
            // on every outcome.
            if (!busy.compareAndSet(false, true)) { reply(id, null, "İşlem sürüyor.", requestEpoch); return; }
            if (action.equals("exit")) {
                // "Çık" finishes without clearing busy. "Vazgeç", or dismissing the dialog without
                // a button, frees busy and replies with an empty object.
                runOnUiThread(() -> new AlertDialog.Builder(TrainingActivity.this).setTitle("Tanıtımdan çık").setMessage("Açık tanıtım dolumu varsa istasyon ekranından durdurun. Gerçek eşleşmeniz korunarak şoför ekranına dönülecek.").setPositiveButton("Çık", (d, w) -> finish())
                        .setNegativeButton("Vazgeç", (d, w) -> { busy.set(false); reply(id, new JSONObject(), null, requestEpoch); })
                        .setOnCancelListener(d -> { busy.set(false); reply(id, new JSONObject(), null, requestEpoch); }).show());
                return;
            }
            if (action.endsWith("Scan")) {
                // Saved on the UI thread because onActivityResult reads these fields there.
                runOnUiThread(() -> { scanning = true; scanId = id; scanAction = action; scanEpoch = requestEpoch;
                    try { new IntentIntegrator(TrainingActivity.this).setDesiredBarcodeFormats(Collections.singletonList("QR_CODE")).setPrompt(action.equals("pairScan") ? "İstasyon · Tanıtım bağlantı QR’ı" : "Şoföre özel TANITIM onay QR’ı").setCaptureActivity(PortraitCaptureActivity.class).setBeepEnabled(false).setOrientationLocked(true).initiateScan(); } catch (RuntimeException | LinkageError e) { scanning = false; busy.set(false); reply(id, null, "Kamera açılamadı. Kamera iznini kontrol edin.", requestEpoch); }
                });
                return;
            }
            // Epoch and closed are checked again on the worker because a pause or destroy may have
            // happened while the task was queued; the finally clears busy on every path, including
            // that early return.
            try { worker.execute(() -> { try { if (requestEpoch != epoch || closed) return; reply(id, link.call(new JSONObject(payload)), null, requestEpoch);
                } catch (Exception e) { reply(id, null, e instanceof SSLException ? "Tanıtım sertifikası doğrulanamadı. Yeni bağlantı QR’ını okutun." : e.getMessage() == null ? "Bağlantı yanıt vermedi; aynı talebin durumunu kontrol edin." : e.getMessage(), requestEpoch); } finally { busy.set(false); } });
            } catch (RejectedExecutionException e) { busy.set(false); }
        }
    }
    /**
     * Skipped while scanning because the scanner itself pauses this activity; otherwise epoch is
     * bumped so in-flight replies are dropped, the open connection is cut, and the page is told to
     * suspend if it defines trainingSuspend.
     */
    @Override protected void onPause() { super.onPause(); if (scanning) return; epoch++; link.cancel(); if (web != null) web.evaluateJavascript("window.trainingSuspend&&window.trainingSuspend()", null); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.evaluateJavascript("window.trainingResume&&window.trainingResume()", null); }
    /**
     * Back is routed to the page's exit button, so leaving goes through the same confirmation as
     * the exit action.
     */
    @Override public void onBackPressed() { if (!closed && web != null) web.evaluateJavascript("document.getElementById('exitTraining').click()", null); }
    /**
     * closed and epoch are set first so queued replies and worker tasks bail out; the interface is
     * removed before the WebView is destroyed.
     */
    @Override protected void onDestroy() { closed = true; epoch++; link.clear(); worker.shutdownNow(); if (web != null) { web.removeJavascriptInterface("TrainingNative"); web.destroy(); web = null; } super.onDestroy(); }
}
