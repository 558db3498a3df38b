package com.samsung.android.knox.kpu.agent.policy.model;

/**
 * Interface for the Owner model
 */

public interface IOwnerModel {
    /**
     * Returns a primitive, so implementations must turn an unset state into true or false.
     */
    boolean getEnabled();
}
