package com.samsung.android.knox.kpu.agent.policy.model;

/**
 * Interface for the Policy model
 */

public interface IPolicyModel {
    /**
     * Returns an untyped value for a configuration key, which callers must cast.
     */
    Object getAPIValue(String configKey);
    boolean isPolicyEnabled();
}
