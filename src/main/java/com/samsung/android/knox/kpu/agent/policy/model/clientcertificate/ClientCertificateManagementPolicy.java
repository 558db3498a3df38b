/*
 * Holds a client certificate policy's enabled flag and a string of exempt packages. getAPIValue
 * returns the package string for either the PO_ or DO_ exempt-packages key, and maskFields
 * replaces a non-empty package string with a placeholder in place.
 */
package com.samsung.android.knox.kpu.agent.policy.model.clientcertificate;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class ClientCertificateManagementPolicy implements IPolicyModel, Maskable {

    public static final String DO_CLIENT_CERTIFICATE_POLICY_EXEMPT_PACKAGES = "doClientCertificatePolicyExemptPackages";
    public static final String DO_CLIENT_CERTIFICATE_POLICY_IS_CONTROLLED = "doClientCertificatePolicyIsControlled";
    public static final String PO_CLIENT_CERTIFICATE_POLICY_EXEMPT_PACKAGES = "poClientCertificatePolicyExemptPackages";
    public static final String PO_CLIENT_CERTIFICATE_POLICY_IS_CONTROLLED = "poClientCertificatePolicyIsControlled";

    private Boolean mIsPolicyEnabled;
    private String mExemptPackages;

    public String getExemptPackages() {
        return mExemptPackages;
    }

    @Override
    public boolean isPolicyEnabled() {
        // An unset flag reads as false.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled.booleanValue();
    }

    @Override
    public void maskFields() {
        // Null or empty values are kept, so masking does not hide whether any packages were given.
        if (!TextUtils.isEmpty(mExemptPackages)) {
            mExemptPackages = "STRING_USED";
        }
    }

    public void setExemptPackages(String exemptPackages) {
        this.mExemptPackages = exemptPackages;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        this.mIsPolicyEnabled = isPolicyEnabled;
    }

    @Override
    public Object getAPIValue(String fieldName) {
        Object data = null;
        // Only the two exempt-package keys match; the IS_CONTROLLED keys and any other string
        // return null, and a null fieldName throws NullPointerException.
        switch (fieldName) {
            case PO_CLIENT_CERTIFICATE_POLICY_EXEMPT_PACKAGES:
            case DO_CLIENT_CERTIFICATE_POLICY_EXEMPT_PACKAGES:
                data = mExemptPackages;
                break;
        }
        return data;
    }
}
