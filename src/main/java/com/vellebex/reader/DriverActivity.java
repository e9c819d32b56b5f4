/*
 * Hosts a WebView that serves only a fixed set of bundled asset files and talks to the page
 * through one JavaScript bridge object. Page calls reach Bridge.post and are filtered against
 * ACTIONS. Most run one at a time on a single worker thread, go out through ReaderClient, and come
 * back through reply, which calls window.driverReply on the UI thread. The driver session token
 * and its deadline are kept here, added to session-bound requests and removed from what the page
 * sees. An epoch counter is raised on pause, cancel, renderer loss and destroy, so results of
 * older requests are dropped. QR pairing, station scans, the training screen and update
 * download/install are separate flows, kept apart by the scanning, trainingLaunching and
 * updateBusy flags.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ortak şoför telefonu ekranı: yerel varlıklardan yüklenen WebView ile terminal
 * isteklerini, QR eşleştirmesini ve uygulama güncellemesini yönetir.
 */
public final class DriverActivity extends Activity {
  /**
   * Only these action names get past Bridge.post; any other name is answered with an unsupported
   * error before any work is queued.
   */
  private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
          "openTraining", "state", "dtDrivers", "dtLogin", "dtPrepare", "dtStationPrepare", "dtStatus", "dtLogout", "pinSetup",
          "dtStationScan", "scanStation", "pinResetRequest", "guestRequest", "guardCheck", "downloadUpdate", "installUpdate"
  ));
  /**
   * Shared client for queued page requests; the logouts sent after a pause or renderer loss build
   * a ReaderClient of their own instead.
   */
  private ReaderClient client;
  private WebView web;
  /**
   * Set while the training screen is being opened or shown, and post answers every action with 409
   * meanwhile; cleared by the 2401 result or by a failed launch.
   */
  private volatile boolean trainingLaunching;
  /**
   * Set when an update action starts and cleared by startScan; with no session open, it makes
   * onPause cancel the active request without raising the epoch.
   */
  private volatile boolean updateMode;
  /**
   * True only after downloadUpdate returned a file; both the install action and installUpdate
   * refuse without it.
   */
  private volatile boolean updateReady;
  /**
   * compareAndSet admits one update job at a time; the job's finally block releases it.
   */
  private final AtomicBoolean updateBusy = new AtomicBoolean(false);
  /**
   * One thread, so page requests run strictly in the order queued; a logout queued before a later
   * request is sent first.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Empty means no driver is logged in; it is written from the UI, bridge and worker threads,
   * hence volatile.
   */
  private volatile String session = "";
  /**
   * Expiry in elapsedRealtime milliseconds, a clock that does not jump when the wall clock is
   * changed; 0 together with an empty session means none.
   */
  private volatile long sessionDeadline;
  /**
   * Every reply carries the epoch read when its request arrived and is dropped if the value has
   * moved on since.
   */
  private volatile long epoch;
  private volatile boolean destroyed;
  /**
   * The four scan fields are only touched on the UI thread (startScan runs through runOnUiThread,
   * as does onActivityResult), so they need no volatile. scanReply 0 means a pairing scan; any
   * other value is the bridge id waiting for a station QR.
   */
  private boolean scanning;
  private int scanReply;
  private long scanEpoch;
  private long scanDeadline;

  @Override
  public void onCreate(Bundle state) {
    // FLAG_SECURE keeps the screen out of screenshots and the recents preview; autofill is
    // excluded for the whole view tree so PIN fields are not offered to autofill services.
    super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); client = new ReaderClient(this); web = new WebView(this); WebView.setWebContentsDebuggingEnabled(false); web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); WebSettings s = web.getSettings();
    // Storage, file and content access are all off, so the DriverNative bridge is the page's only
    // route to native code.
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSaveFormData(false); s.setMediaPlaybackRequiresUserGesture(true); web.addJavascriptInterface(new Bridge(), "DriverNative");
    web.setWebViewClient(new WebViewClient() {
      // Every request is answered here, so the WebView never reaches the network: listed asset
      // paths get their file and anything else gets an empty body.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        String host = r.getUrl().getHost();
        String path = r.getUrl().getPath();
        // Needs https, the default port, the virtual asset host, and one of seven exact file names
        // under /assets/.
        if ("https".equals(r.getUrl().getScheme()) && r.getUrl().getPort() == -1 && "appassets.androidplatform.net".equals(host)
                && path != null && path.matches("/assets/(index.html|app.js|style.css|logo.svg|vellebex-clock.js|vellebex-clock.css|interface.css)")) {
          // substring(8) drops "/assets/", e.g. "/assets/app.js" becomes "app.js", opened from the
          // APK assets; the suffix picks the type, so "logo.svg" is image/svg+xml and "index.html"
          // falls through to text/html. null hands the request back to the WebView.
          try { String n = path.substring(8); String mt = n.endsWith("js") ? "application/javascript" : n.endsWith("css") ? "text/css" : n.endsWith("svg") ? "image/svg+xml" : "text/html"; return new WebResourceResponse(mt, "UTF-8", getAssets().open(n)); }
          catch (IOException e) { return null; }
        }
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
      }
      // Returning true cancels every navigation away from the loaded page, links included.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
      // Returning true keeps the app process alive once the renderer is gone. The dead WebView
      // must therefore be detached and destroyed here. Bumping the epoch discards any replies
      // still in flight, and any open session is logged out on the worker, on a client of its own
      // that the pause and destroy after finish() do not cancel.
      @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
        epoch++; client.cancelActiveRequest();
        final String endedSession = session; session = ""; sessionDeadline = 0; scanning = false; scanReply = 0;
        if (!endedSession.isEmpty()) try { worker.execute(() -> { try { new ReaderClient(DriverActivity.this).terminalRequest("pump/dtLogout", new JSONObject().put("driverSession", endedSession)); } catch (Exception ignored) {} }); }
        catch (RejectedExecutionException ignored) {}
        // The field is cleared only when the dead view is the current one, so later null checks
        // stop touching it.
        if (v == web) web = null; ViewParent parent = v.getParent(); if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(v); v.destroy();
        Toast.makeText(DriverActivity.this, "Telefon ekranı kapandı. Şoför Terminali’ni yeniden açıp giriş yapın.", Toast.LENGTH_LONG).show(); finish(); return true;
      }
    });
    // The root's background shows in the padding left for system bars and the keyboard.
    FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFFF1F1F2); root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // The window is drawn edge to edge and the root pads itself instead: bars and cutout on each
    // side, and at the bottom the larger of bar and keyboard, e.g. a 48 px bar and a 900 px
    // keyboard give 900. Consuming the insets keeps the WebView from adding its own.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> { Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()); Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime()); v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom)); return WindowInsetsCompat.CONSUMED; }); setContentView(root); ViewCompat.requestApplyInsets(root); web.loadUrl("https://appassets.androidplatform.net/assets/index.html");
  }
  /**
   * Short form: status 0 and retryable true.
   */
  private void reply(int id, JSONObject result, String error, long replyEpoch) { reply(id, result, error, replyEpoch, 0, true); }
  /**
   * Runs on the UI thread and is dropped if the epoch changed or the view is gone. The error text
   * goes through JSONObject.quote so it is a valid JS string literal; the page gets (id, result or
   * null, error or null, {status, retryable}).
   */
  private void reply(int id, JSONObject result, String error, long replyEpoch, int status, boolean retryable) { runOnUiThread(() -> { if (replyEpoch != epoch || this.isFinishing() || this.isDestroyed() || web == null) return; web.evaluateJavascript("window.driverReply(" + id + "," + (result == null ? "null" : result.toString()) + "," + (error == null ? "null" : JSONObject.quote(error)) + ",{\"status\":" + status + ",\"retryable\":" + retryable + "})", null); }); }

  /**
   * destroyed is checked both when queuing and again when the task runs, so work queued just
   * before onDestroy is skipped; rejection after shutdown is ignored.
   */
  private void enqueue(Runnable operation) { if (destroyed) return; try { worker.execute(() -> { if (!destroyed) operation.run(); }); } catch (RejectedExecutionException ignored) {} }
  /**
   * Keeps getIntent() returning the latest intent for this single running screen.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); }
  /**
   * Accepts only a driver payload of the fixed prefix plus exactly 64 lowercase hex characters,
   * draws the 560×560 matrix pixel by pixel (313,600 ints, dark on white) and returns it as a PNG
   * data URI the page can use as an image source.
   */
  private String qr(String payload) throws Exception { if (!payload.matches("vellebex://driver/v1/[a-f0-9]{64}")) throw new IOException("Geçersiz QR yanıtı."); BitMatrix m = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, 560, 560); Bitmap b = Bitmap.createBitmap(560, 560, Bitmap.Config.ARGB_8888); int[] pixels = new int[560 * 560]; for (int y = 0; y < 560; y++) for (int x = 0; x < 560; x++) pixels[y * 560 + x] = m.get(x, y) ? 0xFF132332 : 0xFFFFFFFF; b.setPixels(pixels, 0, 560, 0, 0, 560, 560); ByteArrayOutputStream out = new ByteArrayOutputStream(); b.compress(Bitmap.CompressFormat.PNG, 100, out); b.recycle(); return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP); }
  /**
   * Does nothing while a session is open, a scan runs or no verified file is ready. Without
   * install permission it only offers the settings screen, and the user must press again
   * afterwards; with permission it opens the system installer on the app's ".updates" content URI
   * with a read grant.
   */
  private void installUpdate() { if (!session.isEmpty() || scanning || !updateReady) return; if (!getPackageManager().canRequestPackageInstalls()) { new AlertDialog.Builder(this).setTitle("Şoför Terminali güncellemesi").setMessage("Android, bu uygulamadan güncelleme kurulumu için izin istiyor. İzin verirseniz geri dönüp Kurulum ekranını aç düğmesine yeniden basın.").setPositiveButton("İzin ekranını aç", (dialog, which) -> { try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); } catch (ActivityNotFoundException e) { Toast.makeText(this, "Android izin ekranı açılamadı.", Toast.LENGTH_LONG).show(); } }).setNegativeButton("Vazgeç", null).show(); return; } Uri apk = Uri.parse("content://" + getPackageName() + ".updates/terminal.apk"); try { startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); } catch (ActivityNotFoundException | SecurityException e) { Toast.makeText(this, "Android kurulum ekranı açılamadı. Uygulama iznini kontrol edin.", Toast.LENGTH_LONG).show(); } }
  /**
   * replyId 0 is a pairing scan, allowed only with no session; any other id is a station scan and
   * needs a live session, otherwise 401. Each scan has a 120,000 ms deadline. The scanner's own
   * camera dialog is turned off, a missing permission comes back as an extra, and launch failures
   * become 403 or 400 replies.
   */
  private void startScan(int replyId) { if (scanning || updateBusy.get() || this.isFinishing() || this.isDestroyed()) return; updateMode = false; boolean stationScan = replyId != 0; if (stationScan && (session.isEmpty() || SystemClock.elapsedRealtime() >= sessionDeadline)) { reply(replyId, null, "Şoför oturumu kapandı.", epoch, 401, false); return; } if (!stationScan && !session.isEmpty()) return; scanning = true; scanReply = replyId; scanEpoch = epoch; scanDeadline = SystemClock.elapsedRealtime() + 120000L; try { new IntentIntegrator(this).setDesiredBarcodeFormats(Collections.singletonList("QR_CODE")).setPrompt(stationScan ? "Bilgisayarın solundaki istasyon QR’ını okutun" : "Ana OBLAFEN · Ortak şoför telefonu eşleştirme QR’ı").setCaptureActivity(PortraitCaptureActivity.class).setBeepEnabled(false).setOrientationLocked(true).addExtra("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", false).initiateScan(); } catch (SecurityException e) { scanning = false; reply(replyId, null, "Telefon ayarlarında Şoför Terminali kamera iznini kontrol edin.", epoch, 403, false); } catch (RuntimeException | LinkageError e) { scanning = false; reply(replyId, null, "QR okuyucu başlatılamadı. Uygulamayı silmeden güncelleyin.", epoch, 400, false); } }
  @Override public void onActivityResult(int request, int result, Intent data) {
    // 2401 is the training screen's result: clears the flag and has the page reload the driver
    // list.
    if (request == 2401) { trainingLaunching = false; if (web != null) web.evaluateJavascript("window.loadDrivers()", null); return; }
    // parseActivityResult gives null for results that are not scans. The waiting id and epoch are
    // taken and cleared first; a scan that returns after an epoch change is dropped with no reply.
    IntentResult scan = IntentIntegrator.parseActivityResult(request, result, data); if (scan == null) { super.onActivityResult(request, result, data); return; } scanning = false; int replyId = scanReply; long replyEpoch = scanEpoch; scanReply = 0; if (replyEpoch != epoch) return; if (data != null && data.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) { reply(replyId, null, "Kamera izni gerekli. Telefon ayarlarından izin verin.", replyEpoch, 403, false); return; }
    // Station scan: past the deadline or with the session gone gives 401, null contents mean the
    // user backed out and yield {cancelled:true}, and only the station pattern with 64 hex
    // characters is passed on unchanged as qrPayload.
    if (replyId != 0) { try { if (SystemClock.elapsedRealtime() >= scanDeadline || session.isEmpty()) { reply(replyId, null, "QR okuma süresi doldu. Yeniden giriş yapın.", replyEpoch, 401, false); return; } if (scan.getContents() == null) { reply(replyId, new JSONObject().put("cancelled", true), null, replyEpoch); return; } String payload = scan.getContents(); if (!payload.matches("vellebex://station/v1/[a-f0-9]{64}")) { reply(replyId, null, "Bilgisayardaki istasyon QR kodunu okutun.", replyEpoch, 400, false); return; } reply(replyId, new JSONObject().put("qrPayload", payload), null, replyEpoch); } catch (Exception e) { reply(replyId, null, "QR okunamadı.", replyEpoch, 400, false); } return; }
    // Pairing accepts either raw JSON starting with "{" or an https link whose fragment is
    // "terminal=" followed by URL-safe base64 without padding; substring(9) drops "terminal=". The
    // decoded JSON goes to client.pair on the worker, success reloads drivers, and failure is sent
    // with reply id 0.
    if (scan.getContents() == null) { web.evaluateJavascript("window.loadDrivers()", null); return; } final String contents = scan.getContents(); enqueue(() -> { try { String credentials = contents.trim(); if (!credentials.startsWith("{")) { Uri uri = Uri.parse(credentials); String fragment = uri.getFragment(); if (!"https".equals(uri.getScheme()) || fragment == null || !fragment.startsWith("terminal=")) throw new IOException("Ortak şoför telefonu eşleştirme QR’ı gerekli."); credentials = new String(Base64.decode(fragment.substring(9), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8); } client.pair(new JSONObject(credentials)); runOnUiThread(() -> { if (replyEpoch != epoch || this.isDestroyed() || this.isFinishing()) return; web.evaluateJavascript("window.loadDrivers()", null); }); } catch (Exception e) { reply(0, null, ReaderClient.explain(e), replyEpoch); } });
  }
  /**
   * The scanner activity pauses this one, so a pause during a scan must not end the session. An
   * update flow with no session keeps the epoch unchanged, so its pending replies still reach the
   * page. Any other pause bumps the epoch and logs out on the server. The logout is queued past
   * the `destroyed` check and runs on a client of its own, so a destroy that follows neither skips
   * nor cancels it.
   */
  @Override protected void onPause() { super.onPause(); if (scanning) return; if (updateMode && session.isEmpty()) { client.cancelActiveRequest(); return; } epoch++; client.cancelActiveRequest(); final String wasSession = session; session = ""; sessionDeadline = 0; if (web != null) web.evaluateJavascript("window.suspendDriver()", null); if (!wasSession.isEmpty()) try { worker.execute(() -> { try { new ReaderClient(this).terminalRequest("pump/dtLogout", new JSONObject().put("driverSession", wasSession)); } catch (Exception ignored) {} }); } catch (RejectedExecutionException ignored) {} }
  /**
   * Back is handed to the page so it can leave in its own way; only once the view is gone does the
   * screen close directly.
   */
  @Override public void onBackPressed() { if (web == null || destroyed) { finish(); } else { web.evaluateJavascript("window.leaveDriver()", null); } }
  /**
   * `destroyed` is set first so that queued page requests skip their work; a logout queued by a
   * pause or a lost renderer still runs. The bridge is removed before the view is destroyed.
   */
  @Override protected void onDestroy() { destroyed = true; client.cancelActiveRequest(); epoch++; session = ""; sessionDeadline = 0; if (web != null) { web.removeJavascriptInterface("DriverNative"); web.destroy(); web = null; } worker.shutdown(); super.onDestroy(); }

  /**
   * Methods here are called on a WebView background thread, not the UI thread; they move to the UI
   * thread for scans and to the worker for requests.
   */
  final class Bridge {
    @JavascriptInterface public void pair() { runOnUiThread(() -> startScan(0)); }
    /**
     * Raising the epoch voids every pending reply; the logout goes through enqueue on the shared
     * client, so it is skipped if the screen is destroyed first.
     */
    @JavascriptInterface public void cancelSession() { epoch++; client.cancelActiveRequest(); final String endedSession = session; session = ""; sessionDeadline = 0; if (!endedSession.isEmpty()) enqueue(() -> { try { client.terminalRequest("pump/dtLogout", new JSONObject().put("driverSession", endedSession)); } catch (Exception ignored) {} }); }
    @JavascriptInterface public void post(int id, String action, String text) {
      // The epoch is read on arrival, so a request that is cancelled while queued gets no reply;
      // bodies over 16,000 characters are refused.
      long replyEpoch = epoch; if (trainingLaunching) { reply(id, null, "Tanıtım ekranı açık.", replyEpoch, 409, false); return; } if (!ACTIONS.contains(action) || text == null || text.length() > 16000) { reply(id, null, "İşlem desteklenmiyor.", replyEpoch); return; }
      if ("downloadUpdate".equals(action) || "installUpdate".equals(action)) {
        // Update jobs need no open session and no running scan, and must win updateBusy; a second
        // caller gets 409.
        if (!session.isEmpty() || scanning || !updateBusy.compareAndSet(false, true)) { reply(id, null, "Önce şoför oturumundan çıkın; süren güncellemenin bitmesini bekleyin.", replyEpoch, 409, false); return; }
        updateMode = true;
        enqueue(() -> {
          try {
            if ("downloadUpdate".equals(action)) {
              // Cleared first so a failed or partial download leaves install turned off.
              updateReady = false;
              // One-element array so the callback can store the latest status; it becomes the
              // message when no file comes back.
              final String[] lastStatus = {"Güncelleme kontrol ediliyor…"};
              File download = client.downloadUpdate(status -> { lastStatus[0] = status; runOnUiThread(() -> { if (replyEpoch == epoch && web != null && !isFinishing() && !isDestroyed()) web.evaluateJavascript("window.driverUpdateProgress(" + JSONObject.quote(status) + ")", null); }); });
              updateReady = download != null;
              reply(id, new JSONObject().put("ready", updateReady).put("message", updateReady ? "Dosya ve uygulama imzası doğrulandı. Android kurulumunu açabilirsiniz." : lastStatus[0]), null, replyEpoch);
            } else {
              // Install re-checks the file through client.verifiedUpdate, answers the page, then
              // opens the installer on the UI thread.
              if (!updateReady) throw new IOException("Önce güncellemeyi kontrol edip indirin.");
              client.verifiedUpdate();
              reply(id, new JSONObject().put("installRequested", true), null, replyEpoch);
              runOnUiThread(() -> { if (replyEpoch != epoch || isFinishing() || isDestroyed()) return; installUpdate(); });
            }
          } catch (Exception error) { reply(id, null, ReaderClient.explain(error), replyEpoch, 0, true); }
          finally { updateBusy.set(false); }
        });
        return;
      }
      // While an update runs, only "state" gets through.
      if (updateBusy.get() && !"state".equals(action)) { reply(id, null, "Güncelleme sürüyor. Tamamlanmasını bekleyin.", replyEpoch, 409, false); return; }
      // Station scans skip the worker because the scanner must be started on the UI thread.
      if ("scanStation".equals(action)) { runOnUiThread(() -> startScan(id)); return; }
      enqueue(() -> {
        JSONObject payload = null;
        try {
          // A request whose epoch moved on while it waited in the queue is dropped unsent.
          if (replyEpoch != epoch) return;
          // Invalid JSON throws JSONException, which the catch marks as not retryable.
          payload = new JSONObject(text);
          if ("openTraining".equals(action)) {
            if (!session.isEmpty() || scanning || updateBusy.get() || trainingLaunching) throw new ReaderClient.ServerReply("Önce şoför oturumundan çıkın ve açık işlemi tamamlayın.", 409, false);
            trainingLaunching = true;
            reply(id, new JSONObject().put("opening", true), null, replyEpoch);
            runOnUiThread(() -> {
              if (replyEpoch != epoch || isFinishing() || isDestroyed()) { trainingLaunching = false; return; }
              try { startActivityForResult(new Intent(DriverActivity.this, TrainingActivity.class), 2401); } catch (RuntimeException e) { trainingLaunching = false; reply(id, null, "Tanıtım ekranı açılamadı.", replyEpoch); }
            });
            return;
          }
          if ("state".equals(action)) {
            // Answered from local state alone, so it works while unpaired or offline.
            reply(id, new JSONObject().put("paired", client.hasToken()).put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName).put("protocol", 1).put("updateReady", updateReady), null, replyEpoch);
            return;
          }
          if ("guardCheck".equals(action)) {
            if (!session.isEmpty() || scanning) throw new ReaderClient.ServerReply("Önce şoför oturumundan çıkın.", 409, false);
            JSONObject guard = new JSONObject().put("paired", client.hasToken()).put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                    .put("cameraPermission", checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED).put("checkedAt", System.currentTimeMillis());
            try {
              JSONObject capabilities = client.terminalRequest("pump/dtDrivers", new JSONObject());
              // Compatible only if the server lists a capabilities array whose text contains
              // "fixedPhoneV3"; being offline is reported in the result, not as an error.
              guard.put("connected", true).put("compatible", capabilities.optJSONArray("capabilities") != null && capabilities.getJSONArray("capabilities").toString().contains("fixedPhoneV3"));
            } catch (Exception offline) { guard.put("connected", false).put("compatible", false).put("reason", ReaderClient.explain(offline)); }
            reply(id, guard, null, replyEpoch); return;
          }
          if ("dtLogout".equals(action)) {
            // The session is cleared locally before the server call, so even if logout fails the
            // token is not sent again.
            String oldSession = session; session = ""; sessionDeadline = 0;
            if (!oldSession.isEmpty()) client.terminalRequest("pump/" + action, new JSONObject().put("driverSession", oldSession));
            reply(id, new JSONObject().put("loggedOut", true), null, replyEpoch); return;
          }
          if (Arrays.asList("dtPrepare", "dtStationPrepare", "dtStatus", "dtStationScan", "guestRequest").contains(action)) {
            // Expired sessions fail with 401 before any network call; the token is added only
            // here, never taken from the page.
            if (session.isEmpty() || SystemClock.elapsedRealtime() >= sessionDeadline) throw new ReaderClient.ServerReply("Şoför oturumu kapandı. Yeniden giriş yapın.", 401, true);
            payload.put("driverSession", session);
          }
          // sent is read before the request so the deadline is measured from send time and ends
          // early rather than late.
          long sent = SystemClock.elapsedRealtime(); JSONObject result = client.terminalRequest("pump/" + action, payload);
          if ("dtLogin".equals(action)) {
            // Oturum bu arada iptal edildiyse yeni açılan oturumu sunucuda hemen kapat.
            String nextSession = result.optString("sessionToken"); if (replyEpoch != epoch) { if (!nextSession.isEmpty()) client.terminalRequest("pump/dtLogout", new JSONObject().put("driverSession", nextSession)); return; }
            // E.g. sent = 1,000,000, expiresAt − serverTime = 300,000 gives a deadline of
            // 1,300,000; max(0, …) keeps a past expiry at sent. The token is removed so the page
            // never holds it.
            session = nextSession; sessionDeadline = sent + Math.max(0, result.optLong("expiresAt") - result.optLong("serverTime")); result.remove("sessionToken");
          }
          // The server's qrPayload is swapped for a rendered PNG, so the page gets only the image.
          if (result.has("qrPayload")) { result.put("qrImage", qr(result.getString("qrPayload"))); result.remove("qrPayload"); }
          // A completed result ends the session locally without a logout call.
          if (result.optBoolean("completed")) { session = ""; sessionDeadline = 0; }
          reply(id, result, null, replyEpoch);
        } catch (Exception error) {
          int status = error instanceof ReaderClient.ServerReply ? ((ReaderClient.ServerReply) error).status : 0;
          // Retryable needs an error with no server status (0), 429 or 5xx, and not a TLS, JSON or
          // must-not-retry IO error; e.g. 401 gives false and 503 gives true.
          boolean retryable = !(error instanceof IOException && DeadlineHttp.mustNotRetry((IOException) error)) && !(error instanceof SSLException) && !(error instanceof JSONException) && (status == 0 || status == 429 || status >= 500);
          reply(id, null, ReaderClient.explain(error), replyEpoch, status, retryable);
        } finally {
          // PIN, session, new PIN and setup code fields are removed from the parsed payload once
          // the request is done, on both success and failure.
          if (payload != null) { payload.remove("driverPin"); payload.remove("driverSession"); payload.remove("newPin"); payload.remove("setupCode"); }
        }
      });
    }
  }
}
