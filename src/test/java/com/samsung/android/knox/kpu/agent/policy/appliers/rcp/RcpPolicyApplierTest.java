/*
 * Checks that the RCP policy applier turns on file moves and clipboard sharing from a
 * profile-owner policy, turns them off again when a later run drops the policy, and reports a
 * failure for data sync on a lower Knox API level. Each test parses a bundle into a
 * ProfileOwnerPolicy and runs the applier through apply, passing the new policy before the
 * previous one. It then reads the outcome back from the container's RCPPolicy and from the report
 * message stored for each key.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.rcp;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.assertEquals;

import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.RCPPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RcpPolicyApplierTest {
    private static final String CATEGORY = "RCP_CATEGORY";
    /**
     * Taken from the current user's container, so the assertions read the same object the applier
     * changes.
     */
    private final RCPPolicy rcp = EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication())
            .getKnoxContainerManager(UserHandle.myUserId()).getRCPPolicy();

    @Before
    public void setUp() {
        // Every test here runs in profile-owner mode, which matches the PO_POLICY mode passed to
        // apply.
        owner(true);
    }

    @Test
    public void fileMovesAndClipboardSharingAreAppliedAndRevokedWhenRemoved() {
        ProfileOwnerPolicy on = parse("poPolicies", "poRCPPolicy", bundle("poRCPIsControlled", true,
                "poRCPMoveFilesFromPersonalToWorkProfile", true, "poRCPMoveFilesFromWorkProfileToPersonal", true,
                "poRCPShareClipboardToData", true)).getPoPolicy();
        // Both settings start out false, so any true value read afterwards can only come from the
        // applier.
        rcp.allowMoveFilesToContainer(false);
        rcp.allowShareClipboardDataToOwner(false);
        apply(RcpPolicyApplier::new, PO_POLICY, on, new ProfileOwnerPolicy());
        assertEquals(true, rcp.isMoveFilesToContainerAllowed());
        assertEquals(true, rcp.isShareClipboardDataToOwnerAllowed());
        assertEquals("[RCP Share Clipboard To Data (work profile) applied successfully to Profile policies.]",
                message(CATEGORY, "poRCPShareClipboardToData"));

        // An empty poPolicies configuration is the new policy and the earlier one is the previous
        // policy, so the applier revokes what it set; moves to the owner side end up false as
        // well.
        apply(RcpPolicyApplier::new, PO_POLICY, parse("poPolicies").getPoPolicy(), on);
        assertEquals(false, rcp.isMoveFilesToContainerAllowed());
        assertEquals(false, rcp.isMoveFilesToOwnerAllowed());
        assertEquals(false, rcp.isShareClipboardDataToOwnerAllowed());
    }

    @Test
    public void belowKnoxApi35DataSyncWithoutProfilesFails() {
        // API level 34 sits just below the 35 named in the test, where data sync without profiles
        // is expected to fail.
        EnterpriseDeviceManager.apiLevel = 34;
        apply(RcpPolicyApplier::new, PO_POLICY, parse("poPolicies", "poRCPPolicy", bundle("poRCPIsControlled", true,
                "poRCPDataSyncPolicy", true)).getPoPolicy(), new ProfileOwnerPolicy());
        assertEquals("[RCP Data Sync Policy (work profile) could not be applied to Profile policies.]", message(CATEGORY, "poRCPDataSyncPolicy"));
    }
}
