/*
 * Maps network-mode result codes to the names that NetworkModePolicyApplier puts in brackets in
 * its failure messages.
 */
package app.policy.networkmode;

import app.kpu.policy.MdmUtils;

import java.util.HashMap;
import java.util.Map;

public class NetworkModeErrors extends MdmUtils {
    public static final Map<Integer, String> errorMessages;

    static {
        errorMessages = new HashMap<>();
        errorMessages.put(0, "ERROR_NONE");
        errorMessages.put(-1, "ERROR_FAIL");
        // put replaces the entry written on the line above, so code -1 resolves to
        // ERROR_INVALID_INPUT.
        errorMessages.put(-1, "ERROR_INVALID_INPUT");
        errorMessages.put(-2, "ERROR_UNKNOWN");
        errorMessages.put(-3, "ERROR_NOT_SUPPORTED");
    }
}
