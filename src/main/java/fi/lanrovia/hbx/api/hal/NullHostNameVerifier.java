package fi.lanrovia.hbx.api.hal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name. Nothing sets it: HttpClientHelper.initCustomKeyStore keeps the
 * platform's default host name check.
 */
public class NullHostNameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
