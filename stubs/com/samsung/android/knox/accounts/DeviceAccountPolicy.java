// Stand-in for the device SDK's DeviceAccountPolicy: account addition block lists per account type, in memory.
package com.samsung.android.knox.accounts;

import com.samsung.android.knox.DeviceState;

import java.util.List;

public class DeviceAccountPolicy {
    public final DeviceState state = new DeviceState();

    public boolean addAccountsToAdditionBlackList(String accountType, List<String> accounts) {
        return state.addAll("AdditionBlackList:" + accountType, accounts);
    }

    public boolean clearAccountsFromAdditionList(String accountType) {
        return state.clear("AdditionBlackList:" + accountType);
    }
}
