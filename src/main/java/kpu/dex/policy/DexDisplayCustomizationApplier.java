/*
 * Applies a DeX display customization profile in one pass: onFinish runs five policy blocks (home
 * alignment, screen timeout, timeout-change permission, loading logo, wallpaper). Each block reads
 * the operation stored for its key in operations and then applies the profile value through
 * dexUtils, resets it, or keeps the report already held in categoryReport. Every block writes a
 * KeyReport back under its key, sets the shared status field on failure, and appends user-facing
 * text to message2. The logo and wallpaper blocks first turn the configured source into a file in
 * the temp directory, and consult secondaryCustomProfile to decide whether an earlier image must
 * be cleared. The constructor must run before onFinish, because every block reads the fields it
 * sets.
 */
package kpu.dex.policy;

import android.content.res.Resources;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexLoadingLogo;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexWallpaper;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;
import net.beldelix.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Keeps no state of its own except message2; the operations, status, report, utility and profile
 * fields it uses are assigned in the constructor and read by onFinish and the helper methods
 * below.
 */
public class DexDisplayCustomizationApplier extends DexPolicyApplier {
  /**
   * Collects the bracketed messages of all blocks in run order. Nothing in this class clears it,
   * so calling onFinish twice on one instance appends the second run's text to the first.
   */
  public String message2 = "";

  /**
   * Only stores its arguments. customProfile is dereferenced without a null check in every APPLY
   * branch, so it must be non-null whenever any key maps to APPLY. secondaryCustomProfile is
   * checked for null, and a null value means no earlier logo or wallpaper is treated as applied.
   */
  public DexDisplayCustomizationApplier(
      HashMap<String, KPUConstants.OPERATION> operations,
      KPUConstants.KPU_STATUS status,
      CategoryReport categoryReport,
      KPUConstants.POLICY_TARGET_MODE target,
      DexPolicyUtils dexUtils,
      DexCustomizationProfile customProfile,
      DexCustomizationProfile secondaryCustomProfile)
  {
    this.operations = operations;
    this.status = status;
    this.categoryReport = categoryReport;
    this.targetMode = target;
    this.dexUtils = dexUtils;
    this.customProfile = customProfile;
    this.secondaryCustomProfile = secondaryCustomProfile;
  }

  /**
   * Runs the five policy blocks in a fixed order, each independent of the others. A failing block
   * sets status to POLICY_FAILURE and no block resets it, so one failure marks the whole run.
   * conditionalSuccess is only ever set to true here, never back to false.
   */
  @Override
  public void onFinish() {
    String TAG = "DexDisplayCustomizationApplier";
    AppLog.info(TAG, "@apply");

    // Resolved once here and used for the home alignment messages; the later blocks fetch their
    // own Resources the same way.
    Resources r = DeviceInfo.getContext().getResources();

    {
      // Handle Home Alignment
      KeyReport report = LogHelper.newKeyReport(0);
      String apiKey = "profileDexHomeAlignment";
      ReportManager reportManager = ReportManager.getInstance();
      String title = reportManager.getTitleForApiKey(apiKey);
      String policyTitle = r.getString(R.string.device_policies_title);

      // Switching on a null enum throws NullPointerException, so operations must hold an entry for
      // this key. An operation other than the three handled leaves the fresh report from
      // newKeyReport(0), which is then stored as is.
      switch (operations.get(apiKey))
      {
        case APPLY:
        {
          AppLog.info(TAG, "@processHomeAlignment - applying...");
          // Three outcomes are told apart: 0 is success, -6 is tolerated as unsupported, and any
          // other value is a failure whose name comes from DexPolicyUtils.errorNames.
          int currentResult = dexUtils.applyHomeAlignment(customProfile.getHomeAlignment());

          if (currentResult == 0) {
            report.setPolicyStatus(true);
            conditionalSuccess = true;
          } else if (currentResult == -6) {
            AppLog.info(TAG, "@processHomeAlignment - api not support with current Knox sdk version");
            conditionalSuccess = true;
            report.setPolicyStatus(true);

            String message = ProfileParserUtils.formatBracketed(
                title,
                14001,
                r.getString(R.string.policy_not_support, title, policyTitle));

            message2 = message2 + message;
          } else {
            AppLog.info(TAG, "@processHomeAlignment - failed");
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            // The numeric result is mapped to a display name and wrapped with code 0; for example,
            // a result of -3 is shown as errorNames.get(-3).
            String result = DexPolicyUtils.errorNames.get(currentResult);
            String message = ProfileParserUtils.formatBracketed(
                title,
                0,
                result);

            message2 = message2 + message;
          }
        }
        break;
        case REVOKE:
        {
          AppLog.info(TAG, "@processHomeAlignment - revoking...");
          // Revoking passes 0 as the alignment, and the result is handled exactly as in APPLY,
          // except that no failure line is logged.
          int currentResult = dexUtils.applyHomeAlignment(0);

          if (currentResult == 0) {
            report.setPolicyStatus(true);
            conditionalSuccess = true;
          } else if (currentResult == -6) {
            AppLog.info(TAG, "@processHomeAlignment - api not support with current Knox sdk version");
            conditionalSuccess = true;
            report.setPolicyStatus(true);

            String message = ProfileParserUtils.formatBracketed(
                title,
                14001,
                r.getString(R.string.policy_not_support, title, policyTitle));

            message2 = message2 + message;
          } else {
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String result = DexPolicyUtils.errorNames.get(currentResult);
            String message = ProfileParserUtils.formatBracketed(
                title,
                0,
                result);

            message2 = message2 + message;
          }
        }
        break;
        case IDLE:
        {
          AppLog.info(TAG, "@processHomeAlignment - idling...");
          // IDLE swaps in the report already stored for this key, so the setKeyReport call below
          // writes it back unchanged while still counting as success.
          report = categoryReport.getKeyReport(apiKey);
          conditionalSuccess = true;
        }
        break;
      }
      // Every branch reaches this line, so the key always has a report after the block, including
      // the untouched fresh one.
      categoryReport.setKeyReport(apiKey, report);
    }

    {
      // Handle Screen Time Out policy
      KeyReport report = LogHelper.newKeyReport(0);
      String apiKey = "profileDexSetTimeout";
      ReportManager reportManager = ReportManager.getInstance();
      String title = reportManager.getTitleForApiKey(apiKey);

      switch (operations.get(apiKey))
      {
        case APPLY:
        {
          AppLog.info(TAG, "@processScreenTimeout - applying...");
          // Only a 0 result passes. Unlike home alignment, -6 gets no special handling here and is
          // reported as a failure.
          int currentResult = dexUtils.applyScreenTimeout(customProfile.getScreenTimeout());

          if (currentResult == 0) {
            report.setPolicyStatus(true);
            conditionalSuccess = true;
          } else {
            AppLog.info(TAG, "@processScreenTimeout - failed");
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String result = DexPolicyUtils.errorNames.get(currentResult);
            // appendFormattedMessage receives the current message2 and a new StringBuilder and
            // returns the combined text, which replaces message2.
            message2 = LogHelper.appendFormattedMessage(new StringBuilder(), message2, title, 0, result);
          }
        }
        break;
        case REVOKE:
        {
          AppLog.info(TAG, "@processScreenTimeout - revoking...");
          // The return value of applyScreenTimeout(30) is ignored, so revoking always marks the
          // report as passed.
          dexUtils.applyScreenTimeout(30);
          report.setPolicyStatus(true);
          conditionalSuccess = true;
        }
        break;
        case IDLE:
        {
          AppLog.info(TAG, "@processScreenTimeout - do nothing...");
          report = categoryReport.getKeyReport(apiKey);
          conditionalSuccess = true;
        }
        break;
      }
      categoryReport.setKeyReport(apiKey, report);
    }

    {
      // Handle Screen Time Out Change policy
      KeyReport report = LogHelper.newKeyReport(0);
      String apiKey = "profileDexAllowTimeout";
      ReportManager reportManager = ReportManager.getInstance();
      String title = reportManager.getTitleForApiKey(apiKey);

      switch (operations.get(apiKey))
      {
        case APPLY:
        {
          AppLog.info(TAG, "@processScreenTimeoutChange - applying...");

          // The call returns a boolean, and false is the only failure signal. The message detail
          // is then the literal string "false", because no error code is available.
          if (!dexUtils.setScreenTimeoutChangeAllowed(customProfile.isAllowScreenTimeoutChange())) {
            AppLog.info(TAG, "@processScreenTimeoutChange - failed");
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String message = ProfileParserUtils.formatBracketed(
                title,
                0,
                String.valueOf(false));

            message2 = message2 + message;
          } else {
            report.setPolicyStatus(true);
            conditionalSuccess = true;
          }
        }
        break;
        case REVOKE:
        {
          AppLog.info(TAG, "@processScreenTimeoutChange - revoking...");

          // Revoking re-allows timeout changes and ignores the returned boolean, so the report
          // always passes.
          dexUtils.setScreenTimeoutChangeAllowed(true);
          report.setPolicyStatus(true);
          conditionalSuccess = true;
        }
        break;
        case IDLE:
        {
          AppLog.info(TAG, "@processScreenTimeoutChange - do nothing...");
          report = categoryReport.getKeyReport(apiKey);
          conditionalSuccess = true;
        }
        break;
      }
      categoryReport.setKeyReport(apiKey, report);
    }

    {
      // Handle Loading Logo policy
      KeyReport report = LogHelper.newKeyReport(0);
      Resources resources = DeviceInfo.getContext().getResources();
      String policyTitle = resources.getString(R.string.device_policies_title);
      String apiKey = "profileDexLoadingLogo";
      ReportManager reportManager = ReportManager.getInstance();
      String title = reportManager.getTitleForApiKey(apiKey);

      switch (operations.get(apiKey))
      {
        case APPLY:
        {
          AppLog.info(TAG, "@processLoadingLogo - applying...");

          DexLoadingLogo loadingLogo = customProfile.getLoadingLogo();
          int loadingLogoSource = loadingLogo.getLogoSource();
          String loadingLogoFilePath = loadingLogo.getLogoData();

          AppLog.info(TAG, "@checkLoadingLogoDataIsEmpty");
          // -50 stays in place when clearLoadingLogo or setLoadingLogo throws, because their catch
          // blocks do not assign a result. Those exceptions therefore end in the generic failure
          // branch and show as errorNames.get(-50).
          int currentResult = -50;

          // The label lets source 3 on Android R or later leave the whole if/else chain with break
          // setLogo, which skips the path checks and keeps currentResult at -6.
          setLogo:
          if (loadingLogoSource != 0 && TextUtils.isEmpty(loadingLogoFilePath))
          {
            AppLog.error(TAG, "@setLogo - loadingLogoData is empty");
            currentResult = -40;
          }
          else if (loadingLogoSource == 0)
          {
            // Clear the logo only if the previous profile set one
            boolean previousLogoApplied = false;
            // Source 0 clears the logo only when the earlier profile had a non-zero logo source.
            // For example, earlier source 2 and new source 0 calls clearLoadingLogo, while both
            // being 0 goes straight to success.
            if (secondaryCustomProfile != null) {
              DexLoadingLogo previousLogo = secondaryCustomProfile.getLoadingLogo();
              if (previousLogo != null && previousLogo.getLogoSource() != 0) {
                AppLog.info(TAG,
                    LogHelper.createBuilder("@checkPreviousDexLoadingLogoSourceApplied")
                        .append(previousLogo.getLogoSource())
                        .toString());
                previousLogoApplied = true;
              }
            }

            if (previousLogoApplied) {
              try {
                // The manager's return code becomes the block result, so a non-zero clear result
                // is reported through errorNames.
                currentResult = dexUtils.dexManager.clearLoadingLogo();
              } catch (Throwable e) {
                e.printStackTrace();
              }
            } else {
              currentResult = 0;
            }
          }
          else
          {
            // logoPath stays null for an unrecognised source, or for source 2 whose data is
            // neither an http nor an https URL. Either case ends as -48 below.
            String logoPath = null;

            if (loadingLogoSource == 1)
            {
              logoPath = ProfileParserUtils.convertBase64ToFile(loadingLogoFilePath);
            } else if (loadingLogoSource == 2 &&
                (URLUtil.isHttpsUrl(loadingLogoFilePath) || URLUtil.isHttpUrl(loadingLogoFilePath)))
            {
              // The cache name is the last path segment: a URL ending in /img/logo.png gives
              // logo.png. String.split drops trailing empty strings, so a URL ending in /img/
              // gives img.
              String[] parts = loadingLogoFilePath.split("/");
              String filename = parts[parts.length - 1];

              try
              {
                // If a file with that name already exists in the temp directory, it is reused
                // without downloading. Files are keyed only by the last segment, not by the whole
                // URL.
                logoPath = ProfileParserUtils.getTempDirPath() + filename;
                File file = new File(logoPath);
                if (!file.exists())
                {
                  // logoPath takes whatever path downloadFile returns; an empty or null return
                  // leads to -48 below.
                  logoPath = NetUtils.downloadFile(loadingLogoFilePath, filename);
                }
              } catch (Exception e)
              {
                // If downloadFile throws, logoPath still holds the temp path, which does not
                // exist, so the block ends with -54. If getTempDirPath itself throws, logoPath
                // stays null and the block ends with -48.
                e.printStackTrace();
              }
            } else if (loadingLogoSource == 3)
            {
              // 3: local file path
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
              {
                AppLog.info(TAG, "@setLogo - local file path not supported for android version R");
                // This -6 is reported as unsupported with code 14001, exactly like an unsupported
                // home alignment.
                currentResult = -6;
                break setLogo;
              }

              // The read-external-storage permission is added for this package before the local
              // path is read.
              dexUtils.addReadExternalStoragePermission(DeviceInfo.getContext().getPackageName());
              File file = new File(loadingLogoFilePath);

              if (file.exists())
              {
                // The source is copied into the temp directory under a millisecond timestamp name,
                // so each apply gets a fresh copy and the descriptor below opens the copy, not the
                // original.
                logoPath = ProfileParserUtils.getTempDirPath() + System.currentTimeMillis();
                ProfileParserUtils.copyFile(loadingLogoFilePath, logoPath);
              }
              else
              {
                // A missing local file leaves logoPath null, so this case ends as -48 (invalid
                // input), not -54.
                AppLog.info(TAG, "file path: " + loadingLogoFilePath + " doesn't exist");
              }
            }

            if (!TextUtils.isEmpty(logoPath))
            {
              File file = new File(logoPath);

              if (file.exists())
              {
                AppLog.info(TAG, "@setLoadingLogo - file exists");
                AppLog.info(TAG, "@setLoadingLogo - path : " + logoPath);

                ParcelFileDescriptor descriptor = null;
                try
                {
                  // The descriptor is read-only and is closed in the finally block whether
                  // setLoadingLogo returns or throws.
                  descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                  currentResult = dexUtils.dexManager.setLoadingLogo(descriptor);
                  AppLog.info("DexPolicyMDMUtils", "@setLoadingLogo - result : " + currentResult);
                }
                catch (Throwable e)
                {
                  AppLog.info("DexPolicyMDMUtils", "@setLoadingLogo - exception : " + e.getMessage());
                  e.printStackTrace();
                }
                finally
                {
                  if (descriptor != null)
                  {
                    try
                    {
                      descriptor.close();
                    }
                    catch (IOException e)
                    {
                      e.printStackTrace();
                    }
                  }
                }
              }
              else
              {
                AppLog.info(TAG, "@setLoadingLogo - file does not exist");
                // A path was produced but nothing exists there, such as a failed download or copy;
                // this falls into the generic errorNames failure branch below.
                currentResult = -54;
              }
            }
            else
            {
              AppLog.info(TAG, "@setLoadingLogo - filePath is null");
              currentResult = -48;
            }
          }

          // Results are mapped to outcomes: 0 succeeds, -6 passes with an unsupported note, -48
          // and -40 get their own resource strings, and any other value, including -50 and -54, is
          // named through errorNames.
          if (currentResult == 0) {
            AppLog.info(TAG, "@processLoadingLogo - success");
            conditionalSuccess = true;
            report.setPolicyStatus(true);
          } else if (currentResult == -6) {
            AppLog.info(TAG, "@processWallpaper - api not supported");

            report.setPolicyStatus(true);
            conditionalSuccess = true;

            String message = ProfileParserUtils.formatBracketed(
                title,
                14001,
                resources.getString(R.string.policy_not_support, title, policyTitle));

            message2 = message2 + message;
          } else if (currentResult == -48) {
            AppLog.info(TAG, "@processLoadingLogo fail- invalid input data");

            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String message = ProfileParserUtils.formatBracketed(
                title,
                0,
                resources.getString(R.string.error_loading_logo_invalid_input_data));

            message2 = message2 + message;
          } else if (currentResult == -40) {
            AppLog.info(TAG, "@processLoadingLogo - loadingLogoData is empty");

            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String message = ProfileParserUtils.formatBracketed(
                title,
                0,
                resources.getString(R.string.error_loading_logo_invalid_input_string));

            message2 = message2 + message;
          } else {
            AppLog.info(TAG, "@processLoadingLogo - failed");

            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String message = ProfileParserUtils.formatBracketed(
                title,
                0,
                DexPolicyUtils.errorNames.get(currentResult));

            message2 = message2 + message;
          }
        }
        break;
        case REVOKE:
        {
          AppLog.info(TAG, "@processLoadingLogo - revoking...");

          try {
            // Exceptions from clearing are swallowed, and the report passes regardless of the
            // clear result.
            dexUtils.dexManager.clearLoadingLogo();
          } catch (Throwable e) {
            e.printStackTrace();
          }
          conditionalSuccess = true;
          report.setPolicyStatus(true);
        }
        break;
        case IDLE:
        {
          AppLog.info(TAG, "@processLoadingLogo - idling...");
          report = categoryReport.getKeyReport(apiKey);
          conditionalSuccess = true;
        }
        break;
      }
      categoryReport.setKeyReport(apiKey, report);
    }

    {
      // The operation is read once. If the key is missing, operation.toString() below throws
      // NullPointerException before the switch is reached.
      KPUConstants.OPERATION operation = operations.get("profileDexWallpaper");
      KeyReport report = LogHelper.newKeyReport(0);

      final Resources r2 = DeviceInfo.getContext().getResources();
      String policyTitle = r2.getString(R.string.device_policies_title);
      String apiKey = "profileDexWallpaper";
      ReportManager reportManager = ReportManager.getInstance();
      String title = reportManager.getTitleForApiKey(apiKey);

      AppLog.logWithDetail(TAG, "processWallpaper", operation.toString());
      switch (operation)
      {
        case APPLY:
        {
          //Wallpaper needs Knox 3.3 (level 28) or above
          if (DeviceInfo.getApiLevel() >= 28)
          {
            // getWallpaper() is dereferenced without a check. wallpaperTarget is passed unchanged
            // to the clear and apply calls, except for the special handling of target 11.
            DexWallpaper wallpaperType = customProfile.getWallpaper();
            int wallpaperSource = wallpaperType.getWallpaperSource();
            String wallpaperData = wallpaperType.getWallpaperData();
            int wallpaperTarget = wallpaperType.getWallpaperWhich();

            // wallpaperStatus has no initializer. Every branch below assigns it, which Java's
            // definite assignment rule requires before the checks that follow.
            int wallpaperStatus;

            AppLog.info(TAG, "@checkWallpaperDataIsEmpty");
            // As in the logo block, break setWallpaper exits the whole chain for source 3 on
            // Android R or later, leaving wallpaperStatus at -6.
            setWallpaper:
            if (wallpaperSource != 0 && TextUtils.isEmpty(wallpaperData))
            {
              AppLog.error(TAG, "@setWallpaper - wallpaperData is empty");
              wallpaperStatus = -40;
            }
            else
            {
              if (wallpaperSource == 0)
              {
                // Source 0 clears the chosen target only if the earlier profile had a non-zero
                // wallpaper source, and the clear result becomes the status.
                if (isPreviousWallpaperApplied()) {
                  AppLog.info(TAG, "Clearing previous Dex Wallpaper");
                  wallpaperStatus =
                      dexUtils.clearDexWallpaper(wallpaperTarget);
                } else {
                  // 4 is positive, so skipping the clear lands in the success branch without
                  // calling the DeX manager.
                  wallpaperStatus = 4;
                }
              }
              else
              {
                String wallpaperPath = null;

                if (wallpaperSource == 1)
                {
                  wallpaperPath = ProfileParserUtils.convertBase64ToFile(wallpaperData);
                } else if (wallpaperSource == 2 &&
                    (URLUtil.isHttpsUrl(wallpaperData) || URLUtil.isHttpUrl(wallpaperData)))
                {
                  // Filename derivation, temp-directory reuse and download fallback work the same
                  // way as for the loading logo.
                  String[] parts = wallpaperData.split("/");
                  String filename = parts[parts.length - 1];

                  try
                  {
                    wallpaperPath = ProfileParserUtils.getTempDirPath() + filename;
                    File file = new File(wallpaperPath);
                    if (!file.exists())
                    {
                      wallpaperPath = NetUtils.downloadFile(wallpaperData, filename);
                    }
                  } catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                } else if (wallpaperSource == 3)
                {
                  // 3: local file path
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                  {
                    AppLog.info(TAG, "@setWallpaper - local file path not supported for android version R");
                    wallpaperStatus = -6;
                    break setWallpaper;
                  }
                  else
                  {
                    dexUtils.addReadExternalStoragePermission(DeviceInfo.getContext().getPackageName());
                    File file = new File(wallpaperData);

                    if (file.exists())
                    {
                      wallpaperPath = ProfileParserUtils.getTempDirPath() + String.valueOf(System.currentTimeMillis());
                      // The copy gets a timestamp name in the temp directory, and the apply calls
                      // below read the copy.
                      ProfileParserUtils.copyFile(wallpaperData, wallpaperPath);
                    }
                    else
                    {
                      AppLog.info(TAG, "file path: " + wallpaperData + " doesn't exist");
                    }
                  }
                }

                // An empty or null path, from an unknown source, a non-http(s) source 2 or a
                // missing local file, gives -48.
                if (!TextUtils.isEmpty(wallpaperPath))
                {
                  File file = new File(wallpaperPath);
                  FileInputStream fis = null;
                  FileInputStream fis1 = null;

                  if (file.exists())
                  {
                    LogHelper.logTagged("@setWallpaper - file exists", wallpaperPath, TAG);

                    try
                    {
                      // Before a new image is applied, an earlier wallpaper is cleared using
                      // target 11, whatever the new target is. The clear result is ignored.
                      if (isPreviousWallpaperApplied()) {
                        dexUtils.clearDexWallpaper(11);
                      }

                      // Target 11 is applied as 9 and then 10
                      if (wallpaperTarget == 11)
                      {
                        fis1 = new FileInputStream(file);
                        // The result of the target 9 call is not kept; only the target 10 result
                        // decides the status. Each call gets its own stream, and both are closed
                        // in finally.
                        dexUtils.applyWallpaper(fis1, 9);

                        fis = new FileInputStream(file);
                        wallpaperStatus = dexUtils.applyWallpaper(fis, 10);
                      } else
                      {
                        fis1 = new FileInputStream(file);
                        wallpaperStatus = dexUtils.applyWallpaper(fis1, wallpaperTarget);
                      }
                    }
                    catch (FileNotFoundException e)
                    {
                      AppLog.info("DexDisplayCustomizationApplier", "@setWallpaper - file does not exist");
                      e.printStackTrace();
                      // The FileInputStream constructor throws FileNotFoundException if the file
                      // cannot be opened, for example when it disappears after the exists check;
                      // this maps to -54.
                      wallpaperStatus = -54;
                    }
                    finally
                    {
                      try
                      {
                        if (fis1 != null)
                        {
                          fis1.close();
                        }

                        if (fis != null)
                        {
                          fis.close();
                        }
                      }
                      catch (IOException e)
                      {
                        e.printStackTrace();
                      }
                    }
                  }
                  else
                  {
                    AppLog.info("DexDisplayCustomizationApplier", "@setWallpaper - file does not exist");
                    // -54 selects the source-file-does-not-exist message below.
                    wallpaperStatus = -54;
                  }

                }
                else
                {
                  AppLog.info("DexDisplayCustomizationApplier", "@setWallpaper - filePath is empty");
                  wallpaperStatus = -48;
                }
              }
            }

            // Success here means a positive result, unlike the logo block's test for 0. A 0 result
            // is treated as an API failure and gets the policy_api_failure message.
            if (wallpaperStatus > 0)
            {
              conditionalSuccess = true;
              String message = r2.getString(R.string.policy_success, title, policyTitle);
              report.setPolicyStatus(true);
              // On success the formatted policy_success text is stored on the report only; it is
              // not appended to message2.
              report.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
            }
            else if (wallpaperStatus == -6)
            {
              conditionalSuccess = true;
              // Source 3 on Android R or later is reported as unsupported with code 0, whereas the
              // API level check below uses code 14001.
              addUnsupported(report, title, policyTitle, 0, null);
            }
            else
            {
              // The status is mapped to a resource string; any value not listed, for example -3,
              // gets the unknown-exception text.
              String errorMessage = "";
              if (wallpaperStatus == -54)
              {
                errorMessage = r2.getString(R.string.error_wallpaper_source_file_does_not_exist);
              }
              else if (wallpaperStatus == -48)
              {
                errorMessage = r2.getString(R.string.error_wallpaper_invalid_input_data);
              }
              else if (wallpaperStatus == -40)
              {
                errorMessage = r2.getString(R.string.error_wallpaper_invalid_input_string);
              }
              else if (wallpaperStatus == 0) {
                errorMessage = r2.getString(R.string.policy_api_failure, title, policyTitle);
              }
              else
              {
                errorMessage = r2.getString(R.string.error_wallpaper_unknown_exception);
              }

              addFailure(report, title, policyTitle, 0, errorMessage);
            }
          } else
          {
            AppLog.logWithDetail(TAG, "processWallpaper", "knox version below 3.3");
            conditionalSuccess = true;
            // Below the level 28 check the policy is skipped and still counts toward
            // conditionalSuccess.
            addUnsupported(report, title, policyTitle, 14001, null);
          }
        }
        break;
        case REVOKE:
        {
          // Revoking clears target 11 and ignores the result, so the report always passes.
          dexUtils.clearDexWallpaper(11);
          conditionalSuccess = true;
          report.setPolicyStatus(true);
        }
        break;
        case IDLE:
        {
          conditionalSuccess = true;
          // As in the other blocks, IDLE writes the stored report back unchanged.
          report = categoryReport.getKeyReport(apiKey);
        }
        break;
      }
      categoryReport.setKeyReport(apiKey, report);
    }

  }

  /**
   * The error code and detail are wrapped around the policy_failure string, the result is appended
   * to message2 and set on the report, the report is marked as failed, and status becomes
   * POLICY_FAILURE. This method is the only way the wallpaper block reports a failure.
   */
  public final void addFailure(KeyReport report, String title, String policyTitle, int errorCode, String message)
  {
    message = ProfileParserUtils.formatBracketed(
        DeviceInfo.getContext().getResources().getString(R.string.policy_failure, title, policyTitle),
        errorCode,
        message);

    message2 = LogHelper.appendMessage(new StringBuilder(), message2, message);
    report.setPolicyStatus(false);
    report.setMessage(message);
    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
  }

  /**
   * Builds a policy_not_support message with the given code and no detail, appends it to message2
   * and marks the report as passed. It does not change status, so an unsupported policy does not
   * fail the run.
   */
  public final void addUnsupported(KeyReport report, String title, String policyTitle, int errorCode, String message)
  {
    message = ProfileParserUtils.formatBracketed(
        DeviceInfo.getContext().getResources().getString(R.string.policy_not_support, title, policyTitle),
        errorCode,
        null);

    message2 = LogHelper.appendMessage(new StringBuilder(), message2, message);
    report.setPolicyStatus(true);
    report.setMessage(message);
  }

  /**
   * Returns true only when secondaryCustomProfile exists and its wallpaper has a non-zero source,
   * and logs that source. Both the source-0 clear and the clear before applying a new image depend
   * on this check.
   */
  public final boolean isPreviousWallpaperApplied()
  {
    if (secondaryCustomProfile != null) {
      DexWallpaper w = secondaryCustomProfile.getWallpaper();
      if (w != null && w.getWallpaperSource() != 0) {
        AppLog.info("DexDisplayCustomizationApplier",
            LogHelper.createBuilder("@checkPreviousDexWallpaperSourceApplied")
                .append(w.getWallpaperSource())
                .toString());
        return true;
      }
    }
    return false;
  }
}
