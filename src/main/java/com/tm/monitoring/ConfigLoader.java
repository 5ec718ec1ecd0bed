/*
 * Builds the client configuration from a packed config asset, then overlays a cached remote
 * config, and can later fetch, cache and apply a newer remote config. Every source goes through
 * parseConfig. It Base64-decodes the bytes and reads a 4-byte big-endian header whose low 16 bits
 * hold a format version and whose high bits hold flags. It then unpacks the payload by version,
 * gunzips it if flagged and parses it as JSON. The embedded config must load completely or loading
 * fails, while remote config errors are only reported.
 */
package com.tm.monitoring;

import android.content.Context;
import android.util.Base64;

import com.tm.util.DataCodec;
import com.tm.util.FileStore;
import com.tm.util.Logger;
import com.ixvoza.netperform.NetPerformException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Provides the RO Core client config.
 */
public class ConfigLoader {

    /**
     * Set by loadEmbeddedConfig from the embedded config alone and stays 0 until that call
     * succeeds.
     */
    private static long configId;

    /**
     * Loads all configuration keys. Local settings from an embedded json file will be used first, and then values
     * will be overwritten with remote settings from previous sessions if applicable.
     * This method ensures that all config keys will be correctly loaded and initialized.
     *
     * @param context Context, must not be null
     * @return RO client configuration
     * @throws Exception If the embedded config file cannot be read or not all of its keys could be loaded.
     */
    public static CoreConfig loadEmbeddedConfig(Context context, String configName) throws Exception {
        final CoreConfig result = new CoreConfig();

        final JSONObject embeddedConfigJson = loadAssetConfig(context, configName);
        boolean successfullyApplied = false;
        // A missing header.version reads as 0, so such configs are accepted for any OS; from
        // version 2 on, header.os must equal "android" ignoring case and surrounding spaces.
        boolean isCorrectOS = embeddedConfigJson != null && (embeddedConfigJson.optInt("header.version") < 2 || "android".equalsIgnoreCase(embeddedConfigJson.optString("header.os").trim()));
        // applyJson returns false for any unknown key or wrongly typed value, so one bad key
        // rejects the whole embedded config.
        if (isCorrectOS && result.applyJson(embeddedConfigJson)) {
            Logger.info("RO.Config", "Successfully loaded embedded config.");
            successfullyApplied = true;
        } else {
            Logger.warn("RO.Config", "Could not successfully load all keys of embedded config.");
        }
        if(!successfullyApplied){
            throw new NetPerformException("Could not successfully load all keys of embedded config file.");
        }
        // Read before the cached overlay, so getConfigId reports the embedded id even if the
        // cached remote JSON sets core.config.id.
        configId = result.getConfigId();
        // Failures of the cached overlay are reported but never abort loading, and keys applied
        // before a failure stay applied.
        try {
            final JSONObject cachedConfig = loadCachedRemoteConfig(context);
            if (cachedConfig != null) {
                if (result.applyJson(cachedConfig)) {
                    Logger.info("RO.Config", "Successfully loaded remote config file and updated local config.");
                } else {
                    Logger.warn("RO.Config", "Could not successfully load all keys of remote config file.");
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

        return result;
    }

    public static long getConfigId() {
        return configId;
    }

    public static JSONObject parseConfig(byte[] rawConfig) throws Exception {
        // Uses the platform default charset; a null from unpackConfig makes the String constructor
        // throw NullPointerException, so callers see a failed unpack as an exception.
        return new JSONObject(new String(unpackConfig(rawConfig)));
    }


    private static byte[] unpackConfig(byte[] rawConfig) throws Exception {
        // The input to this method should be a Base64-encoded string.

        // Decode from Base64.
        final byte[] encoded;
        // -1 marks a header that was not read, and flags 0 means no decompression.
        int version = -1;
        int flags = 0x00;
        if (rawConfig == null || rawConfig.length <= 0) {
            encoded = null;
        } else {
            byte[] raw = Base64.decode(rawConfig, Base64.NO_WRAP);
            byte[] raw_header = new byte[4];

            // The first 4 decoded bytes are the header and the rest is the payload; 10 decoded
            // bytes give a 6-byte payload.
            encoded = new byte[raw.length - 4];
            System.arraycopy(raw, 0, raw_header, 0, 4);
            System.arraycopy(raw, 4, encoded, 0, encoded.length);

            int ver_flags = readBigEndianInt(raw_header, 0);

            // A header with the top bit set leaves version at -1, which reaches the final else and
            // returns the payload unchanged.
            if (ver_flags >= 0) {
                version = 0xffff & ver_flags;
                if (1 <= version && version <= 3) {
                    // Flags are only read for versions 1 to 3; header bytes 00 01 00 02 give
                    // 0x00010002, so version 2 and flags 1, meaning decrypt and then gunzip.
                    flags = (ver_flags & (~0xffff)) >> 16;
                }
            }
        }

        byte[] result;
        // An empty payload yields null before any version handling.
        if (encoded == null || encoded.length <= 0) {
            return null;
        } else {

            // The keystream step works in place, so result is the same array as encoded.
            if (version >= 0 && version <= 1) {
                // Deobfuscate the payload in place
                DataCodec.xorKeystreamAdd(encoded, 0, encoded.length, -8526607216885045059L);
                result = encoded;
            } else if (version == 2) {
                // Layout: 256 byte RSA-wrapped AES key, 16 byte IV, encrypted payload
                byte[] encryptedAesKey = new byte[256];
                System.arraycopy(encoded, 0, encryptedAesKey, 0, encryptedAesKey.length);

                Cipher encryptRsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // The fixed public key unwraps the 256-byte RSA block into the AES key.
                encryptRsaCipher.init(Cipher.UNWRAP_MODE, loadPublicKey());

                Key unwrappedKey = encryptRsaCipher.unwrap(encryptedAesKey, "AES",
                        Cipher.SECRET_KEY);

                int offset = encryptedAesKey.length;
                int data_len = encoded.length - encryptedAesKey.length;
                // Decryption needs more bytes than the 16-byte IV after the wrapped key; otherwise
                // the whole payload, wrapped key included, is returned as is.
                if (data_len > 16) {
                    try {
                        Cipher encryptAesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                        byte[] ivBytes = new byte[16];
                        System.arraycopy(encoded, offset, ivBytes, 0, ivBytes.length);
                        encryptAesCipher.init(Cipher.DECRYPT_MODE, unwrappedKey,
                                new IvParameterSpec(ivBytes));

                        // Ciphertext starts at 272, after the wrapped key and the IV.
                        result = encryptAesCipher.doFinal(encoded, offset + 16, encoded.length - offset - 16);
                    } catch (Exception e) {
                        Logger.error("RO.Config", e);
                        return null;
                    }
                } else {
                    result = encoded;
                }
            } else if (version == 3) {
                // Layout: 256 byte signature, 32 byte obfuscated AES key, 16 byte IV, encrypted payload
                int offset = 256 + 32;
                // Ciphertext length after signature, key and IV; a 400-byte payload gives 400 -
                // 256 - 32 - 16 = 96 bytes starting at 304.
                int data_len = encoded.length - 32 - 256 - 16;

                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(loadPublicKey());
                // The signature covers everything after it (key, IV and ciphertext), data_len + 48
                // bytes from 256; a failed check returns null.
                sig.update(encoded, 256, data_len + 16 + 32);
                boolean ok = sig.verify(encoded, 0, 256);
                if (ok) {
                    byte[] decodedKey = new byte[32];
                    System.arraycopy(encoded, 256, decodedKey, 0, decodedKey.length);
                    // The 32-byte key goes through the same keystream step as version 0 and 1
                    // payloads before use as an AES key.
                    DataCodec.xorKeystreamAdd(decodedKey, 0, decodedKey.length, -8526607216885045059L);

                    SecretKeySpec skeySpec = new SecretKeySpec(decodedKey, "AES");

                    if (data_len > 0) {
                        try {
                            Cipher encryptAesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                            byte[] ivBytes = new byte[16];
                            System.arraycopy(encoded, offset, ivBytes, 0, ivBytes.length);
                            // Moves from 288 to 304, past the IV.
                            offset += 16;
                            encryptAesCipher.init(Cipher.DECRYPT_MODE, skeySpec,
                                    new IvParameterSpec(ivBytes));
                            result = encryptAesCipher.doFinal(encoded, offset, data_len);
                        } catch (Exception e) {
                            Logger.error("RO.Config", e);
                            return null;
                        }
                    } else {
                        result = encoded;
                    }
                } else {
                    return null;
                }
            } else {
                // Versions above 3 are passed through unchanged.
                result = encoded;
            }
        }
        // If the compressed-flag is set, decompress the data
        if ((flags & 0x01) != 0) {
            result = DataCodec.gzipDecompress(result);
        }

        return result;
    }


    /**
     * Builds an RSA public key from Base64 modulus and exponent bytes read as unsigned numbers;
     * returns null and logs if construction fails.
     */
    private static PublicKey loadPublicKey() {
        try {
            final String base64PubKey =
                    "7tydV3JxSRlo/yOCiCMi1v48udMGUw/wMQZm8LhlNAfSXv0JbIVHtgMETN+CKoec7oTwbWE5+0WuOn4+4y5qrhNSXbisHr9liBrk5c9cx+pJHYqQe7ECVWhJiCKihEhrWJ1Ick76VaBnG/JOTMNJaSP5OY57bl2r4PXqqaoEnmWvYu+NMr0oE2C/73bPFUiXisaBrOV0KhsprzIK4htPyX2Wz9ZTlZZmxCKmwB055dm0ZMAMbcH+kLgS1egyYVL+7OqcrgfnI48iPVYm8KZPo29d7FsACUqosq2cvDgL26aBjbr79t4y3dAK+daJqOGe6x8YpyN6yIzHSBpZrhMDvw==";
            final String base64PubExp = "AQAB";
            return KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(
                            new BigInteger(1, Base64.decode(base64PubKey, Base64.NO_WRAP)),
                            new BigInteger(1, Base64.decode(base64PubExp, Base64.NO_WRAP))));
        } catch (Exception e) {
            Logger.error("RO.Config", e);
            return null;
        }
    }

    /**
     * Reads up to 4 bytes from offset, stopping at the array end, so bytes 01 02 give 0x0102.
     */
    private static int readBigEndianInt(byte[] bytes, int offset) {
        int result = 0;
        for (int i = 0; i < 4 && i + offset < bytes.length; i++) {
            result = (result << 8) | (bytes[i] & 0x0FF);
        }
        return result;
    }

    private static JSONObject loadAssetConfig(Context context, String configName) throws Exception {
        byte[] encodedResult = FileStore.readStream(context.getAssets()
                .open(configName));

        // A null read becomes an IOException, which loadEmbeddedConfig propagates to its caller.
        if (encodedResult == null) {
            throw new IOException();
        }
        return parseConfig(encodedResult);
    }

    /**
     * Reads the file downloadConfig writes; returns null when it is absent or cannot be parsed,
     * reporting parse errors.
     */
    private static JSONObject loadCachedRemoteConfig(Context context) {
        JSONObject result = null;
        try {
            byte[] encodedResult = FileStore.readFileIn(context, "ro_core_rem.cfg");
            if (encodedResult != null) {
                result = parseConfig(encodedResult);
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
        return result;
    }

    /**
     * Returns the remote JSON whenever one was obtained, even if some keys failed to apply, and
     * null when an exception escaped.
     */
    protected static JSONObject fetchAndApplyConfig(Context context, long configId, CoreConfig targetConfig) {
        JSONObject remoteJson = null;
        try {
            remoteJson = downloadConfig(context, configId);
            if (remoteJson != null && remoteJson.length() > 0) {
                if (targetConfig.applyJson(remoteJson)) {
                    Logger.info("RO.Config", "Successfully loaded remote config file and updated local config.");
                } else {
                    Logger.warn("RO.Config", "Could not successfully load all keys of remote config file.");
                }
            }

        } catch (Exception e) {
            CoreMediator.reportException(e);
            return null;
        }

        return remoteJson;
    }


    /**
     * Writes the cache only after parsing succeeds, so a bad response never replaces the previous
     * cache; the packed bytes are stored and unpacked again by loadCachedRemoteConfig.
     */
    private static JSONObject downloadConfig(Context context, long configId) {
        JSONObject result = null;
        try {
            byte[] encodedResult = loadConfigFile(configId);
            if (encodedResult != null && encodedResult.length != 0) {
                result = parseConfig(encodedResult);
                if (result != null) {
                    FileStore.writeFileIn(context, encodedResult, "ro_core_rem.cfg", Context.MODE_PRIVATE);
                }
            } else {
                // Null or empty bytes are reported rather than parsed, and the method returns
                // null.
                CoreMediator.reportException(new Exception("Invalid config length."));
            }

        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
        return result;
    }

    /**
     * Returns null until CoreMediator holds a client config; base "X" and id 7 give
     * "X/mobile_clients/tasks/android/7.task" before encoding.
     */
    static byte[] loadTaskFile(long taskId) {
        CoreConfig cfg = CoreMediator.getClientConfig();
        if (cfg == null) {
            return null;
        }
        return DataCodec.encodeString(cfg.getCfgUrl() + "/mobile_clients/tasks/android/" + taskId + ".task");
    }

    /**
     * Same path scheme as loadTaskFile but under configs with a .cfg suffix, using the configured
     * base URL.
     */
    private static byte[] loadConfigFile(long configId) {
        CoreConfig cfg = CoreMediator.getClientConfig();
        if (cfg == null) {
            return null;
        }
        return DataCodec.encodeString(cfg.getCfgUrl() + "/mobile_clients/configs/android/" + configId + ".cfg");
    }
}
