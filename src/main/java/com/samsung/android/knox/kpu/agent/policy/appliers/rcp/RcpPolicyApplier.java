/*
 * Pushes a profile's RCP settings to the device: moving files from personal to work, moving files
 * from work to personal, per-app data sync rules and sharing the clipboard to the owner, and
 * records one report entry per setting. setPolicyTargetMode stores the mode and registers the four
 * setting keys. onResult takes the current and previous RcpPolicy out of their BaseOwnerPolicy
 * wrappers and passes them to generateDecisionMapping. hasChanges can flag settings whose device
 * state no longer matches the policy by marking them APPLY in operations. onFinish then reads each
 * key's operation, calls the shared RcpPolicyHelper, fills categoryReport, updates status and
 * saves the category report once at the end.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.rcp;

import android.content.SharedPreferences;
import android.content.res.Resources;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpDataSyncProfile;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class RcpPolicyApplier extends BasePolicyApplier {
    private static final String TAG = "RcpPolicyApplier";
    /**
     * Set only by onResult and read by hasChanges and onFinish. A null policy object passed to
     * onResult leaves the earlier value in place.
     */
    public RcpPolicy currentPolicy;
    /**
     * Built in hasChanges on SDK 30 to 32, and built in onFinish if it is still null there, so
     * both methods work with the same helper.
     */
    public RcpPolicyHelper policyHelper;
    public RcpPolicy previousPolicy;
    /**
     * Looked up once when the applier is constructed and reused for every report message.
     */
    public Resources resources = DeviceInfo.getContext().getResources();
    public String profilePoliciesTitle = resources.getString(R.string.profile_policies_title);
    /**
     * Report key for the missing-permission error only. onResult removes any such entry left from
     * an earlier run.
     */
    public String policyKey;

    public RcpPolicyApplier() {
        categoryName = "RCP_CATEGORY";
        policyKey = "poRCPPolicy";

        // Runs after categoryName is set, so the report is set up for "RCP_CATEGORY".
        initializeReport();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CONTAINER_RCP");
    }

    /**
     * Starts from the base class result. Only on SDK 30 through 32, it also compares each setting
     * whose operation is IDLE with the live device value and switches a mismatch to APPLY, so that
     * drift gets fixed again on the next onFinish. Example: the policy allows moving files to
     * work, the device reports false, and the key becomes APPLY and true is returned.
     */
    @Override
    public boolean hasChanges() {
        boolean hasPolicyChanged = super.hasChanges();
        if (ProfileParserUtils.isSdkAtLeast(30) && !ProfileParserUtils.isSdkAtLeast(33)) {
            AppLog.debug(TAG, "@hasPolicyChanged");
            this.policyHelper = new RcpPolicyHelper(super.targetMode);
            if (operations.get("poRCPMoveFilesFromPersonalToWorkProfile") == KPUConstants.OPERATION.IDLE) {
                boolean allowMoveFilesFromPersonalToWork = this.currentPolicy.getAllowMoveFilesFromPersonalToWork();
                boolean moveFilesToContainerAllowed;
                // A device query that throws is treated as "not allowed". A policy value of true
                // then counts as drift on every check.
                try {
                    moveFilesToContainerAllowed = this.policyHelper.rcpPolicy.isMoveFilesToContainerAllowed();
                } catch (Throwable e) {
                    AppLog.errorWithException("RcpPolicyMDMUtils", e.getMessage(), e);
                    moveFilesToContainerAllowed = false;
                }
                // Only a difference in value triggers APPLY. Matching values keep the key IDLE and
                // leave the result unchanged.
                if (allowMoveFilesFromPersonalToWork != moveFilesToContainerAllowed) {
                    AppLog.debug(TAG, "Need to reapply move files from personal to work");
                    operations.put("poRCPMoveFilesFromPersonalToWorkProfile", KPUConstants.OPERATION.APPLY);
                    hasPolicyChanged |= true;
                }
            }
            if (operations.get("poRCPMoveFilesFromWorkProfileToPersonal") == KPUConstants.OPERATION.IDLE) {
                boolean allowMoveFilesFromWorkToPersonal = this.currentPolicy.getAllowMoveFilesFromWorkToPersonal();
                boolean moveFilesToOwnerAllowed;
                try {
                    moveFilesToOwnerAllowed = this.policyHelper.rcpPolicy.isMoveFilesToOwnerAllowed();
                } catch (Throwable e) {
                    AppLog.errorWithException("RcpPolicyMDMUtils", e.getMessage(), e);
                    moveFilesToOwnerAllowed = false;
                }
                if (allowMoveFilesFromWorkToPersonal != moveFilesToOwnerAllowed) {
                    AppLog.debug(TAG, "Need to reapply move files to owner");
                    operations.put("poRCPMoveFilesFromWorkProfileToPersonal", KPUConstants.OPERATION.APPLY);
                    hasPolicyChanged |= true;
                }
            }
            if (operations.get("poRCPShareClipboardToData") == KPUConstants.OPERATION.IDLE) {
                boolean allowShareClipboardToDataOwner = this.currentPolicy.getAllowShareClipboardToDataOwner();
                boolean shareClipboardDataToOwnerAllowed;
                try {
                    shareClipboardDataToOwnerAllowed = this.policyHelper.rcpPolicy.isShareClipboardDataToOwnerAllowed();
                } catch (Throwable e) {
                    AppLog.errorWithException("RcpPolicyMDMUtils", e.getMessage(), e);
                    shareClipboardDataToOwnerAllowed = false;
                }
                if (allowShareClipboardToDataOwner != shareClipboardDataToOwnerAllowed) {
                    AppLog.debug(TAG, "Need to reapply clipboard share");
                    operations.put("poRCPShareClipboardToData", KPUConstants.OPERATION.APPLY);
                    hasPolicyChanged |= true;
                }
            }
            // Combined with the outer range check, this data sync comparison runs on SDK 30 only.
            if (!ProfileParserUtils.isSdkAtLeast(31) && operations.get("poRCPDataSyncPolicy") == KPUConstants.OPERATION.IDLE) {
                Iterator<RcpDataSyncProfile> it = this.currentPolicy.getRcpProfiles().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    RcpDataSyncProfile profile = it.next();
                    // Each profile is checked with only its first application name, or "" when it
                    // has no names, together with its property name. The loop stops at the first
                    // profile whose allowChangeSyncPolicy differs from what the helper reports.
                    if (profile.getAllowChangeSyncPolicy() != this.policyHelper.canChangeDataSyncPolicy(profile.getApplicationNames() == null || profile.getApplicationNames().length == 0 ? "" : profile.getApplicationNames()[0], profile.getDataSyncPropertyName())) {
                        AppLog.debug(TAG, "Need to reapply data sync policy");
                        operations.put("poRCPDataSyncPolicy", KPUConstants.OPERATION.APPLY);
                        hasPolicyChanged |= true;
                        break;
                    }
                }
            }
        }
        // Runs once on SDK 31 exactly and is guarded by the stored flag. It relies on policyHelper
        // having been built in the block above, which also runs on SDK 31.
        if (ProfileParserUtils.isSdkVersion(31) && !KpuPreferences.getInstance().prefs.getBoolean("RCP_DATA_SYNC_NOTIFICATION_KEY", false)) {
            SharedPreferences.Editor editor;
            // If the Notifications "knox-sanitize-data" sync can already be changed, the flag is
            // simply set so the check is skipped from now on.
            if (this.policyHelper.canChangeDataSyncPolicy("Notifications", "knox-sanitize-data")) {
                KpuPreferences kpuPreferences = KpuPreferences.getInstance();
                kpuPreferences.editor.putBoolean("RCP_DATA_SYNC_NOTIFICATION_KEY", true);
                editor = kpuPreferences.editor;
            } else {
                AppLog.debug(TAG, "revert notification data sync");
                // Otherwise changing is allowed again, and the flag stores whether that worked, so
                // a failed attempt is tried again on a later call.
                boolean reverted = this.policyHelper.setDataSyncPolicyChangeAllowed(new ArrayList<>(Arrays.asList("Notifications")), "knox-sanitize-data", true);
                KpuPreferences kpuPreferences = KpuPreferences.getInstance();
                kpuPreferences.editor.putBoolean("RCP_DATA_SYNC_NOTIFICATION_KEY", reverted);
                editor = kpuPreferences.editor;
            }
            // A single asynchronous commit of whichever value was put on the shared editor.
            editor.apply();
        }
        return hasPolicyChanged;
    }

    /**
     * Applies the four settings in a fixed order (move to work, move to personal, data sync,
     * clipboard), each from its operation. Every key's report is stored separately, while status
     * stays POLICY_FAILURE once any step sets it. The category report is saved even when
     * permissions are missing.
     */
    @Override
    public void onFinish() {
        AppLog.debug(TAG, "@apply");
        // Covers the case where hasChanges did not build the helper, for example on SDK levels
        // outside 30 to 32.
        if (this.policyHelper == null) {
            this.policyHelper = new RcpPolicyHelper(super.targetMode);
        }
        if (checkOwnerPermissions()) {
            // Operation ordinals: 1 = apply, 2 = keep as is, 3 = revoke
            KPUConstants.OPERATION moveToWorkOperation = super.operations.get("poRCPMoveFilesFromPersonalToWorkProfile");
            // A fresh report is stored for any operation that does not replace it. This includes
            // APPLY with a null currentPolicy and any ordinal other than 1, 2 or 3, which leaves
            // the report empty.
            KeyReport moveToWorkReport = new KeyReport();
            Resources moveToWorkResources = DeviceInfo.getContext().getResources();
            String moveToWorkTitle = ReportManager.getInstance().getTitleForApiKey("poRCPMoveFilesFromPersonalToWorkProfile");
            String moveToWorkSection = moveToWorkResources.getString(R.string.profile_policies_title);
            int moveToWorkOrdinal = moveToWorkOperation.ordinal();
            if (moveToWorkOrdinal == 1) {
                if (this.currentPolicy != null) {
                    AppLog.debug(TAG, "@applyAllowMoveFilesToContainer - applying...");
                    boolean allowMoveFilesFromPersonalToWork = this.currentPolicy.getAllowMoveFilesFromPersonalToWork();
                    boolean moveFilesToContainer = this.policyHelper.moveFilesToContainer(allowMoveFilesFromPersonalToWork);
                    StringBuilder builder = new StringBuilder();
                    builder.append("@applyAllowMoveFilesToContainer = ");
                    builder.append(moveFilesToContainer);
                    AppLog.debug(TAG, builder.toString());
                    reportPolicyResult(moveToWorkReport, moveToWorkResources, moveToWorkTitle, moveToWorkSection, moveFilesToContainer);
                }
            } else if (moveToWorkOrdinal != 2) {
                if (moveToWorkOrdinal == 3) {
                    AppLog.debug(TAG, "@applyAllowMoveFilesToContainer - revoking...");
                    boolean moveFilesToContainer;
                    // The revoke value depends on the Knox API level: below 36 moving files into
                    // the container is set to true, and from 36 on it is set to false.
                    if (!ProfileParserUtils.isKnoxApiAtLeast(36)) {
                        moveFilesToContainer = this.policyHelper.moveFilesToContainer(true);
                    } else {
                        moveFilesToContainer = this.policyHelper.moveFilesToContainer(false);
                    }
                    StringBuilder builder = new StringBuilder();
                    builder.append("@applyAllowMoveFilesToContainer = ");
                    builder.append(moveFilesToContainer);
                    AppLog.debug(TAG, builder.toString());
                    reportPolicyResult(moveToWorkReport, moveToWorkResources, moveToWorkTitle, moveToWorkSection, moveFilesToContainer);
                }
            } else {
                AppLog.debug(TAG, "@applyAllowMoveFilesToContainer - do nothing");
                // Keeps the report from an earlier run. If there is none, the null check below
                // stores nothing for this key.
                moveToWorkReport = categoryReport.getKeyReport("poRCPMoveFilesFromPersonalToWorkProfile");
            }
            if (moveToWorkReport != null) {
                categoryReport.setKeyReport("poRCPMoveFilesFromPersonalToWorkProfile", moveToWorkReport);
            }
            KPUConstants.OPERATION moveToPersonalOperation = super.operations.get("poRCPMoveFilesFromWorkProfileToPersonal");
            KeyReport moveToPersonalReport = new KeyReport();
            Resources moveToPersonalResources = DeviceInfo.getContext().getResources();
            String moveToPersonalTitle = ReportManager.getInstance().getTitleForApiKey("poRCPMoveFilesFromWorkProfileToPersonal");
            String moveToPersonalSection = moveToPersonalResources.getString(R.string.profile_policies_title);
            int moveToPersonalOrdinal = moveToPersonalOperation.ordinal();
            if (moveToPersonalOrdinal == 1) {
                if (this.currentPolicy != null) {
                    AppLog.debug(TAG, "@applyAllowMoveFilesToPersonal - applying...");
                    boolean allowMoveFilesFromWorkToPersonal = this.currentPolicy.getAllowMoveFilesFromWorkToPersonal();
                    boolean moveFilesToOwner = this.policyHelper.moveFilesToOwner(allowMoveFilesFromWorkToPersonal);
                    StringBuilder builder = new StringBuilder();
                    builder.append("@applyAllowMoveFilesToPersonal =");
                    builder.append(moveFilesToOwner);
                    AppLog.debug(TAG, builder.toString());
                    reportPolicyResult(moveToPersonalReport, moveToPersonalResources, moveToPersonalTitle, moveToPersonalSection, moveFilesToOwner);
                }
            } else if (moveToPersonalOrdinal != 2) {
                if (moveToPersonalOrdinal == 3) {
                    AppLog.debug(TAG, "@applyAllowMoveFilesToPersonal - revoking...");
                    // Unlike the move-to-work revoke, this revoke always sets moving files to the
                    // owner to false, whatever the Knox API level.
                    boolean moveFilesToOwner = this.policyHelper.moveFilesToOwner(false);
                    StringBuilder builder = new StringBuilder();
                    builder.append("@applyAllowMoveFilesToPersonal =");
                    builder.append(moveFilesToOwner);
                    AppLog.debug(TAG, builder.toString());
                    reportPolicyResult(moveToPersonalReport, moveToPersonalResources, moveToPersonalTitle, moveToPersonalSection, moveFilesToOwner);
                }
            } else {
                AppLog.debug(TAG, "@applyAllowMoveFilesToPersonal - do nothing");
                moveToPersonalReport = categoryReport.getKeyReport("poRCPMoveFilesFromWorkProfileToPersonal");
            }
            if (moveToPersonalReport != null) {
                categoryReport.setKeyReport("poRCPMoveFilesFromWorkProfileToPersonal", moveToPersonalReport);
            }
            // Starting report for data sync. The apply and revoke branches fill it in, the keep
            // branch replaces it, and for any other ordinal it is stored as created if it is not
            // null.
            KeyReport dataSyncReport = LogHelper.logAndCreateReport(TAG, "@setRcpDataSyncProfileConfig");
            KPUConstants.OPERATION dataSyncOperation = super.operations.get("poRCPDataSyncPolicy");
            String dataSyncTitle = ReportManager.getInstance().getTitleForApiKey("poRCPDataSyncPolicy");
            int dataSyncOrdinal = dataSyncOperation.ordinal();
            if (dataSyncOrdinal == 1) {
                // From Knox API 35 on, nothing is sent to the device. The key is still reported
                // with policy and report status set to success, with a not-supported message and
                // code 14001.
                if (ProfileParserUtils.isKnoxApiAtLeast(35)) {
                    AppLog.debug(TAG, "Rcp data sync policy is deprecated in S os");
                    String notSupportedMessage = this.resources.getString(R.string.policy_not_support, dataSyncTitle, this.profilePoliciesTitle);
                    String notSupportedDetails = this.resources.getString(R.string.this_knox_version_or_higher_not_supported);
                    KeyReport deprecatedReport = new KeyReport();
                    deprecatedReport.setPolicyStatus(true);
                    deprecatedReport.setReportStatus(1);
                    deprecatedReport.setMessage(ProfileParserUtils.formatBracketed(notSupportedMessage, 14001, notSupportedDetails));
                    // Stored below in place of the empty data sync report
                    dataSyncReport = deprecatedReport;
                } else {
                    ArrayList failedProfiles = LogHelper.logAndCreateList(TAG, "@setRcpDataSyncProfileConfig - apply");
                    // A missing or empty profile list is a failure only when data sync is enabled.
                    // Otherwise the starting report is stored unchanged.
                    if (this.currentPolicy.getRcpProfiles() == null || this.currentPolicy.getRcpProfiles().isEmpty()) {
                        if (this.currentPolicy.getDataSyncEnabled()) {
                            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            dataSyncReport.setPolicyStatus(false);
                            dataSyncReport.setReportStatus(2);
                            dataSyncReport.setMessage(ProfileParserUtils.formatBracketed(this.resources.getString(R.string.policy_failure, dataSyncTitle, this.profilePoliciesTitle), 0, (String) null));
                        }
                    } else {
                        boolean hasFailure = false;
                        // Counts from 1 and is used only to name failed profiles in the report
                        // details.
                        int profileIndex = 0;
                        for (RcpDataSyncProfile rcpDataSyncProfile : this.currentPolicy.getRcpProfiles()) {
                            profileIndex++;
                            ArrayList<String> applicationNames = new ArrayList<>();
                            // A null names array leads to an empty list being passed to the
                            // helper. Each "CustomApp" entry is replaced by the profile's custom
                            // application name.
                            if (rcpDataSyncProfile.getApplicationNames() != null) {
                                for (String applicationName : rcpDataSyncProfile.getApplicationNames()) {
                                    if ("CustomApp".equals(applicationName)) {
                                        applicationName = rcpDataSyncProfile.getCustomApplicationName();
                                    }
                                    applicationNames.add(applicationName);
                                }
                            }
                            String propertyName;
                            // The "CustomProperty" placeholder is resolved the same way, to the
                            // profile's custom property name.
                            if ("CustomProperty".equals(rcpDataSyncProfile.getDataSyncPropertyName())) {
                                propertyName = rcpDataSyncProfile.getCustomDataSyncPropertyName();
                            } else {
                                propertyName = rcpDataSyncProfile.getDataSyncPropertyName();
                            }
                            // A failure marks only this profile. The loop goes on, so every
                            // profile is attempted.
                            if (!this.policyHelper.setDataSyncPolicyChangeAllowed(applicationNames, propertyName, rcpDataSyncProfile.getAllowChangeSyncPolicy())) {
                                AppLog.debug(TAG, "@setRcpDataSyncProfileConfig - apply");
                                failedProfiles.add("Profile " + profileIndex);
                                hasFailure = true;
                            }
                        }
                        // Even with failed profiles, the key is reported as applied with report
                        // status 1 and a conditional-success message, and status is not set to
                        // POLICY_FAILURE.
                        dataSyncReport.setPolicyStatus(true);
                        dataSyncReport.setReportStatus(1);
                        String message;
                        String details;
                        if (hasFailure) {
                            message = this.resources.getString(R.string.policy_conditional_success, dataSyncTitle, this.profilePoliciesTitle);
                            // Failed profile names are joined with ", ". Example: if profiles 1
                            // and 3 of three fail, "Profile 1, Profile 3" is appended to the
                            // builder.
                            StringBuilder messageBuilder = LogHelper.createMessageBuilder("Failed to apply RCP Data Sync profiles : ");
                            Iterator it = failedProfiles.iterator();
                            String separator = "";
                            while (it.hasNext()) {
                                String profileName = (String) it.next();
                                messageBuilder.append(separator);
                                messageBuilder.append(profileName);
                                separator = ", ";
                            }
                            details = messageBuilder.toString();
                        } else {
                            message = this.resources.getString(R.string.policy_success, dataSyncTitle, this.profilePoliciesTitle);
                            details = null;
                        }
                        dataSyncReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, details));
                    }
                }
            } else if (dataSyncOrdinal == 2) {
                AppLog.debug(TAG, "@setRcpDataSyncProfileConfig - do nothing");
                // Reuses the earlier report, which can be null. In that case the check below
                // stores nothing.
                dataSyncReport = this.categoryReport.getKeyReport("poRCPDataSyncPolicy");
            } else if (dataSyncOrdinal == 3) {
                AppLog.debug(TAG, "@setRcpDataSyncProfileConfig - revoke");
                // Only logged: revoking makes no helper call at any Knox API level and always
                // reports success.
                if (ProfileParserUtils.isKnoxApiAtLeast(35)) {
                    AppLog.debug(TAG, "Rcp data sync policy is deprecated in S os");
                }
                dataSyncReport.setPolicyStatus(true);
                dataSyncReport.setReportStatus(1);
                dataSyncReport.setMessage(ProfileParserUtils.formatBracketed(this.resources.getString(R.string.policy_success, dataSyncTitle, this.profilePoliciesTitle), 0, (String) null));
            }
            if (dataSyncReport != null) {
                categoryReport.setKeyReport("poRCPDataSyncPolicy", dataSyncReport);
            }
            KPUConstants.OPERATION clipboardOperation = super.operations.get("poRCPShareClipboardToData");
            KeyReport clipboardReport = new KeyReport();
            Resources clipboardResources = DeviceInfo.getContext().getResources();
            String clipboardTitle = ReportManager.getInstance().getTitleForApiKey("poRCPShareClipboardToData");
            String clipboardSection = clipboardResources.getString(R.string.profile_policies_title);
            int clipboardOrdinal = clipboardOperation.ordinal();
            // The same three operations as the move keys, with the branches in a different order:
            // 3 revokes by disallowing, 2 reuses the earlier report, and 1 applies the policy
            // value when currentPolicy is not null.
            if (clipboardOrdinal != 1) {
                if (clipboardOrdinal != 2) {
                    if (clipboardOrdinal == 3) {
                        AppLog.debug(TAG, "@applyAllowClipboardShare - revoking...");
                        boolean shareClipboardToOwner = this.policyHelper.shareClipboardToOwner(false);
                        StringBuilder builder = new StringBuilder();
                        builder.append("@applyAllowClipboardShare = ");
                        builder.append(shareClipboardToOwner);
                        AppLog.debug(TAG, builder.toString());
                        reportPolicyResult(clipboardReport, clipboardResources, clipboardTitle, clipboardSection, shareClipboardToOwner);
                    }
                } else {
                    AppLog.debug(TAG, "@applyAllowClipboardShare - do nothing");
                    clipboardReport = categoryReport.getKeyReport("poRCPShareClipboardToData");
                }
            } else if (this.currentPolicy != null) {
                AppLog.debug(TAG, "@applyAllowClipboardShare - applying...");
                boolean allowShareClipboardToDataOwner = this.currentPolicy.getAllowShareClipboardToDataOwner();
                boolean shareClipboardToOwner = this.policyHelper.shareClipboardToOwner(allowShareClipboardToDataOwner);
                StringBuilder builder = new StringBuilder();
                builder.append("@applyAllowClipboardShare =");
                builder.append(shareClipboardToOwner);
                AppLog.debug(TAG, builder.toString());
                reportPolicyResult(clipboardReport, clipboardResources, clipboardTitle, clipboardSection, shareClipboardToOwner);
            }
            if (clipboardReport != null) {
                categoryReport.setKeyReport("poRCPShareClipboardToData", clipboardReport);
            }
        } else {
            AppLog.debug(TAG, "@apply - not enough permissions");
            // With permissions missing, no per-setting report is written. One failure report with
            // code 13009 naming the RCP permission is stored under policyKey instead.
            KeyReport permissionReport = new KeyReport();
            permissionReport.setReportStatus(2);
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String missingPermissionMessage = this.resources.getString(R.string.error_missing_permission);
            LogHelper.reportErrorWithKey(this.resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_CONTAINER_RCP"}, missingPermissionMessage, 13009, permissionReport);
            this.categoryReport.setKeyReport(this.policyKey, permissionReport);
        }
        // Runs on both paths, so the saved status reflects every failure recorded above.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, this.status);
    }

    /**
     * Each argument is unwrapped only when it is not null, so a null argument keeps the previously
     * held policy. Any missing-permission report left from an earlier run is removed and the
     * category report is saved at once, so it stops showing.
     */
    @Override
    public void onResult(Object currentPolicyObject, Object prevPolicyObject) {
        if (currentPolicyObject != null) {
            this.currentPolicy = ((BaseOwnerPolicy) currentPolicyObject).getRCPPolicy();
            AppLog.debug(TAG, "@setPolicyData - set");
        } else {
            AppLog.debug(TAG, "@setPolicyData - no currentPolicyObject for RCP");
        }
        if (prevPolicyObject != null) {
            this.previousPolicy = ((BaseOwnerPolicy) prevPolicyObject).getRCPPolicy();
        } else {
            AppLog.debug(TAG, "@setPolicyData - no prevPolicyObject for RCP");
        }
        generateDecisionMapping(this.currentPolicy, this.previousPolicy, this.categoryReport);
        if (this.categoryReport.getKeyReport(this.policyKey) != null) {
            this.categoryReport.removeKeyFromReport(this.policyKey);
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }
    }

    /**
     * Stores the mode used to build RcpPolicyHelper and registers the same four keys that
     * hasChanges and onFinish look up in operations.
     */
    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        super.targetMode = mode;
        super.apiNames.add("poRCPMoveFilesFromPersonalToWorkProfile");
        super.apiNames.add("poRCPMoveFilesFromWorkProfileToPersonal");
        super.apiNames.add("poRCPDataSyncPolicy");
        super.apiNames.add("poRCPShareClipboardToData");
    }

    /**
     * Fills one key's report from a helper result. Success gives report status 1 and a success
     * message. Failure gives report status 2 and also sets the applier's status to POLICY_FAILURE
     * for the rest of onFinish. Both messages use code 0 and no details.
     */
    public final void reportPolicyResult(KeyReport keyReport, Resources appResources, String title, String sectionTitle, boolean success) {
        String message;
        if (success) {
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            message = appResources.getString(R.string.policy_success, new Object[]{title, sectionTitle});
        } else {
            keyReport.setReportStatus(2);
            keyReport.setPolicyStatus(false);
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            message = appResources.getString(R.string.policy_failure, new Object[]{title, sectionTitle});
        }
        keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, (String) null));
    }
}
