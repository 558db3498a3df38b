// Stand-in for the device's SemPersonaManager (the "persona" system service, absent on stock
// Android, so getSystemService("persona") gives null). Container state is kept in public fields.
package com.samsung.android.knox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SemPersonaManager {
    public static final Set<Integer> secureFolderIds = new HashSet<>();
    public static final Set<Integer> dualDarEncryptedUserIds = new HashSet<>();

    public int currentContainerType;
    public final List<Integer> knoxIds = new ArrayList<>();

    public int getCurrentContainerType() {
        return currentContainerType;
    }

    public List<Integer> getKnoxIds(boolean includeHidden) {
        return new ArrayList<>(knoxIds);
    }

    public static boolean isSecureFolderId(int userId) {
        return secureFolderIds.contains(userId);
    }

    public static boolean isDarDualEncryptionEnabled(int userId) {
        return dualDarEncryptedUserIds.contains(userId);
    }
}
