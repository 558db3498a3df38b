/*
 * Turns one parsed WifiInfo into an Android WifiConfiguration, choosing key management by security
 * type. For EAP it also builds a WifiEnterpriseConfig that carries the certificates.
 * toWifiConfiguration is the entry point and calls toEnterpriseConfig only for EAP. Both methods
 * read the WifiInfo fields directly and keep no state between calls.
 */
package app.kpu.policy.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiInfo;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.AppLog;

/**
 * Builds the framework network for one WifiInfo. The CA certificate is base64 X.509 data and the
 * user certificate base64 PKCS12 data opened with its password; certificates that are not X.509
 * are dropped from both chains. A certificate that cannot be read is logged and left out.
 */
public class CertificatePolicyConfig {

    /**
     * The suppression covers the deprecated WifiConfiguration fields used below. securityType must
     * be the name of a SECURITY_TYPE constant: valueOf throws IllegalArgumentException for any
     * other string and NullPointerException for null, and this method catches neither.
     */
    @SuppressWarnings("deprecation")
    public WifiConfiguration toWifiConfiguration(WifiInfo info) {
        WifiConfiguration config = new WifiConfiguration();
        // An empty SSID stays unset, which the callers report as an empty network name.
        if (!TextUtils.isEmpty(info.ssid)) {
            // The quotes make the framework read the SSID as plain text; for example, ssid Office
            // is stored as "Office" with the quotes included.
            config.SSID = "\"" + info.ssid + "\"";
        }
        // The four cases cover every SECURITY_TYPE constant, so each accepted value sets some key
        // management.
        switch (WifiConfig.SECURITY_TYPE.valueOf(info.securityType)) {
            case NONE:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // A quoted key is read by the framework as a text passphrase, not hex; for
                // example, password abc becomes "abc" in slot 0, which wepTxKeyIndex then selects.
                config.wepKeys[0] = "\"" + info.password + "\"";
                config.wepTxKeyIndex = 0;
                break;
            case PSK:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // Same quoting as the WEP key; an unquoted value would be taken as a raw hex key.
                config.preSharedKey = "\"" + info.password + "\"";
                break;
            case EAP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.enterpriseConfig = toEnterpriseConfig(info);
                break;
        }
        return config;
    }

    private WifiEnterpriseConfig toEnterpriseConfig(WifiInfo info) {
        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
        // The EAP and phase-2 enums are declared in the order of the framework's Eap and Phase2
        // constants, so their ordinals are the framework values.
        enterpriseConfig.setEapMethod(WifiConfig.EAP_TYPE.valueOf(info.eapMethod).ordinal());
        // For example, TTLS has ordinal 2 and MSCHAPV2 has ordinal 3, and those numbers are what
        // the framework receives.
        enterpriseConfig.setPhase2Method(WifiConfig.PHASE_2_AUTH_TYPE.valueOf(info.phase2Auth).ordinal());
        enterpriseConfig.setIdentity(info.identity);
        enterpriseConfig.setPassword(info.password);
        // The CA and user certificates sit in separate try blocks, so a broken CA certificate
        // still lets the user certificate load.
        try {
            if (!TextUtils.isEmpty(info.caCertificate)) {
                // generateCertificates reads every certificate in the decoded data. The ArrayList
                // copy is mutable so that removeIf can drop entries. Invalid base64 throws
                // IllegalArgumentException, which the catch below handles.
                List<Certificate> caChain = new ArrayList<>(CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(Base64.decode(info.caCertificate, Base64.DEFAULT))));
                caChain.removeIf(new NotX509CertificatePredicate(this));
                // Converting to an X509Certificate array needs every remaining entry to be X.509;
                // any other type left in the list would throw ArrayStoreException.
                enterpriseConfig.setCaCertificates(caChain.toArray(new X509Certificate[0]));
            }
        } catch (Exception e) {
            // Only the exception message is logged, with no stack trace.
            AppLog.error("WifiPolicyMDMUtils", "@toWifiConfiguration - certificate : " + e.getMessage());
        }
        try {
            if (!TextUtils.isEmpty(info.userCertificate)) {
                // A null certificate password opens the store with an empty password.
                char[] password = info.userCertificatePassword == null ? new char[0] : info.userCertificatePassword.toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(Base64.decode(info.userCertificate, Base64.DEFAULT)), password);
                // Only the first alias is used. An empty store throws NoSuchElementException, and
                // an alias with no chain makes Arrays.asList throw NullPointerException; the catch
                // below handles both.
                String alias = keyStore.aliases().nextElement();
                List<Certificate> userChain = new ArrayList<>(Arrays.asList(keyStore.getCertificateChain(alias)));
                userChain.removeIf(new NotX509CertificatePredicate(this));
                // The store password also unlocks the key entry; a key that is not a PrivateKey
                // makes the cast throw ClassCastException, which is also caught.
                enterpriseConfig.setClientKeyEntryWithCertificateChain((PrivateKey) keyStore.getKey(alias, password),
                        userChain.toArray(new X509Certificate[0]));
            }
        } catch (Exception e) {
            AppLog.error("WifiPolicyMDMUtils", "@toWifiConfiguration - certificate : " + e.getMessage());
        }
        // Method, identity and password are set even when loading a certificate failed, so an EAP
        // network is still returned without that certificate.
        return enterpriseConfig;
    }
}
