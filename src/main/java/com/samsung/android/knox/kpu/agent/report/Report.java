/*
 * Holds a full report as category reports keyed by category name, together with an overall status
 * and a timestamp.
 */
package com.samsung.android.knox.kpu.agent.report;

import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.HashMap;

/**
 * Report compiled with a hash map.
 */

public class Report {

    private HashMap<String, CategoryReport> mCategoryMap;
    private KPUConstants.KPU_STATUS mStatus;
    private long mTimeStamp;

    /**
     * Status starts as SUCCESS; the timestamp starts at 0 and the category map at null until they
     * are set.
     */
    public Report() {
        mStatus = KPUConstants.KPU_STATUS.SUCCESS;
    }

    public HashMap<String, CategoryReport> getCategoryMap() {
        return mCategoryMap;
    }

    public CategoryReport getCategoryReport(String catType) {
        // Throws NullPointerException if setCategoryMap was never called, and returns null for an
        // unknown category.
        return mCategoryMap.get(catType);
    }

    public KPUConstants.KPU_STATUS getStatus() {
        return mStatus;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setCategoryMap(HashMap<String, CategoryReport> categoryMap) {
        mCategoryMap = categoryMap;
    }

    public void setStatus(KPUConstants.KPU_STATUS status) {
        mStatus = status;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

}
