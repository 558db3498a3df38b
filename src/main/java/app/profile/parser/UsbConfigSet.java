/*
 * A HashSet seeded with one USB device config, which it also keeps in usbConfig for direct access.
 */
package app.profile.parser;

import com.samsung.android.knox.application.UsbDeviceConfig;

import java.util.HashSet;

public class UsbConfigSet extends HashSet<UsbDeviceConfig> {

    public final UsbDeviceConfig usbConfig;

    public UsbConfigSet(UsbDeviceConfig usbDeviceConfig) {
        usbConfig = usbDeviceConfig;
        add(usbDeviceConfig);
    }
}
