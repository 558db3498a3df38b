/*
 * Wraps device restriction calls in methods that mostly return integer status codes: 0 for
 * success, -2 when a call reports false or throws, and -3 when a method is missing at runtime (in
 * the wrappers that catch that case separately) or, in a few wrappers, for other failures. The
 * constructor picks each policy object once, from either the primary or the parent managers held
 * by the superclass, and the setters then use those fields. Some setters read an app's restriction
 * bundle, change one key and write the whole bundle back. The SIM 1 methods set several per-slot
 * controls and then read them back to confirm. errorNames maps the status codes to readable names.
 */
package app.kpu.policy.apply;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.agent.policy.appliers.restriction.AdvRestrictionPolicyApplier;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

import java.util.HashMap;
import java.util.Map;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

/**
 * Each instance is bound to one target mode when it is built; no method here reassigns the public
 * policy fields.
 */
public class RestrictionPolicyMdmUtils extends MdmUtils {
   public RestrictionPolicy restrictionPolicy;
   public AdvancedRestrictionPolicy advancedRestrictionPolicy;
   public PhoneRestrictionPolicy phoneRestrictionPolicy;
   public DeviceSecurityPolicy deviceSecurityPolicy;
   public ApplicationPolicy applicationPolicy;
   public RoamingPolicy roamingPolicy;
   /**
    * Static lookup from the status codes produced here to their names, filled once by the static
    * initializer; codes it does not list, such as one passed through by setUsbConnectionType2,
    * have no entry.
    */
   public static final Map<Integer, String> errorNames = new HashMap<>();

   /**
    * The choice rests on the enum's ordinal, so it depends on the declaration order of
    * POLICY_TARGET_MODE; every ordinal other than 2 uses deviceManager and knoxManager.
    */
   public RestrictionPolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE target_mode) {
      // Mode ordinal 2 uses the secondary managers; the application policy always comes from the primary one.
      boolean useSecondary = target_mode.ordinal() == 2;
      this.restrictionPolicy = (useSecondary ? this.parentDeviceManager : this.deviceManager).getRestrictionPolicy();
      this.advancedRestrictionPolicy = (useSecondary ? this.parentKnoxManager : this.knoxManager).getAdvancedRestrictionPolicy();
      this.phoneRestrictionPolicy = (useSecondary ? this.parentDeviceManager : this.deviceManager).getPhoneRestrictionPolicy();
      this.deviceSecurityPolicy = (useSecondary ? this.parentDeviceManager : this.deviceManager).getDeviceSecurityPolicy();
      this.applicationPolicy = this.deviceManager.getApplicationPolicy();
      this.roamingPolicy = (useSecondary ? this.parentDeviceManager : this.deviceManager).getRoamingPolicy();
   }

   /**
    * Reads the current restriction bundle for the telephony UI package, changes only the SIM 2 key
    * and writes the whole bundle back, so other keys are kept. The key is set only when both SIMs
    * are disabled: (false, false) stores a nested bundle, while (true, false), (false, true) and
    * (true, true) all remove it.
    */
   public int setTelephonySim2Grayout(boolean simCard1Enabled, boolean simCard2Enabled) {
      try {
         String packageName = "com.samsung.android.app.telephonyui";
         String restrictionKey = "telephonyui_simcard_manager_general_settings_sim2";
         Bundle settings = this.getAppRestrictions(packageName);
         if (!simCard2Enabled && !simCard1Enabled) {
            Bundle appRestrictions = new Bundle();
            appRestrictions.putBoolean("grayout", true);
            appRestrictions.putString("value", "0");
            settings.putBundle(restrictionKey, appRestrictions);
         } else {
            settings.remove(restrictionKey);
         }

         // The edited bundle takes effect only through this call, so it is needed even on the
         // remove branch.
         this.setAppRestrictions(packageName, settings);
         return 0;
      } catch (NoSuchMethodError ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -3;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -2;
      }
   }

   static {
      // This class produces codes 0, -2 and -3; it returns -1 only from setUsbExceptionList when
      // that method is given -1.
      errorNames.put(0, "ERROR_NONE");
      errorNames.put(-1, "ERROR_INVALID_INPUT");
      errorNames.put(-2, "ERROR_UNKNOWN");
      errorNames.put(-3, "ERROR_NOT_SUPPORTED");
   }

   /**
    * Turns the receiver component on or off, writing only when its current state differs from the
    * one wanted. In PackageManager terms 1 is enabled, 2 is disabled, and flag 1 is DONT_KILL_APP,
    * so the app is not stopped. The default state 0 matches neither value, so the first call
    * always writes: state 0 with enable=false sets 2, and a second call then sees 2 and does
    * nothing.
    */
   public static void enableSimStateChangedReceiver(boolean enable) {
      app.common.AppLog.info("RestrictionPolicyMDMUtils", "enableSimStateChangedReceiverComponent");
      // The method is static and has no instance, so it takes the context from DeviceInfo.
      Context context = DeviceInfo.getContext();
      PackageManager pm = context.getPackageManager();
      ComponentName name = new ComponentName(context, AdvRestrictionPolicyApplier.SimStateChangedReceiver.class);
      int state = pm.getComponentEnabledSetting(name);
      LogHelper.logValue("State = ", state, "RestrictionPolicyMDMUtils");
      if (enable) {
         if (state != 1) {
            pm.setComponentEnabledSetting(name, 1, 1);
         }
      } else if (state != 2) {
         pm.setComponentEnabledSetting(name, 2, 1);
      }

   }

   /**
    * A typical single-flag wrapper: true from the policy call becomes 0, and false or any
    * Throwable, including a missing method, becomes -2.
    */
   public int allowWifiDirect(boolean allow) {
      try {
         boolean result = this.restrictionPolicy.allowWifiDirect(allow);
         return result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -2;
      }
   }

   /**
    * Uses the same read-modify-write as the SIM 2 method, but always removes the key. Removing a
    * key that is not there leaves the bundle as it was, so repeated calls write the same bundle
    * and return 0.
    */
   public int clearMobileWips() {
      try {
         String packageName = "com.android.settings";
         String restrictionKey = "MobileWIPS";
         Bundle settings = this.getAppRestrictions(packageName);
         settings.remove(restrictionKey);
         this.setAppRestrictions(packageName, settings);
         return 0;
      } catch (NoSuchMethodError ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -3;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -2;
      }
   }

   /**
    * Returns true only when all seven slot-1 checks pass; && short-circuits, so the first false
    * skips the remaining queries. A failure in any query is logged and returned as false, so a
    * caller cannot tell a restricted slot from a failed query.
    */
   public boolean isSim1FullyAllowed() {
      try {
         return this.phoneRestrictionPolicy.isDataAllowedFromSimSlot(1)
               && this.phoneRestrictionPolicy.isIncomingCallAllowedFromSimSlot(1)
               && this.phoneRestrictionPolicy.isOutgoingCallAllowedFromSimSlot(1)
               && this.phoneRestrictionPolicy.isIncomingSmsAllowedFromSimSlot(1)
               && this.phoneRestrictionPolicy.isOutgoingSmsAllowedFromSimSlot(1)
               && this.phoneRestrictionPolicy.isMmsAllowedFromSimSlot(1)
               && this.phoneRestrictionPolicy.isRCSEnabled(1, 1);
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return false;
      }
   }

   /**
    * Calls the advanced policy rather than the basic one, and reports a missing method (-3)
    * separately from other failures (-2).
    */
   public int allowBle(boolean allow) {
      try {
         boolean result = this.advancedRestrictionPolicy.allowBLE(allow);
         return result ? 0 : -2;
      } catch (NoSuchMethodError ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -3;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -2;
      }
   }

   /**
    * Unlike most wrappers, this one maps every Throwable to -3, so a runtime error looks the same
    * as an unsupported method; a false result still gives -2.
    */
   public int setCcMode(boolean allow) {
      int status;
      try {
         boolean result = this.advancedRestrictionPolicy.setCCMode(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -3;
      }

      return status;
   }

   /**
    * Both a false result and any Throwable give -3 here, so this method never returns -2.
    */
   public int allowRemoteControl(boolean allow) {
      int status;
      try {
         boolean result = this.advancedRestrictionPolicy.allowRemoteControl(allow);
         status = result ? 0 : -3;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -3;
      }

      return status;
   }

   /**
    * With only one catch, a missing method is reported as -2 rather than -3; the same holds for
    * every other wrapper that has only a Throwable handler.
    */
   public int allowVideoRecord(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowVideoRecord(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   /**
    * An advanced-policy call with the same 0/-2/-3 mapping as allowBle.
    */
   public int allowWifiScanning(boolean allow) {
      try {
         boolean result = this.advancedRestrictionPolicy.allowWifiScanning(allow);
         return result ? 0 : -2;
      } catch (NoSuchMethodError ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -3;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -2;
      }
   }

   /**
    * One of four tethering wrappers (Bluetooth, general, USB and Wi-Fi). Each makes its own call
    * on restrictionPolicy with the same 0/-2 mapping, and none of them calls another.
    */
   public int setBluetoothTethering(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setBluetoothTethering(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int setCameraState(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setCameraState(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int setCellularData(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setCellularData(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   /**
    * No result of the call is checked, so 0 means only that nothing was thrown, not that the
    * setting took effect.
    */
   public int setExternalStorageEncryption(boolean enable) {
      int status;
      try {
         this.deviceSecurityPolicy.setExternalStorageEncryption(enable);
         status = 0;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int setMicrophoneState(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setMicrophoneState(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   /**
    * Identifies the admin with a ComponentName built from the app context and KPUAdminReceiver. As
    * with external storage encryption, 0 means only that no exception was thrown.
    */
   public int setRequireStorageCardEncryption(boolean enable) {
      int status;
      try {
         AppLog.info("RestrictionPolicyMDMUtils", "setRequireStorageCardEncryption");
         ComponentName componentName = new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class);
         this.deviceSecurityPolicy.setRequireStorageCardEncryption(componentName, enable);
         status = 0;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   /**
    * Returns whether the policy now reports the requested state, read after the attempt, rather
    * than the setter's own outcome. A setter that throws is logged and ignored, so the result can
    * still be true if the state already matched: enable=true on a device already reporting true
    * gives true.
    */
   public boolean setRoamingData(boolean enable) {
      try {
         this.roamingPolicy.setRoamingData(enable);
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
      }

      return this.roamingPolicy.isRoamingDataEnabled() == enable;
   }

   /**
    * Uses the same check-by-reading approach as setRoamingData, here for voice calls while
    * roaming.
    */
   public boolean setRoamingVoiceCalls(boolean enable) {
      try {
         this.roamingPolicy.setRoamingVoiceCalls(enable);
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
      }

      return this.roamingPolicy.isRoamingVoiceCallsEnabled() == enable;
   }

   public int setTethering(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setTethering(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   /**
    * Passes the system manager's own return code through unchanged when nothing is thrown, so
    * codes missing from errorNames can come back; every path overwrites the initial 0. This call
    * does not go through a field set in the constructor, so the target mode has no effect on it.
    */
   public int setUsbConnectionType2(int s) {
      int status = 0;

      try {
         status = CustomDeviceManager.getInstance().getSystemManager().setUsbConnectionType(s);
      } catch (NoSuchMethodError ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -3;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int setUsbDebuggingEnabled(boolean enable) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setUsbDebuggingEnabled(enable);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   /**
    * A flag of -1 is returned as it is, without calling the policy: flag=-1 gives -1, which
    * errorNames lists as ERROR_INVALID_INPUT. Any other flag is passed on, and the result is
    * mapped to 0 or -2.
    */
   public int setUsbExceptionList(int flag) {
      // result serves both as the value compared with flag and as the status that is returned.
      int result = -1;
      if (result == flag) {
         return result;
      } else {
         try {
            boolean boolResult = this.restrictionPolicy.setUsbExceptionList(flag);
            result = boolResult ? 0 : -2;
         } catch (Throwable ex) {
            AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
            result = -2;
         }

         return result;
      }
   }

   public int setUsbMediaPlayerAvailability(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setUsbMediaPlayerAvailability(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int setUsbTethering(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setUsbTethering(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int setWifiTethering(boolean enable) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setWifiTethering(enable);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int allowAndroidBeam(boolean enable) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowAndroidBeam(enable);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int setBackup(boolean allowBackup) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setBackup(allowBackup);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int allowBluetooth(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowBluetooth(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   /**
    * Needs API level 29 or later; on older releases it returns -3 without calling anything. It
    * gets a container manager for the calling process's user id straight from knoxManager, so the
    * constructor's target mode does not affect it, and it passes null as the second argument to
    * enableBluetooth.
    */
   public int setContainerBluetoothEnabled(boolean enable) {
      int status;
      try {
         if (Build.VERSION.SDK_INT >= 29) {
            int useId = UserHandle.myUserId();
            boolean result = this.knoxManager.getKnoxContainerManager(useId).getContainerConfigurationPolicy().enableBluetooth(enable, null);
            status = result ? 0 : -2;
         } else {
            status = -3;
         }
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int setClipboardEnabled(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setClipboardEnabled(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int allowDataSaving(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowDataSaving(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int allowDeveloperMode(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowDeveloperMode(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   /**
    * Applies the same allow value to seven slot-1 controls, ignores what each setter returns, and
    * then reads every control back. It returns 0 only when all seven readings equal allow; with
    * allow=false, a single getter still reporting true makes the result -2. The setters run in
    * order, so when one method is missing and -3 is returned, the controls set before it may
    * already have changed.
    */
   public int setSim1Restrictions(boolean allow) {
      try {
         int simId = 1;
         this.phoneRestrictionPolicy.allowDataNetworkFromSimSlot(simId, allow);
         this.phoneRestrictionPolicy.allowIncomingCallFromSimSlot(simId, allow);
         this.phoneRestrictionPolicy.allowOutgoingCallFromSimSlot(simId, allow);
         this.phoneRestrictionPolicy.allowIncomingSmsFromSimSlot(simId, allow);
         this.phoneRestrictionPolicy.allowOutgoingSmsFromSimSlot(simId, allow);
         this.phoneRestrictionPolicy.allowMmsFromSimSlot(simId, allow);
         // setRCSEnabled takes an extra argument of 1, and the read-back through isRCSEnabled
         // passes the same 1, so both refer to the same setting.
         this.phoneRestrictionPolicy.setRCSEnabled(simId, allow, 1);
         boolean isAllowed = this.phoneRestrictionPolicy.isDataAllowedFromSimSlot(simId) == allow && this.phoneRestrictionPolicy.isIncomingCallAllowedFromSimSlot(simId) == allow && this.phoneRestrictionPolicy.isOutgoingCallAllowedFromSimSlot(simId) == allow && this.phoneRestrictionPolicy.isIncomingSmsAllowedFromSimSlot(simId) == allow && this.phoneRestrictionPolicy.isOutgoingSmsAllowedFromSimSlot(simId) == allow && this.phoneRestrictionPolicy.isMmsAllowedFromSimSlot(simId) == allow && this.phoneRestrictionPolicy.isRCSEnabled(simId, 1) == allow;
         return isAllowed ? 0 : -2;
      } catch (NoSuchMethodError ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -3;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         return -2;
      }
   }

   public int allowFactoryReset(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowFactoryReset(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int setAllowNonMarketApps(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setAllowNonMarketApps(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int allowPowerSavingMode(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowPowerSavingMode(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int setSdCardState(boolean enable) {
      int status;
      try {
         boolean result = this.restrictionPolicy.setSdCardState(enable);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int allowSettingsChanges(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowSettingsChanges(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int allowShareList(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowShareList(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   /**
    * Uses applicationPolicy, which always comes from the primary manager, to read this package's
    * restriction bundle, set allow_run and write the bundle back with its other keys kept. If the
    * read returned null, putBoolean would throw and the method would return -2. As with the
    * encryption setters, 0 means only that nothing was thrown.
    */
   public int setEasyMoverRunAllowed(boolean enable) {
      int status;
      try {
         ComponentName componentName = new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class);
         String packageName = "com.sec.android.easyMover";
         Bundle appRestrictions = this.applicationPolicy.getApplicationRestrictions(componentName, packageName);
         appRestrictions.putBoolean("allow_run", enable);
         this.applicationPolicy.setApplicationRestrictions(componentName, packageName, appRestrictions);
         status = 0;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int allowUwb(boolean enable) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowUWB(enable);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int allowUsbHostStorage(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowUsbHostStorage(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   public int allowVpn(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowVpn(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }

   /**
    * The policy method is spelled allowWiFi. Like the other single-flag wrappers, this one maps
    * true to 0, and false or any Throwable to -2.
    */
   public int allowWifi(boolean allow) {
      int status;
      try {
         boolean result = this.restrictionPolicy.allowWiFi(allow);
         status = result ? 0 : -2;
      } catch (Throwable ex) {
         AppLog.errorWithException("RestrictionPolicyMDMUtils", ex.getMessage(), ex);
         status = -2;
      }

      return status;
   }
}
