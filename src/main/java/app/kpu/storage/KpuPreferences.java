package app.kpu.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;
import net.beldelix.JsonUtils;

import com.google.gson.reflect.TypeToken;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * To store the KPU preferences.
 */
public class KpuPreferences {

    /**
     * Volatile, and only assigned under LOCK in getInstance, so one instance is shared per
     * process.
     */
    public static volatile KpuPreferences sInstance = null;
    public static final Object LOCK = new Object();

    /**
     * All setters share this one editor and commit with apply(), which writes to disk
     * asynchronously.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public KpuPreferences() {
        Context context = DeviceInfo.getContext();
        // Device-protected storage keeps these values readable before the user first unlocks the
        // device.
        Context ctx = context.createDeviceProtectedStorageContext();
        prefs = ctx.getSharedPreferences("KPUSharedPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Returns an empty map when nothing is stored or the stored JSON cannot be parsed. It never
     * returns a partially filled map.
     */
    public ConcurrentHashMap<String, Set<String>> getRetryAfterPackages() {

        ConcurrentHashMap<String, Set<String>> tempMap = new ConcurrentHashMap<>();
        try {
            // When the key is absent, the default "{}" parses to an empty map.
            String json = prefs.getString("RETRY_AFTER_PACKAGE_INSTALL_KEY", new JSONObject().toString());
            Type type = new TypeToken<ConcurrentHashMap<String, Set<String>>>() {
            }.getType();
            tempMap = JsonUtils.GSON.fromJson(json, type);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return tempMap;
    }

    /**
     * Retrieves the instance of the KpuPreferences.
     *
     * @return an instance of the KpuPreferences
     */
    public static KpuPreferences getInstance() {
        // Creates the instance lazily on first call and hands the same one back afterwards.
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new KpuPreferences();
            }
            return sInstance;
        }
    }

    /**
     * Saves the incoming KPU report into SharedPreference in either encrypted (default) or plain representation.
     *
     * @param kpuReport to be saved
     */
    public void setReport(String kpuReport) {

        // If encryption returns null, the plain report is stored and the flag is set to false.
        // getReport reads the flag to decide whether to decrypt.
        String content = ProfileParserUtils.encryptAndBase64(kpuReport);

        if (content != null) {
            editor.putBoolean("REPORT_ENCRYPTED_PREF_KEY", true);
            editor.putString("KPU_REPORT_PREF_KEY", content);
        } else {
            editor.putBoolean("REPORT_ENCRYPTED_PREF_KEY", false);
            editor.putString("KPU_REPORT_PREF_KEY", kpuReport);
        }

        editor.apply();

    }

    /**
     * Fetches the set of tracked async call back ids.
     *
     * @return set of tracked async id, empty if nothing is stored
     */
    public Set<String> getAsyncCallbackTracker() {
        // The set comes straight from SharedPreferences, so callers must copy it before changing
        // it.
        return prefs.getStringSet("ASYNC_CALL_BACK_TRACKER_KEY", new HashSet<String>());
    }

    /**
     * Fetches the cross-profile policy, decrypted if it was stored encrypted.
     *
     * @return the cross-profile policy, null if nothing is found
     */
    public String getCrossProfilePolicy() {

        String policy = prefs.getString("CROSS_PROFILE_POLICY_PREF_KEY", null);
        // If the flag is set but decryption fails, the stored encoded text is returned as is.
        if (prefs.getBoolean("CROSS_PROFILE_POLICY_ENCRYPTED_PREF_KEY", false)) {
            String decrypted = ProfileParserUtils.base64DecodeAndDecrypt(policy);
            if (decrypted != null)
                policy = decrypted;
        }

        return policy;

    }

    /**
     * Fetches the stored cross-profile report.
     *
     * @return the cross-profile report, null if nothing is found
     */
    public String getCrossProfileReport() {
        String kpuReport = null;
        // A missing report and an empty one both yield null. If decryption fails, the stored
        // encrypted text is returned instead.
        if (!TextUtils.isEmpty(kpuReport = prefs.getString("CROSS_PROFILE_REPORT_PREF_KEY", null))) {
            if (prefs.getBoolean("REPORT_ENCRYPTED_CROSS_PROFILE_PREF_KEY", false)) {
                String encrypted = kpuReport;
                kpuReport = ProfileParserUtils.base64DecodeAndDecrypt(encrypted);
                if (kpuReport == null)
                    kpuReport = encrypted;
            }
        } else {
            kpuReport = null;
        }
        return kpuReport;
    }

    /**
     * Retrieves the stored cross-profile user id.
     *
     * @return the cross-profile user id, 0 if nothing is stored
     */
    public int getCrossProfileUserId() {
        // Returns 0 when no user id has been stored.
        return prefs.getInt("CROSS_PROFILE_USER_ID", 0);
    }

    /**
     * Fetches the currently applied KPU policy, decrypted if it was stored encrypted.
     *
     * @return the currently applied KPU policy, null if nothing is found
     */
    public String getCurrentPolicy() {
        String policy = prefs.getString("KPU_CURRENT_POLICY_PREF_KEY", null);
        if (prefs.getBoolean("CURRENT_POLICY_ENCRYPTED_PREF_KEY", false)) {
            String decrypted = ProfileParserUtils.base64DecodeAndDecrypt(policy);
            if (decrypted != null)
                policy = decrypted;
        }

        return policy;
    }

    /**
     * Retrieves the set of delayed policies.
     *
     * @return set of delayed policies, empty if nothing is stored
     */
    public Set<String> getDelayedPolicies() {
        return prefs.getStringSet("DELAYED_POLICIES_KEY", new HashSet<String>());
    }

    public KPUConstants.POLICY_SOURCE getPolicySource() {
        // A missing key yields UNKNOWN. A stored name that is not a POLICY_SOURCE constant makes
        // valueOf throw IllegalArgumentException.
        return KPUConstants.POLICY_SOURCE.valueOf(prefs.getString("POLICY_RECEIVED_SOURCE", KPUConstants.POLICY_SOURCE.UNKNOWN.name()));
    }


    /**
     * Fetches the last applied KPU policy, decrypted if it was stored encrypted.
     *
     * @return the last applied KPU policy, null if nothing is found
     */
    public String getPreviousPolicy() {
        String policy = prefs.getString("KPU_PREVIOUS_POLICY_PREF_KEY", null);
        // The previous policy uses POLICY_ENCRYPTED_PREF_KEY, not the flag that belongs to the
        // current policy.
        if (prefs.getBoolean("POLICY_ENCRYPTED_PREF_KEY", false)) {
            String decrypted = ProfileParserUtils.base64DecodeAndDecrypt(policy);
            if (decrypted != null)
                policy = decrypted;
        }

        return policy;
    }

    /**
     * Fetches the stored KPU report.
     *
     * @return kpu report in string format, null if nothing is found
     */
    public String getReport() {
        String kpuReport = null;
        if (!TextUtils.isEmpty(kpuReport = prefs.getString("KPU_REPORT_PREF_KEY", null))) {
            if (prefs.getBoolean("REPORT_ENCRYPTED_PREF_KEY", false)) {
                String encrypted = kpuReport;
                kpuReport = ProfileParserUtils.base64DecodeAndDecrypt(encrypted);
                if (kpuReport == null)
                    kpuReport = encrypted;
            }
        } else {
            kpuReport = null;
        }
        return kpuReport;
    }

    /**
     * Fetches the whitelist packages. If no data found, returns an empty Set.
     *
     * @return the whitelist packages
     */
    public Set<String> getWhitelistPackages() {
        return prefs.getStringSet("WHITELIST_PACKAGES_KEY", new HashSet<String>());
    }

    /**
     * Checks whether the cross-profile transfer has been stopped.
     *
     * @return true if the cross-profile transfer is stopped
     */
    public boolean isCrossProfileTransferStopped() {
        return prefs.getBoolean("STOP_CROSS_PROFILE_TRANSFER_PREF_KEY", false);
    }

    /**
     * Checks whether the kpu flow has been completed or not.
     *
     * @return true if the kpu flow has been completed or nothing is stored, false for otherwise
     */
    public boolean isKpuFlowComplete() {

        // Defaults to true, so a device with no stored flag counts as having completed the flow.
        return prefs.getBoolean("KPU_FLOW_COMPLETE_PREF_KEY", true);
    }

    /**
     * Checks whether the KSP cross-profile response has been received.
     *
     * @return true if the response is received and false otherwise.
     */
    public boolean isKspCrossProfileResponseReceived() {

        return prefs.getBoolean("KSP_CROSS_PROFILE_RESPONSE_RECEIVED", false);
    }

    /**
     * Check whether kpu agent has started the license activation or not.
     *
     * @return true-if LA has been started and false otherwise.
     */
    public boolean isLicenseActivationStarted() {

        return prefs.getBoolean("KPU_FLOW_LICENSE_ACTIVATION_STARTED", false);
    }

    /**
     * Stores the map as JSON, with each set written as a JSON array, so getRetryAfterPackages can
     * parse it back. Passing null removes the key.
     */
    public void setRetryAfterPackages(ConcurrentHashMap<String, Set<String>> tempMap) {
        if (tempMap != null) {
            JSONObject json = new JSONObject(tempMap);
            String jsonString = json.toString();
            // Removes and applies first, then the new value is put and applied at the end of the
            // method.
            editor.remove("RETRY_AFTER_PACKAGE_INSTALL_KEY").apply();
            editor.putString("RETRY_AFTER_PACKAGE_INSTALL_KEY",
                    jsonString);
        } else {
            // Putting a null string removes the key, so the getter falls back to an empty map.
            editor.putString("RETRY_AFTER_PACKAGE_INSTALL_KEY", null);
        }

        editor.apply();
    }

    /**
     * Saves the flag which indicates whether the cross-profile policies should be applied.
     *
     * @param isLicensed true to apply the cross-profile policies, and false for otherwise
     */
    public void setApplyCrossProfilePolicies(boolean isLicensed) {
        editor.putBoolean("APPLY_CROSS_PROFILE_POLICIES", isLicensed);
        editor.apply();
    }

    /**
     * Saves the async call back tracker ids.
     *
     * @param tracker set of executed async call ids
     */
    public void setAsyncCallbackTracker(Set<String> tracker) {
        // The given set replaces the stored tracker.
        editor.putStringSet("ASYNC_CALL_BACK_TRACKER_KEY", tracker);
        // Putting a null set removes the key, so getAsyncCallbackTracker returns an empty set
        // afterwards.
        editor.apply();
    }

    /**
     * Stores the cross-profile report into SharedPreference in either encrypted (default) or plain representation.
     *
     * @param kpuReport to be saved
     */
    public void setCrossProfileReport(String kpuReport) {

        // Same scheme as setReport, using its own encrypted flag. getCrossProfileReport reads that
        // flag.
        String content = ProfileParserUtils.encryptAndBase64(kpuReport);

        if (content != null) {
            editor.putBoolean("REPORT_ENCRYPTED_CROSS_PROFILE_PREF_KEY", true);
            editor.putString("CROSS_PROFILE_REPORT_PREF_KEY", content);
        } else {
            editor.putBoolean("REPORT_ENCRYPTED_CROSS_PROFILE_PREF_KEY", false);
            editor.putString("CROSS_PROFILE_REPORT_PREF_KEY", kpuReport);
        }

        editor.apply();

    }

    /**
     * Saves the currently applied policy into SharedPreference in either encrypted (default) or plain representation.
     *
     * @param policy the string to be saved
     */
    public void setCurrentPolicy(final String policy) {

        // If encryption returns null, the plain policy is stored with the flag set to false.
        String content = ProfileParserUtils.encryptAndBase64(policy);

        if (content != null) {
            editor.putBoolean("CURRENT_POLICY_ENCRYPTED_PREF_KEY", true);
            editor.putString("KPU_CURRENT_POLICY_PREF_KEY", content);
        } else {
            editor.putBoolean("CURRENT_POLICY_ENCRYPTED_PREF_KEY", false);
            editor.putString("KPU_CURRENT_POLICY_PREF_KEY", policy);
        }
        editor.apply();
    }

    /**
     * Saves the delayed policies.
     *
     * @param delayedPolicies set of delayed policies
     */
    public void setDelayedPolicies(Set<String> delayedPolicies) {
        // The given set replaces the stored delayed policies.
        editor.putStringSet("DELAYED_POLICIES_KEY", delayedPolicies);
        // A null set removes the key, so getDelayedPolicies returns an empty set afterwards.
        editor.apply();
    }

    public void setFrameworkPolicyApplied(boolean isFrameworkPolicyApplied) {
        editor.putBoolean("KEY_FRAMEWORK_POLICY_APPLIED", isFrameworkPolicyApplied);
        editor.apply();
    }

    /**
     * Stores the cross-profile response received state.
     *
     * @param state true if the KSP cross-profile response is received and false otherwise
     */
    public void setKspCrossProfileResponseReceived(boolean state) {
        editor.putBoolean("KSP_CROSS_PROFILE_RESPONSE_RECEIVED", state);
        editor.apply();
    }

    /**
     * Saves the license activation flag response.
     */
    public void setLicenseActivationResponse(int attempts) {
        editor.putInt("KPU_FLOW_LICENSE_ACTIVATION_RESPONSE", attempts);
        editor.apply();
    }

    /**
     * Saves the flag which indicates the license activation has started or not.
     */
    public void setLicenseActivationStarted(boolean isLicenseActivationStarted) {
        editor.putBoolean("KPU_FLOW_LICENSE_ACTIVATION_STARTED", isLicenseActivationStarted);
        editor.apply();
    }
}
