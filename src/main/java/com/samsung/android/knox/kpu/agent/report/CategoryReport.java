package com.samsung.android.knox.kpu.agent.report;

import java.util.HashMap;

/**
 * Category related report compiled with a hash map.
 */

public class CategoryReport {

    /**
     * This can become null through setKeyMap. The readers below check for null, and setKeyReport
     * recreates the map.
     */
    private HashMap<String, KeyReport> mKeyMap;

    public CategoryReport() {
        mKeyMap = new HashMap<>();
    }


    /* Functionality */

    public HashMap<String, KeyReport> getKeyMap() {
        // Returns the live map, so callers such as ReportUtils.filterReport change this report in
        // place.
        return mKeyMap;
    }

    public KeyReport getKeyReport(String key) {
        if (mKeyMap == null)
            return null;
        return mKeyMap.get(key);
    }

    /**
     * Checks if the policy applied with success or not.
     *
     * @return Status if the policy is applied successfully of not.
     */
    public boolean isPolicyAppliedSuccess(String key) {
        // A missing key, a null entry or a null map all count as not applied.
        boolean status = false;
        KeyReport keyReport = getKeyReport(key);
        if (keyReport != null)
            status = keyReport.getPolicyStatus();
        return status;
    }

    public void removeKeyFromReport(String key) {
        if (mKeyMap != null)
            mKeyMap.remove(key);
    }

    public void setKeyMap(HashMap<String, KeyReport> map) {
        mKeyMap = map;
    }

    public void setKeyReport(String key, KeyReport report) {
        if(mKeyMap == null) {
            mKeyMap = new HashMap<>();
        }
        mKeyMap.put(key, report);
    }
}
