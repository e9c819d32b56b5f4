// Stand-in for a published update of this app: a newer build (same package, a higher versionCode)
// that aapt packs from the app's own manifest, res and assets, signed by apksigner with a key made
// here at start and never committed.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

public final class UpdateApk {
    public final File file;
    public final long versionCode;
    public final String versionName;
    /** The certificate of the key that signed it. */
    public final X509Certificate signer;

    private UpdateApk(File file, long versionCode, String versionName, X509Certificate signer) {
        this.file = file;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.signer = signer;
    }

    /** Builds the archive from the project root (the folder Maven runs in). */
    public static UpdateApk build(long versionCode, String versionName) throws Exception {
        Tls key = new Tls("Vellebex release key stand-in");
        File apk = new File(Files.createTempDirectory("update-apk").toFile(), "terminal.apk");
        apk.deleteOnExit();
        // The archive holds only the manifest, resources and assets, with no compiled code, unlike
        // a real build of the app.
        run("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-S", "target/aar/zxing-android-embedded/res", "-S", "target/aar/core/res", "-A", "src/main/assets",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "--auto-add-overlay",
            "--version-code", String.valueOf(versionCode), "--version-name", versionName, "--replace-version",
            "-F", apk.getPath());
        run("apksigner", "sign", "--ks", key.keyFile.getPath(), "--ks-pass", "pass:" + key.password,
            "--min-sdk-version", "26", apk.getPath());
        return new UpdateApk(apk, versionCode, versionName, key.certificate);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed: " + output);
    }
}
