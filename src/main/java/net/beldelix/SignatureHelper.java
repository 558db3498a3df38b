/*
 * Supplies what NetUtils needs to sign requests: the two cipher transforms keyed by suite id, a
 * mapping from content type to a format id, and a SHA-256 digest over the fields that yield the
 * cipher key and IV.
 */
package net.beldelix;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.common.AppLog;

public class SignatureHelper {
    /**
     * Not final; NetUtils also logs all its signing steps under this tag.
     */
    public static String logTag = "d";
    public static final Map<Byte, String> cipherTransforms;

    static {
        Map<Byte, String> aMap = new HashMap<Byte, String>();
        aMap.put((byte) 0, "AES/CBC/PKCS5Padding");
        aMap.put((byte) 1, "AES/ECB/PKCS5Padding");
        // Made unmodifiable, so 0 and 1 stay the only suite ids; NetUtils looks up transforms here
        // and checks that a transform is among the values.
        cipherTransforms = Collections.unmodifiableMap(aMap);
    }


    /**
     * ELM gives 1; KNOX, GSLB and SEGD-API give 3; any other text gives -1, and a null argument
     * throws NullPointerException.
     */
    public final byte getDataFormatId(String content) {
        if(content.equals("ELM"))
            return 1;
        if(content.equals("KNOX") || content.equals("GSLB") || content.equals("SEGD-API"))
            return 3;
        return -1;
    }

    public final byte[] hashData(byte dataFormatId, byte[] stringTobeHashed, byte[] dataType, byte[] additionalData, long timeStamp) {
        if (stringTobeHashed == null || dataType == null) {
            return null;
        }
        // The capacity is exact, so array() returns only the filled bytes, e.g. a 16-character
        // device id with GSLB gives 1+16+4+8 = 29 bytes.
        int capacity = 1 + stringTobeHashed.length + dataType.length + 8;
        if (additionalData != null) {
            capacity += additionalData.length;
        }
        ByteBuffer inputBuffer = ByteBuffer.allocate(capacity);
        inputBuffer.put(dataFormatId);
        inputBuffer.put(stringTobeHashed);
        inputBuffer.put(dataType);
        if (additionalData != null) {
            inputBuffer.put(additionalData);
        }
        // putLong writes the timestamp big-endian, the buffer's default order.
        inputBuffer.putLong(timeStamp);
        byte[] md5 = null;
        String algorithm = "SHA-256";
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(inputBuffer.array());
            // The result is a 32-byte SHA-256 digest, or null if the algorithm is unavailable.
            md5 = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            AppLog.error(logTag, "md5bytes exception: " + e.getMessage());
        }
        return md5;
    }
}
