package com.tm.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;
import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.StoreState;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes report messages for upload ("payload=" + TLV prefix + body) and for storage in the
 * message table, and hashes personal values before they are reported.
 */
public class ByteCodec {

    private static final String TAG = "RO.ServerHelper";

    private static final String RSA_MODULUS = "yG22dzujL5c/a8ZtR25EUVZa/mBDvQ7Nnqnhhchh+X1TfmHOPyeWJ8GU+gXMxdK5lIU++9TQx3nrqU8oz3Tg9hC3mVpcktDi/Fm3DNhNAoNWPTt8+rrr7Xe47ABRUmC49crMRSxXK0uDKmEuoeniW3y9LFnPBt3qdHGCconB99gyVMV+qRYLyNGPgOBLmN5iEODjBIgxwJ3pXHJL5F893jE0XE7sACX11kriZa6yDsvFQnvXlD9g+6AMprsw46nlOg4hPkbEUJxZRQTdjEjVYOPcyysIwueL6hkjH2Y596zeOZMnxjhupc6DadjkQepJ73K1uKsuGWiRzPcWPUjeIQ==";
    private static final String RSA_EXPONENT = "AQAB";

    /**
     * Layout: fixed base, plus 0x8000 for TMPlus, plus the app version code (0..255) in the low
     * byte.
     */
    static int getSchemeId() {
        int scheme = 0x00E00C00;
        if (CoreMediator.getClientConfig() != null && CoreMediator.getClientConfig().isTmPlus()) {
            scheme += 32768;
        }
        int versionCode = CoreMediator.getAppVersionCode();
        if (versionCode < 0 || versionCode > 255) {
            versionCode = 255;
        }
        return scheme + versionCode;
    }

    /**
     * Output is "payload=" + header + body length + scrambled body + CRC64, then the Base64 of the
     * message, gzipped and/or encrypted as requested. Any exception yields the emergency message
     * instead.
     *
     * @param encrypt       encrypt the body with a fresh AES session key sent RSA-encrypted
     * @param compressed    gzip the body
     * @param appendTxStats add the send counters of state (tags 13 to 16)
     * @param flags         message number in bits 8..23, attempt in the low byte
     */
    public static String encode(String message, boolean encrypt, boolean compressed, boolean appendTxStats,
                                StoreState state, int flags, ReportSettings.ReportType type) {
        try {
            boolean withStats = appendTxStats && state != null;
            StringBuilder sb = new StringBuilder();
            sb.append("payload=");

            StringBuilder header = new StringBuilder();
            header.append("00E6");
            header.append(String.format("%08X", getSchemeId()));
            header.append(compressed ? "1" : "0");
            header.append(encrypt ? "2" : "0");
            header.append("A3");

            StringBuilder body = new StringBuilder();
            body.append(tlv("10", String.format("%02X", type != null ? type.getValue() & 0xff : 0)));
            body.append(tlv("11", "00000000"));
            String flagsHex = String.format("%08X", flags);
            body.append(tlv("12", flagsHex.substring(2, 6)));
            if (withStats) {
                body.append(tlv("13", flagsHex.substring(6)));
                body.append(tlv("14", String.format("%04X", state.successes)));
                body.append(tlv("15", String.format("%04X", state.failures)));
                body.append(tlv("16", String.format("%04X", state.dropped)));
            }
            body.append(tlv("17", Prefs.getRandomId()));
            // No hardware identifier is read: the device part of the id is left empty.
            body.append(tlv("18", "0000000000000000"));
            body.append(operatorInfo());
            if (CoreMediator.getClientConfig() != null) {
                body.append(tlv("1B", String.format("%016X", CoreMediator.getClientConfig().getConfigId())));
            }
            try {
                body.append(tlv("1C", toHexField(CoreMediator.getPackageName())));
            } catch (Exception ex) { }
            try {
                body.append(tlv("1D", toHexField(CoreMediator.getAppName())));
            } catch (Exception ex) { }
            try {
                body.append(tlv("1E", toHexField(String.valueOf(CoreMediator.getAppVersionCode()))));
            } catch (Exception ex) { }

            String bodyHex = body.toString();
            String length = String.format("%04X", bodyHex.length() / 2);
            String plainPrefix = header.toString() + length + bodyHex;
            // The CRC covers header, length and plain body, and also keys the scrambling.
            String crc = DataCodec.crc64Encoded(plainPrefix, 0).toUpperCase();
            String scrambled = DataCodec.xorDecodeHex(bodyHex, DataCodec.crc64Value(plainPrefix));
            sb.append(header).append(length).append(scrambled).append(crc);

            byte[] data = message.getBytes("utf-8");
            if (compressed) {
                data = DataCodec.gzipCompress(data);
            }
            if (encrypt) {
                data = encrypt(data);
            }
            sb.append(Base64.encodeToString(data, Base64.NO_WRAP));
            return sb.toString();
        } catch (Exception e) {
            String emergencyHeader = "payload=" + "00E00B0000" + SystemInfoBuilder.buildHeader(false, new Date());
            return emergencyHeader + "b{exception{" + e.toString() + "}}";
        }
    }

    /**
     * Storage form of a message: Base64 of the gzipped text. On failure the input comes back.
     */
    public static String compress(String in) {
        try {
            return Base64.encodeToString(DataCodec.gzipCompress(in.getBytes("utf-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return in;
    }

    /**
     * Reverse of compress. On failure the input comes back unchanged.
     */
    public static String decompress(String in) {
        try {
            byte[] data = DataCodec.gzipDecompress(Base64.decode(in, Base64.NO_WRAP));
            if (data != null) {
                return new String(data, "utf-8");
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return in;
    }

    /**
     * SHA-256 of the text plus a fixed 8-byte salt; the first 7 digest bytes, little-endian.
     * Null or empty input and failures give 0.
     */
    public static long hash(String text) {
        try {
            long result = 0;
            if (text != null && text.length() != 0) {
                byte[] bytes = text.getBytes("utf-8");
                byte[] input = new byte[bytes.length + 8];
                System.arraycopy(bytes, 0, input, 0, bytes.length);
                int idx = bytes.length;
                input[idx++] = (byte) 0x83;
                input[idx++] = (byte) 0xb2;
                input[idx++] = (byte) 0x61;
                input[idx++] = (byte) 0xd8;
                input[idx++] = (byte) 0x9b;
                input[idx++] = (byte) 0xba;
                input[idx++] = (byte) 0xc4;
                input[idx] = (byte) 0x19;
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] digest = md.digest(input);
                for (int i = 0; i < 7; i++) {
                    result |= ((long) (digest[i] & 0xff)) << (8 * i);
                }
            }
            return result;
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return 0;
    }

    /**
     * RSA-encrypted session key, then the IV, then the AES-CBC ciphertext.
     */
    private static byte[] encrypt(byte[] input) throws Exception {
        byte[] sessionKey = new byte[32];
        new SecureRandom().nextBytes(sessionKey);

        BigInteger modulus = new BigInteger(1, Base64.decode(RSA_MODULUS, Base64.NO_WRAP));
        BigInteger exponent = new BigInteger(1, Base64.decode(RSA_EXPONENT, Base64.NO_WRAP));
        PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pubKey);
        byte[] encryptedKey = rsa.doFinal(sessionKey);

        SecretKey aesKey = new SecretKeySpec(sessionKey, "AES");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        aes.init(Cipher.ENCRYPT_MODE, aesKey);
        byte[] encrypted = aes.doFinal(input);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encryptedKey);
        out.write(aes.getIV());
        out.write(encrypted);
        return out.toByteArray();
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    private static String toHexField(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        value = value.trim();
        if (value.length() > 100) {
            value = value.substring(0, 100);
        }
        return DataCodec.bytesToHex(value.getBytes());
    }

    /**
     * Tag 19 for the network operator and tag 1A for the SIM operator, MCC and MNC as 2 bytes
     * each; "00000000" stands for unknown.
     */
    private static String operatorInfo() {
        String network = "00000000";
        String sim = "00000000";
        try {
            TelephonyManager tm = (TelephonyManager) CoreMediator.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                network = formatOperator(tm.getNetworkOperator());
                sim = formatOperator(tm.getSimOperator());
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return tlv("19", network) + tlv("1A", sim);
    }

    private static String formatOperator(String operator) {
        try {
            int mcc = Integer.parseInt(operator.substring(0, 3));
            int mnc = Integer.parseInt(operator.substring(3));
            return String.format("%04X", mcc) + String.format("%04X", mnc);
        } catch (Exception e) {
            return "00000000";
        }
    }
}
