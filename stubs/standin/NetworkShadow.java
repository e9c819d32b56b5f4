// Stand-in for the phone's network stack: Robolectric's Network cannot open a URL connection
// (its openConnection reaches a hidden resolver), so this shadow opens it on the host's stack,
// which stubs/lan/bin/java has put on the private LAN.
package standin;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        // Uses the host's default route, not this Network as Android binds it.
        return url.openConnection();
    }
}
