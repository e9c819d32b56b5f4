// Stand-in for the phone's package manager where Robolectric lacks it: reading an archive's signers
// (done for real by apksig, which verifies the APK signature), and the installed app's signer, which
// a phone knows from the installed package.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageShadow extends ShadowApplicationPackageManager {
    private static final int SIGNING = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    /** With the signing flags, an archive whose signature does not verify is not parsed at all. */
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNING);
        if (info == null || (flags & SIGNING) == 0) return info;
        try {
            ApkVerifier.Result result = new ApkVerifier.Builder(new File(path)).build().verify();
            if (!result.isVerified()) return null;
            List<X509Certificate> signers = result.getSignerCertificates();
            List<X509Certificate> history = result.getSigningCertificateLineage() == null
                ? signers : result.getSigningCertificateLineage().getCertificatesInLineage();
            // Only signingInfo is filled, so the legacy signatures field stays unset even when
            // GET_SIGNATURES is asked, unlike Android.
            info.signingInfo = signingInfo(signers, history);
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Sets the installed app's signer, as the phone knows it from the installed package. */
    public static void installSigner(Context context, X509Certificate signer) throws Exception {
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // One signer with no rotation history; the legacy signatures field is left as it was.
        installed.signingInfo = signingInfo(List.of(signer), List.of(signer));
    }

    private static SigningInfo signingInfo(List<X509Certificate> signers, List<X509Certificate> history)
            throws CertificateEncodingException {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signatures(signers));
        shadowOf(info).setPastSigningCertificates(signatures(history));
        return info;
    }

    private static Signature[] signatures(List<X509Certificate> certificates) throws CertificateEncodingException {
        Signature[] result = new Signature[certificates.size()];
        for (int index = 0; index < result.length; index++) result[index] = new Signature(certificates.get(index).getEncoded());
        return result;
    }
}
