/*
 * Resolves a server address by posting a signed JSON request to a given URL and reading the
 * endpoint from the JSON reply; it also downloads files into a temp directory. resolveEndpoint
 * gets the body from buildGslbBody and sends it with postRequest, which reads the reply through
 * readStream. buildGslbBody signs its data object with SignatureHelper. A SHA-256 digest over the
 * format id, device id, the text GSLB and a timestamp supplies the key and IV, which encrypt a
 * SHA-256 digest of the data text. downloadFile stands apart and fetches a URL with GET into a
 * file.
 */
package net.beldelix;

import android.os.SemSystemProperties;
import android.util.Base64;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppLog;
import app.profile.parser.ProfileParserUtils;

/**
 * Holds only static methods and no fields; its one shared lock is the class object, taken around
 * postRequest in resolveEndpoint.
 */
public class NetUtils {
    public static String resolveEndpoint(String gslbUrl) {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            String body = NetUtils.buildGslbBody();
            String response;
            // Calls that go through resolveEndpoint post one at a time on the class lock;
            // postRequest itself takes no lock.
            synchronized (NetUtils.class) {
                response = NetUtils.postRequest(gslbUrl, headers, body);
            }
            AppLog.debug("NetUtils", "server response: " + response);
            // Index 1 selects the second element of the endpoint array; a shorter array throws
            // JSONException and leads to null.
            JSONObject jEndpt = new JSONObject(response).getJSONArray("endpoint").getJSONObject(1);
            String srvURL;
            String location;
            String[] urlParts = jEndpt.getString("url").split("/", 2);
            if (urlParts.length > 1) location = urlParts[0] + ":" + jEndpt.getString("port") + "/" + urlParts[1];
            else location = urlParts[0] + ":" + jEndpt.getString("port");
            srvURL = jEndpt.getString("protocol") + "://" + location;
            return srvURL;
        } catch (JSONException e) {
            AppLog.error("NetUtils", "JSON Error: " + e.toString());
            e.printStackTrace();
        } catch (RuntimeException e) {
            AppLog.debug("NetUtils", "Error when uploading: SrvResponse.SRUnauthorized");
            AppLog.debug("NetUtils", "Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the JSON text with a data object and a signature; each failed signing step leaves
     * signature null, and org.json's put with a null value removes the key, so the body then
     * carries only data.
     */
    public static String buildGslbBody() {
        JSONObject jUrl = new JSONObject();
        JSONObject jData = new JSONObject();

        // Build the data object
        try {
            SecureRandom random = new SecureRandom();
            // A fresh random 64-bit value as hex, so every call sends a different deviceid of up
            // to 16 digits, since toHexString drops leading zeros.
            String deviceId = Long.toHexString(random.nextLong());
            jData.put("deviceid", deviceId);
            // Prefers the persist property, falls back to the ro property, then to an empty
            // string.
            String countryIso = SemSystemProperties.get("persist.omc.countryiso_code", SemSystemProperties.get("ro.csc.countryiso_code", ""));
            jData.put("country_iso", countryIso);
            jUrl.put("data", jData);
            SignatureHelper sHelper = new SignatureHelper();
            // The signed text is the data object's JSON exactly as it is serialized inside the
            // body.
            String data = jData.toString();
            String signature = null;
            // Signature: first 5 chars of enc1Data, format id, masked timestamp, rest of enc1Data
            signing:
            if (data != null) {
                // For GSLB this is 3, so both the -1 check here and the <= 3 check below pass.
                byte dataFormatId = sHelper.getDataFormatId("GSLB");
                AppLog.debug(SignatureHelper.logTag, "dataformatid.");
                if (dataFormatId == -1) {
                    AppLog.debug(SignatureHelper.logTag, "getSignatureData : dataFormatId is null");
                    break signing;
                }
                String signDeviceId;
                try {
                    // The device id is read back from the serialized data; a parse failure sets it
                    // to null and ends signing.
                    signDeviceId = new JSONObject(data).getString("deviceid");
                } catch (Exception e) {
                    AppLog.error(SignatureHelper.logTag, "getDeviceID exception: " + e.getMessage());
                    signDeviceId = null;
                }
                AppLog.debug(SignatureHelper.logTag, "deviceId.");
                if (signDeviceId == null) {
                    AppLog.debug(SignatureHelper.logTag, "getSignatureData : deviceId is null");
                    break signing;
                }
                // The same timestamp goes into the hash and, masked by XOR, into the signature, so
                // XOR with the same constant recovers it.
                long timeStamp = System.currentTimeMillis();
                byte[] f2Value = null;
                if (dataFormatId <= 3 && timeStamp >= 0L) {
                    // No additional data is passed, so the digest covers the format id, the device
                    // id bytes, the four bytes of GSLB and the 8-byte timestamp; the result is 32
                    // bytes.
                    f2Value = sHelper.hashData(dataFormatId, signDeviceId.getBytes(), "GSLB".getBytes(), null, timeStamp);
                }
                if (f2Value == null) {
                    AppLog.debug(SignatureHelper.logTag, "getSignatureData : F2Value is null");
                    break signing;
                }
                byte cipherSuiteId = -1;
                if (sHelper.getDataFormatId("GSLB") == -1) {
                    AppLog.debug(SignatureHelper.logTag, "getCiphersuite : dataFormatId is null");
                } else {
                    // Picks suite 0 or 1 from the parity of the hash code plus a constant; Java's
                    // % gives -1 for a negative odd sum, which the sign flip turns into 1, e.g. a
                    // sum of -7 gives -1, then 1, which is AES/ECB.
                    cipherSuiteId = (byte) ((signDeviceId.hashCode() + 2197346) % 2);
                    if (cipherSuiteId < 0) {
                        cipherSuiteId *= -1;
                    }
                }
                // Only ids 0 and 1 have transforms in the map, so any other id ends signing.
                if (cipherSuiteId < 0 || cipherSuiteId >= 2) {
                    break signing;
                }
                String transform = SignatureHelper.cipherTransforms.get(cipherSuiteId);
                byte[] dataHash;
                try {
                    // dataHash is the 32-byte SHA-256 of the data text in the platform default
                    // charset.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.update(data.getBytes());
                    dataHash = digest.digest();
                } catch (NoSuchAlgorithmException e) {
                    AppLog.error(SignatureHelper.logTag, "getSignatureData exception: " + e.getMessage());
                    break signing;
                }
                String enc1Data = null;
                if (SignatureHelper.cipherTransforms.containsValue(transform)) {
                    if (dataHash != null) {
                        SecretKeySpec keySpec;
                        IvParameterSpec ivSpec;
                        if (transform.startsWith("AES")) {
                            // The AES key is f2Value bytes 5 to 20 and the IV bytes 0 to 15, so
                            // the two overlap; both ranges fit in the 32-byte digest.
                            keySpec = new SecretKeySpec(ByteBuffer.allocate(16).put(f2Value, 5, 16).array(), "AES");
                            ivSpec = new IvParameterSpec(ByteBuffer.allocate(16).put(f2Value, 0, 16).array());
                        } else {
                            // This branch takes 24 key bytes and an 8-byte IV, sizes that DESede
                            // uses.
                            keySpec = new SecretKeySpec(ByteBuffer.allocate(24).put(f2Value, 0, 24).array(), "DESede");
                            ivSpec = new IvParameterSpec(ByteBuffer.allocate(8).put(f2Value, 0, 8).array());
                        }
                        try {
                            Cipher cipher = Cipher.getInstance(transform);
                            // Only the CBC transform takes the IV; ECB is initialised with the key
                            // alone.
                            if (transform.contains("CBC")) {
                                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                            } else {
                                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                            }
                            // With PKCS5 padding the 32-byte hash encrypts to 48 bytes, which
                            // Base64 without line breaks turns into 64 characters.
                            enc1Data = new String(Base64.encode(cipher.doFinal(dataHash), Base64.NO_WRAP));
                        } catch (Exception e) {
                            AppLog.error(SignatureHelper.logTag, "getEnc1Data exception: " + e.getMessage());
                            enc1Data = null;
                        }
                    } else {
                        AppLog.debug(SignatureHelper.logTag, "getEnc1Data : data or F2Value is null");
                    }
                }
                if (enc1Data == null) {
                    AppLog.debug(SignatureHelper.logTag, "getSignatureData : enc1Data is null");
                    break signing;
                }
                // With 64 characters of enc1Data this check passes; the format id prints as two
                // digits (03 for GSLB), and the hex timestamp has no fixed width because leading
                // zeros are dropped.
                if (enc1Data.length() >= 24) {
                    signature = String.format(Locale.US, "%s%02d%s%s", enc1Data.substring(0, 5), dataFormatId,
                            Long.toHexString(timeStamp ^ 0xfbef10298f2d223aL), enc1Data.substring(5));
                }
            }
            jUrl.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logs the whole body, signature included, at info level.
        AppLog.info("NetUtils", "JSON to GSLB: " + jUrl.toString());
        return jUrl.toString();
    }

    /**
     * Posts body as UTF-8 over HTTPS with the given headers and returns the response body, or null
     * after any IOException, a non-200 status included. The cast means a plain http URL throws
     * ClassCastException, which is not caught here but is caught as a RuntimeException in
     * resolveEndpoint.
     */
    public static String postRequest(String srvURL, Map<String, String> headers, String body) {
        HttpsURLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        BufferedWriter writer = null;
        String response = null;
        try {
            URL url = new URL(srvURL);
            conn = (HttpsURLConnection) url.openConnection();
            // The read timeout is 10 s and the connect timeout 15 s.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            AppLog.info("NetUtils", "url: " + srvURL);
            //Set the headers
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                AppLog.info("NetUtils", "header: " + entry.getKey() + " " + entry.getValue());
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            AppLog.info("NetUtils", "body: " + body);
            // Getting the output stream opens the connection and sends the headers, so every
            // header must already be set; closing the writer also closes os.
            os = conn.getOutputStream();
            writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(body);
            writer.flush();
            writer.close();
            os.close();

            // The connection is already open by now, so connect adds nothing; getResponseCode
            // waits for the reply.
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Any status other than 200 goes to the catch below, so error bodies are never read
            // and the result stays null.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }
            // Retrieve the response body as an InputStream.
            is = conn.getInputStream();
            if (is != null) {
                response = readStream(is);
            }
        } catch (IOException e) {
            AppLog.error("NetUtils", "Error: " + e.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;

    }

    /**
     * Joins all lines with their line breaks removed, so a multi-line reply becomes one line.
     * Decodes in the platform default charset, returns what was read so far on a read error, and
     * closes is through the reader.
     */
    public static String readStream(InputStream is) {
        StringBuffer buffer = new StringBuffer();
        String line = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null)
                buffer.append(line);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer.toString();
    }

    /**
     * Fetches a URL with GET into the temp directory under fileName and returns the file's path.
     * Any URL that is not http, https included, takes the HttpsURLConnection branch, so a URL of
     * any other scheme fails on the cast. A non-200 status throws IOException to the caller, while
     * errors during the copy are logged and give null.
     */
    public static String downloadFile(String myUrl, String fileName) throws IOException {
        HttpURLConnection conn = null;
        HttpsURLConnection s_conn = null;
        InputStream inputStream = null;
        String filePath = null;
        boolean isHttp = URLUtil.isHttpUrl(myUrl);

        if (isHttp) {
            // Only the string passed to URL is trimmed; the scheme check above sees the untrimmed
            // text.
            URL url = new URL(myUrl.trim());
            conn = (HttpURLConnection) url.openConnection();
        } else {
            URL url = new URL(myUrl.trim());
            s_conn = (HttpsURLConnection) url.openConnection();
        }
        if (isHttp) {
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // Starts the query
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode != conn.HTTP_OK) {
                conn.disconnect();
                throw new IOException("HTTP error code: " + responseCode);
            }
            // Retrieve the response body as an InputStream.
            try {
                inputStream = conn.getInputStream();

                // The path is plain concatenation, so the temp directory path must end with a
                // separator for the file to land inside it.
                File file = new File(ProfileParserUtils.getTempDirPath() + fileName);
                // Creating the file first lets the permissions be set before any data arrives:
                // readable by all, writable by the owner only. Because the file now exists,
                // REPLACE_EXISTING is needed, or Files.copy would throw
                // FileAlreadyExistsException.
                file.createNewFile();
                file.setReadable(true, false);
                file.setWritable(true, true);
                Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                conn.disconnect();
                // filePath is set only after the copy completes, so any failure leaves the return
                // value null.
                filePath = file.getPath();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                AppLog.error("NetUtils", "Download URL failed : MalformedURLException ==" + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                AppLog.error("NetUtils", "Download URL failed : IOException ==" + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error("NetUtils", "Download URL failed : Exception ==" + e.getMessage());
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } else {
            // Mirrors the http branch with the same timeouts, status check and file handling.
            s_conn.setReadTimeout(10000 /* milliseconds */);
            s_conn.setConnectTimeout(15000 /* milliseconds */);
            s_conn.setRequestMethod("GET");
            s_conn.setDoInput(true);

            // Starts the query
            s_conn.connect();

            int responseCode = s_conn.getResponseCode();
            if (responseCode != s_conn.HTTP_OK) {
                s_conn.disconnect();
                throw new IOException("HTTP error code: " + responseCode);
            }
            // Retrieve the response body as an InputStream.
            try {
                inputStream = s_conn.getInputStream();

                File file = new File(ProfileParserUtils.getTempDirPath() + fileName);
                file.createNewFile();
                file.setReadable(true, false);
                file.setWritable(true, true);
                Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                s_conn.disconnect();
                filePath = file.getPath();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                AppLog.error("NetUtils", "Download URL failed : MalformedURLException ==" + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                AppLog.error("NetUtils", "Download URL failed : IOException ==" + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error("NetUtils", "Download URL failed : Exception ==" + e.getMessage());
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        // Null here means the copy step failed.
        return filePath;
    }
}
