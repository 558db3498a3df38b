/*
 * Copies configuration objects parsed from a managed-configuration bundle into the device-owner
 * and profile-owner policy models held by the instance. Each apply method picks its target policy:
 * the device owner, the profile owner, or either one where it takes a boolean flag. It returns
 * without change when the input is null (some also when it is empty), when the target policy is
 * absent or, for several methods, when it is disabled. Surviving input is stored on the policy, in
 * some methods after filtering it to names the policy already lists or after resolving certificate
 * aliases against a caller-supplied alias-to-certificate map. No apply method calls another, and
 * each writes its result into those shared policy objects rather than returning it.
 */
package app.config.model;

import android.text.TextUtils;

import com.samsung.android.knox.application.UsbDeviceConfig;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.AppToReadPrivateKeyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnSettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountAdditionConfig;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ebilling.EBillingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.DynamicProxyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.StaticProxyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PluginProfile;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpDataSyncProfile;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPluginConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnConfig;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnTethering;

import app.common.AppLog;
import com.samsung.android.knox.kpu.agent.policy.appliers.knoxvpn.VpnPolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ManagedConfigProcessor {

  /**
   * Target of every device-side apply method; it is not null-checked, so a method that reaches for
   * it while it is null throws NullPointerException.
   */
  public DeviceOwnerPolicy deviceOwnerPolicy;
  /**
   * Target of the false branch of each flag-taking method and of the whole of applyRcpProfiles.
   */
  public ProfileOwnerPolicy profileOwnerPolicy;

  public ManagedConfigProcessor(DeviceOwnerPolicy deviceOwnerPolicy,
      ProfileOwnerPolicy profileOwnerPolicy) {
    this.deviceOwnerPolicy = deviceOwnerPolicy;
    this.profileOwnerPolicy = profileOwnerPolicy;
  }

  /**
   * Replaces the device owner's advanced Wi-Fi map only when that policy exists and is enabled; an
   * empty map is still applied, since only null is rejected.
   */
  public void applyAdvancedWifiConfigs(Map<String, AdvancedWifiConfig> advWifiConfigMap) {
    if (advWifiConfigMap == null) {
      return;
    }
    AdvancedWifiPolicy advWifiPolicy = deviceOwnerPolicy.getAdvancedWifiPolicy();
    if (advWifiPolicy == null || !advWifiPolicy.isPolicyEnabled()) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the advanceWifiConfiguration for DO");
    advWifiPolicy.setAdvancedWifiConfigMap(advWifiConfigMap);
  }


  /**
   * Stores the app-to-private-key list on the device or profile certificate policy, chosen by
   * forDevice, only when that policy allows apps to read private keys; an empty list still
   * replaces the old one.
   */
  public void applyAppToReadPrivateKeyConfigs(List<AppToReadPrivateKeyConfiguration> appPrivateKeyConfigs, boolean forDevice) {
    if (appPrivateKeyConfigs == null) {
      return;
    }
    CertificateManagementPolicy certPolicy;
    if (forDevice) {
      certPolicy = deviceOwnerPolicy.getCertificatePolicy();
    } else {
      certPolicy = profileOwnerPolicy.getCertificatePolicy();
    }
    if (certPolicy == null || !certPolicy.isAppToReadPrivateKeyEnabled()) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the allowedAppConfigurations");
    certPolicy.setAppToReadPrivateConfigList(appPrivateKeyConfigs);
  }

  /**
   * Keeps only profiles whose APN name the device owner's APN policy already lists, then narrows
   * that list to the matched names. Example: listed names [a, b] and profiles a and c give
   * profiles [a] and names [a], so b is dropped; if the listed names are null, both end up as
   * empty lists. A name matched by two profiles appears twice.
   */
  public void applyApnProfiles(List<ApnProfile> apnProfileConfigs) {
    if (apnProfileConfigs == null || apnProfileConfigs.isEmpty()) {
      return;
    }
    ApnSettingsPolicy devAPNSettingPolicy = deviceOwnerPolicy.getApnSettingsPolicy();
    if (devAPNSettingPolicy == null) {
      return;
    }
    ArrayList<ApnProfile> apnCustomProfiles = LogHelper.logAndCreateList("ManagedConfigProcessor", "@processBundleToInternalModel - setting the apnCustomProfiles for DO");
    ArrayList<String> apnNames = new ArrayList<>();
    for (ApnProfile apnProfileConfig: apnProfileConfigs) {
      if (devAPNSettingPolicy.getConfigNames() != null && devAPNSettingPolicy.getConfigNames().contains(apnProfileConfig.getApnName())) {
        apnCustomProfiles.add(apnProfileConfig);
        apnNames.add(apnProfileConfig.getApnName());
      }
    }
    // Written only after the loop, so every profile was tested against the original names; writing
    // earlier would shrink the filter partway through.
    devAPNSettingPolicy.setConfigNames(apnNames);
    devAPNSettingPolicy.setApnProfiles(apnCustomProfiles);
  }

  /**
   * Requires the chosen account policy to exist, be enabled and allow account addition; an empty
   * set is ignored, leaving earlier configs in place.
   */
  public void applyDeviceAccountAdditionConfigs(
      Set<DeviceAccountAdditionConfig> deviceAccountAdditionConfigs, boolean forDevice) {
    if (deviceAccountAdditionConfigs == null || deviceAccountAdditionConfigs.isEmpty()) {
      return;
    }
    DeviceAccountPolicy deviceAccountPolicy;
    if (forDevice) {
      deviceAccountPolicy = deviceOwnerPolicy.getDeviceAccountPolicy();
    } else {
      deviceAccountPolicy = profileOwnerPolicy.getDeviceAccountPolicy();
    }
    if (deviceAccountPolicy == null || !deviceAccountPolicy.isPolicyEnabled() || !deviceAccountPolicy.isDeviceAccountAdditionEnabled()) {
      return;
    }
    AppLog.info("ManagedConfigProcessor",
        "@processBundleToInternalModel - setting DeviceAccountAdditionConfigurations");
    deviceAccountPolicy.setDeviceAccountAdditionConfigs(deviceAccountAdditionConfigs);
  }

  /**
   * Fills each Wi-Fi config's CA and user certificate fields in place from certConfigMap, then
   * stores the whole set on the device owner's Wi-Fi policy, which must exist, be enabled and
   * allow network configuration.
   */
  public void applyWifiConfigs(Set<WifiConfig> wifiConfigs, Map<String, CertificateConfiguration> certConfigMap) {
    if (wifiConfigs == null || wifiConfigs.isEmpty()) {
      return;
    }

    WifiPolicy wifiPolicy = deviceOwnerPolicy.getWifiPolicy();
    if (wifiPolicy == null || !wifiPolicy.isPolicyEnabled() || !wifiPolicy.isConfigureWifiNetwork()) {
      return;
    }

    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting configureDeviceCtrlWifiConfigs");
    for (WifiConfig wifiConfig : wifiConfigs) {
      // Collects up to two non-empty aliases, CA first, to look up.
      List<String> certAlias = new ArrayList<>();
      if(!TextUtils.isEmpty(wifiConfig.getCaCertAlias())) {
        certAlias.add(wifiConfig.getCaCertAlias());
      }
      if(!TextUtils.isEmpty(wifiConfig.getUserCertAlias())) {
        certAlias.add(wifiConfig.getUserCertAlias());
      }
      if (certAlias.size() > 0 && certConfigMap != null) {
        for (String alias : certAlias) {
          // A found certificate fills the CA slot only if its own alias equals the CA alias and it
          // is CA-typed, and fills the user slot only if its alias equals the user alias and it is
          // OTHER-typed, which also copies its install password. Example: a CA alias naming an
          // OTHER-typed entry leaves the CA fields untouched; aliases missing from the map are
          // skipped.
          CertificateConfiguration cert = certConfigMap.get(alias);
          if (cert != null) {
            if (Objects.equals(cert.getCertificateAlias(),wifiConfig.getCaCertAlias())
                && cert.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.CA) {
              wifiConfig.setCaCert(cert.getCertificateData());
            }
            if (Objects.equals(cert.getCertificateAlias(),wifiConfig.getUserCertAlias()) && cert.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.OTHER) {
              wifiConfig.setUserCert(cert.getCertificateData());
              wifiConfig.setUserCertPwd(cert.getCertificateInstallPassword());
            }
          }
        }
      }
    }
    // Configs are stored even when certConfigMap is null or no alias resolved; they then carry no
    // certificate data.
    wifiPolicy.setWifiConfigs(wifiConfigs);
  }

  /**
   * No enabled flag is checked: any non-null profile replaces the device customization profile
   * whenever that policy exists.
   */
  public void applyDeviceCustomizationProfile(DeviceCustomizationPolicy devCustomProfileConfig) {
    if(devCustomProfileConfig == null) {
      return;
    }
    DeviceCustomizationPolicy deviceCusPolicy = deviceOwnerPolicy.getDeviceCustomizationPolicy();
    if (deviceCusPolicy == null) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the devCustomProfiles for DO");
    deviceCusPolicy.setDeviceCustomProfile(devCustomProfileConfig);
  }

  /**
   * Builds the e-billing APN and VPN lists for the chosen owner. An empty or null APN list returns
   * before either is touched, so the VPN mapping is skipped as well.
   */
  public void applyEBillingPolicy(List<ApnProfile> apnProfileConfigs,
      Set<VpnProfile> vpnProfiles, boolean isForDevice) {
    if (apnProfileConfigs == null || apnProfileConfigs.isEmpty()) {
      return;
    }
    EBillingPolicy eBillingPolicy;
    if (isForDevice) {
      eBillingPolicy = deviceOwnerPolicy.getEBillingPolicy();
    } else {
      eBillingPolicy = profileOwnerPolicy.getEBillingPolicy();
    }

    if (eBillingPolicy == null) {
      return;
    }
    ArrayList<ApnProfile> eBillingApnProfileConfig = LogHelper.logAndCreateList("ManagedConfigProcessor", "@processBundleToInternalModel - setting the ebillingPolicy");
    for (ApnProfile apnProfileConfig : apnProfileConfigs) {
      // getApnConfigs() is not null-checked here; a profile is kept when its APN name is listed
      // there.
      if (eBillingPolicy.getApnConfigs().contains(apnProfileConfig.getApnName())) {
        eBillingApnProfileConfig.add(apnProfileConfig);
      }
    }
    eBillingPolicy.setApnProfiles(eBillingApnProfileConfig);

    // Maps each listed VPN profile name to the package derived from its vendor id. Example: listed
    // names [corp] and a profile corp with a non-empty vendor yield {corp:
    // vendorIdToPackage(vendor)}. Profiles with an empty vendor or an unlisted name are skipped,
    // and a null vpnProfiles or name list yields an empty map that still replaces the old one.
    HashMap<String, String> profileNamePackageMap = new HashMap<>();
    List<String> vpnNames = eBillingPolicy.getVpnProfiles();
    if (vpnProfiles != null) {
      for (VpnProfile vpnProfile : vpnProfiles) {
        String vpnVendor = vpnProfile.getVendor();
        if (!TextUtils.isEmpty(vpnVendor)) {
          if (vpnNames != null && vpnNames.contains(vpnProfile.getProfileName())) {
            profileNamePackageMap.put(vpnProfile.getProfileName(), VpnPolicyApplier.vendorIdToPackage(vpnVendor));
          }
        }
      }
    }
    eBillingPolicy.setVpnPackageMap(profileNamePackageMap);
  }

  /**
   * Nothing is rejected up front: a null firewallPolicy only skips the rules step, and the proxy
   * step runs regardless.
   */
  public void applyFirewallPolicy(FirewallPolicy firewallPolicy,
      StaticProxyConfiguration staticProxyConfiguration,
      DynamicProxyConfiguration dynamicProxyConfiguration, boolean isForDevice) {
    FirewallPolicy firewallConfigurationProfile;
    if (isForDevice) {
      firewallConfigurationProfile = deviceOwnerPolicy.getFirewallPolicy();
    } else {
      firewallConfigurationProfile = profileOwnerPolicy.getFirewallPolicy();
    }
    if (firewallConfigurationProfile == null) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the firewallConfigurationProfile");
    if (firewallPolicy != null) {
      // The incoming rules take their enabled flag from the existing profile, so the input cannot
      // switch the firewall on or off.
      firewallPolicy.setEnabled(firewallConfigurationProfile.isPolicyEnabled());
      firewallConfigurationProfile.setFirewallPolicy(firewallPolicy);
    }
    // Proxy settings apply only to the device owner. The existing profile's proxy type picks
    // static or dynamic, the matching argument is stored even if null, and any other type sets
    // neither.
    if (isForDevice) {
      if (firewallConfigurationProfile.getProxy() == FirewallPolicy.PROXY_TYPE.STATIC) {
        firewallConfigurationProfile.setStaticProxyConfiguration(staticProxyConfiguration);
      } else if (firewallConfigurationProfile.getProxy() == FirewallPolicy.PROXY_TYPE.DYNAMIC) {
        firewallConfigurationProfile.setDynamicProxyConfiguration(dynamicProxyConfiguration);
      }
    }
  }

  /**
   * Resolves the certificate policy's comma-separated install alias list against certConfigMap,
   * keeping list order.
   */
  public void applyInstallCertificates(Map<String, CertificateConfiguration> certConfigMap, boolean isForDevice) {
    if (certConfigMap == null) {
      return;
    }
    CertificateManagementPolicy certMgtPolicy;
    if (isForDevice) {
      certMgtPolicy = deviceOwnerPolicy.getCertificatePolicy();
    } else {
      certMgtPolicy = profileOwnerPolicy.getCertificatePolicy();
    }
    if (certMgtPolicy != null) {
      List<String> certList = ProfileParserUtils.splitCommaList(certMgtPolicy.getInstallCertificateAliasList());
      // When the split gives no aliases, the existing install list is left as it was.
      if (certList.size() > 0) {
        LinkedList<CertificateConfiguration> certConfigList = new LinkedList<>();
        for(String certAlias : certList) {
          CertificateConfiguration cert = certConfigMap.get(certAlias);
          AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - Adding install cert to policy");
          // A missing alias is logged but its null is still added, so the result keeps one entry
          // per alias. Example: aliases a,b with only a in the map give [certA, null].
          if (cert == null) {
            LogHelper.logConcat(certAlias, " has no corresponding certificate config object", "ManagedConfigProcessor");
          }
          certConfigList.add(cert);
        }
        certMgtPolicy.setInstallCertificateList(certConfigList);
      }
    }
  }

  /**
   * Gated on isGenericPolicyEnabled() rather than isPolicyEnabled(), and needs a non-empty list.
   */
  public void applyKeyMappingConfigs(List<KeyMappingConfiguration> keyConfigs) {
    if (keyConfigs == null || keyConfigs.isEmpty()) {
      return;
    }
    KeyMappingPolicy keyPolicy = deviceOwnerPolicy.getKeyMappingPolicy();
    if (keyPolicy == null || !keyPolicy.isGenericPolicyEnabled()) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the keyMappingConfigurations for DO");
    keyPolicy.setKeyMappingConfigs(keyConfigs);
  }

  /**
   * Replaces the NPA profile of the chosen owner's policy whenever that policy exists; no enabled
   * flag is checked.
   */
  public void applyNpaProfile(NPAProfile npaProfile, boolean isForDevice) {
    if (npaProfile == null) {
      return;
    }
    NPAPolicy npaPolicy;
    if (isForDevice) {
      npaPolicy = deviceOwnerPolicy.getNPAPolicy();
    } else {
      npaPolicy = profileOwnerPolicy.getNPAPolicy();
    }
    if (npaPolicy == null) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the npaProfile");
    npaPolicy.setNPAProfile(npaProfile);
  }

  /**
   * Needs a non-empty map and an existing, enabled device-owner peripheral policy.
   */
  public void applyPeripheralConfigs(Map<String, PluginProfile> pluginConfigs) {
    if (pluginConfigs == null || pluginConfigs.isEmpty()) {
      return;
    }

    PeripheralPolicy peripheralPolicy = deviceOwnerPolicy.getPeripheralPolicy();
    if (peripheralPolicy == null || !peripheralPolicy.isPolicyEnabled()) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the configurePeripheralConfigsList for DO");
    peripheralPolicy.setPeripheralConfigs(pluginConfigs);
  }

  /**
   * Profile owner only, and gated on data sync being enabled; an empty list still replaces the old
   * one.
   */
  public void applyRcpProfiles(List<RcpDataSyncProfile> rcpProfileConfigs) {
    if (rcpProfileConfigs == null) {
      return;
    }
    RcpPolicy rcpPolicy = profileOwnerPolicy.getRCPPolicy();

    if (rcpPolicy == null || !rcpPolicy.getDataSyncEnabled()) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the rcpConfiguration for PO");
    rcpPolicy.setRcpProfiles(rcpProfileConfigs);
  }

  /**
   * Unlike applyInstallCertificates, aliases that are missing or not CA-typed are skipped, so the
   * result can be shorter than the alias list. Example: aliases a,b,c where b is absent and c is
   * OTHER-typed give [certA].
   */
  public void applyTrustedCaCertificates(Map<String, CertificateConfiguration> certConfigMap, boolean isForDevice) {
    if (certConfigMap == null) {
      return;
    }
    CertificateManagementPolicy certMgtPolicy;
    if (isForDevice) {
      certMgtPolicy = deviceOwnerPolicy.getCertificatePolicy();
    } else {
      certMgtPolicy = profileOwnerPolicy.getCertificatePolicy();
    }
    if (certMgtPolicy != null) {
      List<String> trustedCaCertList = ProfileParserUtils.splitCommaList(certMgtPolicy.getTrustedCaCertificateAliasList());
      if (trustedCaCertList.size() > 0) {
        ArrayList<CertificateConfiguration> trustedCaCertConfigList = new ArrayList<>();
        for (String certAlias : trustedCaCertList) {
          CertificateConfiguration cert = certConfigMap.get(certAlias);
          if (cert != null && cert.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.CA) {
            AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - Adding trusted CA cert to policy");
            trustedCaCertConfigList.add(cert);
          }
        }
        // Set even when nothing resolved, which replaces the old list with an empty one; only a
        // split with no aliases leaves it alone.
        certMgtPolicy.setTrustedCACertificates(trustedCaCertConfigList);
      }
    }
  }

  /**
   * Stores the per-key USB device sets on the chosen application policy only when app USB device
   * access is enabled.
   */
  public void applyUsbDeviceAccessConfigs(Map<String, HashSet<UsbDeviceConfig>> usbDeviceConfigMap, boolean forDevice) {
    if (usbDeviceConfigMap == null) {
      return;
    }
    ApplicationPolicy appPolicy;
    if (forDevice) {
      appPolicy = deviceOwnerPolicy.getApplicationPolicy();
    } else {
      appPolicy = profileOwnerPolicy.getApplicationPolicy();
    }
    if (appPolicy == null || !appPolicy.getEnableAppUsbDeviceAccess()) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the usbDeviceAccessConfiguration");
    appPolicy.setAppUsbDeviceAccessConfigMap(usbDeviceConfigMap);
  }

  /**
   * Fills up to two UCM plugin configs from ucmPluginConfigMap: the lock-screen plugin named by
   * getDevLockConfigName() and the general plugin named by getConfigName(). Each gets its enabled
   * flag from the policy and its certificates resolved from certConfigList, skipping missing
   * aliases. The resolved list is set only when the alias split is non-empty and the map is
   * non-null.
   */
  public void applyUcmPluginConfigs(Map<String, UcmPluginConfiguration> ucmPluginConfigMap, Map<String, CertificateConfiguration> certConfigList, boolean forDevice) {
    if (ucmPluginConfigMap == null) {
      return;
    }
    UcmPolicy ucmPolicy;
    if (forDevice) {
      ucmPolicy = deviceOwnerPolicy.getUcmPolicy();
    } else {
      ucmPolicy = profileOwnerPolicy.getUcmPolicy();
    }
    if (ucmPolicy == null) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the ucm plugin configs");

    UcmPluginConfiguration pluginConfigForGptLockScreen = ucmPluginConfigMap.get(ucmPolicy.getDevLockConfigName());
    // The lock-screen entry is used only if its purpose is SCREEN_LOCK; otherwise it is neither
    // changed nor stored as the dev-lock plugin.
    if (pluginConfigForGptLockScreen != null && pluginConfigForGptLockScreen.getPurpose() == UcmPluginConfiguration.PLUGIN_TYPE.SCREEN_LOCK) {
      pluginConfigForGptLockScreen.setCredStorageShowLockSetting(ucmPolicy.getDevLockShowSetting());
      pluginConfigForGptLockScreen.setIsEnabled(ucmPolicy.isDevLockEnabled());
      List<String> certList = ProfileParserUtils.splitCommaList(pluginConfigForGptLockScreen.getCertAliasList());
      if (certList.size() > 0 && certConfigList != null) {
        ArrayList<CertificateConfiguration> certConfigs = new ArrayList<>();
        for (String certAlias : certList) {
          CertificateConfiguration certConfig = certConfigList.get(certAlias);
          if (certConfig != null) {
            certConfigs.add(certConfig);
          }
        }
        pluginConfigForGptLockScreen.setCertificates(certConfigs);
      }
      ucmPolicy.setPluginConfigurationDevLock(pluginConfigForGptLockScreen);
    }

    // If this name points to the same entry as the lock-screen lookup, that object is updated
    // again: it ends with isPluginEnabled() as its enabled flag and is also stored as the general
    // plugin.
    UcmPluginConfiguration pluginConfig = ucmPluginConfigMap.get(ucmPolicy.getConfigName());
    if (pluginConfig != null) {
      pluginConfig.setIsEnabled(ucmPolicy.isPluginEnabled());
      List<String> certList = ProfileParserUtils.splitCommaList(pluginConfig.getCertAliasList());
      if (certList.size() > 0 && certConfigList != null) {
        ArrayList<CertificateConfiguration> certConfigs = new ArrayList<>();
        for (String certAlias : certList) {
          CertificateConfiguration certConfig = certConfigList.get(certAlias);
          if (certConfig != null) {
            certConfigs.add(certConfig);
          }
        }
        pluginConfig.setCertificates(certConfigs);
      }
      ucmPolicy.setPluginConfiguration(pluginConfig);
    }
  }

  /**
   * Stores the VPN profiles on the chosen VPN policy and rebuilds its tethering set from the
   * profiles' USB tethering entries.
   */
  public void applyVpnProfiles(Set<VpnProfile> vpnProfileConfigs,
      Map<String, CertificateConfiguration> certConfigMap, boolean isForDevice) {
    if (vpnProfileConfigs == null || vpnProfileConfigs.isEmpty()) {
      return;
    }
    VpnPolicy vpnPolicy;
    if (isForDevice) {
      vpnPolicy = deviceOwnerPolicy.getVpnPolicy();
    } else {
      vpnPolicy = profileOwnerPolicy.getVpnPolicy();
    }
    if (vpnPolicy == null) {
      return;
    }
    AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the vpn profile configs");
    VpnConfig vpnConfig = vpnPolicy.getVpnConfig();

    HashSet<VpnTethering> vpnTetherings = new HashSet<>();
    // Profiles without USB tethering contribute nothing, so the set can be empty and still
    // replaces the old one.
    for (VpnProfile vpnProfile : vpnProfileConfigs) {
      if (vpnProfile.getVpnUsbTethering() != null) {
        VpnTethering vpnUsbTethering = vpnProfile.getVpnUsbTethering();
        // A fresh object is built because the source's CA and user cert fields hold aliases, while
        // the copy must hold certificate data; the source tethering stays unchanged.
        VpnTethering configuration = new VpnTethering();
        configuration.setProfileName(vpnUsbTethering.getProfileName());
        configuration.setEnabled(vpnUsbTethering.isEnabled());
        List<String> certAlias = new ArrayList<>();
        if(!TextUtils.isEmpty(vpnUsbTethering.getCaCert())) {
          certAlias.add(vpnUsbTethering.getCaCert());
        }
        if(!TextUtils.isEmpty(vpnUsbTethering.getUserCert())) {
          certAlias.add(vpnUsbTethering.getUserCert());
        }
        // Certificates are resolved only for enabled tetherings, with the same alias-and-type
        // matching as applyWifiConfigs; disabled ones keep just their name and flag.
        if (certAlias.size() > 0 && certConfigMap!= null && configuration.isEnabled()) {
          for (String alias : certAlias) {
            CertificateConfiguration certConfig = certConfigMap.get(alias);
            if (certConfig != null) {
              if (Objects.equals(certConfig.getCertificateAlias(),vpnUsbTethering.getCaCert()) && certConfig.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.CA) {
                configuration.setCaCert(certConfig.getCertificateData());
              }
              if (Objects.equals(certConfig.getCertificateAlias(),vpnUsbTethering.getUserCert()) && certConfig.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.OTHER) {
                configuration.setUserCert(certConfig.getCertificateData());
                configuration.setUserCertPwd(certConfig.getCertificateInstallPassword());
              }
            }
          }
        }
        vpnTetherings.add(configuration);
      }
    }
    // With no existing VPN config the profiles are dropped, and the null config is written back
    // below.
    if (vpnConfig != null) {
      AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the vpnProfiles");
      vpnConfig.setVpnProfiles(vpnProfileConfigs);
    }

    vpnPolicy.setVpnConfig(vpnConfig);
    vpnPolicy.setVpnTethering(vpnTetherings);
  }
}
