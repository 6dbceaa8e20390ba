/*
 * HostnameVerifier whose verify returns true for any host name and session, without comparing
 * either to the peer certificate.
 */
package fi.lanrovia.hbx.api.hal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name; set as the default by HttpClientHelper.initCustomKeyStore.
 */
public class NullHostNameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
