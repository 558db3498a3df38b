// Stand-in for the device SDK's UsbDeviceConfig: a USB vendor and product id pair.
package com.samsung.android.knox.application;

public class UsbDeviceConfig {
    public int vendorId;
    public int productId;

    @Override
    public boolean equals(Object o) {
        return o instanceof UsbDeviceConfig && vendorId == ((UsbDeviceConfig) o).vendorId
                && productId == ((UsbDeviceConfig) o).productId;
    }

    @Override
    public int hashCode() {
        return 31 * vendorId + productId;
    }
}
