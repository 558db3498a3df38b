/*
 * Holds whether a password change is enforced and its timeout, compared by value. A null enforce
 * flag reads as false through getChangeEnforce.
 */
package com.samsung.android.knox.kpu.agent.policy.model.password;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class PasswordChangeConfig implements Maskable {

    private Boolean mChangeEnforce;
    private int mChangeEnforceTimeout;

    @Override
    public void maskFields() {
        // no-op
    }

    public boolean getChangeEnforce() {
        // Unboxing a null Boolean would throw, so null is turned into false here.
        return mChangeEnforce == null ? false : mChangeEnforce;
    }

    public void setChangeEnforce(Boolean changeEnforce) {
        mChangeEnforce = changeEnforce;
    }

    public int getChangeEnforceTimeout() {
        return mChangeEnforceTimeout;
    }

    public void setChangeEnforceTimeout(int changeEnforceTimeout) {
        mChangeEnforceTimeout = changeEnforceTimeout;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof PasswordChangeConfig)) {
            return false;
        }

        PasswordChangeConfig PasswordChangeConfig = (PasswordChangeConfig) other;
        // Compares the raw Boolean, so null and FALSE are unequal here even though hashCode maps
        // both to 0.
        return Objects.equals(mChangeEnforce, PasswordChangeConfig.mChangeEnforce)
                && mChangeEnforceTimeout == PasswordChangeConfig.getChangeEnforceTimeout();
    }

    @Override
    public int hashCode() {
        int result = 1;
        final int prime = 31;

        result = prime * result + (getChangeEnforce() ? 1 : 0);
        result = prime * result + mChangeEnforceTimeout;

        return result;
    }
}
