package com.samsung.android.knox.kpu.kai;

/**
 * What is sent to the KAI content provider: the policy, the result of its evaluation and the agent's version.
 */
public class KaiReport {
    public String reason;
    public String resultData;
    public String lastUpdate;
    public String policyData;
    public String version;
    public String profileName;

    @Override
    public String toString() {
        return "KaiReport{reason=" + reason + ", resultData=" + resultData + ", lastUpdate=" + lastUpdate
                + ", policyData=" + policyData + ", version=" + version + ", profileName=" + profileName + "}";
    }
}
