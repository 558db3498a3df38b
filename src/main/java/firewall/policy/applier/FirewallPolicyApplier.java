/*
 * Applies the firewall part of an owner policy through the Knox firewall and global proxy calls,
 * and records each outcome per API key in the category report. onResult stores the current and
 * previous firewall policies, and setPolicyTargetMode picks the summary key, title and device
 * mode. Both must run before onFinish, which reads those fields. If the firewall permission is
 * held, onFinish sets the enable state and then handles IP rules, domain filter priority, domain
 * filters and, in device mode only, the global proxy, each switching on the APPLY, IDLE or REVOKE
 * operation stored for its key. Every section passes its error text to addReportResult, which
 * shares status, conditionalSuccess and failureLog with onFinish; these decide the summary entry
 * that is saved last.
 */
package firewall.policy.applier;

import android.content.res.Resources;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.util.LogHelper;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallDomainFilterRule;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.Rule;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the policies, mode and report state shared by onResult, setPolicyTargetMode, onFinish and
 * addReportResult; the fields live on the instance, so their values carry from one call to the
 * next.
 */
public class FirewallPolicyApplier extends BasePolicyApplier {
    private static final String TAG = "FirewallPolicyApplier";
    public Resources resources;
    public FirewallPolicyMdm mdmWrapper;
    public FirewallPolicy policy;
    public FirewallPolicy previousPolicy;
    public boolean deviceMode;
    public String policyKey;
    public String policyTitle;
    /**
     * Collects bracketed failure text from every section, and onFinish appends it to the summary
     * message; nothing here clears it between runs.
     */
    public String failureLog = "";
    /**
     * Decides between summary status 1 and 2 when the run has failed. It is set true by any
     * successful addReportResult, by the IDLE rules branch and by the WP-C proxy branch, and is
     * never set back to false here.
     */
    public boolean conditionalSuccess = false;

    /**
     * Serves both as the proxy key when no proxy type matches and as a non-null message, so that
     * addReportResult keeps it instead of substituting the success text.
     */
    private final static String NOT_AVAILABLE = "";

    public FirewallPolicyApplier() {
        this.categoryName = "FIREWALL_CATEGORY";
        // Every report message below is formatted from these resources.
        this.resources = DeviceInfo.getContext().getResources();
        initializeReport();

        // This is the same permission string that the missing-permission report names in onFinish.
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_FIREWALL");
    }

    @Override
    public void onResult(Object policyData, Object previousPolicyData) {
        AppLog.info(TAG, "@setPolicyData");

        // Both fields are reset first, so a null argument clears a policy left over from an
        // earlier call instead of keeping it.
        policy = null;
        previousPolicy = null;

        // The cast expects policyData to be a BaseOwnerPolicy; the firewall part is taken from it.
        if (policyData != null){
            policy = ((BaseOwnerPolicy) policyData).getFirewallPolicy();
        }

        if (previousPolicyData != null){
            previousPolicy = ((BaseOwnerPolicy) previousPolicyData).getFirewallPolicy();
        }

        // Called after both fields are set, so it works with this call's policies rather than
        // earlier ones.
        generateDecisionMapping(policy, previousPolicy, categoryReport);

        // onFinish writes the profileFirewall key only when the firewall permission is missing.
        // Removing it here and saving at once keeps an earlier permission failure out of the saved
        // report.
        if (categoryReport.getKeyReport("profileFirewall") != null){
            categoryReport.removeKeyFromReport("profileFirewall");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        AppLog.info(TAG, "@setPolicyData - set");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE data) {
        this.targetMode = data;

        // The key, title and deviceMode chosen here feed onFinish: policyKey names the summary
        // entry and deviceMode gates the proxy section, so this must run before onFinish.
        if (isDoOrWpcodMode()) {
            policyKey = "doFirewallPolicy";
            policyTitle = resources.getString(R.string.device_policies_title);
            deviceMode = true;
        } else {
            policyKey = "poFirewallPolicy";
            policyTitle = resources.getString(R.string.profile_policies_title);
            deviceMode = false;
        }

        // These five keys are the ones onFinish reports under; the two proxy keys are used only
        // when deviceMode is true.
        apiNames.add("profileFirewallRule");
        apiNames.add("profileFirewallDomainFilters");
        apiNames.add("profileFirewallDomainFilterPriority");
        apiNames.add("configStaticProxy");
        apiNames.add("configPacProxy");
    }

    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");
        // A new wrapper is built on every run from the targetMode set by setPolicyTargetMode.
        mdmWrapper = new FirewallPolicyMdm(targetMode);

        KeyReport keyReport;
        String apiKey;
        KPUConstants.OPERATION operation;
        String message;
        StringBuilder stringBuilder;

        // Summary entry, stored last under policyKey when the permission is held and under
        // profileFirewall when it is not.
        KeyReport profileFirewallReport = new KeyReport();
        // Title of the summary key, used in the final success, conditional-success and failure
        // messages.
        String profileFirewallName = ReportManager.getInstance().getTitleForApiKey(policyKey);

        // Without the firewall permission none of the sections run, and only the summary key
        // "profileFirewall" is written with 13009. With it, the firewall is enabled only when a
        // current policy exists and is enabled, so a previous policy alone never enables it.
        if (checkOwnerPermissions()) {
            // Enable/disable firewall
            mdmWrapper.firewall.enableFirewall(policy != null && policy.isPolicyEnabled());

            // Rules
            AppLog.info(TAG, "@FirewallRule - addRules");
            apiKey = "profileFirewallRule";
            operation = operations.get(apiKey);
            // Each section starts from a new key report. IDLE replaces it with the stored one,
            // which can be null; the null check after the switch then leaves the stored entry
            // untouched.
            keyReport = LogHelper.newKeyReport(0);
            String title = resources.getString(R.string.do_firewall_rule_title);

            switch (operation) {
                case APPLY:
                    // The code expects an operation for every key; a null result for the key would
                    // make the switch throw.
                    if (previousPolicy != null) {
                        // Existing rules are cleared before re-adding only when a previous policy
                        // is present.
                        mdmWrapper.firewall.clearRules(15);
                    }
                    stringBuilder = new StringBuilder();

                    // APPLY reads the rules from policy, so it expects a current policy to be
                    // set.
                    List<Rule> rules = policy.getFirewallRules();
                    // All rules are collected first and sent in a single addRules call.
                    List<FirewallRule> firewallRules = new ArrayList<>();
                    for (Rule currRule : rules) {
                        Firewall.AddressType addressType;
                        String ipAddr = currRule.mHostName;

                        // A host that passes isValidIpAddress, or a range accepted by
                        // isIpAddressRangeValidFormat, is added as IPV6; anything else, a
                        // malformed range included, is added as IPV4.
                        if (ProfileParserUtils.isValidIpAddress(ipAddr)) {
                            addressType = Firewall.AddressType.IPV6;
                        } else {
                            if (!isIpAddressRangeValidFormat(ipAddr)) {
                                addressType = Firewall.AddressType.IPV4;
                            } else {
                                addressType = Firewall.AddressType.IPV6;
                            }
                        }

                        // Build errors are appended to stringBuilder instead of being thrown, so
                        // the loop runs through every rule and the batch is judged afterwards.
                        FirewallRule firewallRule = createFirewallRule(currRule, addressType, stringBuilder);
                        firewallRules.add(firewallRule);

                        // A '*' host yields two rules: the first with the type chosen above and a
                        // second forced to IPV6. For example, three '*' rules add six entries.
                        if ("*".equals(ipAddr)) {
                            // Need to add rules in both ipv4 and ipv6
                            firewallRule = createFirewallRule(currRule, Firewall.AddressType.IPV6, stringBuilder);
                            firewallRules.add(firewallRule);
                        }
                    }
                    FirewallRule[] firewallRuleArr = firewallRules.toArray(new FirewallRule[0]);

                    // All-or-nothing: one build error skips the whole addRules call. An empty rule
                    // list also skips it, and the key is then reported as a success.
                    if (stringBuilder.toString().isEmpty() && firewallRuleArr.length > 0) {
                        FirewallResponse[] firewallResponse = mdmWrapper.firewall.addRules(firewallRuleArr);
                        for (FirewallResponse currResponse : firewallResponse) {
                            // Only failed responses add text, formatted as [errorCode][message];
                            // any one of them makes addReportResult mark the rules key as failed.
                            if (currResponse != null && currResponse.getResult().equals(FirewallResponse.Result.FAILED)) {
                                stringBuilder.append(LogHelper.newStringBuilder("[")
                                        .append(currResponse.getErrorCode().toString()).append("][")
                                        .append(currResponse.getMessage()).append("]").toString());
                            }
                        }
                    }
                    // The null message lets addReportResult choose the success or failure text
                    // from whether stringBuilder is empty.
                    addReportResult(keyReport, 0, title, null, stringBuilder);
                    break;
                case IDLE:
                    AppLog.info(TAG, "@FirewallRule - do nothing...");
                    keyReport = categoryReport.getKeyReport(apiKey);

                    // An unchanged rule set counts toward conditional success in the summary.
                    conditionalSuccess = true;
                    break;
                case REVOKE:
                    stringBuilder = new StringBuilder();

                    // Unlike APPLY, revoke clears rules whether or not a previous policy exists.
                    // Failed responses add [result][errorCode][message].
                    FirewallResponse[] firewallResponseList = mdmWrapper.firewall.clearRules(15);
                    for (FirewallResponse currResponse : firewallResponseList) {
                        if (currResponse != null && currResponse.getResult().equals(FirewallResponse.Result.FAILED)) {
                            stringBuilder.append(LogHelper.newStringBuilder("[")
                                    .append(currResponse.getResult().toString()).append("][")
                                    .append(currResponse.getErrorCode().toString()).append("][")
                                    .append(currResponse.getMessage()).append("]").toString());
                        }
                    }
                    addReportResult(keyReport, 0, title, null, stringBuilder);
                    break;
            }

            // Skipped only when an IDLE key had no stored report.
            if (keyReport != null) {
                categoryReport.setKeyReport(apiKey, keyReport);
            }


            // DomainFilter priority
            apiKey = "profileFirewallDomainFilterPriority";
            operation = operations.get(apiKey);
            keyReport = LogHelper.newKeyReport(0);
            title = ReportManager.getInstance().getTitleForApiKey(apiKey);
            // The false default holds for IDLE and REVOKE, where the value is never read.
            boolean enableDomainFilterPriority = false;
            // Stays 0 except in the branches for API level below 28.
            int errorCode = 0;

            switch (operation) {
                case APPLY:
                    stringBuilder = new StringBuilder();

                    // Apply
                    if (EnterpriseDeviceManager.getAPILevel() >= 28) {
                        // Check if at least one policy has true
                        Boolean policyPriority = policy.getDomainFilterPriority();
                        // The MDM call is made only when at least one policy asks for priority,
                        // and its argument is the current policy's value. Unboxing
                        // policyPriority requires it to be non-null.
                        enableDomainFilterPriority = (previousPolicy != null && previousPolicy.getDomainFilterPriority()) || policyPriority ? true : false;

                        // Example: previous true and current false gives true here, and the call
                        // below then disables priority. Both false makes no call.
                        if (enableDomainFilterPriority) {
                            // The argument is the current policy's value, even when it was the
                            // previous policy that triggered the call.
                            FirewallResponse firewallResponse = mdmWrapper.firewall.enableDomainFilterOnIptables(policyPriority);
                            if (firewallResponse!= null &&firewallResponse.getResult().equals(FirewallResponse.Result.FAILED)) {
                                stringBuilder.append(LogHelper.newStringBuilder("[")
                                        .append(firewallResponse.getResult().toString()).append("][")
                                        .append(firewallResponse.getErrorCode().toString()).append("][")
                                        .append(firewallResponse.getMessage()).append("]").toString());
                                // Failure is carried by the stringBuilder text, not by errorCode,
                                // which stays 0 in both branches.
                                errorCode = 0;
                                message = resources.getString(R.string.policy_failure, title, policyTitle);
                            } else {
                                errorCode = 0;
                                message = resources.getString(R.string.policy_success, title, policyTitle);
                            }
                        } else {
                            errorCode = 0;
                            // Non-null, so addReportResult keeps it and does not write the success
                            // text.
                            message = NOT_AVAILABLE;
                        }
                    } else {
                        // Below API level 28 the key gets code 14001 and the not-supported text
                        // goes into failureLog. stringBuilder is still empty here, so
                        // addReportResult takes its success branch and sets policy status true
                        // with this message.
                        errorCode = 14001;
                        message = resources.getString(R.string.policy_not_support, title, policyTitle);
                        failureLog = failureLog + ProfileParserUtils.formatBracketed(message, errorCode, stringBuilder.toString());
                    }
                    addReportResult(keyReport, errorCode, title, message, stringBuilder);
                    break;
                case IDLE:
                    AppLog.info(TAG, "@enableDomainFilterOnIptables - do nothing...");
                    // An IDLE key with no stored report gives null here, and the check after the
                    // switch then writes nothing.
                    keyReport = categoryReport.getKeyReport(apiKey);
                    break;
                case REVOKE:
                    stringBuilder = LogHelper.debugStringBuilder(TAG, "@enableDomainFilterOnIptables - revoking...");

                    // Revoke (disable rules)
                    if (EnterpriseDeviceManager.getAPILevel() >= 28) {
                        // Disables priority only when the device reports it as enabled; otherwise
                        // nothing is changed and the key is reported as a success.
                        if (mdmWrapper.firewall.isDomainFilterOnIptablesEnabled()){
                            FirewallResponse firewallResponse = mdmWrapper.firewall.enableDomainFilterOnIptables(false);
                            if (firewallResponse!= null &&firewallResponse.getResult().equals(FirewallResponse.Result.FAILED)) {
                                stringBuilder.append(LogHelper.newStringBuilder("[")
                                        .append(firewallResponse.getResult().toString()).append("][")
                                        .append(firewallResponse.getErrorCode().toString()).append("][")
                                        .append(firewallResponse.getMessage()).append("]").toString());

                                message = resources.getString(R.string.policy_failure, title, policyTitle);
                            } else {
                                message = resources.getString(R.string.policy_success, title, policyTitle);
                            }
                        } else {
                            message = resources.getString(R.string.policy_success, title, policyTitle);
                        }
                    } else {
                        message = resources.getString(R.string.policy_not_support, title, policyTitle);
                        errorCode = 14001;
                        // Unsupported revokes are also written to failureLog without setting a
                        // failing status themselves.
                        failureLog = failureLog + ProfileParserUtils.formatBracketed(message, errorCode, stringBuilder.toString());
                    }
                    addReportResult(keyReport, errorCode, title, message, stringBuilder);
                    break;
            }

            if (keyReport != null) {
                categoryReport.setKeyReport(apiKey, keyReport);
            }

            // DomainFilters
            apiKey = "profileFirewallDomainFilters";
            operation = operations.get(apiKey);
            keyReport = LogHelper.newKeyReport(0);
            title = ReportManager.getInstance().getTitleForApiKey(apiKey);

            switch (operation) {
                case APPLY:
                    stringBuilder = LogHelper.debugStringBuilder(TAG, "@addDomainFilter - apply...");

                    // Revoke previous profile rule (domain filters) before applying the updated ruleset
                    if (previousPolicy != null) {
                        AppLog.info(TAG, "@addDomainFilter - removeDomainFilterRules");
                        AppLog.info("FirewallPolicyMDMUtils", "@clearDomainFilterRules");
                        // The clear happens only when a previous policy exists, so the first apply
                        // adds to whatever domain filter rules the device already holds.
                        mdmWrapper.firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
                    }

                    // Apply
                    List<DomainFilterRule> domainFilterRules = new ArrayList<>();
                    // Like the rules section, APPLY reads from the current policy and expects one
                    // to be set.
                    List<FirewallDomainFilterRule> domainFilterRuleList = policy.getDomainFilterRules();
                    DomainFilterRule domainFilterRule;

                    for (FirewallDomainFilterRule currDomainFilterRule : domainFilterRuleList) {
                        // Reset for each rule so that no object from a previous rule is added
                        // again.
                        domainFilterRule = null;

                        // Allow and block lists are set on a rule only when non-empty, which
                        // leaves an empty side unset.
                        List<String> allowDomains = ProfileParserUtils.splitCommaList(currDomainFilterRule.mAllowedDomains);
                        List<String> blockDomains = ProfileParserUtils.splitCommaList(currDomainFilterRule.mBlockedDomains);

                        // Construct the domain filter rule
                        switch (currDomainFilterRule.mDomainScope) {
                            // Each entry that splitCommaList returns gets its own rule, sharing
                            // the same allow and deny lists. For example, two package names give
                            // two rules.
                            case SELECTED_APPLICATIONS:
                                // Construct a rule for each package
                                List<String> packageNames = ProfileParserUtils.splitCommaList(currDomainFilterRule.mPackageNames);
                                for (String currPackage : packageNames) {
                                    try {
                                        // Exceptions are caught per package, so the other packages
                                        // still get rules; the error text still keeps the batch
                                        // from being sent.
                                        domainFilterRule = new DomainFilterRule(new AppIdentity(currPackage, null));
                                        if (!allowDomains.isEmpty()) {
                                            domainFilterRule.setAllowDomains(allowDomains);
                                        }
                                        if (!blockDomains.isEmpty()) {
                                            domainFilterRule.setDenyDomains(blockDomains);
                                        }
                                        domainFilterRules.add(domainFilterRule);
                                    } catch (Exception e) {
                                        AppLog.error(TAG, LogHelper.newStringBuilder("Exception setting domain filter rule").append(e.getMessage()).toString());
                                        stringBuilder.append(e.getMessage());
                                    }
                                }
                                // continue skips the add after the switch, because each package's
                                // rule was already added inside the loop.
                                continue;
                            case ALL_APPLICATIONS:
                                try {
                                    // A single rule built with the '*' identity rather than one
                                    // rule per package.
                                    domainFilterRule = new DomainFilterRule(new AppIdentity("*", null));
                                    if (!allowDomains.isEmpty()) {
                                        domainFilterRule.setAllowDomains(allowDomains);
                                    }
                                    if (!blockDomains.isEmpty()) {
                                        domainFilterRule.setDenyDomains(blockDomains);
                                    }
                                } catch (Exception e) {
                                    AppLog.error(TAG, LogHelper.newStringBuilder("Exception setting domain filter rule").append(e.getMessage()).toString());
                                    stringBuilder.append(e.getMessage());
                                }
                                // break leads to the single add that follows the switch.
                                break;
                        }
                        // If the constructor threw, domainFilterRule is null here, but the error
                        // text already appended keeps addDomainFilterRules from being called.
                        domainFilterRules.add(domainFilterRule);
                    }
                    // addDomainFilterRules runs only while stringBuilder is still empty and at
                    // least one rule has been built.
                    if (stringBuilder.toString().isEmpty() && !domainFilterRules.isEmpty()) {
                        AppLog.info(TAG, "@addDomainFilter - applying domain filter rules");
                        AppLog.info("FirewallPolicyMDMUtils", "@addDomainFilterRules");
                        FirewallResponse[] domainFilterResponseList = mdmWrapper.firewall.addDomainFilterRules(domainFilterRules);

                        for (FirewallResponse currResponse : domainFilterResponseList) {
                            if (currResponse != null && currResponse.getResult().equals(FirewallResponse.Result.FAILED)) {
                                stringBuilder.append(LogHelper.newStringBuilder("[")
                                        .append(currResponse.getResult().toString()).append("][")
                                        .append(currResponse.getErrorCode().toString()).append("][")
                                        .append(currResponse.getMessage()).append("]").toString());
                            }
                        }
                    }
                    addReportResult(keyReport, 0, title, null, stringBuilder);
                    break;
                case IDLE:
                    AppLog.info(TAG, "@addDomainFilter - do nothing...");
                    keyReport = categoryReport.getKeyReport(apiKey);
                    break;
                case REVOKE:
                    // A new, empty builder, so only failed remove responses can make this key
                    // fail.
                    stringBuilder = new StringBuilder();

                    // With no previous policy, revoke makes no call and reports success.
                    if (previousPolicy != null) {
                        AppLog.info("FirewallPolicyMDMUtils", "@clearDomainFilterRules");
                        FirewallResponse[] removeResponseList = mdmWrapper.firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
                        for (FirewallResponse currResponse : removeResponseList) {
                            if (currResponse != null && currResponse.getResult().equals(FirewallResponse.Result.FAILED)) {
                                stringBuilder.append(LogHelper.newStringBuilder("[")
                                        .append(currResponse.getResult().toString()).append("][")
                                        .append(currResponse.getErrorCode().toString()).append("][")
                                        .append(currResponse.getMessage()).append("]").toString());
                            }
                        }
                    }

                    addReportResult(keyReport, 0, title, null, stringBuilder);
                    break;
            }

            if (keyReport != null) {
                categoryReport.setKeyReport(apiKey, keyReport);
            }

            // Proxy settings
            if (deviceMode == true) {
                // NONE defaults let a missing current or previous policy count as having no proxy.
                FirewallPolicy.PROXY_TYPE policyProxy = FirewallPolicy.PROXY_TYPE.NONE;
                FirewallPolicy.PROXY_TYPE previousPolicyProxy = FirewallPolicy.PROXY_TYPE.NONE;

                // If both current and previous policies are null, this section will be skipped
                if(policy != null){
                    // getProxy() supplies the proxy type that decides which proxy key is handled.
                    policyProxy = policy.getProxy();
                }
                if (previousPolicy != null){
                    previousPolicyProxy = previousPolicy.getProxy();
                }
                if(policyProxy != FirewallPolicy.PROXY_TYPE.NONE || previousPolicyProxy != FirewallPolicy.PROXY_TYPE.NONE){
                    // The current policy's proxy type takes precedence, and the previous type is
                    // used only when the current one is NONE. For example, current DYNAMIC with
                    // previous STATIC selects configPacProxy, while current NONE with previous
                    // STATIC selects configStaticProxy.
                    if (policyProxy == FirewallPolicy.PROXY_TYPE.STATIC
                            || ((policyProxy == FirewallPolicy.PROXY_TYPE.NONE)
                            && (previousPolicyProxy == FirewallPolicy.PROXY_TYPE.STATIC))) {
                        apiKey = "configStaticProxy";
                    } else if (policyProxy == FirewallPolicy.PROXY_TYPE.DYNAMIC
                            || ((policyProxy == FirewallPolicy.PROXY_TYPE.NONE)
                            && (previousPolicyProxy == FirewallPolicy.PROXY_TYPE.DYNAMIC))) {
                        apiKey = "configPacProxy";
                    } else {
                        // Neither proxy type matched, so the empty key is used for the title and
                        // operation lookup.
                        apiKey = NOT_AVAILABLE;
                    }

                    // A new report for the single proxy key chosen above.
                    keyReport = LogHelper.newKeyReport(0);
                    title = ReportManager.getInstance().getTitleForApiKey(apiKey);

                    // Global proxy is not supported in WP-C mode
                    if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                        // In WP-C mode the proxy key is reported as passed, with a
                        // mode-not-supported message, and no proxy call is made.
                        AppLog.info(TAG, "@setGlobalProxy - WPCOD not supported for GlobalProxy");
                        keyReport.setPolicyStatus(true);
                        conditionalSuccess = true;

                        LogHelper.setReportMessage(resources, R.string.error_policy_mode_not_supported, new Object[]{"WP-C"}, 0, null, keyReport);

                        // Remove other from report
                        categoryReport.removeKeyFromReport("configStaticProxy");
                        // Both proxy keys are removed before the chosen one is set just below, so
                        // only that one remains in the report.
                        categoryReport.removeKeyFromReport("configPacProxy");

                        categoryReport.setKeyReport(apiKey, keyReport);
                    } else {
                        // Looked up only outside WP-C mode, using the proxy key chosen above.
                        operation = operations.get(apiKey);

                        switch (operation) {
                            case APPLY:
                                stringBuilder = LogHelper.debugStringBuilder(TAG, "@setGlobalProxy - applying...");

                                // Remove existing proxy config before assigning the new one
                                mdmWrapper.applyGlobalProxy(null);

                                // Assign
                                ProxyProperties proxyProperties;
                                // The configuration is read from the current policy, so APPLY
                                // expects that policy to carry the matching static or dynamic
                                // configuration.
                                if (apiKey.equals("configStaticProxy")) {
                                    AppLog.info(TAG, "Getting static proxy config");
                                    proxyProperties = policy.getStaticProxyConfiguration().getStaticProxy();
                                } else {
                                    AppLog.info(TAG, "Getting dynamic proxy config");
                                    proxyProperties = policy.getDynamicProxyConfiguration().getDynamicProxy();
                                }

                                // A return of 0 counts as failure. '[FAILED]' makes
                                // addReportResult mark the key failed and add the failure message
                                // to failureLog.
                                if (mdmWrapper.applyGlobalProxy(proxyProperties) == 0) {
                                    stringBuilder.append("[FAILED]");
                                    message = resources.getString(R.string.policy_failure, title, policyTitle);
                                } else {
                                    message = resources.getString(R.string.policy_success, title, policyTitle);
                                }

                                addReportResult(keyReport, 0, title, message, stringBuilder);
                                break;
                            case IDLE:
                                AppLog.info(TAG, "@setGlobalProxy - do nothing...");
                                keyReport = categoryReport.getKeyReport(apiKey);
                                break;
                            case REVOKE:
                                stringBuilder = LogHelper.debugStringBuilder(TAG, "@setGlobalProxy - revoking...");

                                // Revoke only clears the global proxy, with the same check that 0
                                // means failure.
                                if (mdmWrapper.applyGlobalProxy(null) == 0) {
                                    stringBuilder.append("[FAILED]");
                                    message = resources.getString(R.string.policy_failure, title, policyTitle);
                                } else {
                                    message = resources.getString(R.string.policy_success, title, policyTitle);
                                }

                                addReportResult(keyReport, 0, title, message, stringBuilder);
                                break;
                        }

                        if (keyReport != null) {
                            categoryReport.setKeyReport(apiKey, keyReport);
                        }
                    }
                }
            }

            // status is POLICY_FAILURE if any addReportResult failed. conditionalSuccess then
            // picks status 1 with the conditional message over status 2 with the failure message.
            if (status == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                if (conditionalSuccess) {
                    profileFirewallReport.setReportStatus(1);
                    message = resources.getString(R.string.policy_conditional_success, profileFirewallName, policyTitle);
                } else {
                    profileFirewallReport.setReportStatus(2);
                    message = resources.getString(R.string.policy_failure, profileFirewallName, policyTitle);
                }
                // failureLog is attached to the summary message with code 0.
                profileFirewallReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, failureLog));
            } else if (status == KPUConstants.KPU_STATUS.SUCCESS) {
                // Full success also sets policy status true. failureLog is still attached, since
                // it can hold not-supported texts that did not fail status.
                profileFirewallReport.setReportStatus(1);
                profileFirewallReport.setPolicyStatus(true);
                message = resources.getString(R.string.policy_success, profileFirewallName, policyTitle);
                profileFirewallReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, failureLog));
            }
            // For any status other than the two handled above, the summary report keeps its
            // defaults but is still stored under policyKey.
            apiKey = policyKey;

        } else {
            AppLog.info(TAG, "@apply - not enough permissions");
            // A missing permission fails the whole category, and no firewall, filter or proxy call
            // is made.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            message = resources.getString(R.string.error_missing_permission);
            String name = resources.getString(R.string.error_missing_permission_key,
                    "com.samsung.android.knox.permission.KNOX_FIREWALL");
            profileFirewallReport.setReportStatus(2);
            // The permission name is attached with code 13009.
            profileFirewallReport.setMessage(ProfileParserUtils.formatBracketed(message, 13009, name));
            // profileFirewall is the key that onResult later removes once the permission check is
            // no longer what failed.
            apiKey = "profileFirewall";
        }

        categoryReport.setKeyReport(apiKey, profileFirewallReport);

        // Saved with the final status, which addReportResult may have changed during the run.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Judges a section only by whether data is empty. Empty means success: the key gets policy
     * status true and the message, or default success text, formatted with errCode. Non-empty
     * means failure: the key shows the raw data, the whole category status becomes POLICY_FAILURE,
     * and the titled message with data is added to failureLog. For example, proxy data '[FAILED]'
     * makes the key message '[FAILED]'.
     */
    public final void addReportResult(KeyReport keyReport, int errCode, String title, String message, StringBuilder data) {
        boolean policyStatus;

        if (data.toString().isEmpty()) {
            policyStatus = true;
            // Any success turns conditionalSuccess on, and nothing in this method turns it off.
            conditionalSuccess = policyStatus;
            if (message == null) {
                message = resources.getString(R.string.policy_success, title, policyTitle);
            }
            keyReport.setPolicyStatus(policyStatus);
            // No detail is attached to a success message; only errCode, such as 14001, is added.
            keyReport.setMessage(ProfileParserUtils.formatBracketed(message, errCode, null));
        } else {
            policyStatus = false;
            keyReport.setPolicyStatus(policyStatus);
            // On failure the key shows only the collected error text, while the titled message
            // goes only into failureLog.
            keyReport.setMessage(data.toString());
            // A single failing section is enough to fail the category status for the summary.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            if (message == null) {
                message = resources.getString(R.string.policy_failure, title, policyTitle);
            }
            failureLog = failureLog + ProfileParserUtils.formatBracketed(message, errCode, data.toString());
        }
    }

    /**
     * Builds one FirewallRule of the rule's type for the given address type. ALLOW and DENY set
     * address, port, interface, port location and optional package. REDIRECT sets address, port,
     * interface, target address, target port and optional package. REDIRECT_EXCEPTION sets only
     * address and port. Errors are appended to stringBuilder, not thrown.
     */
    public final FirewallRule createFirewallRule(Rule currRule, Firewall.AddressType addressType, StringBuilder stringBuilder) {
        // Stays null if the constructor throws; a throw after construction returns a partly built
        // rule.
        FirewallRule firewallRule = null;

        FirewallRule.RuleType ruleType = currRule.mRuleType;

        switch (ruleType) {
            case ALLOW:
                try {
                    firewallRule = new FirewallRule(FirewallRule.RuleType.ALLOW, addressType);

                    firewallRule.setIpAddress(currRule.mHostName);
                    firewallRule.setPortNumber(currRule.mPortNumber);
                    firewallRule.setNetworkInterface(currRule.mNetworkInterface);
                    firewallRule.setPortLocation(currRule.mPortLocation);

                    // The rule is bound to an application only when a package name is given.
                    if (!TextUtils.isEmpty(currRule.mPackageName)) {
                        AppIdentity appIdentity = new AppIdentity(currRule.mPackageName, null);
                        firewallRule.setApplication(appIdentity);
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, LogHelper.newStringBuilder("Exception setting allow rule").append(e.getMessage()).toString());
                    // The caller sees this text and then skips addRules for the whole batch.
                    stringBuilder.append(new StringBuilder().append("Allow rule").append(e.getMessage()).toString());
                }
                break;
            case DENY:
                try {
                    firewallRule = new FirewallRule(FirewallRule.RuleType.DENY, addressType);

                    firewallRule.setIpAddress(currRule.mHostName);
                    firewallRule.setPortNumber(currRule.mPortNumber);
                    firewallRule.setNetworkInterface(currRule.mNetworkInterface);
                    firewallRule.setPortLocation(currRule.mPortLocation);

                    if (!TextUtils.isEmpty(currRule.mPackageName)) {
                        AppIdentity appIdentity = new AppIdentity(currRule.mPackageName, null);
                        firewallRule.setApplication(appIdentity);
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, LogHelper.newStringBuilder("Exception setting deny rule").append(e.getMessage()).toString());
                    stringBuilder.append(new StringBuilder().append("Deny rule:").append(e.getMessage()).toString());
                }
                break;
            // Unlike ALLOW and DENY, no port location is set; the target address and port give the
            // redirect destination.
            case REDIRECT:
                try {
                    firewallRule = new FirewallRule(FirewallRule.RuleType.REDIRECT, addressType);
                    firewallRule.setIpAddress(currRule.mHostName);
                    firewallRule.setPortNumber(currRule.mPortNumber);
                    firewallRule.setNetworkInterface(currRule.mNetworkInterface);

                    firewallRule.setTargetIpAddress(currRule.mDestHostName);
                    firewallRule.setTargetPortNumber(currRule.mDestPortNumber);

                    if (!TextUtils.isEmpty(currRule.mPackageName)) {
                        AppIdentity appIdentity = new AppIdentity(currRule.mPackageName, null);
                        firewallRule.setApplication(appIdentity);
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, LogHelper.newStringBuilder("Exception setting redirect rule").append(e.getMessage()).toString());
                    stringBuilder.append(new StringBuilder().append("Redirect rule").append(e.getMessage()).toString());
                }
                break;
            // Only the address and port are set; there is no interface, target or package.
            case REDIRECT_EXCEPTION:
                try {
                    firewallRule = new FirewallRule(FirewallRule.RuleType.REDIRECT_EXCEPTION, addressType);
                    firewallRule.setIpAddress(currRule.mHostName);
                    firewallRule.setPortNumber(currRule.mPortNumber);
                } catch (Exception e) {
                    AppLog.error(TAG, LogHelper.newStringBuilder("Exception setting redirect exception").append(e.getMessage()).toString());
                    stringBuilder.append(new StringBuilder().append("Redirect exception rule").append(e.getMessage()).toString());
                }
                break;
        }

        return firewallRule;
    }

    // True for an IPv6 range "start-end" whose start does not exceed its end
    private boolean isIpAddressRangeValidFormat(String ipAddress) {
        // Starts true; each rejecting branch below sets it to false.
        boolean valid = true;
        // Null or text without a hyphen is not a range.
        if (ipAddress == null || !ipAddress.contains("-")) {
            valid = false;
        } else {
            String[] splitAddress = ipAddress.split("-");

            // Exactly two parts are required; for example 'a-b-c' splits into three and is
            // rejected.
            if (splitAddress.length == 2) {
                // Both ends must pass isValidIpAddress before they are compared.
                if (ProfileParserUtils.isValidIpAddress(splitAddress[0]) && ProfileParserUtils.isValidIpAddress(splitAddress[1])) {
                    valid = true;

                    String current = ipAddress.split("-")[0];
                    String last = ipAddress.split("-")[1];

                    // Compressed forms are expanded so that both ends can be compared group by
                    // group.
                    if (current.contains("::")) {
                        current = ProfileParserUtils.expandIpv6(current);
                    }

                    if (last.contains("::")) {
                        last = ProfileParserUtils.expandIpv6(last);
                    }

                    String[] splitLast = last.split(":");
                    String[] splitCurrent = current.split(":");

                    // Both ends must split into eight colon groups; a dotted address, for example,
                    // yields one group and is rejected.
                    if (splitCurrent == null || splitCurrent.length != 8
                            || splitLast == null || splitLast.length != 8) {
                        valid = false;
                    } else {
                        // Compares like a number, most significant group first, and the first
                        // unequal group decides. Example: 1:0:0:0:0:0:0:5-1:0:0:0:0:0:0:9 matches
                        // for seven groups, then 5 < 9 stops with true; with the ends swapped, 9 >
                        // 5 gives false; equal ends give true.
                        for (int i = 0; i < splitCurrent.length; i++) {
                            // Each group is parsed as hexadecimal into a long, so it is compared
                            // by numeric value rather than as text.
                            long currGroup = Long.parseLong(splitCurrent[i], 16);
                            long lastGroup = Long.parseLong(splitLast[i], 16);

                            if (currGroup > lastGroup) {
                                valid = false;
                                break;
                            } else if (currGroup < lastGroup) {
                                // The start is already lower, so later groups cannot change the
                                // result.
                                break;
                            }
                        }
                    }
                } else {
                    valid = false;
                }
            } else {
                valid = false;
            }
        }
        return valid;
    }
}
