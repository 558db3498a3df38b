// Stand-in for the device SDK's DeX manager: DeX settings, lists and shortcuts kept in memory
// (shortcuts in the lists "Shortcuts" and "URLShortcuts", wallpapers by which under "setWallpaper:<which>").
package com.samsung.android.knox.dex;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;

import com.samsung.android.knox.DeviceState;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class DexManager {
    public final DeviceState state = new DeviceState();

    public int addPackageToDisableList(String packageName) {
        state.add("DisableList", packageName);
        return 0;
    }

    public int removePackageFromDisableList(String packageName) {
        state.remove("DisableList", packageName);
        return 0;
    }

    public List<String> getPackagesFromDisableList() {
        return state.copy("DisableList");
    }

    public int setForegroundModePackageList(int type, List<String> packageNames) {
        return state.putCode("setForegroundModePackageList", new ArrayList<>(packageNames));
    }

    public List<String> getForegroundModePackageList() {
        return new ArrayList<>(state.get("setForegroundModePackageList", new ArrayList<String>()));
    }

    /**
     * The position is ignored and only the component is kept, whereas the real call places a
     * shortcut at x, y on the DeX home screen.
     */
    public int addShortcut(int x, int y, ComponentName component) {
        state.add("Shortcuts", component);
        return 0;
    }

    public int removeShortcut(ComponentName component) {
        state.remove("Shortcuts", component);
        return 0;
    }

    public int addURLShortcut(int x, int y, String title, String url, ComponentName component) {
        state.add("URLShortcuts", url);
        return 0;
    }

    public int removeURLShortcut(String url, ComponentName component) {
        state.remove("URLShortcuts", url);
        return 0;
    }

    public int allowAutoOpenLastApp(int allow) {
        return state.putCode("allowAutoOpenLastApp", allow);
    }

    public boolean allowScreenTimeoutChange(boolean allow) {
        return state.put("allowScreenTimeoutChange", allow);
    }

    public boolean enforceEthernetOnly(boolean enforce) {
        return state.put("enforceEthernetOnly", enforce);
    }

    public boolean enforceVirtualMacAddress(boolean enforce) {
        return state.put("enforceVirtualMacAddress", enforce);
    }

    public boolean setDexDisabled(boolean disabled) {
        return state.put("setDexDisabled", disabled);
    }

    public int setHDMIAutoEnterState(int autoState) {
        return state.putCode("setHDMIAutoEnterState", autoState);
    }

    public int setHomeAlignment(int alignment) {
        return state.putCode("setHomeAlignment", alignment);
    }

    public int setScreenTimeout(int timeout) {
        return state.putCode("setScreenTimeout", timeout);
    }

    public int setLoadingLogo(ParcelFileDescriptor logo) {
        return state.putCode("setLoadingLogo", logo);
    }

    public int clearLoadingLogo() {
        return state.putCode("setLoadingLogo", null);
    }

    /**
     * This only marks the wallpaper slot as set and ignores the stream, crop hint and backup flag,
     * whereas the real call applies the image as the DeX wallpaper.
     */
    public int setWallpaper(Context context, FileInputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
        return state.putCode("setWallpaper:" + which, true);
    }

    public int setShowIMEWithHardKeyboard(int show) {
        return state.putCode("setShowIMEWithHardKeyboard", show);
    }
}
