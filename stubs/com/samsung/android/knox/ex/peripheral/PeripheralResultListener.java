// Stand-in for the device SDK's PeripheralResultListener: the result callback of PeripheralManager.start.
package com.samsung.android.knox.ex.peripheral;

import android.os.Bundle;

public interface PeripheralResultListener {
    void onFail(int errorCode, String message);

    void onSuccess(Bundle result);
}
