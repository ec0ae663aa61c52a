package com.ixririx.ipjh.utils.RootDetection;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Reads a SafetyNet attestation (a JSON web signature) on the device: the device passes when its
 * payload reports both ctsProfileMatch and basicIntegrity. The payload is read only from a JWS whose
 * RS256 signature verifies with the leaf certificate of the header's x5c chain, the chain leading to
 * a root the platform trusts and the leaf issued to attest.android.com.
 */
public class OfflineVerify {
    private JSONObject payload;

    /** The payload of the JWS "header.payload.signature", or null when it cannot be read or verified. */
    public JSONObject parseJws(String jws) {
        payload = null;
        try {
            String[] parts = jws.split("\\.");
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            JSONArray x5c = new JSONObject(new String(Base64.decode(parts[0], flags), "UTF-8")).getJSONArray("x5c");
            X509Certificate[] chain = new X509Certificate[x5c.length()];
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < chain.length; i++) {
                chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(x5c.getString(i), Base64.DEFAULT)));
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init((KeyStore) null);
            // The platform's trusted roots; throws unless the chain leads to one.
            ((X509TrustManager) trust.getTrustManagers()[0]).checkServerTrusted(chain, "RSA");
            boolean attest = false;
            for (List<?> name : chain[0].getSubjectAlternativeNames()) { // type 2: a DNS name
                attest |= Integer.valueOf(2).equals(name.get(0)) && "attest.android.com".equalsIgnoreCase(String.valueOf(name.get(1)));
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(chain[0].getPublicKey());
            signature.update((parts[0] + "." + parts[1]).getBytes("UTF-8"));
            if (attest && signature.verify(Base64.decode(parts[2], flags))) {
                payload = new JSONObject(new String(Base64.decode(parts[1], flags), "UTF-8"));
            }
        } catch (Exception e) {
            payload = null;
        }
        return payload;
    }

    /** 0 when the attestation cannot be read or verified, 1 when the device passes, 2 when it fails. */
    public int getVerifyStatus(String jws) {
        JSONObject data = parseJws(jws);
        if (data == null) return 0;
        return data.optBoolean("ctsProfileMatch") && data.optBoolean("basicIntegrity") ? 1 : 2;
    }
}
