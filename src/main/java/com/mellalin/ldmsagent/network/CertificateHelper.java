package com.mellalin.ldmsagent.network;

import android.util.Base64;

import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The client identity certificate the server hands out at enrollment: a password-protected
 * PKCS12 store, kept base64 encoded in the PropertyStore.
 */
public class CertificateHelper {
    private static Logger logger = Logger.getLogger(CertificateHelper.class);

    public static byte[] base64Decode(String data) {
        if (data == null) return null;
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * True when the data opens with the password as a PKCS12 store holding a private key whose
     * certificate is currently valid.
     */
    public static boolean verifyClientIdentityCertificate(byte[] data, String password) {
        if (data == null || password == null) return false;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(data), password.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate) {
                    ((X509Certificate) keyStore.getCertificate(alias)).checkValidity();
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("Client identity certificate cannot be used", e);
        }
        return false;
    }

    public static void storeClientIdentityCertificate(String base64Data) {
        PropertyStore.setItem(PropertyStore.Prop.IDENTITY_CERTIFICATE_DATA, base64Data);
    }

    public static void storeClientIdentityCertificatePassword(String password) {
        PropertyStore.setItem(PropertyStore.Prop.IDENTITY_CERTIFICATE_PWD, password);
    }
}
