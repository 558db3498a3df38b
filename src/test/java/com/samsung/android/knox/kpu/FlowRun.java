package com.samsung.android.knox.kpu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.UserManager;

import app.common.DeviceInfo;
import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.agent.flow.KPUService;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support: the flow as the app runs it. The app starts KPUService for each flow event; Robolectric only records
 * those starts, so run() hands each to the service as Android would and lets the service's worker thread and the
 * main thread finish before the next one.
 */
public final class FlowRun {
    public static final String EMM = "com.example.emm";
    private static final String KNOX = "com.samsung.android.knox.permission.";
    private static String[] knoxPermissions;

    public final KPUService service = Robolectric.buildService(KPUService.class).create().get();
    public final List<KPUEvent> events = new ArrayList<>();

    /**
     * The device as the EMM provisioned it (the EMM as device owner, a work profile, or neither), with no licence
     * activated: the Knox permissions come only with one, so the app holds none of them.
     */
    public static void device(KPUConstants.OWNER_MODE mode) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        knoxPermissions = Arrays.stream(info.requestedPermissions).filter(p -> p.startsWith(KNOX)).toArray(String[]::new);
        info.requestedPermissions = Arrays.stream(info.requestedPermissions).filter(p -> !p.startsWith(KNOX)).toArray(String[]::new);
        if (mode == KPUConstants.OWNER_MODE.DO) {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(EMM, EMM + ".Admin"));
        }
        shadowOf(app.getSystemService(UserManager.class)).setManagedProfile(mode == KPUConstants.OWNER_MODE.PO);
        DeviceInfo.getInstance().init(app);
    }

    /** The state behind the EMM's licence step (for tests that begin there): the EMM holds the Knox permissions. */
    public static void emmLicensed() {
        PackageInfo emm = new PackageInfo();
        emm.packageName = EMM;
        emm.requestedPermissions = knoxPermissions;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(emm);
    }

    /** Delivers the started services until none is left or the next event is stopAt (taken, not delivered). */
    public FlowRun run(KPUEvent stopAt) {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowLooper.idleMainLooper(); ; ShadowLooper.idleMainLooper()) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return this;
            }
            KPUEvent event = (KPUEvent) next.getSerializableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT");
            if (event == stopAt && event != null) {
                return this;
            }
            if (KPUService.class.getName().equals(next.getComponent().getClassName())) {
                if (event != null) {
                    events.add(event);
                }
                service.onStartCommand(next, 0, 1);
                shadowOf(service.workerThread.workerThread.getLooper()).idle();
            }
        }
    }

    /** Raises the event as the app's own code does, then runs. */
    public FlowRun send(KPUEvent event, KPUEvent stopAt) {
        PolicyUtils.handleEvent(event);
        return run(stopAt);
    }

    /** The KAI app's report provider (the receiving side of the KAI report): it keeps what the app inserted last. */
    public static class KaiProvider extends ContentProvider {
        public static ContentValues inserted;

        public static void install() {
            inserted = null;
            Robolectric.buildContentProvider(KaiProvider.class)
                    .create("com.samsung.android.knox.dai.framework.providers.DaiContentProvider");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return uri;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
