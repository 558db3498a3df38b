/*
 * Single-method contract for objects that mask their own field values in place.
 */
package com.samsung.android.knox.kpu.agent.policy.model;

public interface Maskable {
    void maskFields();
}
