/*
 * Every public request method goes through send. It reads the stored server address, opens the
 * connection via openConnection, writes an optional JSON body and reads the whole reply into a
 * NetworkResponse. A null result means no reply was had. An HTTP error status still comes back as
 * a response carrying the error body, so callers have to check both. openConnection builds its own
 * SSLContext only when a client key or the custom server check is needed; otherwise the connection
 * keeps its default factory. parseServerAndEnrollPath and reverseTinyurl turn a configured or
 * shortened enrollment address into server and path.
 */
package com.mellalin.ldmsagent.network;

import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Requests to the management server. Paths are relative to the server stored as
 * Registration.Server.Address. Each request takes two flags: useIdentityCertificate presents the
 * client identity certificate stored at enrollment, and verifyServerCertificate checks the
 * server's chain with Utils.verifyCertificate where the default SSL factory is not used. Both are
 * false before enrollment and true after it.
 */
public class NetworkModel {
    private static Logger logger = Logger.getLogger(NetworkModel.class);

    /**
     * Applied to every connection opened here, including the redirect lookup in reverseTinyurl.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 60000;

    public static class NetworkResponse {
        /**
         * The HTTP status, e.g. 200 or 409; response holds the body from the success or the error
         * stream, or "" when there is none.
         */
        public int networkCode;
        public String response;
    }

    public static NetworkResponse sendPost(String path, String body, boolean useIdentityCertificate, boolean verifyServerCertificate) {
        return send("POST", path, body, useIdentityCertificate, verifyServerCertificate, null);
    }

    public static NetworkResponse sendPut(String path, String body, boolean useIdentityCertificate, boolean verifyServerCertificate) {
        return send("PUT", path, body, useIdentityCertificate, verifyServerCertificate, null);
    }

    /**
     * A non-null query is appended to the path after "?"; a null acceptType asks for JSON.
     */
    public static NetworkResponse sendGet(String path, String query, boolean useIdentityCertificate, boolean verifyServerCertificate, String acceptType) {
        // The query is appended as given, e.g. path "/device" and query "a=1" request
        // "/device?a=1"; callers pass it already formed.
        return send("GET", (query == null) ? path : path + "?" + query, null, useIdentityCertificate, verifyServerCertificate, acceptType);
    }

    /**
     * Splits an address such as "https://mdm.example.com/custom/enroll" into the server
     * ("https://mdm.example.com") and the enroll path ("/custom/enroll", null when there is none).
     * An address without a scheme is taken as https.
     */
    public static String[] parseServerAndEnrollPath(String server) {
        String[] parsed = new String[2];
        // Null or blank input leaves both entries null, which send then reports as having no
        // server.
        if (server == null || server.trim().isEmpty()) return parsed;
        String address = server.trim();
        if (!address.contains("://")) address = "https://" + address;
        int pathStart = address.indexOf('/', address.indexOf("://") + 3);
        if (pathStart < 0) {
            parsed[0] = address;
        } else {
            parsed[0] = address.substring(0, pathStart);
            String path = address.substring(pathStart);
            parsed[1] = path.equals("/") ? null : path;
        }
        return parsed;
    }

    /**
     * The address a short link redirects to, or null when it gives no redirect.
     */
    public static String reverseTinyurl(String shortUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(shortUrl).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            conn.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Redirects are not followed, so the 3xx code and its Location header are read here
            // instead of the target page.
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                return conn.getHeaderField("Location");
            }
            logger.error(String.format("No redirect for %s, response code %d", shortUrl, code));
        } catch (Exception e) {
            logger.error("Unable to expand " + shortUrl, e);
        } finally {
            // The connection is released on every path, including a returned redirect.
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Opens a connection to the URL; for https the flags above set up the SSL socket factory.
     */
    public static HttpURLConnection openConnection(String url, boolean useIdentityCertificate, boolean verifyServerCertificate) throws IOException, GeneralSecurityException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        conn.setReadTimeout(READ_TIMEOUT_MILLIS);
        // Plain http connections skip all SSL setup, so both flags have no effect there.
        if (conn instanceof HttpsURLConnection) {
            // Null when the client certificate is not asked for or none has been stored yet.
            KeyManager[] keyManagers = useIdentityCertificate ? getIdentityKeyManagers() : null;
            TrustManager[] trustManagers = null;
            // When Utils.useDefaultSSLFactory is true for this URL, the platform's trust checks
            // stay in place even though verification was requested.
            if (verifyServerCertificate && !Utils.useDefaultSSLFactory(url)) {
                trustManagers = new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        // This manager only serves outgoing connections, so a client chain is
                        // always rejected.
                        throw new CertificateException("Client certificates are not checked here");
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        // An empty or missing chain is refused before Utils.verifyCertificate is
                        // consulted.
                        if (chain == null || chain.length == 0 || !Utils.verifyCertificate(chain)) {
                            throw new CertificateException("Server certificate is not trusted");
                        }
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } };
            }
            // With both arrays null the connection keeps its default SSL factory; init uses the
            // provider's defaults for whichever array is null.
            if (keyManagers != null || trustManagers != null) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, trustManagers, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            }
        }
        return conn;
    }

    /**
     * Null when no identity certificate has been stored yet.
     */
    private static KeyManager[] getIdentityKeyManagers() throws IOException, GeneralSecurityException {
        String data = PropertyStore.getItem(PropertyStore.Prop.IDENTITY_CERTIFICATE_DATA);
        if (data == null || data.isEmpty()) return null;
        // The same password unlocks both the PKCS12 store and the private key inside it, as the
        // factory init below relies on.
        char[] password = PropertyStore.getItem(PropertyStore.Prop.IDENTITY_CERTIFICATE_PWD).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(CertificateHelper.base64Decode(data)), password);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        return factory.getKeyManagers();
    }

    /**
     * Null when no response could be had: no server stored, or the connection failed.
     */
    private static NetworkResponse send(String method, String path, String body, boolean useIdentityCertificate, boolean verifyServerCertificate, String acceptType) {
        // Only the scheme and host are kept, so any enroll path in the stored address is dropped
        // and the path argument is appended instead.
        String server = parseServerAndEnrollPath(PropertyStore.getItem("Registration.Server.Address"))[0];
        if (server == null) {
            logger.error("No server address for " + path);
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = openConnection(server + path, useIdentityCertificate, verifyServerCertificate);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", (acceptType == null) ? "application/json" : acceptType);
            // A null body, as with every GET, sends neither a body nor a Content-Type header.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                // Encoded as UTF-8 to match the charset in the Content-Type header.
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            NetworkResponse response = new NetworkResponse();
            // The exchange happens here, after the request method, headers and body have been set.
            response.networkCode = conn.getResponseCode();
            // Codes below 400 read the input stream, others the error stream, e.g. a 409 reply's
            // body is read from the error stream.
            response.response = readAll(response.networkCode < 400 ? conn.getInputStream() : conn.getErrorStream());
            logger.debug(String.format("%s %s: %d", method, path, response.networkCode));
            return response;
        } catch (Exception e) {
            logger.error(String.format("%s %s failed", method, server + path), e);
            // Any failure, including a server chain rejected by the trust manager above, ends as a
            // null result.
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readAll(InputStream is) throws IOException {
        // A null stream, which the error stream can be, gives an empty body.
        if (is == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        is.close();
        // The whole body is decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
