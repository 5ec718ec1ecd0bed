package com.tm.util;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.signal.SignalInfo;
import com.tm.storage.prefs.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Builds the parts of server messages: the message headers and the network, cell, signal and
 * location blocks.
 */
public class SystemInfoBuilder {

    private static final String TAG = "RO.Tools";
    private static final String OPEN_PCK_INFO = "{v{1}";
    private static final String CLOSE_TAG = "}";

    /**
     * These markers stand in for literal braces inside free text embedded in a message, because a
     * bare brace would open or close a field.
     */
    public static final String REPLACE_BRACE_LEFT = "#$braceleft$#";
    public static final String REPLACE_BRACE_RIGHT = "#$braceright$#";

    /**
     * Header of a message sent right away: "h{" + common fields + device, build and locale.
     */
    public static String buildHeader(boolean fullHeader, Date timestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append("h{");
        appendCommonHeader(sb, fullHeader, timestamp);
        try {
            sb.append("android.os{");
            try {
                sb.append("brand{").append(android.os.Build.BRAND).append(CLOSE_TAG);
                sb.append("manufacturer{").append(android.os.Build.MANUFACTURER).append(CLOSE_TAG);
                sb.append("model{").append(android.os.Build.MODEL).append(CLOSE_TAG);
                sb.append("product{").append(android.os.Build.PRODUCT).append(CLOSE_TAG);
                if (fullHeader) {
                    sb.append("board{").append(android.os.Build.BOARD).append(CLOSE_TAG);
                    sb.append("bootloader{").append(android.os.Build.BOOTLOADER).append(CLOSE_TAG);
                    sb.append("device{").append(android.os.Build.DEVICE).append(CLOSE_TAG);
                    sb.append("display{").append("type{").append(android.os.Build.DISPLAY).append(CLOSE_TAG).append(CLOSE_TAG);
                    sb.append("hardware{").append(android.os.Build.HARDWARE).append(CLOSE_TAG);
                    sb.append("host{").append(android.os.Build.HOST).append(CLOSE_TAG);
                    sb.append("id{").append(android.os.Build.ID).append(CLOSE_TAG);
                }
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
            sb.append(CLOSE_TAG);

            sb.append("android.os.build{");
            try {
                sb.append("codename{").append(android.os.Build.VERSION.CODENAME).append(CLOSE_TAG);
                sb.append("sdk_int{").append(android.os.Build.VERSION.SDK_INT).append(CLOSE_TAG);
                sb.append("incremental{").append(android.os.Build.VERSION.INCREMENTAL).append(CLOSE_TAG);
                sb.append("release{").append(android.os.Build.VERSION.RELEASE).append(CLOSE_TAG);
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
            sb.append(CLOSE_TAG);

            sb.append("locale{");
            try {
                Locale loc = Locale.getDefault();
                sb.append("current{").append(loc.toString()).append(CLOSE_TAG);
                sb.append("country{").append(loc.getCountry()).append(CLOSE_TAG);
                sb.append("lang{").append(loc.getLanguage()).append(CLOSE_TAG);
                sb.append("countryDisp{").append(loc.getDisplayCountry()).append(CLOSE_TAG);
                sb.append("langDisp{").append(loc.getDisplayLanguage()).append(CLOSE_TAG);
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
            sb.append(CLOSE_TAG);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        sb.append(CLOSE_TAG);
        return sb.toString();
    }

    /**
     * Header of a message sent later from the message table: "hd{" + common fields only.
     */
    public static String buildDetailedHeader(boolean fullHeader, Date timestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append("hd{");
        appendCommonHeader(sb, fullHeader, timestamp);
        sb.append(CLOSE_TAG);
        return sb.toString();
    }

    private static void appendCommonHeader(StringBuilder sb, boolean fullHeader, Date timestamp) {
        CoreConfig config = CoreMediator.getClientConfig();
        try {
            if (config != null) {
                sb.append("tm+{").append(config.isTmPlus()).append(CLOSE_TAG);
            }
            sb.append("na{").append(CoreMediator.getAppName()).append(CLOSE_TAG);
            sb.append("np{").append(CoreMediator.getPackageName()).append(CLOSE_TAG);
            sb.append("aid{").append(ByteCodec.getSchemeId()).append(CLOSE_TAG);
            if (config != null) {
                sb.append("v{").append(config.getAppVersion()).append(CLOSE_TAG);
            }
            sb.append("vc{").append(CoreMediator.getVersionCode()).append(CLOSE_TAG);
            sb.append("mfvc{").append(CoreMediator.getAppVersionCode()).append(CLOSE_TAG);

            sb.append("t1{").append(DateHelper.formatHexTime(timestamp.getTime())).append(CLOSE_TAG);
            // t1s is formatted in the default time zone, and t1tz carries that zone's ID.
            sb.append("t1s{").append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(timestamp)).append(CLOSE_TAG);
            sb.append("t1tz{").append(new GregorianCalendar().getTimeZone().getID()).append(CLOSE_TAG);

            Context context = CoreMediator.getContext();
            if (fullHeader && context != null) {
                sb.append("krnd{").append(Prefs.getRandomId()).append(CLOSE_TAG);
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    sb.append("PhoneType{").append(tm.getPhoneType()).append(CLOSE_TAG);
                    sb.append("NwOp{").append(tm.getNetworkOperator()).append(CLOSE_TAG);
                    sb.append("NwOpName{").append(tm.getNetworkOperatorName()).append(CLOSE_TAG);
                    String iso = tm.getNetworkCountryIso();
                    if (iso != null) {
                        sb.append("NwCountryIso{").append(iso).append(CLOSE_TAG);
                    }
                    sb.append("Roaming{").append(tm.isNetworkRoaming()).append(CLOSE_TAG);
                    sb.append("SimOp{").append(tm.getSimOperator()).append(CLOSE_TAG);
                    sb.append("SimOpName{").append(tm.getSimOperatorName()).append(CLOSE_TAG);
                    sb.append("SimCountryIso{").append(tm.getSimCountryIso()).append(CLOSE_TAG);
                }
                sb.append("NwInfo{");
                try {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
                    if (ni != null) {
                        sb.append("Type{").append(ni.getType()).append(CLOSE_TAG);
                        sb.append("TypeName{").append(ni.getTypeName()).append(CLOSE_TAG);
                        sb.append("Subtype{").append(ni.getSubtype()).append(CLOSE_TAG);
                        sb.append("SubtypeName{").append(ni.getSubtypeName()).append(CLOSE_TAG);
                        sb.append("Available{").append(ni.isAvailable()).append(CLOSE_TAG);
                        sb.append("Connected{").append(ni.isConnected()).append(CLOSE_TAG);
                        sb.append("Roaming{").append(ni.isRoaming()).append(CLOSE_TAG);
                    }
                } catch (Exception e) {
                    CoreMediator.reportException(e);
                }
                sb.append(CLOSE_TAG);
            }

            sb.append("Location{");
            try {
                Location loc = CoreMediator.getLastLocation();
                if (loc != null) {
                    sb.append("lat{").append(loc.getLatitude()).append(CLOSE_TAG);
                    sb.append("lng{").append(loc.getLongitude()).append(CLOSE_TAG);
                    sb.append("alt{").append(loc.getAltitude()).append(CLOSE_TAG);
                    sb.append("date{").append(loc.getTime()).append(CLOSE_TAG);
                    sb.append("provider{").append(loc.getProvider()).append(CLOSE_TAG);
                    sb.append("acc{").append(loc.getAccuracy()).append(CLOSE_TAG);
                }
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
            sb.append(CLOSE_TAG);

            sb.append("sys{");
            sb.append("uptime{").append(SystemClock.elapsedRealtime() / 1000).append(CLOSE_TAG);
            sb.append("waketime{").append(SystemClock.uptimeMillis() / 1000).append(CLOSE_TAG);
            sb.append(CLOSE_TAG);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    /**
     * Short tags are used inside compact blocks and long tags in the header. A null location or
     * an unknown subclass yields a placeholder rather than an exception.
     */
    public static String describeCellLocation(CellLocation loc, boolean shortTag) {
        String unknownTag = shortTag ? "zY" : "Cell";
        if (loc == null) {
            return unknownTag + "{null}";
        }
        if (loc instanceof GsmCellLocation) {
            GsmCellLocation gloc = (GsmCellLocation) loc;
            return (shortTag ? "zG" : "CellGsm") + "{" + gloc.getLac() + "#" + gloc.getCid() + "}";
        }
        if (loc instanceof CdmaCellLocation) {
            CdmaCellLocation cloc = (CdmaCellLocation) loc;
            String s = (shortTag ? "zC" : "CellCdma") + "{" + cloc.getSystemId() + "#" + cloc.getNetworkId() + "#" + cloc.getBaseStationId();
            if (cloc.getBaseStationLongitude() != Integer.MAX_VALUE || cloc.getBaseStationLatitude() != Integer.MAX_VALUE) {
                s = s + "#" + cloc.getBaseStationLongitude() + "#" + cloc.getBaseStationLatitude();
            }
            return s + "}";
        }
        return unknownTag + "{invalid class}";
    }

    /**
     * t is either type#subtype or type alone when the subtype is 0. The text fields are added only
     * when includeText is set.
     */
    public static void appendNetworkInfo(StringBuilder sb, String tag, NetworkInfo ni, boolean includeText) {
        if (ni == null) {
            return;
        }
        try {
            sb.append(tag).append(OPEN_PCK_INFO);
            sb.append("t{").append(ni.getType());
            if (ni.getSubtype() != 0) {
                sb.append("#").append(ni.getSubtype());
            }
            sb.append(CLOSE_TAG);
            int flags = 0;
            if (ni.isAvailable()) flags |= 0x01;
            if (ni.isConnected()) flags |= 0x02;
            if (ni.isConnectedOrConnecting()) flags |= 0x04;
            if (ni.isFailover()) flags |= 0x08;
            if (ni.isRoaming()) flags |= 0x10;
            sb.append("f{").append(Integer.toHexString(flags)).append(CLOSE_TAG);
            if (includeText) {
                sb.append("tn{").append(ni.getTypeName()).append(CLOSE_TAG);
                String subtypeName = ni.getSubtypeName();
                if (subtypeName != null && subtypeName.length() > 0) {
                    sb.append("stn{").append(subtypeName).append(CLOSE_TAG);
                }
                // Only the CONNECTED name is shortened, to "C".
                String state = ni.getState().name();
                String detailedState = ni.getDetailedState().name();
                sb.append("st{").append("CONNECTED".equals(state) ? "C" : state).append(CLOSE_TAG);
                sb.append("dst{").append("CONNECTED".equals(detailedState) ? "C" : detailedState).append(CLOSE_TAG);
                if (ni.getReason() != null) {
                    sb.append("rsn{").append(ni.getReason()).append(CLOSE_TAG);
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        } finally {
            sb.append(CLOSE_TAG);
        }
    }

    /**
     * Environment block under the given event name: active network, signal and location.
     */
    public static void appendLegacyState(StringBuilder sb, String prefix, long timestamp, SignalInfo signal, Location location) {
        appendState(sb, prefix, timestamp, signal, location, false);
    }

    /**
     * Environment block "env{...}" that also holds the operator and the serving cell.
     */
    public static void appendFullState(StringBuilder sb, long timestamp, SignalInfo signal, Location location) {
        appendState(sb, "env", timestamp, signal, location, true);
    }

    private static void appendState(StringBuilder sb, String tag, long timestamp, SignalInfo signal, Location location, boolean full) {
        if (sb == null) {
            return;
        }
        sb.append(tag).append(OPEN_PCK_INFO);
        try {
            sb.append("t{").append(DateHelper.formatHexTime(timestamp)).append(CLOSE_TAG);
            Context context = CoreMediator.getContext();
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    appendNetworkInfo(sb, "aNwI", cm.getActiveNetworkInfo(), true);
                }
                if (full) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        sb.append("tm").append(OPEN_PCK_INFO);
                        sb.append("op{").append(tm.getNetworkOperator()).append(CLOSE_TAG);
                        sb.append("nwt{").append(tm.getNetworkType()).append(CLOSE_TAG);
                        sb.append("r{").append(tm.isNetworkRoaming() ? 1 : 0).append(CLOSE_TAG);
                        sb.append(CLOSE_TAG);
                    }
                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wm != null ? wm.getConnectionInfo() : null;
                    if (wifiInfo != null) {
                        sb.append("wifi{").append(wifiInfo.getRssi()).append("#").append(wifiInfo.getLinkSpeed()).append(CLOSE_TAG);
                    }
                }
            }
            if (signal != null) {
                sb.append(signal.toLogString());
                if (full && signal.getLocation() != null) {
                    sb.append("cell{").append(signal.getLocation().toString()).append(CLOSE_TAG);
                }
            }
            appendLocation(sb, "loc", location);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        } finally {
            sb.append(CLOSE_TAG);
        }
    }

    /**
     * Coordinates are scaled to millionths of a degree and sent as hex, the fix time as hex.
     */
    private static void appendLocation(StringBuilder sb, String tag, Location loc) {
        if (loc == null) {
            return;
        }
        try {
            sb.append(tag).append(OPEN_PCK_INFO);
            int lng = (int) (loc.getLongitude() * 1000000);
            int lat = (int) (loc.getLatitude() * 1000000);
            sb.append("x{").append(Integer.toHexString(lng)).append("#").append(Integer.toHexString(lat)).append(CLOSE_TAG);
            sb.append("t{").append(Long.toHexString(loc.getTime())).append(CLOSE_TAG);
            int providerId = providerId(loc.getProvider());
            sb.append("q{").append(providerId).append(CLOSE_TAG);
            if (providerId == 0) {
                sb.append("p{").append(loc.getProvider()).append(CLOSE_TAG);
            }
            if (loc.hasAccuracy()) sb.append("e{").append((int) loc.getAccuracy()).append(CLOSE_TAG);
            if (loc.hasAltitude()) sb.append("a{").append((int) loc.getAltitude()).append(CLOSE_TAG);
            if (loc.hasSpeed()) sb.append("s{").append((int) loc.getSpeed()).append(CLOSE_TAG);
            if (loc.hasBearing()) sb.append("b{").append((int) loc.getBearing()).append(CLOSE_TAG);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        } finally {
            sb.append(CLOSE_TAG);
        }
    }

    /**
     * 1 no provider, 2 network, 3 gps, 4 passive, 0 any other.
     */
    private static int providerId(String provider) {
        if (provider == null) return 1;
        if (provider.equals("network")) return 2;
        if (provider.equals("gps")) return 3;
        if (provider.equals("passive")) return 4;
        return 0;
    }

    public static String escapeBraces(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("{", REPLACE_BRACE_LEFT).replace("}", REPLACE_BRACE_RIGHT);
    }

    /**
     * Escapes the braces and replaces the separators '#' and '|' of the message format, so free
     * text cannot split a field.
     */
    public static String escapeSpecialChars(String text) {
        if (text == null) {
            return null;
        }
        return escapeBraces(text.replace("#", "_").replace("|", "_"));
    }
}
