package support.policy.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.icu.text.DecimalFormatSymbols;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.Trace;
import android.text.InputType;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import b.t.e_2;
import c.b.b.v;
import app.analytics.ipc.AnalyticsService;
import app.analytics.build.BuildFlags;
import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.KpuWorkHandler;
import app.config.model.BundleParcelable;
import app.config.model.KpuConfigManager;
import app.config.model.ManagedConfigParser;
import app.profile.parser.ProfileParserUtils;
import net.beldelix.ReportJsonCodec;

import com.samsung.android.knox.analytics.KnoxAnalyticsData;
import com.samsung.android.knox.kpu.agent.policy.CrossProfilePolicyResponseReceiver;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileSendResponseWorker;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnAppControl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnConfig;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnTethering;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class DexPolicyMdmUtils {
	
	private static final String TAG = "KPUUtils";
	public static volatile String cachedTag;
	public static long lastParseTime;
	public static Method isTagEnabledMethod;
	public static AnalyticsService analyticsService;

	public static VpnPolicy extractVpnPolicy(Bundle policyBundle, boolean isDO) {
		final String TAG_ = "VpnPolicyParser";

		AppLog.debug("VpnPolicyParser", "@extractVPNPolicy");
		if (policyBundle == null) {
			AppLog.debug(TAG_, "@extractVPNPolicy - null bundle!");
			return null;
		}

		VpnPolicy vpnPolicy = new VpnPolicy();
		VpnConfig vpnConfig = new VpnConfig();
		VpnAppControl vpnAppControl = new VpnAppControl();
		HashSet<VpnTethering> tetheringSet = new HashSet<>();
		Set<String> policyKeys = policyBundle.keySet();
		HashSet<String> mandatoryKeys = new HashSet<>();
		if (isDO) {
			mandatoryKeys.add("doVpnIsControlled");
			mandatoryKeys.add("doVpnProfileName");
		} else {
			mandatoryKeys.add("poVpnIsControlled");
			mandatoryKeys.add("poVpnProfileName");
		}

		// Either mandatory key missing makes the whole policy null, not a partial one.
		if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(policyKeys, mandatoryKeys)) {
			return null;
		}

		for (String key : policyKeys) {
			// hasError is global parser state, so any error already recorded, here or earlier,
			// stops parsing. The partly filled policy is still returned.
			if (ManagedConfigParser.getInstance().hasError()) {
				break;
			}

			AppLog.debug(TAG_, "@extractVPNPolicy - parsing key : " +
					key);
			// Keys are matched regardless of isDO, so do- and po-prefixed keys are both accepted.
			// Bundle key order is not defined. If both poVpnPerAppPoApps and the nested
			// doVpnPerAppPoApps are present, whichever is parsed last wins; the same holds for the
			// two black-list PO keys.
			switch (key) {
				case "doVpnIsControlled":
				case "poVpnIsControlled":
					boolean isControlled = policyBundle.getBoolean(key);
					vpnPolicy.setPolicyEnabled(isControlled);
					break;
				case "doVpnProfileName":
				case "poVpnProfileName":
					String profileName = policyBundle.getString(key);
					vpnConfig.setProfileName(profileName);
					break;
				case "doVpnIsChaining":
				case "poVpnIsChaining":
					boolean chaining = policyBundle.getBoolean(key);
					vpnConfig.setChaining(chaining);
					break;
				case "doVpnProfile2Name":
				case "poVpnProfile2Name":
					String profile2Name = policyBundle.getString(key);
					vpnConfig.setProfile2Name(profile2Name);
					break;
				case "poVpnOnDemand":
				case "doVpnOnDemand":
					boolean onDemand = policyBundle.getBoolean(key);
					vpnConfig.setOnDemand(onDemand);
					break;
				case "doVpnType":
				case "poVpnType":
					String vpnType = policyBundle.getString(key);
					vpnAppControl.setVpnType(vpnType);
					break;
				case "poVpnPerAppPoApps":
					String poApps = policyBundle.getString(key);
					vpnAppControl.setPerAppPOApps(poApps);
					break;
				case "poVpnBlacklistPoApps":
					String poAppsBlackList = policyBundle.getString(key);
					vpnAppControl.setBlackListPOApps(poAppsBlackList);
					break;
				case "doVpnPerAppList":
					Bundle appsControl = policyBundle.getBundle(key);
					if (appsControl != null) {
						Set<String> appsKeys = appsControl.keySet();
						for (String appsKey : appsKeys) {
							if (ManagedConfigParser.getInstance().hasError()) {
								break;
							}
							switch (appsKey) {
								case "doVpnPerAppDoApps":
									String perAppDoApps = appsControl.getString(appsKey);
									vpnAppControl.setPerAppDOApps(perAppDoApps);
									break;
								case "doVpnPerAppPoApps":
									String perAppPoApps = appsControl.getString(appsKey);
									vpnAppControl.setPerAppPOApps(perAppPoApps);
									break;
								default:
									ManagedConfigParser.getInstance().addUnknownKeyError(appsKey);
									break;
							}
						}
					}
					break;
				case "doVpnBlacklistApps":
					Bundle blackListControl = policyBundle.getBundle(key);
					if (blackListControl != null) {
						Set<String> ble = blackListControl.keySet();
						for (String doBl : ble) {
							if (ManagedConfigParser.getInstance().hasError()) {
								break;
							}
							switch (doBl) {
								case "doVpnBlacklistPoApps":
									String poBlApps = blackListControl.getString(doBl);
									vpnAppControl.setBlackListPOApps(poBlApps);
									break;
								case "doVpnBlacklistDoApps":
									String doBlApps = blackListControl.getString(doBl);
									vpnAppControl.setBlackListDOApps(doBlApps);
									break;
								default:
									ManagedConfigParser.getInstance().addUnknownKeyError(doBl);
									break;
							}
						}
					}
					break;
				default:
					ManagedConfigParser.getInstance().addUnknownKeyError(key);
					break;
			}
		}
		vpnPolicy.setVpnConfig(vpnConfig);
		vpnPolicy.setVpnAppControl(vpnAppControl);
		vpnPolicy.setVpnTethering(tetheringSet);

		return vpnPolicy;
	}

	public static void generateAndSaveUniqueFlowId(boolean clear) {
		String TAG_ = TAG;
		AppLog.debug(TAG_, "@generateAndSaveUniqueFlowID" + clear);
		String pendingKey;
		// Clearing stores an empty string, not null.
		if (clear) {
			pendingKey = "";
		} else {
			pendingKey = UUID.randomUUID().toString();
		}
		KpuConfigManager.getInstance().pendingKey = pendingKey;
	}

	public static KPUConfigurations loadCurrentConfigurations() {
		String currentPolicy = KpuPreferences.getInstance().getCurrentPolicy();
		KPUConfigurations kpuConfigurations = new KPUConfigurations();
		// An empty stored policy or a parse failure yields a default KPUConfigurations.
		if (!TextUtils.isEmpty(currentPolicy)) {
			try {
				kpuConfigurations =
						ReportJsonCodec.JsonUtils.fromJson(currentPolicy, KPUConfigurations.class);
			} catch (v e) {
				AppLog.error(TAG, "JSON exception" + e.getMessage());
			}
		}
		return kpuConfigurations;
	}

	public static KPUConfigurations loadReapplyConfigurations() {
		KpuPreferences kpuPreferences = KpuPreferences.getInstance();
		String reapplyPolicy = kpuPreferences.preferences.getString("KPU_PREVIOUS_POLICY_FOR_REAPPLY_PREF_KEY", null);
		// If the saved is in encrypted format then decrypt it before parsing.
		if (kpuPreferences.preferences.getBoolean("POLICY_ENCRYPTED_FOR_REAPPLY_PREF_KEY", false)) {
			// If decryption returns null, the stored string is parsed as it is.
			String decryptedData = ProfileParserUtils.base64DecodeAndDecrypt(reapplyPolicy);
			if (decryptedData != null) {
				reapplyPolicy = decryptedData;
			}
		}
		KPUConfigurations kpuConfigurations = new KPUConfigurations();
		// An empty stored policy or a parse failure yields a default KPUConfigurations.
		if (!TextUtils.isEmpty(reapplyPolicy)) {
			try {
				kpuConfigurations =
						ReportJsonCodec.JsonUtils.fromJson(reapplyPolicy, KPUConfigurations.class);
			} catch (v e) {
				AppLog.error(TAG, "JSON exception" + e.getMessage());
			}
		}
		return kpuConfigurations;
	}

	public static Intent getParentIntent(Activity activity) {
		// A parent declared in the manifest wins. Otherwise the parent name is resolved through
		// getParentActivityName.
		Intent parentIntent = activity.getParentActivityIntent();
		if (parentIntent != null) {
			return parentIntent;
		}
		String parentActivity;
		try {
			parentActivity = getParentActivityName(activity, activity.getComponentName());
		} catch(PackageManager.NameNotFoundException pe) {
			// An unresolvable name for this activity is a caller error and is rethrown. An
			// unresolvable parent name is only logged and yields null.
			throw new IllegalArgumentException(pe);
		}
		if (parentActivity == null) return null;
		ComponentName target = new ComponentName(activity, parentActivity);
		try {
			String grandparentActivity = getParentActivityName(activity, target);
			// If the parent has no parent of its own, it is started as a main activity; otherwise
			// it gets a plain component intent.
			return grandparentActivity == null ? Intent.makeMainActivity(target) :
					new Intent().setComponent(target);
		} catch(PackageManager.NameNotFoundException pe) {
			Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '" + parentActivity + "' in manifest");
			return null;
		}
	}

	public static boolean isAnalyticsServiceAvailable() {
		if(analyticsService == null) {
			IBinder service = ServiceManager.getService("knox_analytics");
			AnalyticsService boundService;
			if (service == null) {
				boundService = null;
			} else {
				IInterface localInterface =
						service.queryLocalInterface("com.samsung.android.knox.analytics.IKnoxAnalyticsService");
				// queryLocalInterface returns the implementation when the service lives in this
				// process. Otherwise calls go through a proxy over the binder.
				boundService = localInterface != null && localInterface instanceof AnalyticsService ?
						(AnalyticsService) localInterface : new AnalyticsService.Stub.Proxy(service);
			}
			// The result is cached statically only when the lookup succeeds. While the service is
			// absent, this stays null and every call looks it up again.
			analyticsService = boundService;
		}

		return analyticsService != null;
	}

	public static b.f.h.a.a_2 getTextLayoutParams(TextView textView) {
		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt >= Build.VERSION_CODES.P) {
			// From P on, the view supplies its own params. The rest builds them by hand from a
			// copy of the view's paint, so later paint changes on the view do not leak in.
			return new b.f.h.a.a_2(textView.getTextMetricsParams());
		}
		TextPaint textPaint = new TextPaint(textView.getPaint());
		TextDirectionHeuristic textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
		int breakStrategy = textView.getBreakStrategy();
		int hyphenationFrequency = textView.getHyphenationFrequency();

		if (!(textView.getTransformationMethod() instanceof PasswordTransformationMethod)) {
			if (sdkInt < Build.VERSION_CODES.P ||
					(textView.getInputType() & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_PHONE) {
				// Text direction from the view's setting, falling back to its layout direction
				boolean defaultIsRtl = (textView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
				switch (textView.getTextDirection()) {
					// Unknown direction values fall through to the FIRST_STRONG handling, which
					// follows the view's layout direction.
					default:
					case View.TEXT_DIRECTION_FIRST_STRONG: {
						textDir = defaultIsRtl ?
								TextDirectionHeuristics.FIRSTSTRONG_RTL :
								TextDirectionHeuristics.FIRSTSTRONG_LTR;
						break;
					}
					case View.TEXT_DIRECTION_ANY_RTL: {
						textDir = TextDirectionHeuristics.ANYRTL_LTR;
						break;
					}
					case View.TEXT_DIRECTION_LTR: {
						textDir = TextDirectionHeuristics.LTR;
						break;
					}
					case View.TEXT_DIRECTION_RTL: {
						textDir = TextDirectionHeuristics.RTL;
						break;
					}
					case View.TEXT_DIRECTION_LOCALE: {
						textDir = TextDirectionHeuristics.LOCALE;
						break;
					}
					case View.TEXT_DIRECTION_FIRST_STRONG_LTR: {
						textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
						break;
					}
					case View.TEXT_DIRECTION_FIRST_STRONG_RTL: {
						textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
						break;
					}
				}
			} else {
				// Phone numbers follow the direction of the locale's digits.
				byte directionality = Character.getDirectionality(
						DecimalFormatSymbols.getInstance(textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
				if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT
						&& directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
					textDir = TextDirectionHeuristics.LTR;
				} else {
					textDir = TextDirectionHeuristics.RTL;
				}
			}
		} else {
			// Passwords always use LTR to prevent bidi re-ordering.
			textDir = TextDirectionHeuristics.LTR;
		}

		return new b.f.h.a.a_2(textPaint, textDir, breakStrategy, hyphenationFrequency);
	}

	public static void handleCrossProfilePolicyResponse(Intent data, boolean failed) {
		String response = data.getStringExtra(KPUConstants.policyResponseBundleKey);

		AppLog.debug(TAG, "@CrossProfilePolicyResponseActivity - > policy response " +
				"from DO == " + response);

		checkCrossProfileAppListen();

		KpuPreferences.getInstance().setCrossProfileReport(response);
		String policy = data.getStringExtra("KEY_CROSS_PROFILE_POLICY");

		AppLog.debug(TAG, "@CrossProfilePolicyResponseActivity - > policy received " +
				"from DO == " + policy);
		KpuPreferences kpuPreferences = KpuPreferences.getInstance();
		String encryptedPolicy = ProfileParserUtils.encryptAndBase64Encode(policy);
		// The encrypted flag and the stored policy go in the same apply, so they are committed
		// together. A reader must decrypt only when the flag is true. If encryption fails, the
		// policy is stored as plain text.
		if (encryptedPolicy != null) {
			kpuPreferences.editor.putBoolean("CROSS_PROFILE_POLICY_ENCRYPTED_PREF_KEY", true);
			kpuPreferences.editor.putString("CROSS_PROFILE_POLICY_PREF_KEY", encryptedPolicy);
		} else {
			kpuPreferences.editor.putBoolean("CROSS_PROFILE_POLICY_ENCRYPTED_PREF_KEY", false);
			kpuPreferences.editor.putString("CROSS_PROFILE_POLICY_PREF_KEY", policy);
		}
		kpuPreferences.editor.apply();

		if (failed) {
			KpuPreferences stopPreferences = KpuPreferences.getInstance();
			stopPreferences.editor.putBoolean("STOP_CROSS_PROFILE_TRANSFER_PREF_KEY", true);
			stopPreferences.editor.apply();
		}

		// The pending wait for a response is cancelled and the flow id cleared before the next
		// event is raised.
		KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE);
		generateAndSaveUniqueFlowId(true);
		// A missing report while no framework policy has been applied ends the flow with error
		// code 10000. Every other case proceeds to sending the report.
		if (response == null
				&& !KpuPreferences.getInstance().preferences.getBoolean("KEY_FRAMEWORK_POLICY_APPLIED", false)) {
			ErrorParams errorParams =
					new ErrorParams.Builder(KPUConstants.policyBundleKey).code(10000).build();
			handleEventWithPayload(KPUEvent.KPU_COMPLETE, errorParams);
		} else {
			handleEvent(KPUEvent.SEND_REPORT);
		}
	}

	public static void initiateKpuFlow(KPUConstants.POLICY_SOURCE policySource, Intent inIntent) {
		AppLog.debug(TAG, "@initiateKPUFlow: source == " + policySource.name());

		if (policySource == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
			ProfileParserUtils.setComponentEnabled(false, CrossProfilePolicyResponseActivity.class);
			ProfileParserUtils.setComponentEnabled(false, CrossProfilePolicyResponseReceiver.class);

			KPUConstants.POLICY_SOURCE source = KpuPreferences.getInstance().getPolicySource();

			// A policy already taken from the framework overrides cross-profile input. The
			// cross-profile side only gets a response scheduled after 1000 ms.
			if (source != KPUConstants.POLICY_SOURCE.FRAMEWORK) {
				KpuPreferences kpuPreferences = KpuPreferences.getInstance();
				kpuPreferences.editor.putString("POLICY_RECEIVED_SOURCE", policySource.name());
				kpuPreferences.editor.apply();
				Bundle bundle = inIntent.getBundleExtra(KPUConstants.policyBundleKey);

				String uniqueFlowId = inIntent.getStringExtra("KEY_UNIQUE_FLOW_ID");

				AppLog.debug(TAG, "@getCrossProfileData");

				BundleParcelable bundleParcelable = null;
				// Without both a flow id and a policy bundle, the flow does not start. The id,
				// which may be null, is kept in cachedTag and an invalid-data response is
				// scheduled after 1000 ms.
				if (uniqueFlowId != null && bundle != null) {
					bundleParcelable = new BundleParcelable(bundle, uniqueFlowId);
				} else {
					AppLog.debug(TAG, "getCrossProfileData(), uuid or policy is null");
					cachedTag = uniqueFlowId;
					KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000L,
							KPUConstants.WORK_REQUEST.COMP_SEND_INVALID_DATA_RESPONSE,
							CrossProfileSendResponseWorker.class);
				}

				if (bundleParcelable != null) {
					handleEventWithPayload(KPUEvent.KPU_START, bundleParcelable);
				}
			} else {
				AppLog.debug(TAG, "Policy received from framework, stopping");
				KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000L,
						KPUConstants.WORK_REQUEST.COMP_SEND_RESPONSE,
						CrossProfileSendResponseWorker.class);
			}
		} else if (policySource == KPUConstants.POLICY_SOURCE.FRAMEWORK
				|| policySource == KPUConstants.POLICY_SOURCE.KES_PCT) {
				KpuPreferences kpuPreferences = KpuPreferences.getInstance();
				kpuPreferences.editor.putString("POLICY_RECEIVED_SOURCE", policySource.name());
				kpuPreferences.editor.apply();
				handleEvent(KPUEvent.KPU_START);
			}
	}

	// Reads a count followed by that many (uri, flag) entries.
	public static e_2 parseUriEntries(byte[] eUriByte){
		e_2 uriListFilter = new e_2();
		// Null input yields an empty result instead of an exception.
		if(Objects.isNull(eUriByte)) {
			return uriListFilter;
		}

		ObjectInputStream inputStream = null;
		ByteArrayInputStream byteStream = new ByteArrayInputStream(eUriByte);
		try{
			inputStream = new ObjectInputStream(byteStream);
			int count = inputStream.readInt();
			// A count of zero or less gives an empty result. Each entry is one readUTF followed by
			// one readBoolean; a count of 2 reads two such pairs. Truncated or malformed input
			// throws an IOException, which is caught, so entries read before the failure are kept.
			while(count > 0){
				Uri uri = Uri.parse(inputStream.readUTF());
				boolean isEnabled = inputStream.readBoolean();
				e_2.a uriEntry = new e_2.a(uri, isEnabled);
				uriListFilter.a.add(uriEntry);
				count--;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				byteStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return uriListFilter;
	}

	public static void checkCrossProfileAppListen() {
		AppLog.debug(TAG, "@checkCrossProfileAppListen");
		Set<String> crossProfileInstallPackages =
				KpuPreferences.getInstance().preferences.getStringSet("KSP_CROSS_PROFILE_INSTALL_PACAKGES", null);
		// A null or empty package set starts no listener.
		if (crossProfileInstallPackages != null && !crossProfileInstallPackages.isEmpty()) {
			startAppInstallListener(KPUConstants.POLICY_TYPE.UCM_CATEGORY,
					crossProfileInstallPackages.toArray(new String[0]));
		}
	}

	public static boolean isAndroidSOrAbove() {
		// Release builds are decided by SDK_INT alone. Preview builds report a codename other than
		// "REL", and any codename that sorts at or after "S" (for example "T") also counts.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || (!"REL".equals(Build.VERSION.CODENAME) &&
				Build.VERSION.CODENAME.compareTo("S") >= 0);
	}
	
	/**
	 * Tries Trace.isEnabled() only while no reflected method is cached. If that call is missing on
	 * this platform level (NoSuchMethodError or NoClassDefFoundError), it falls through to
	 * reflection. Once isTagEnabledMethod is set, this first branch is skipped on every later
	 * call.
	 */
	@SuppressLint("NewApi")
	public static boolean isTraceTagEnabled() {
		try {
			if(isTagEnabledMethod == null) {
				return Trace.isEnabled();
			}
		} catch (NoSuchMethodError | NoClassDefFoundError e) {}

		boolean isTraceTagEnabled = false;

		try {
			if (isTagEnabledMethod == null) {
				// lastParseTime caches the value of Trace.TRACE_TAG_APP here and is passed as the
				// long argument to isTagEnabled on each call.
				lastParseTime = Trace.class.getField("TRACE_TAG_APP").getLong(null);
				isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", long.class);
			}
			isTraceTagEnabled = (Boolean) isTagEnabledMethod.invoke(null, new Object[] {lastParseTime});
		} catch (Exception e) {
			// An exception thrown inside isTagEnabled itself is rethrown to the caller: unwrapped
			// if it is a RuntimeException, wrapped otherwise. Any other reflection failure is only
			// logged and the method returns false.
			if (e instanceof InvocationTargetException) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}

				throw new RuntimeException(cause);
			}
			Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
		}

		return isTraceTagEnabled;
	}

	public static int checkAppOpPermission(Context ctx, String permission) {
		int pid = android.os.Process.myPid();
		int uid  = android.os.Process.myUid();
		String packageName = ctx.getPackageName();

		int permissionStatus = ctx.checkPermission(permission, pid, uid);

		if (permissionStatus == PackageManager.PERMISSION_DENIED) {
			return PackageManager.PERMISSION_DENIED;
		} else {
			String op = AppOpsManager.permissionToOp(permission);
			// op not found, no need to check app ops
			if (op == null) {
				return PackageManager.PERMISSION_GRANTED;
			}
			if (packageName == null) {
				// With no package name, the first package registered for this uid stands in for
				// it.
				String[] packageNames = ctx.getPackageManager().getPackagesForUid(uid);
				// no recognized package for this uid
				if (packageNames == null || packageNames.length <= 0) {
					return PackageManager.PERMISSION_DENIED;
				}
				packageName = packageNames[0];
			}

			@SuppressWarnings("ResourceType") int mode = ctx.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
			// -2: denied by app op
			return mode != AppOpsManager.MODE_ALLOWED ? -2 : PackageManager.PERMISSION_GRANTED;
		}
	}

	public static void logAnalytics(KnoxAnalyticsData report){

		String log = report.toString();

		if(BuildFlags.isDebugBuild) {
			Log.d("[KnoxAnalyticsSDK]", log);
		}

		// Without the service the report is dropped, not queued.
		if(!isAnalyticsServiceAvailable()){
			if(BuildFlags.isDebugBuild) {
				Log.d("[KnoxAnalyticsSDK]", "log(): service not running!");
			}
			return;
		}

		// The binder call runs with this process's identity instead of any incoming caller's. The
		// finally block always restores the identity, even after RemoteException or
		// SecurityException.
		final long identity = Binder.clearCallingIdentity();

		try{
			// Remote and security failures are swallowed, so reporting never throws to the caller.
			// They are only logged on debug builds.
			analyticsService.report(report);
		} catch (RemoteException e) {

			if(BuildFlags.isDebugBuild) {
				Log.e("[KnoxAnalyticsSDK]", "log(): Remote Exception in log - ", e);
			}
		} catch (SecurityException  se) {
			if(BuildFlags.isDebugBuild) {
				Log.e("[KnoxAnalyticsSDK]", "log(): Security Exception in log - ", se);
			}
		} finally {
			Binder.restoreCallingIdentity(identity);
		}

	}



}
