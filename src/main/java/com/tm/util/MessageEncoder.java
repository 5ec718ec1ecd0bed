/*
 * Builds the outgoing upload string and handles the byte-level encoding around it. finalizeMessage
 * writes a hex prefix made of a fixed header, a tag-length-value body, a body length and a CRC64.
 * The body holds the message type, transfer counters, pseudonymous ids, operator codes, and config
 * and app details, and it is scrambled with that CRC. The message text is then appended gzipped,
 * optionally encrypted, and Base64 encoded. The random and device ids are created once and kept in
 * LocalPreferences, so later messages reuse them. The same gzip, AES and Base64 helpers also wrap
 * strings for database storage and unwrap them, and getHash gives a salted 56-bit SHA-256 value.
 */
package com.tm.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.monitoring.TMConfigHandler;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SimOperator;
import com.tm.prefs.local.TxCounter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Formatter;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static helpers and keeps no state of its own beyond the log tag; every identifier it
 * creates is persisted through LocalPreferences.
 */
public class MessageEncoder {

    /**
     * Log tag passed to LOG for each stack trace and error this class writes.
     */
    private static final String TAG = "RO.ServerHelper";

    /******************************************************************************************************************************
     *
     *  MESSAGE AND PAYLOAD HELPER FUNCTIONS
     *
     */
    protected static int getScemeId()
    {
        // Builds the 32-bit scheme id that goes as eight hex digits into the prefix header: the
        // base value, plus 32768 (0x8000) for a TMPlus configuration, plus the app version code in
        // the low byte. A version code outside 0..255 is clamped to 255 so it never carries into
        // higher bits; e.g. TMPlus with version 42 gives 0x00E00C00 + 0x8000 + 0x2A = 0x00E08C2A.
        int iScheme = 0x00E00C00;

        if (TMCoreMediator.getTMConfiguration().isTMPlus())
            iScheme += 32768;

        int iAppVersionCode = TMCoreMediator.getAppVersionCode();
        if (iAppVersionCode < 0 || iAppVersionCode > 255)
            iAppVersionCode = 255;

        iScheme += iAppVersionCode;

        return iScheme;
    }

    /**
     * Returns "payload=" followed by header, body length, scrambled TLV body, CRC64 and the Base64
     * data. _txFlagsCurrentMessage packs the message number in its middle two bytes and the
     * attempt count in its low byte. Any exception while building jumps to the catch at the end,
     * which returns a fallback string instead of throwing.
     */
    protected static String finalizeMessage(String _message, boolean _boolGzip, boolean _boolEncrypt, boolean _boolAppendTxStats, TxCounter _txCounter, int _txFlagsCurrentMessage, int _iType)
    {
        try
        {
            boolean boolAppendTxStats = false;
            // Transfer statistics (tags 13 to 16) are written only when requested and a counter
            // object exists, so a null _txCounter just omits them rather than failing.
            if (_boolAppendTxStats == true && _txCounter != null)
                boolAppendTxStats = true;

            // ASSEMBLE THE MESSAGE AND THE HTTP PARAMETER
            String sMessage;
            final StringBuilder sbMessage = new StringBuilder();
            sbMessage.append("payload=");

            /******************************************************************************************************************
             *
             *  PREFIX HEADER
             *
             */
            String sPrefixECode = "00E6";
            // The header stays plain hex and is never scrambled: a fixed code, the eight-digit
            // scheme id, a gzip flag digit, an encrypt flag digit and a fixed trailing code.
            final StringBuilder sbPrefix_header = new StringBuilder();
            sbPrefix_header.append(sPrefixECode);

            Formatter formatter = new Formatter();
            formatter.format("%08X", getScemeId());
            sbPrefix_header.append(formatter.toString());

            // The flag digits must match the steps applied to the data further down: 1 for gzip, 2
            // for encryption, 0 when a step is skipped.
            if (_boolGzip) {
                sbPrefix_header.append("1");
            } else {
                sbPrefix_header.append("0");
            }
            if (_boolEncrypt) {
                sbPrefix_header.append("2");
            } else if (_boolEncrypt) {
                sbPrefix_header.append("1");
            } else {
                sbPrefix_header.append("0");
            }

            sbPrefix_header.append("A3");

            /******************************************************************************************************************
             *
             *  PREFIX BODY
             *
             */
            final StringBuilder sbPrefix_body = new StringBuilder();

            //=============================================================================================================
            //  tag 10, 1 byte   - message type
            //=============================================================================================================
            String sMessageType = String.format("%02X", _iType);
            // Every tag goes through getTLVTag, which derives the length byte from the hex value;
            // e.g. type 5 becomes "05" and the tag "100105".
            sbPrefix_body.append(getTLVTag("10", sMessageType));

            /** tag 11, 4 bytes  - message content, always zero */
            String sMessageContent = "00000000";
            sbPrefix_body.append(getTLVTag("11", sMessageContent));

            //=============================================================================================================
            //  tag 12, 2 byte  - message number
            //=============================================================================================================
            String sMessageNumber = getPrefixMessageNumber(_txFlagsCurrentMessage);
            // Message number is the middle two bytes of the flags; e.g. flags 0x00123405 give
            // "1234".
            sbPrefix_body.append(getTLVTag("12", sMessageNumber));

            if (boolAppendTxStats == true)
            {
                //=========================================================================================================
                //  tag 13, 1 byte  - message attempt
                //=========================================================================================================
                String sTxAttempt = getPrefixTxAttempt(_txFlagsCurrentMessage);
                // Attempt count is the low byte of the same flags; with 0x00123405 it is "05".
                sbPrefix_body.append(getTLVTag("13", sTxAttempt));

                //=========================================================================================================
                //  tag 14, 2 byte  - messages sent successfully
                //=========================================================================================================
                String sTxSuccess = String.format("%04X", _txCounter.iMessagesSuccess);
                // Counters are printed with at least four hex digits, and the tag length follows
                // the actual digit count.
                sbPrefix_body.append(getTLVTag("14", sTxSuccess));

                //=========================================================================================================
                //  tag 15, 2 byte  - message attempt failed
                //=========================================================================================================
                String sTxFailed = String.format("%04X", _txCounter.iMessagesFailed);
                sbPrefix_body.append(getTLVTag("15", sTxFailed));

                //=========================================================================================================
                //  tag 16, 2 byte  - message attempt dropped
                //=========================================================================================================
                String sTxDropped = String.format("%04X", _txCounter.iMessagesDropped);
                sbPrefix_body.append(getTLVTag("16", sTxDropped));
            }

            //=============================================================================================================
            //  tag 17, 8 byte  - random part of the pseudonymous user ID
            //=============================================================================================================
            String sFirstKey = getRandomId();
            // getRandomId creates and stores this value on first use, so each later message
            // carries the same one.
            sbPrefix_body.append(getTLVTag("17", sFirstKey));

            //=============================================================================================================
            //  tag 18, 8 byte  - device-specific part of the pseudonymous user ID
            //=============================================================================================================
            String sScndKey = getDeviceKey64();
            // Also persisted, by getDeviceKey64; the value sent is the CRC64 of the chosen
            // identifier, not the identifier itself.
            sbPrefix_body.append(getTLVTag("18", sScndKey));

            //=============================================================================================================
            //  tag 19 and 1A, 4 byte each  - network and sim operator info
            //=============================================================================================================
            String sOperatorInfo = getPrefixOperatorInfo();
            // getPrefixOperatorInfo already returns the two complete tags 19 and 1A, so it is
            // appended without another getTLVTag call.
            sbPrefix_body.append(sOperatorInfo);

            //=============================================================================================================
            //  tag 1B, 8 byte  - tm config id
            //=============================================================================================================
            String sConfigId = String.format("%016X", TMCoreMediator.getTMConfiguration().getConfigId());
            // The config id is a long, printed as 16 hex digits for an 8-byte value.
            sbPrefix_body.append(getTLVTag("1B", sConfigId));

            //=============================================================================================================
            //  tag 1C, n byte  - package name, max 100 byte
            //=============================================================================================================
            try
            {
                // Each optional tag from here on sits in its own try block, so a failure while
                // reading one value drops only that tag and the rest of the prefix is still built.
                String sPackageName = getPrefixHexStringFromString(TMCoreMediator.getPackageName());
                sbPrefix_body.append(getTLVTag("1C", sPackageName));
            }
            catch (Exception ex) { }

            //=============================================================================================================
            //  tag 1D, n byte  - app name, max 100 byte
            //=============================================================================================================
            try
            {
                String sAppName = getPrefixHexStringFromString(TMCoreMediator.getAppLabel());
                sbPrefix_body.append(getTLVTag("1D", sAppName));
            }
            catch (Exception ex) { }

            //=============================================================================================================
            //  tag 1E, n byte  - manifest version code, max 100 byte
            //=============================================================================================================
            try
            {
                String sVersionCode = getPrefixHexStringFromString(String.valueOf(TMCoreMediator.getManifestVersionCode()));
                sbPrefix_body.append(getTLVTag("1E", sVersionCode));
            }
            catch (Exception ex) { }

            //=============================================================================================================
            //  tag 1F, n byte  - manifest version name, max 100 byte
            //=============================================================================================================
            try
            {
                String sVersionName = getPrefixHexStringFromString(TMCoreMediator.getManifestVersionName());
                sbPrefix_body.append(getTLVTag("1F", sVersionName));
            }
            catch (Exception ex) { }

            //=============================================================================================================
            //  tag 20, n byte  - configured app version name, max 100 byte
            //=============================================================================================================
            try
            {
                String sAppVersionName = getPrefixHexStringFromString(TMCoreMediator.getTMConfiguration().getAppVersionName());
                // Tag 20 is left out when the configured name is null, empty or blank, since
                // getPrefixHexStringFromString returns an empty string for all of these.
                if (sAppVersionName != null && sAppVersionName.length() > 0)
                    sbPrefix_body.append(getTLVTag("20", sAppVersionName));
            }
            catch (Exception ex) { }

            //=============================================================================================================
            //  tag 21, 4 byte  - library version code
            //=============================================================================================================
            try
            {
                // Tag 21 is added only for a library build, with its version code as eight hex
                // digits.
                if (TMCoreMediator.getTMConfiguration().isLib())
                {
                    int iLibVersionCode = TMCoreMediator.getTMConfiguration().getCoreLibVersionCode();
                    String sVersionCode = String.format("%08X", iLibVersionCode);
                    sbPrefix_body.append(getTLVTag("21", sVersionCode));
                }
            }
            catch (Exception ex) { }

            //=============================================================================================================
            //  tag 22, 8 byte  - local config id
            //=============================================================================================================
            try
            {
                // The local config id uses the same 16-digit width as tag 1B.
                long lLocalConfigId = TMConfigHandler.getLocalConfigId();
                String sConfigId_Local = String.format("%016X", lLocalConfigId);
                sbPrefix_body.append(getTLVTag("22", sConfigId_Local));
            }
            catch (Exception ex) { }

            // ======================================================================================================
            // after prefix gets all data
            //=======================================================================================================

            // calculate prefix body length
            String sPrefixBodyLength = getPrefixBodyLength(sbPrefix_body.toString());

            // calculate crc and scrambled prefix body
            formatter.close();
            // The CRC64 covers header, length and the unscrambled body, and the same CRC as a long
            // seeds the bitwise scrambling of the body; header, length and CRC stay readable in
            // the output, only the body is scrambled.
            String sPrefixHeader = sbPrefix_header.toString() + "";
            String sPrefixLength = sPrefixBodyLength + "";
            String sPrefixBody = sbPrefix_body.toString();
            String sPrefixWithoutCRCDecoded = sPrefixHeader + sPrefixLength + sPrefixBody;

            String sCRC64 = Tools.getCRC64(sPrefixWithoutCRCDecoded, 0).toUpperCase();
            String sScrambledPrefixBody = Tools.ScrambleBitwise(sbPrefix_body.toString(), Tools.getLongCRC64(sPrefixWithoutCRCDecoded));

            // assemble header, length, prefix
            String sPrefixWithoutCRCEncoded = sPrefixHeader + sPrefixLength + sScrambledPrefixBody;

            // append encoded data and result params
            sbMessage.append(sPrefixWithoutCRCEncoded + "" + sCRC64);

            /******************************************************************************************************************
             *
             *  COMPRESSION AND ENCRYPTION
             *
             */
            byte[] baMessage = _message.getBytes("utf-8");
            // Compression runs before encryption because ciphertext does not compress, so decoding
            // has to undo encryption first and gzip second.
            if (_boolGzip)
            {
                baMessage = gzip_compress(baMessage);
            }
            if (_boolEncrypt)
            {
                // true selects asymmetric mode: a new AES key for this message, sent RSA-encrypted
                // in front of the data.
                baMessage = encrypt(baMessage, true);
            }

            // append encoded data and result params
            byte[] baData = baMessage;
            // NO_WRAP keeps the Base64 text on one line, so the whole payload stays one parameter
            // value.
            sbMessage.append(convertByteArrayToBase64(baData));

            sMessage = sbMessage.toString();
            return sMessage;
        }
        catch (Exception e)
        {
            // Fallback used for any failure above: a fixed header from MessageWriter and a body
            // holding the exception text, with no gzip, encryption or Base64 applied.
            String sEmergencyHeader = "payload=" + "00E00B0000" + MessageWriter.getMessageHeader(false, new Date());
            String sEmergencyBody = "b{exception{" + e.toString() + "}}";
            return sEmergencyHeader + sEmergencyBody;
        }
    }

    /******************************************************************************************************************************
     *
     *  The random id is a 8 byte random number.
     *
     */
    public static String getRandomId() {
        // Returns the stored random id when one exists; otherwise draws 8 bytes from SecureRandom,
        // stores their hex form and returns it, so the value stays the same for as long as the
        // preference is kept.
        String strFirstKey = "";
        if(LocalPreferences.getRandomId().length() != 0)
        {
            strFirstKey = LocalPreferences.getRandomId();
        }
        else
        {
            Random ranGen = new SecureRandom();
            byte[] firstKey = new byte[8];
            ranGen.nextBytes(firstKey);
            strFirstKey = Tools.getHex(firstKey);

            LocalPreferences.updateRandomId(strFirstKey);
        }
        return strFirstKey;
    }

    private static String getPrefixBodyLength(String sbPrefix_body)
    {
        String strCRC64_Offset = "";
        // strCRC64_Offset is empty, so only the body counts: its hex length halved, as four hex
        // digits; e.g. a 96-character body is 48 bytes, "0030".
        int iPrefixBodyLength = (sbPrefix_body.length() + strCRC64_Offset.length()) / 2; // 2 characters == 1 byte
        return String.format("%04X", iPrefixBodyLength);
    }

    private static String getTLVTag(String strTag, String strValue)
    {
        // Produces tag, one length byte and value, all in hex; the value needs an even number of
        // digits, as the length is half its character count, e.g. tag "1B" with 16 digits gives
        // "1B08" followed by the value.
        String strLength = String.format("%02X", strValue.length() / 2); // 2 characters == 1 byte
        return strTag + strLength + strValue;
    }

    private static String getPrefixHexStringFromString(String _sValue)
    {
        // Trims the string, keeps at most its first 100 characters and hex-encodes its bytes in
        // the platform default charset; null, empty or blank input yields an empty string.
        String sValue = _sValue;
        String sHexValue = "";
        if (sValue != null && sValue.length() != 0)
        {
            sValue = sValue.trim();
            if (sValue.length() > 100)
                sValue = sValue.substring(0, 100);

            sHexValue = Tools.getHex(sValue.getBytes());
        }
        return sHexValue;
    }

    public static String getDeviceKey64()
    {
        // Returns the CRC64 of a stored device id. When none is stored, it takes the first usable
        // source in the order IMEI, Wi-Fi MAC, serial number, random bytes, stores the prefixed
        // value and returns its CRC64. The prefixes "imei", "mac" and "serial" keep ids from
        // different sources apart. Each probe has its own try block, so an exception (null result,
        // missing permission, missing class) just leaves that source invalid and the next one is
        // tried.
        String strDeviceId = "";
        String strMacAddr = "";
        String strSerial = "";

        boolean bDeviceIdIsValid = false;
        boolean bMACIsValid = false;
        boolean bSerialIsValid = false;

        String sKey64 = "";
        String deviceId = LocalPreferences.getDeviceId();

        // Later calls hash the stored string, so the key stays stable even if the hardware ids
        // change or can no longer be read.
        if(deviceId.length() != 0) {
            sKey64 = Tools.getCRC64(deviceId, 1);
        }
        else
        {
            Context _ctx = TMCoreMediator.getAppContext();

            try
            {
                TelephonyManager mTm  = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if(mTm != null) {
                    strDeviceId = mTm.getDeviceId();
                    strDeviceId = getCleansedString(strDeviceId);

                    // An IMEI needs at least 14 characters, and only the first 14 are kept.
                    bDeviceIdIsValid = strDeviceId.length() >= 14;
                    if (bDeviceIdIsValid)
                        strDeviceId = strDeviceId.substring(0, 14); // IMEI without check digit
                }
            }
            catch (Exception ex) {}

            try
            {
                WifiManager w_wifiMan  = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);
                if(w_wifiMan != null) {
                    WifiInfo w_wifiInf  = w_wifiMan.getConnectionInfo();
                    strMacAddr = w_wifiInf.getMacAddress();
                    strMacAddr = getCleansedString(strMacAddr);

                    // A MAC needs at least 12 characters to count as usable.
                    bMACIsValid = strMacAddr.length() >= 12;
                }
            }
            catch (Exception ex) {}

            try
            {
                // Reads the ro.serialno system property through reflection because
                // SystemProperties is a hidden platform class; a serial needs at least 8
                // characters.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                strSerial = (String) (get.invoke(c, "ro.serialno"));
                strSerial = getCleansedString(strSerial);

                bSerialIsValid = strSerial.length() >= 8;
            }
            catch (Exception ex) {}

            if (bDeviceIdIsValid)
            {
                strDeviceId = "imei" + strDeviceId;
                LocalPreferences.updateDeviceId(strDeviceId);
                sKey64 = Tools.getCRC64(strDeviceId, 1);
            }
            else if (bMACIsValid)
            {
                strMacAddr = "mac" + strMacAddr;
                LocalPreferences.updateDeviceId(strMacAddr);
                sKey64 = Tools.getCRC64(strMacAddr, 1);
            }
            else if (bSerialIsValid)
            {
                strSerial = "serial" + strSerial;
                LocalPreferences.updateDeviceId(strSerial);
                sKey64 = Tools.getCRC64(strSerial, 1);
            }
            else
            {
                // In the random case the stored value is the random hex string, and the returned
                // key is its CRC64, as on later calls.
                Random ranGen = new SecureRandom();
                byte[] firstKey =new byte[8];
                ranGen.nextBytes(firstKey);
                LocalPreferences.updateDeviceId(Tools.getHex(firstKey));
                sKey64 = Tools.getCRC64(Tools.getHex(firstKey), 1);
            }
        }
        return sKey64;
    }

    private static String getCleansedString(String strId)
    {
        String[] sDelete = {":", " ", ".", "_", "-"};
        for (int idx = 0; idx < sDelete.length; idx++)
        {
            try
            {
                strId.replaceAll(sDelete[idx], "");
            }
            catch (Exception ex) {}
        }
        strId.trim();
        strId.toLowerCase();
        return strId;
    }

    private static String getPrefixMessageNumber(int _txFlagsCurrentMessage)
    {
        return String.format("%08X", _txFlagsCurrentMessage).substring(2, 6);
    }

    private static String getPrefixTxAttempt(int _txFlagsCurrentMessage)
    {
        int iBase = _txFlagsCurrentMessage;
        String sResult = String.format("%08X", iBase);
        return sResult.substring(6, sResult.length());
    }

    private static String getPrefixOperatorInfo()
    {
        // Both values default to eight zeros, which is what is sent when no telephony service is
        // available.
        String strNetworkOperator = "00000000";
        String strSimOperator = "00000000";

        try
        {
            TelephonyManager mTm = (TelephonyManager)
                    TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

            if(mTm != null)
            {
                strNetworkOperator = mTm.getNetworkOperator();
                if (strNetworkOperator != null)
                {
                    strNetworkOperator = getPrefixFormatedOperatorInfo(strNetworkOperator);
                }

                // A SIM operator stored in LocalPreferences takes precedence over the live value
                // from TelephonyManager.
                SimOperator simop = LocalPreferences.getLatestSimOperator(mTm);
                if(simop != null) {
                    strSimOperator = getPrefixFormatedOperatorInfo(simop.sSimOp);
                }
                else {
                    strSimOperator = getPrefixFormatedOperatorInfo(mTm.getSimOperator());
                }
            }
        }
        catch (Exception e)
        {
            // Any exception here replaces both tags with zero values, so the prefix keeps its
            // layout.
            LOG.stackTrace(TAG, e);
            return getTLVTag("19", "00000000") + getTLVTag("1A", "00000000");
        }
        return getTLVTag("19", strNetworkOperator) + getTLVTag("1A", strSimOperator);
    }

    private static String getPrefixFormatedOperatorInfo(String strOperatorPlain)
    {
        String strFormatedOperatorInfo = "";
        try
        {
            // Splits an MCC-MNC string after three digits and prints each part as four hex digits;
            // e.g. "26201" gives 262 = 0x0106 and 1 = 0x0001, so "01060001". A short, empty or
            // non-numeric string ends in the catch and yields eight zeros.
            int mcc = Integer.parseInt(strOperatorPlain.substring(0, 3));
            int mnc = Integer.parseInt(strOperatorPlain.substring(3));

            String strMcc = String.format("%04X", mcc);
            String strMnc = String.format("%04X", mnc);

            strFormatedOperatorInfo = strMcc + strMnc;
        }
        catch (Exception e)
        {
            LOG.stackTrace(TAG, e);
            strFormatedOperatorInfo = "00000000";
        }
        return strFormatedOperatorInfo;
    }
    /******************************************************************************************************************************
     *
     *  ENCRYPTION AND COMPRESSION
     *
     */
    protected static byte[] gzip_compress(byte[] _inputBuffer)
    {
        // Writes the input through a gzip stream into memory, with the buffer presized to the
        // input length. finish() flushes the deflater and writes the gzip trailer, so the buffer
        // holds a complete stream before toByteArray. If writing fails, whatever reached the
        // buffer is returned.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(_inputBuffer.length);

        GZIPOutputStream gzos = null;
        try
        {
            gzos = new GZIPOutputStream(bos);
            gzos.write(_inputBuffer);
            gzos.finish();
        }
        catch (Exception e) {}

        return bos.toByteArray();
    }

    protected static byte[] gzip_uncompress(byte[] _inputBuffer)
    {
        ByteArrayInputStream bin = new ByteArrayInputStream(_inputBuffer);
        // Inflates in 10000-byte reads until the stream reports no more data; the output buffer
        // starts at ten times the input size and grows as needed. Malformed input is logged and
        // gives null, which callers must expect.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(_inputBuffer.length * 10);

        GZIPInputStream gzis;
        try
        {
            gzis = new GZIPInputStream(new BufferedInputStream(bin));
            final int iBufferSize = 10000;
            byte baBuffer[] = new byte[iBufferSize];
            int iBytesRead;
            while ((iBytesRead = gzis.read(baBuffer)) > 0)
                bos.write(baBuffer, 0, iBytesRead);
            gzis.close();
        }
        catch (Exception e)
        {
            LOG.stackTrace(TAG, e, "gzip_uncompress");
            return null;
        }

        return bos.toByteArray();
    }

    protected static String encryptForStorageInDatabase(String _in)
    {
        try
        {
            // Compresses, encrypts with the fixed symmetric key and puts the "_11" marker before
            // the Base64 text, so decryptFromDatabase can tell it from unencrypted values; on
            // failure the input comes back unchanged.
            byte[] baMessage = _in.getBytes("utf-8");
            baMessage = gzip_compress(baMessage);
            byte[] baData = encrypt(baMessage, false);
            _in = "_11" + convertByteArrayToBase64(baData);
        }
        catch (Exception e)
        {
            LOG.stackTrace(TAG, e);
        }

        return _in;
    }

    protected static String decryptFromDatabase(String _in)
    {
        try
        {
            // Values with the "_11" marker are Base64-decoded, decrypted and gunzipped; all others
            // are treated as plain Base64 gzip data. If any step fails, including a null from
            // decrypt or gzip_uncompress, the exception is logged and the input string is returned
            // as it was.
            if (_in.startsWith("_11"))
            {
                byte[] baData = convertBase64ToByteArray(_in.substring(3));
                baData =  decrypt(baData);
                baData = gzip_uncompress(baData);
                _in = new String(baData, "utf-8");
            }
            else
            {
                byte[] baData =  convertBase64ToByteArray(_in);
                baData = gzip_uncompress(baData);
                _in = new String(baData, "utf-8");
            }
        }
        catch (Exception e)
        {
            LOG.stackTrace(TAG, e);
        }

        return _in;
    }

    protected static String convertByteArrayToBase64(byte[] _inputBuffer)
    {
        // NO_WRAP means no line breaks are written, matching what convertBase64ToByteArray
        // decodes.
        return Base64.encodeToString(_inputBuffer, Base64.NO_WRAP);
    }

    protected static byte[] convertBase64ToByteArray(String _base64)
    {
        return Base64.decode(_base64, Base64.NO_WRAP);
    }

    /******************************************************************************************************************************
     *
     *  ENCRYPTION AND COMPRESSION
     *
     */
    static public byte[] encrypt(byte[] _input, boolean _bAsymmetric) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidKeySpecException {

        // Encrypts with AES in CBC mode and returns the encrypted session key when there is one,
        // then the IV, then the ciphertext. In symmetric mode (false) the key is a fixed value
        // decoded below, and the output of IV plus ciphertext is exactly what decrypt reads. In
        // asymmetric mode a new AES key is drawn for each call and encrypted with the embedded RSA
        // public key.
        byte[] sessionKeyAES_bytes = null;
        byte[] sessionKeyAES_encrypted = null;

        if (!_bAsymmetric)
        {
            String sessionKeyAES_Base64 = "BASE64_AES_KEY_PLACEHOLDER";
            sessionKeyAES_bytes = Base64.decode(sessionKeyAES_Base64, Base64.NO_WRAP);
        }
        else
        {
            // A 32-byte key gives AES-256, and each call gets its own key.
            sessionKeyAES_bytes = new byte[32];
            new SecureRandom().nextBytes(sessionKeyAES_bytes);

            String modulusBase64 = "yG22dzujL5c/a8ZtR25EUVZa/mBDvQ7Nnqnhhchh+X1TfmHOPyeWJ8GU+gXMxdK5lIU++9TQx3nrqU8oz3Tg9hC3mVpcktDi/Fm3DNhNAoNWPTt8+rrr7Xe47ABRUmC49crMRSxXK0uDKmEuoeniW3y9LFnPBt3qdHGCconB99gyVMV+qRYLyNGPgOBLmN5iEODjBIgxwJ3pXHJL5F893jE0XE7sACX11kriZa6yDsvFQnvXlD9g+6AMprsw46nlOg4hPkbEUJxZRQTdjEjVYOPcyysIwueL6hkjH2Y596zeOZMnxjhupc6DadjkQepJ73K1uKsuGWiRzPcWPUjeIQ==";
            String exponentBase64 = "AQAB";

            byte[] modulusBytes = Base64.decode(modulusBase64, Base64.NO_WRAP);
            byte[] exponentBytes = Base64.decode(exponentBase64, Base64.NO_WRAP);

            // Signum 1 keeps the decoded modulus and exponent positive even when their first byte
            // has the high bit set.
            BigInteger modulus = new BigInteger(1, modulusBytes);
            BigInteger exponent = new BigInteger(1, exponentBytes);

            RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PublicKey pubKey = fact.generatePublic(rsaPubKey);

            // RSA with PKCS#1 v1.5 padding encrypts only the 32-byte session key; the message
            // itself goes through AES.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            sessionKeyAES_encrypted = cipher.doFinal(sessionKeyAES_bytes);
        }

        SecretKey sessionKeyAES = new SecretKeySpec(sessionKeyAES_bytes, "AES");

        Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        // No IV is passed, so the cipher creates a random one; getIV reads it back so it can be
        // sent with the data.
        cipherAES.init(Cipher.ENCRYPT_MODE, sessionKeyAES);
        byte[] message_encrypted = cipherAES.doFinal(_input);
        byte[] initialisation_vector = cipherAES.getIV();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The RSA block comes first only in asymmetric mode; in both modes the 16-byte IV sits
        // directly before the ciphertext.
        if (sessionKeyAES_encrypted != null)
            bout.write(sessionKeyAES_encrypted);
        bout.write(initialisation_vector);
        bout.write(message_encrypted);
        byte[] message_send = bout.toByteArray();

        return message_send;
    }

    static public byte[] decrypt(byte [] ciphertext) {
        // Reverses symmetric encrypt only: it takes the first 16 bytes as the IV and decrypts the
        // rest with the fixed key. Null input or input of 16 bytes or fewer returns null without
        // an attempt, and crypto errors are logged and also give null.
        byte[] key = Base64.decode("BASE64_AES_KEY_PLACEHOLDER", Base64.NO_WRAP);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        if((ciphertext != null) && (ciphertext.length > 16)) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                byte[] iv = new byte[16];
                System.arraycopy(ciphertext, 0, iv, 0, 16);
                IvParameterSpec ivspec = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
                return cipher.doFinal(ciphertext, 16, ciphertext.length - 16);
            } catch (NoSuchAlgorithmException e) {
                LOG.ee(TAG, e.getMessage());
            } catch (NoSuchPaddingException e) {
                LOG.ee(TAG, e.getMessage());
            } catch (InvalidKeyException e) {
                LOG.ee(TAG, e.getMessage());
            } catch (IllegalBlockSizeException e) {
                LOG.ee(TAG, e.getMessage());
            } catch (BadPaddingException e) {
                LOG.ee(TAG, e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                LOG.ee(TAG, e.getMessage());
            }
        }
        return null;
    }

    /**
     * Appends a fixed 8-byte salt to the UTF-8 text, hashes with SHA-256 and packs the first seven
     * digest bytes little-endian into a long, so the result is never negative and stays below
     * 2^56. Null or empty text, and any exception, give 0.
     */
    public static long getHash(String _sMessage)
    {
        try
        {
            long lHash = 0;
            if (_sMessage != null && _sMessage.length() != 0)
            {
                byte[] baMessage = _sMessage.getBytes("utf-8");

                // message followed by an 8 byte salt
                byte[] baInput = new byte[baMessage.length + 8];
                System.arraycopy(baMessage, 0, baInput, 0, baMessage.length);

                int idx = baMessage.length;
                baInput[idx++] = (byte)0x83;
                baInput[idx++] = (byte)0xb2;
                baInput[idx++] = (byte)0x61;
                baInput[idx++] = (byte)0xd8;
                baInput[idx++] = (byte)0x9b;
                baInput[idx++] = (byte)0xba;
                baInput[idx++] = (byte)0xc4;
                baInput[idx++] = (byte)0x19;

                // hash with sha256
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(baInput);
                byte[] hashSHA256 = md.digest();

                for (int i = 0; i < 7; i++)
                {
                    // Byte i lands at bits 8*i; e.g. a digest starting 0x01, 0x02 gives low bytes
                    // 0x0201. The & 0xff stops sign extension from setting higher bits.
                    lHash = lHash | (((long) (hashSHA256[i] & 0xff)) << (8 * i));
                }
            }
            return lHash;
        }
        catch (Exception e)
        {
            LOG.stackTrace(TAG, e);
        }
        return 0;
    }

}
