// Stand-in for the phone around the app: Robolectric has no launcher, screen, camera or user. This
// host starts the launcher activity, runs the main looper, opens the training screen and the QR
// scanner when the app asks, hands the camera's reading back, presses dialog buttons, and prints
// what the phone hands the page, toasts, dialogs and started intents. The launcher and the tests
// both drive the app through it.
package com.vellebex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DesktopStandIn;
import standin.KeyStoreStandIn;
import standin.PackageShadow;
import standin.PageShadow;
import standin.StationStandIn;
import standin.UpdateApk;

public final class Phone {
    public static DesktopStandIn desktop;
    public static StationStandIn station;
    public static UpdateApk update;

    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Every script handed to a page, in order. */
    public final List<String> scripts = new ArrayList<>();
    private final Set<Integer> taken = new HashSet<>();
    /** Every activity intent the app started, in order. */
    public final List<Intent> intents = new ArrayList<>();
    ActivityController<? extends Activity> driver;
    ActivityController<TrainingActivity> training;
    private Intent trainingIntent, scannerIntent;
    private ActivityController<? extends Activity> scannerOwner;
    private int toasts;
    private AlertDialog dialog;
    /** The id of the last request the page posted. */
    public int lastId;

    /** Starts the stand-ins once per process, and sets up the phone as its user left it. */
    public Phone(PrintStream out) throws Exception {
        this.out = out;
        synchronized (Phone.class) {
            KeyStoreStandIn.install();
            if (desktop == null) {
                desktop = new DesktopStandIn().start();
                station = new StationStandIn().start();
                update = UpdateApk.build(2, "2.0");
                desktop.offerUpdate(update.file, update.versionCode, update.versionName);
            }
        }
        PageShadow.drain();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PackageShadow.installSigner(app, update.signer);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (Network network : connectivity.getAllNetworks()) {
            if (!connectivity.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            LinkProperties wifi = new LinkProperties();
            wifi.addLinkAddress(new LinkAddress(System.getProperty("vellebex.lan")));
            shadowOf(connectivity).setLinkProperties(network, wifi);
        }
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names. */
    public Phone start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(app, found.get(0).activityInfo.name);
        driver = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup();
        pump();
        return this;
    }

    ActivityController<? extends Activity> front() { return training != null ? training : driver; }

    private Object bridge() {
        ViewGroup content = front().get().findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return shadowOf(web).getJavascriptInterface(training != null ? "TrainingNative" : "DriverNative");
    }

    /**
     * The page's post on the front screen's bridge; returns [id, result, error, meta] of the reply,
     * or null while the app waits for the user (the scanner or a dialog is open).
     */
    public JSONArray post(String action, String json) throws Exception {
        int id = ++lastId;
        Object bridge = bridge();
        if (bridge instanceof DriverActivity.Bridge) ((DriverActivity.Bridge) bridge).post(id, action, json);
        else ((TrainingActivity.Bridge) bridge).post(id, action, json);
        return awaitReply(id);
    }

    public void pair() { ((DriverActivity.Bridge) bridge()).pair(); pump(); }
    public void cancel() { ((DriverActivity.Bridge) bridge()).cancelSession(); pump(); }

    /** Lets the main looper run until the page gets the reply to id, or the app waits for the user. */
    public JSONArray awaitReply(int id) throws Exception {
        String[] prefixes = {"window.driverReply(" + id + ",", "window.trainingReply(" + id + ","};
        // An empty script stands for "the scanner or a dialog waits for the user".
        String script = pumpUntil(40_000, () -> {
            String reply = take(prefixes);
            return reply != null ? reply : scannerIntent != null || dialog != null && dialog.isShowing() ? "" : null;
        });
        if (script == null) throw new AssertionError("No reply to request " + id);
        return script.isEmpty() ? null : arguments(script);
    }

    /** Lets the main looper run until a script starting with prefix reaches the page. */
    public void awaitScript(String prefix) throws Exception {
        if (pumpUntil(40_000, () -> take(prefix)) == null) throw new AssertionError("The page got no " + prefix);
    }

    /** Lets the main looper run until found gives a value; null when ms pass first. */
    private <T> T pumpUntil(long ms, Supplier<T> found) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            pump();
            T value = found.get();
            if (value != null) return value;
        }
        return null;
    }

    /** The arguments of a reply script, window.xReply(id, result, error[, meta]), as a JSON array. */
    private static JSONArray arguments(String script) throws JSONException {
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.length() - 1) + "]");
    }

    /** The first script not taken before that starts with one of the prefixes. */
    private String take(String... prefixes) {
        for (int index = 0; index < scripts.size(); index++) {
            for (String prefix : prefixes) {
                if (!taken.contains(index) && scripts.get(index).startsWith(prefix)) {
                    taken.add(index);
                    return scripts.get(index);
                }
            }
        }
        return null;
    }

    /** Lets the main looper run until the training screen is open (it starts after its reply). */
    public TrainingActivity awaitTraining() throws InterruptedException {
        ActivityController<TrainingActivity> open = pumpUntil(10_000, () -> training);
        if (open == null) throw new AssertionError("The training screen did not open");
        return open.get();
    }

    /** Lets the main looper run until the app starts an activity with this action. */
    public Intent awaitIntent(String action) throws InterruptedException {
        Intent started = pumpUntil(10_000, () -> intents.stream().filter(intent -> action.equals(intent.getAction())).findFirst().orElse(null));
        if (started == null) throw new AssertionError("The app started no " + action);
        return started;
    }

    /** The camera reads text; null: the user backs out of the scanner. */
    public void scan(String text) {
        if (scannerIntent == null) throw new IllegalStateException("The scanner is not open");
        // Every reading is reported as a QR_CODE with RESULT_OK, whatever the text, whereas the
        // ZXing scanner on a device reports the format of the code it actually decoded.
        Intent data = text == null ? null : new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(scannerOwner.get()).receiveResult(scannerIntent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        scannerIntent = null;
        scannerOwner.resume();
        pump();
    }

    /** Presses button 1 (positive), 2 (negative) or 3 (neutral) of the open dialog. */
    public void dialog(int button) throws InterruptedException {
        AlertDialog open = pumpUntil(10_000, () -> dialog != null && dialog.isShowing() ? dialog : null);
        if (open == null) throw new IllegalStateException("No dialog is open");
        open.getButton(button == 1 ? AlertDialog.BUTTON_POSITIVE : button == 2 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
        pump();
    }

    public void allowInstalls() { shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); }
    public void back() { front().get().onBackPressed(); pump(); }
    public void pause() { front().pause(); pump(); }
    public void resume() { front().resume(); pump(); }

    /** The station computer reads the driver QR that the page shows last. */
    public boolean stationReadsShownQr() throws Exception {
        String image = null;
        for (String script : scripts) {
            JSONObject result = script.startsWith("window.driverReply(") ? arguments(script).optJSONObject(1) : null;
            if (result != null && result.has("qrImage")) image = result.getString("qrImage");
        }
        if (image == null) return false;
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1))));
        int[] pixels = picture.getRGB(0, 0, picture.getWidth(), picture.getHeight(), null, 0, picture.getWidth());
        // The shown image is a clean, unskewed code, which the reader's search for finder patterns
        // misses now and then; read it as a pure barcode.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        return desktop.stationReads(text);
    }

    /** Runs what is due on the main looper and plays the host's part in what the app asked for. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (String script : PageShadow.drain()) {
            scripts.add(script);
            out.println("sayfa ← " + (script.length() > 300 ? script.substring(0, 300) + "…" : script));
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        if (shown.size() > toasts) out.println("bildirim: " + ShadowToast.getTextOfLatestToast());
        toasts = shown.size();
        AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            StringBuilder line = new StringBuilder("iletişim kutusu: " + shadowOf(latest).getTitle() + " · " + shadowOf(latest).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = latest.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                    line.append(" [").append(which == AlertDialog.BUTTON_POSITIVE ? 1 : which == AlertDialog.BUTTON_NEGATIVE ? 2 : 3).append("] ").append(button.getText());
                }
            }
            out.println(line);
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) started(started);
        if (training != null && training.get().isFinishing()) {
            training.pause().stop().destroy();
            training = null;
            // Here the driver screen always gets RESULT_CANCELED with no data. On Android, the
            // caller receives the result code and data that the finishing activity set with
            // setResult.
            shadowOf(driver.get()).receiveResult(trainingIntent, Activity.RESULT_CANCELED, null);
            driver.resume();
            out.println("ekran: şoför ekranı");
            pump();
        }
    }

    private void started(Intent intent) {
        intents.add(intent);
        String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (target.equals(PortraitCaptureActivity.class.getName())) {
            scannerIntent = intent;
            scannerOwner = front();
            scannerOwner.pause();
            out.println("kamera: " + intent.getStringExtra("PROMPT_MESSAGE"));
        } else if (target.equals(TrainingActivity.class.getName())) {
            driver.pause();
            trainingIntent = intent;
            training = Robolectric.buildActivity(TrainingActivity.class, intent).setup();
            out.println("ekran: tanıtım");
        } else {
            out.println("başlatıldı: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
            // A content URI is only opened here and its bytes counted, and nothing handles the
            // intent. On Android, the intent would go to whichever activity resolves it.
            if (!"content".equals(intent.getScheme())) return;
            try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
                out.println("kurulum: " + intent.getData() + " okundu, " + in.readAllBytes().length + " bayt");
            } catch (Exception unreadable) {
                out.println("kurulum: " + intent.getData() + " okunamadı: " + unreadable);
            }
        }
    }
}
