// Stand-in for the device SDK's PhoneRestrictionPolicy: call and SMS patterns (lists by name, e.g.
// "IncomingCallRestriction"), per-SIM-slot permissions (allowed by default, "<setter>:<slot>") and
// RCS switches (on by default) kept in memory.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.DeviceState;

/**
 * Records each call in its in-memory DeviceState rather than on a device. Each remover takes no
 * pattern and clears the whole list named after its adder. Slot permissions that were never set
 * read back as allowed. isRCSEnabled first looks for the slot's own key from the three-argument
 * setRCSEnabled, then the feature-wide key from the two-argument form, then defaults to true. For
 * example, setRCSEnabled(2, false) makes isRCSEnabled(2, 1) false until slot 1 is set itself.
 */
public class PhoneRestrictionPolicy {
    public final DeviceState state = new DeviceState();

    public boolean addIncomingCallExceptionPattern(String pattern) {
        return state.add("IncomingCallExceptionPattern", pattern);
    }

    public boolean removeIncomingCallExceptionPattern() {
        return state.clear("IncomingCallExceptionPattern");
    }

    public boolean addIncomingCallRestriction(String pattern) {
        return state.add("IncomingCallRestriction", pattern);
    }

    public boolean removeIncomingCallRestriction() {
        return state.clear("IncomingCallRestriction");
    }

    public boolean addIncomingSmsExceptionPattern(String pattern) {
        return state.add("IncomingSmsExceptionPattern", pattern);
    }

    public boolean removeIncomingSmsExceptionPattern() {
        return state.clear("IncomingSmsExceptionPattern");
    }

    public boolean addIncomingSmsRestriction(String pattern) {
        return state.add("IncomingSmsRestriction", pattern);
    }

    public boolean removeIncomingSmsRestriction() {
        return state.clear("IncomingSmsRestriction");
    }

    public boolean addOutgoingCallExceptionPattern(String pattern) {
        return state.add("OutgoingCallExceptionPattern", pattern);
    }

    public boolean removeOutgoingCallExceptionPattern() {
        return state.clear("OutgoingCallExceptionPattern");
    }

    public boolean addOutgoingCallRestriction(String pattern) {
        return state.add("OutgoingCallRestriction", pattern);
    }

    public boolean removeOutgoingCallRestriction() {
        return state.clear("OutgoingCallRestriction");
    }

    public boolean addOutgoingSmsExceptionPattern(String pattern) {
        return state.add("OutgoingSmsExceptionPattern", pattern);
    }

    public boolean removeOutgoingSmsExceptionPattern() {
        return state.clear("OutgoingSmsExceptionPattern");
    }

    public boolean addOutgoingSmsRestriction(String pattern) {
        return state.add("OutgoingSmsRestriction", pattern);
    }

    public boolean removeOutgoingSmsRestriction() {
        return state.clear("OutgoingSmsRestriction");
    }

    public boolean allowDataNetworkFromSimSlot(int slot, boolean allow) {
        return state.put("allowDataNetworkFromSimSlot:" + slot, allow);
    }

    public boolean isDataAllowedFromSimSlot(int slot) {
        return state.get("allowDataNetworkFromSimSlot:" + slot, true);
    }

    public boolean allowIncomingCallFromSimSlot(int slot, boolean allow) {
        return state.put("allowIncomingCallFromSimSlot:" + slot, allow);
    }

    public boolean isIncomingCallAllowedFromSimSlot(int slot) {
        return state.get("allowIncomingCallFromSimSlot:" + slot, true);
    }

    public boolean allowIncomingSmsFromSimSlot(int slot, boolean allow) {
        return state.put("allowIncomingSmsFromSimSlot:" + slot, allow);
    }

    public boolean isIncomingSmsAllowedFromSimSlot(int slot) {
        return state.get("allowIncomingSmsFromSimSlot:" + slot, true);
    }

    public boolean allowMmsFromSimSlot(int slot, boolean allow) {
        return state.put("allowMmsFromSimSlot:" + slot, allow);
    }

    public boolean isMmsAllowedFromSimSlot(int slot) {
        return state.get("allowMmsFromSimSlot:" + slot, true);
    }

    public boolean allowOutgoingCallFromSimSlot(int slot, boolean allow) {
        return state.put("allowOutgoingCallFromSimSlot:" + slot, allow);
    }

    public boolean isOutgoingCallAllowedFromSimSlot(int slot) {
        return state.get("allowOutgoingCallFromSimSlot:" + slot, true);
    }

    public boolean allowOutgoingSmsFromSimSlot(int slot, boolean allow) {
        return state.put("allowOutgoingSmsFromSimSlot:" + slot, allow);
    }

    public boolean isOutgoingSmsAllowedFromSimSlot(int slot) {
        return state.get("allowOutgoingSmsFromSimSlot:" + slot, true);
    }

    public int setRCSEnabled(int feature, boolean enable) {
        return state.putCode("setRCSEnabled:" + feature, enable);
    }

    public int setRCSEnabled(int slot, boolean enable, int feature) {
        return state.putCode("setRCSEnabled:" + feature + ":" + slot, enable);
    }

    public boolean isRCSEnabled(int feature, int slot) {
        return state.get("setRCSEnabled:" + feature + ":" + slot, state.get("setRCSEnabled:" + feature, true));
    }

    public boolean setDisclaimerText(String text) {
        return state.put("setDisclaimerText", text);
    }
}
