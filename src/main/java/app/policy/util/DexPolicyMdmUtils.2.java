package app.policy.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.BackoffPolicy;
import androidx.work.NetworkType;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import app.common.DeviceInfo;
import app.common.LogUtil;
import app.config.model.ManagedConfigParser;
import app.outline.Outlines;
import app.profile.parser.ProfileParserUtils;
import kpu.ui.UiManager;
import com.samsung.android.knox.kpu.agent.flow.KPUService;
import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.agent.policy.model.ebilling.EBillingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers for JSON reading, managed-config policy parsing, scroll metrics, WorkManager
 * conversions and service dispatch.
 */
public final class DexPolicyMdmUtils {

    /**
     * Declared volatile so a write by one thread is seen by reads on others.
     */
    public static volatile String cachedValue;

    //================================================================
    // Json Parsing
    //================================================================

    public static JsonElement parseJsonElement(JsonReader reader) {
        // The flag tells where the EOF came from. It stays true only if peek() hits the end before
        // any token. In that case the input is empty and reads as JsonNull. An EOF after the first
        // token means a truncated document and becomes a syntax error.
        boolean isEmpty = true;
        try {
            reader.peek();
            isEmpty = false;
            return TypeAdapters.JSON_ELEMENT.read(reader);
        } catch (EOFException e) {
            // an empty document is read as JSON null
            if (isEmpty) {
                return JsonNull.INSTANCE;
            }
            throw new JsonSyntaxException(e);
        } catch (MalformedJsonException e) {
            throw new JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
    }


    //================================================================
    // ManagedConfig Extract Policy
    //================================================================

    public static NPAPolicy extractNPAPolicy(Bundle bundle, boolean isDeviceOwner) {
        LogUtil.info("NPAPolicyParser", "@extractNPAPolicyBundle");
        if ( bundle == null) {
            LogUtil.info("NPAPolicyParser", "@extractNPAPolicyBundle - null bundle!");
            return null;
        }

        NPAPolicy npaPolicy = new NPAPolicy();

        Set<String> setMangedConfigKeys = bundle.keySet();
        Set<String> setMandatoryKeys = new HashSet<>();

        if (isDeviceOwner) {
            setMandatoryKeys.add("doNPAIsControlled");
            setMandatoryKeys.add("doNPADataPointsProfile");
        } else {
            setMandatoryKeys.add("poNPAIsControlled");
            setMandatoryKeys.add("poNPADataPointsProfile");
        }

        // A missing mandatory key returns null before any key is read. The mandatory set depends
        // on owner mode, but the switch below accepts both "do" and "po" spellings of a shared key
        // in either mode.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(setMangedConfigKeys, setMandatoryKeys)) {
            return null;
        }

        Iterator<String> mangedConfigKeysIterator = setMangedConfigKeys.iterator();
        while (mangedConfigKeysIterator.hasNext()) {
            // The loop checks the shared parser's error state before each key. The first unknown
            // key therefore stops parsing. The policy is still returned with only the keys read
            // before that point.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            String mangedConfigKey = mangedConfigKeysIterator.next();
            Outlines.logConcat("@extractNPAPolicyBundle - parsing key : ", mangedConfigKey, "NPAPolicyParser");
            switch(mangedConfigKey){
                case "doNPAIsControlled":
                case "poNPAIsControlled":
                    npaPolicy.setEnabled(bundle.getBoolean(mangedConfigKey));
                    break;
                case "doNPAClient":
                case "poNPAClient":
                    npaPolicy.setNPAClient(bundle.getString(mangedConfigKey));
                    break;
                case "doNPADataPointsProfile":
                case "poNPADataPointsProfile":
                    npaPolicy.setProfileName(bundle.getString(mangedConfigKey));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(mangedConfigKey);
                    break;
            }
        }

        return npaPolicy;
    }

    public static EBillingPolicy extractEBillingPolicy(Bundle bundle, boolean isDeviceOwner) {
        LogUtil.info("EBillingPolicyParser", "@extractEBillingPolicyBundle");
        if ( bundle == null) {
            LogUtil.info("EBillingPolicyParser", "@extractEBillingPolicyBundle - null bundle!");
            return null;
        }

        EBillingPolicy eBillingPolicy = new EBillingPolicy();

        Set<String> setMangedConfigKeys = bundle.keySet();
        Set<String> setMandatoryKeys = new HashSet<>();

        if (isDeviceOwner) {
            setMandatoryKeys.add("doEBillingIsControlled");
            setMandatoryKeys.add("doEBillingApnConfigs");
        } else {
            setMandatoryKeys.add("poEBillingIsControlled");
            setMandatoryKeys.add("poEBillingApnConfigs");
        }

        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(setMangedConfigKeys, setMandatoryKeys)) {
            return null;
        }

        Iterator<String> mangedConfigKeysIterator = setMangedConfigKeys.iterator();
        while (mangedConfigKeysIterator.hasNext()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            String mangedConfigKey = mangedConfigKeysIterator.next();
            Outlines.logConcat("@extractEBillingPolicyBundle - parsing key : ", mangedConfigKey, "EBillingPolicyParser");
            switch(mangedConfigKey){
                case "poEBillingApps":
                case "doEBillingApps":
                    eBillingPolicy.setApps(bundle.getString(mangedConfigKey));
                    break;
                case "poEBillingAddAllApps":
                    // Only the "po" spelling of this key is recognised. A "do" variant falls to
                    // the unknown-key branch.
                    String appScope = bundle.getString(mangedConfigKey);
                    EBillingPolicy.APPS_SCOPE s = EBillingPolicy.APPS_SCOPE.ALL_APPLICATIONS;
                    try {
                        // valueOf throws NullPointerException when the key holds null, and
                        // IllegalArgumentException for any other unmatched name. Both keep
                        // ALL_APPLICATIONS.
                        s = EBillingPolicy.APPS_SCOPE.valueOf(appScope);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        LogUtil.error("EBillingPolicyParser", "Unrecognized value");
                    }
                    eBillingPolicy.setAppsScope(s);
                    break;
                case "poEBillingRoaming":
                case "doEBillingRoaming":
                    eBillingPolicy.setRoamingAllowed(bundle.getBoolean(mangedConfigKey));
                    break;
                case "doEBillingIsControlled":
                case "poEBillingIsControlled":
                    eBillingPolicy.setEnabled(bundle.getBoolean(mangedConfigKey));
                    break;
                case "poEBillingApnConfigs":
                case "doEBillingApnConfigs":
                    String aliases = bundle.getString(mangedConfigKey);
                    List<String> certAliasesList = new ArrayList<>();
                    // A null or empty string yields an empty list rather than a split result.
                    if (!TextUtils.isEmpty(aliases) ) {
                        List<String> alias = ProfileParserUtils.splitCommaList(aliases);
                        certAliasesList = alias;
                    }
                    eBillingPolicy.setApnConfigs(certAliasesList);
                    break;
                case "doEBillingVpnProfiles":
                case "poEBillingVpnProfiles":
                    List<String> vpnProfilesList = ProfileParserUtils.splitCommaList(bundle.getString(mangedConfigKey));
                    // remove all types of whitespace characters
                    for(int i=0; i<vpnProfilesList.size(); i++){
                        // All whitespace inside each entry is removed, not only at the ends, e.g.
                        // " vpn 1 " becomes "vpn1".
                        vpnProfilesList.set(i, vpnProfilesList.get(i).replaceAll("\\s+", ""));
                    }
                    eBillingPolicy.setVpnProfiles(vpnProfilesList);
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(mangedConfigKey);
                    break;
            }
        }

        return eBillingPolicy;
    }

    public static FirewallPolicy extractFirewallPolicy(Bundle bundle, boolean isDeviceOwner) {
        LogUtil.infoWithMethod("FirewallPolicyParser", "extractFirewallPolicyBundle", "");
        if ( bundle == null) {
            LogUtil.infoWithMethod("FirewallPolicyParser", "extractFirewallPolicyBundle", "null bundle!");
            return null;
        }

        FirewallPolicy firewallPolicy = new FirewallPolicy();

        Set<String> setMangedConfigKeys = bundle.keySet();
        Set<String> setMandatoryKeys = new HashSet<>();

        if (isDeviceOwner) {
            setMandatoryKeys.add("doFirewallIsControlled");
        } else {
            setMandatoryKeys.add("poFirewallIsControlled");
        }

        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(setMangedConfigKeys, setMandatoryKeys)) {
            return null;
        }

        Iterator<String> mangedConfigKeysIterator = setMangedConfigKeys.iterator();
        while (mangedConfigKeysIterator.hasNext()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            String mangedConfigKey = mangedConfigKeysIterator.next();
            LogUtil.infoWithMethod("FirewallPolicyParser", "extractFirewallPolicyBundle", "parsing key : " + mangedConfigKey);
            switch(mangedConfigKey){
                case "doFirewallIsControlled":
                case "poFirewallIsControlled":
                    firewallPolicy.setEnabled(bundle.getBoolean(mangedConfigKey));
                    break;
                case "poFirewallConfigName":
                case "doFirewallConfigName":
                    firewallPolicy.setConfigurationName(bundle.getString(mangedConfigKey));
                    break;
                // Only the device-owner spelling of the proxy key exists. An unreadable or null
                // value leaves the proxy as NONE.
                case "doFirewallProxy":
                    String mode = bundle.getString(mangedConfigKey);
                    FirewallPolicy.PROXY_TYPE p = FirewallPolicy.PROXY_TYPE.NONE;
                    try {
                        p = FirewallPolicy.PROXY_TYPE.valueOf(mode);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        LogUtil.error("FirewallPolicyParser", "Unrecognized value");
                    }
                    firewallPolicy.setProxy(p);
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(mangedConfigKey);
                    break;
            }
        }
        return firewallPolicy;
    }

    //================================================================
    // common
    //================================================================


    public static void appendObjectSummary(Object obj, @NonNull StringBuilder builder) {
        String text;
        if (obj == null) {
            // A null object is written as the bare text "null", with no class name or brace.
            text = "null";
        } else {
            String className = obj.getClass().getSimpleName();
            // Anonymous classes have an empty simple name. The text after the last dot of the
            // binary name is used instead, e.g. "a.b.Foo$1" gives "Foo$1".
            if (className.length() <= 0) {
                className = obj.getClass().getName();
                final int lastDot = className.lastIndexOf('.');
                if (lastDot > 0) {
                    className = className.substring(lastDot + 1);
                }
            }

            // For a non-null object this writes the class name, '{' and the hex identity hash. No
            // closing brace is added.
            builder.append(className);

            builder.append('{');
            text = Integer.toHexString(System.identityHashCode(obj));
        }
        builder.append(text);
    }

    public static int computeItemRange(RecyclerView.State state, OrientationHelper helper, View child,
            View parent, RecyclerView.LayoutManager layout, boolean smooth) {
        // An empty layout, an empty adapter or a missing child or parent view gives 0, as in the
        // two methods below.
        if (layout.getChildCount() == 0 || state.getItemCount() == 0 || child == null || parent == null) {
            return 0;
        }
        if (!smooth) {
            // Non-smooth range is the inclusive count of visible positions. Example: positions 3
            // and 7 give 5.
            return Math.abs(layout.getPosition(child) - layout.getPosition(parent)) + 1;
        } else {
            final int laidOutArea = helper.getDecoratedEnd(parent) - helper.getDecoratedStart(child);
            // The smooth range is the pixel span from the child's start to the parent's end,
            // capped at the helper's total space.
            return Math.min(helper.getTotalSpace(), laidOutArea);
        }
    }

    public static int computeScrollOffset(RecyclerView.State state, OrientationHelper helper, View child,
            View parent, RecyclerView.LayoutManager layout, boolean smooth, boolean reverseLayout) {
        if (layout.getChildCount() == 0 || state.getItemCount() == 0 || child == null || parent == null) {
            return 0;
        }
        final int minPosition = Math.min(layout.getPosition(child), layout.getPosition(parent));
        final int maxPosition = Math.max(layout.getPosition(child), layout.getPosition(parent));
        final int itemsBefore = reverseLayout
                ? Math.max(0, state.getItemCount() - maxPosition - 1)
                : Math.max(0, minPosition);
        if (!smooth) {
            return itemsBefore;
        }
        final int laidOutArea = Math.abs(helper.getDecoratedEnd(parent) - helper.getDecoratedStart(child));
        final int laidOutRange = Math.abs(layout.getPosition(child) - layout.getPosition(parent)) + 1;
        final float avgSizePerRow = (float) laidOutArea / laidOutRange;

        // The smooth offset converts items into pixels using the average height of the visible
        // rows. Example: a 500px span over 5 rows gives 100px per row. 10 items before, with
        // padding start 0 and child start -30, give 10 * 100 + 30 = 1030.
        return Math.round(itemsBefore * avgSizePerRow + (helper.getStartAfterPadding() - helper.getDecoratedStart(child)));
    }

    public static int computeScrollExtent(RecyclerView.State state, OrientationHelper helper, View child,
            View parent, RecyclerView.LayoutManager layout, boolean smooth) {
        if (layout.getChildCount() == 0 || state.getItemCount() == 0 || child == null || parent == null) {
            return 0;
        }
        if (!smooth) {
            return state.getItemCount();
        }
        final int laidOutArea = helper.getDecoratedEnd(parent) - helper.getDecoratedStart(child);
        final int laidOutRange = (Math.abs(layout.getPosition(child) - layout.getPosition(parent)) + 1);
        // The smooth extent estimates total content size from the visible average. Example: 500px
        // over 5 rows with 100 items gives 100 * 100 = 10000.
        return (int) ((float) laidOutArea / laidOutRange * state.getItemCount());
    }

    public static void requireTrue(boolean value) {
        if (!value) {
            throw new IllegalArgumentException();
        }
    }

    public static int checkNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    public static List<byte[]> decodeBase64List(@NonNull String[] signatures) {

        List<byte[]> signaturesBytes = new ArrayList<>();
        for (String signature : signatures) {
            // One malformed entry throws and discards the whole list. Output order matches input
            // order.
            byte[] sBytes = Base64.decode(signature, Base64.DEFAULT);
            signaturesBytes.add(sBytes);
        }
        return signaturesBytes;
    }

    public static int getColumnIndexOrMinus(@NonNull Cursor cursor, @NonNull String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            return index;
        }

        // This falls back to the backquoted form of the name. It returns -1 when neither form is a
        // column.
        return cursor.getColumnIndex("`" + columnName + "`");
    }

    public static int getColumnIndexOrThrowQuoted(@NonNull Cursor cursor, @NonNull String columnName) {
        final int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            return index;
        }
        // This falls back to the backquoted name and throws IllegalArgumentException if that is
        // missing too.
        return cursor.getColumnIndexOrThrow("`" + columnName + "`");
    }

    public static <T> T requireNonNullWithMessage(T obj, Object message) {
        if (obj == null) {
            // A null message becomes the text "null".
            throw new NullPointerException(String.valueOf(message));
        }
        return obj;
    }

    //================================================================
    // Activities, text and files
    //================================================================

    public static ActionMode.Callback wrapCustomSelectionActionModeCallback(TextView textView, ActionMode.Callback callback) {
        // The callback is wrapped only on SDK 27 and below. It is not wrapped again if it already
        // is a b.f.k.d_2. A null callback passes through unchanged.
        if (Build.VERSION.SDK_INT <= 27 && !(callback instanceof b.f.k.d_2) && callback != null) {
            return new b.f.k.d_2(callback, textView);
        }
        return callback;
    }

    public static Intent getParentActivityIntent(Context context, ComponentName componentName)
            throws PackageManager.NameNotFoundException {
        String parentActivity = getParentActivityName(context, componentName);
        // Null means the activity declares no parent.
        if (parentActivity == null) {
            return null;
        }
        ComponentName target = new ComponentName(componentName.getPackageName(), parentActivity);
        // a parent that has no parent of its own is started as a main activity
        return getParentActivityName(context, target) == null
                ? Intent.makeMainActivity(target)
                : new Intent().setComponent(target);
    }

    public static String getParentActivityName(Context context, ComponentName componentName)
            throws PackageManager.NameNotFoundException {
        ActivityInfo activityInfo = context.getPackageManager()
                .getActivityInfo(componentName, Build.VERSION.SDK_INT >= 29 ? 269222528 : 787072);
        String parentActivityName = activityInfo.parentActivityName;
        // The manifest attribute takes precedence over the support meta-data entry.
        if (parentActivityName != null) {
            return parentActivityName;
        }
        Bundle metaData = activityInfo.metaData;
        if (metaData == null) {
            return null;
        }
        String parentActivity = metaData.getString("android.support.PARENT_ACTIVITY");
        if (parentActivity == null) {
            return null;
        }
        // a leading dot means the name is relative to the package
        return parentActivity.charAt(0) == '.' ? context.getPackageName() + parentActivity : parentActivity;
    }

    /**
     * Returns null when there is no cache directory or all 100 names fail.
     */
    public static File getTempFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        String prefix = Outlines.newBuilder(".font").append(android.os.Process.myPid()).append("-")
                .append(android.os.Process.myTid()).append("-").toString();
        // createNewFile creates the file only if the name is free. Names already taken are
        // skipped, and the search gives up after 100 tries. The pid and tid in the prefix keep
        // concurrent callers on different names.
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
                // try the next name
            }
        }
        return null;
    }

    public static ByteBuffer mmap(Context context, CancellationSignal signal, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r", signal)) {
            if (descriptor == null) {
                return null;
            }
            try (FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
                FileChannel channel = stream.getChannel();
                long size = channel.size();
                // The returned mapping stays valid after the channel and descriptor are closed by
                // the try blocks. Null means the provider gave no descriptor or an IOException
                // occurred. A cancellation through the signal is not caught here.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    //================================================================
    // WorkManager type conversions
    //================================================================

    public static int stateToInt(WorkInfo.State state) {
        // This maps by the enum's ordinal, so it depends on the declaration order of
        // WorkInfo.State. intToState must stay its exact inverse, e.g. RUNNING <-> 1. Stored
        // integers decode wrongly if either side changes alone.
        switch (state.ordinal()) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                throw new IllegalArgumentException("Could not convert " + state + " to int");
        }
    }

    public static WorkInfo.State intToState(int value) {
        switch (value) {
            case 0:
                return WorkInfo.State.ENQUEUED;
            case 1:
                return WorkInfo.State.RUNNING;
            case 2:
                return WorkInfo.State.SUCCEEDED;
            case 3:
                return WorkInfo.State.FAILED;
            case 4:
                return WorkInfo.State.BLOCKED;
            case 5:
                return WorkInfo.State.CANCELLED;
            default:
                throw new IllegalArgumentException("Could not convert " + value + " to State");
        }
    }

    public static BackoffPolicy intToBackoffPolicy(int value) {
        switch (value) {
            case 0:
                return BackoffPolicy.EXPONENTIAL;
            case 1:
                return BackoffPolicy.LINEAR;
            default:
                throw new IllegalArgumentException("Could not convert " + value + " to BackoffPolicy");
        }
    }

    public static NetworkType intToNetworkType(int value) {
        switch (value) {
            case 0:
                return NetworkType.NOT_REQUIRED;
            case 1:
                return NetworkType.CONNECTED;
            case 2:
                return NetworkType.UNMETERED;
            case 3:
                return NetworkType.NOT_ROAMING;
            case 4:
                return NetworkType.METERED;
            default:
                // Value 5 is accepted only on SDK 30 and above. On older releases it fails like
                // any unknown value.
                if (Build.VERSION.SDK_INT < 30 || value != 5) {
                    throw new IllegalArgumentException("Could not convert " + value + " to NetworkType");
                }
                return NetworkType.TEMPORARILY_UNMETERED;
        }
    }

    public static OutOfQuotaPolicy intToOutOfQuotaPolicy(int value) {
        switch (value) {
            case 0:
                return OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST;
            case 1:
                return OutOfQuotaPolicy.DROP_WORK_REQUEST;
            default:
                throw new IllegalArgumentException("Could not convert " + value + " to OutOfQuotaPolicy");
        }
    }

    //================================================================
    // KPU service
    //================================================================

    public static void startAppInstallListener(KPUConstants.POLICY_TYPE policyType, String[] packageName) {
        LogUtil.info("KPUUtils",
                Outlines.newBuilder("@handleAppInstallListener: packages = ").append(Arrays.toString(packageName)).toString());
        try {
            Intent service = new Intent(DeviceInfo.getContext(), KPUAppListenerService.class);
            service.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_POLICY_TYPE", policyType);
            service.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PACKAGE_NAME", packageName);
            service.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
            DeviceInfo.getContext().startService(service);
        } catch (Throwable e) {
            Outlines.logException(e, Outlines.newBuilder("@handleAppInstallListener - exception : "), "KPUUtils");
        }
    }

    public static void handleEvent(KPUEvent kpuEvent) {
        try {
            Intent kpuSvcIntent = new Intent(DeviceInfo.getContext(), KPUService.class);
            kpuSvcIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT", kpuEvent);

            // Outside the foreground the service is started as a foreground service. Android
            // refuses plain startService from a background app on recent releases.
            if (UiManager.getInstance().isInForeground()) {
                kpuSvcIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                DeviceInfo.getContext().startService(kpuSvcIntent);
            } else {
                kpuSvcIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_FOREGROUND_SERVICE");
                DeviceInfo.getContext().startForegroundService(kpuSvcIntent);
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            LogUtil.info("KPUUtils", Outlines.newBuilder("@handleEvent - exception : ").append(msg).toString());
            e.printStackTrace();
        }
    }

    public static void handleEventWithPayload(KPUEvent kpuEvent, Parcelable payload) {
        try {
            Intent kpuSvcIntent = new Intent(DeviceInfo.getContext(), KPUService.class);
            kpuSvcIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT", kpuEvent);
            kpuSvcIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PAYLOAD", payload);
            if (UiManager.getInstance().isInForeground()) {
                kpuSvcIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                DeviceInfo.getContext().startService(kpuSvcIntent);
            } else {
                kpuSvcIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_FOREGROUND_SERVICE");
                DeviceInfo.getContext().startForegroundService(kpuSvcIntent);
            }
        } catch (Throwable e) {
            Outlines.logException(e, Outlines.newBuilder("@handleEvent - exception : "), "KPUUtils");
        }
    }

    /**
     * The answer starts as true, so an exception while checking reports that activation is still
     * needed.
     */
    public static boolean needsLicenseActivation(KPUConstants.LICENSE_TYPE type, String packageName) {
        boolean needsActivation = true;
        LogUtil.info("KPUUtils", "@requireLicenseActivation, license type : " + type);
        String permission;
        // Only STANDARD maps to the app-management permission. Every other license type checks the
        // advanced-security permission.
        if (type == KPUConstants.LICENSE_TYPE.STANDARD) {
            permission = "com.samsung.android.knox.permission.KNOX_APP_MGMT";
        } else {
            permission = "com.samsung.android.knox.permission.KNOX_ADVANCED_SECURITY";
        }
        try {
            if (!ProfileParserUtils.isPermissionGranted(permission, packageName)) {
                // Without the permission, activation is needed only when the service is also
                // unavailable for the package.
                needsActivation = !ProfileParserUtils.isServiceAvailable(packageName, permission);
            } else {
                needsActivation = false;
            }
        } catch (Throwable e) {
            Outlines.logException(e, Outlines.newBuilder("@requireLicenseActivation - exception : "), "KPUUtils");
        }
        return needsActivation;
    }
}
