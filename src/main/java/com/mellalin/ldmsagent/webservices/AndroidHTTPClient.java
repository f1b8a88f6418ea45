package com.mellalin.ldmsagent.webservices;

import com.mellalin.ldmsagent.network.NetworkModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

/**
 * Connections for downloads the policies name, such as enterprise software packages.
 */
public class AndroidHTTPClient {

    /**
     * Set up as the agent's other requests after enrollment: with the identity certificate and
     * the server check.
     */
    public static HttpURLConnection getHttpConnection(String url) throws IOException, GeneralSecurityException {
        return NetworkModel.openConnection(url, true, true);
    }
}
