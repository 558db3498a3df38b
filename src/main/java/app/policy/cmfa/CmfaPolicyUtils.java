/*
 * Wraps the CMFA manager taken from the inherited device manager. A path names a JSON asset that
 * is read and passed to enable, and the word NONE calls disable instead. Results are integer
 * codes, and resultMessages maps them to names for reporting.
 */
package app.policy.cmfa;

import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.cmfa.CmfaManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CmfaPolicyUtils extends MdmUtils {

    public static final Map<Integer, String> resultMessages = new HashMap<>();
    /**
     * Initialized from the deviceManager inherited from MdmUtils each time an instance is built.
     */
    public CmfaManager cmfaManager = deviceManager.getCmfaManager();

    static {
        resultMessages.put(0, "RESULT_CODE_SUCCESS");
        resultMessages.put(1, "RESULT_CODE_FAIL_SERVICE_UNAVAILABLE");
        resultMessages.put(2, "RESULT_CODE_FAIL_WRONG_ARGUMENT");
        resultMessages.put(3, "RESULT_CODE_FAIL_PERMISSION_ERROR");
    }

    public CmfaPolicyUtils(KPUConstants.POLICY_TARGET_MODE targetMode) {
    }

    /**
     * Returns 2 for a null path and the manager's result for NONE or a non-empty asset. It returns
     * 1 when the asset reads zero bytes or any exception is thrown, because result starts at 1 and
     * the catch only prints the trace.
     */
    public int setCmfaProfile(String jsonPath) {
        LogHelper.logDetail("@setCMFAProfile", jsonPath, "CMFAPolicyMDMUtils");

        if (jsonPath == null) {
            return 2;
        } else {
            int result = 1;
            try {
                String json;

                if (!jsonPath.equals("NONE")) {
                    InputStream input = DeviceInfo.getContext().getAssets().open(jsonPath);

                    // The buffer is sized from available() and filled by a single read call.
                    int size = input.available();
                    byte[] buffer = new byte[size];
                    int bytesRead = input.read(buffer);
                    if (bytesRead > 0) {
                        json = new String(buffer, StandardCharsets.UTF_8);
                    } else {
                        json = null;
                    }
                    input.close();

                    // An empty read skips enable entirely, leaving result at 1.
                    if (bytesRead > 0) {
                        result = cmfaManager.enable(json);
                    }
                } else {
                    result = cmfaManager.disable();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
