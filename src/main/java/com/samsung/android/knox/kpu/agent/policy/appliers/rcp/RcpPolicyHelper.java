/*
 * Wraps a Knox container RCPPolicy handle with boolean calls that allow or query file moves,
 * clipboard sharing and data-sync policy changes between the personal side and the container. The
 * constructor resolves the handle once for the calling user's container, and every wrapper then
 * reuses that field. RcpPolicyApplier creates the helper for its drift checks and apply steps. For
 * the move and clipboard getter queries, it reads the rcpPolicy field directly.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.rcp;

import android.os.UserHandle;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;

import com.samsung.android.knox.container.RCPPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.List;

/**
 * Each wrapper catches any Throwable and returns false. Callers cannot tell a refused call from a
 * thrown one, and hasChanges reads false as "not allowed".
 */
public class RcpPolicyHelper extends MdmUtils {
    private static final String TAG = "RcpPolicyMDMUtils";
    /**
     * RcpPolicyApplier calls the isMoveFiles and isShareClipboard getters on this field directly
     * and wraps each call in its own catch.
     */
    public RCPPolicy rcpPolicy;

    public RcpPolicyHelper(KPUConstants.POLICY_TARGET_MODE mode) {
        // The policy is bound to the container of the calling user, found through semGetMyUserId.
        this.rcpPolicy = super.knoxManager.getKnoxContainerManager(UserHandle.myUserId()).getRCPPolicy();
    }

    public boolean shareClipboardToOwner(boolean allow) {
        try {
            return this.rcpPolicy.allowShareClipboardDataToOwner(allow);
        } catch (Throwable e) {
            AppLog.errorWithException(TAG, e.getMessage(), e);
            return false;
        }
    }

    public boolean moveFilesToContainer(boolean allow) {
        try {
            return this.rcpPolicy.allowMoveFilesToContainer(allow);
        } catch (Throwable e) {
            AppLog.errorWithException(TAG, e.getMessage(), e);
            return false;
        }
    }

    public boolean moveFilesToOwner(boolean allow) {
        try {
            return this.rcpPolicy.allowMoveFilesToOwner(allow);
        } catch (Throwable e) {
            AppLog.errorWithException(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * hasChanges compares this result with each profile's wanted flag, so a thrown query counts as
     * not changeable.
     */
    public boolean canChangeDataSyncPolicy(String applicationName, String propertyName) {
        try {
            return this.rcpPolicy.getAllowChangeDataSyncPolicy(applicationName, propertyName);
        } catch (Throwable e) {
            AppLog.errorWithException(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * All application names go in one call, so a single result covers the whole list. onFinish
     * reports a false result under that profile's number.
     */
    public boolean setDataSyncPolicyChangeAllowed(List<String> applicationNames, String propertyName, boolean allow) {
        try {
            return this.rcpPolicy.setAllowChangeDataSyncPolicy(applicationNames, propertyName, allow);
        } catch (Throwable e) {
            AppLog.errorWithException(TAG, e.getMessage(), e);
            return false;
        }
    }
}
