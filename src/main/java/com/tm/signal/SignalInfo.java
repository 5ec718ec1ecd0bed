/*
 * Holds one signal-strength sample: dBm, the per-technology readings, the platform's raw text,
 * network type, timestamp, cell location and the services resolved for that location. The no-arg
 * constructor reads the current type, time and location; the other constructors run it first and
 * then add readings. fromCellInfo picks a per-technology subclass. toLogString frames the sample,
 * and appendDetails, which each subclass overrides, adds the technology part. A dbm of 99 marks
 * the sample as invalid.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.cell.CellSnapshot.ServiceType;
import com.tm.cell.CellLocation2;
import com.tm.sim.ServiceTypeResolver;
import com.tm.monitoring.CoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.network.NetworkTypes.NetworkClass;
import com.tm.platform.ServiceLocator;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;

import java.util.HashSet;

public class SignalInfo
{
    protected String tag = "ROSignalStrength";

    /**
     * Maps each technology to its code in the log line. GSM and WCDMA share "sg".
     */
    enum SignalType
    {
        UNKNOWN( "na" ),
        GSM( "sg" ),
        WCDMA( "sg" ),
        LTE( "LTEsig2" ),
        CDMA( "s1" );

        private String code = "";

        SignalType( String code )
        {
            this.code = code;
        }

        String getCode()
        {
            return code;
        }
    }

    // The latest signal strengths separated for CDMA and GSM
    int cdmaDbm = -1;

    int cdmaEcio = -1;

    int evdoDbm = -1;

    int evdoEcio = -1;

    int evdoSnr = -1;

    boolean gsmFlag = false;

    /**
     * ASU level, taken from getAsuLevel or getGsmSignalStrength; 99 until a reading sets it.
     */
    int gsmLevel = 99;

    /**
     * Signal strength in dBm; 99 means no valid reading and is what isInvalid tests.
     */
    int dbm = 99;

    /**
     * Platform text of the reading; it stays empty when no reading was given, and toString returns
     * it.
     */
    String rawSignal = "";

    private HashSet<ServiceType> networkTypes = new HashSet<ServiceType>();

    private long timestamp;

    private int networkType;

    private CellLocation2 location;

    public SignalInfo()
    {
        // This set holding only UNKNOWN is replaced a few lines below by the set resolved for the
        // location read here.
        networkTypes.add( ServiceType.UNKNOWN );
        this.networkType = NetworkTypes.getCurrentType();
        this.timestamp = SystemInfo.getCurrentTimestamp();
        this.location = ConnectivityUtil.getCellLocation();
        networkTypes = ServiceTypeResolver.getServices( location );
    }

    /**
     * Runs the no-arg constructor first so type, time and location are set, then takes the ASU
     * level and dBm from the cell. A null cell leaves both at 99.
     */
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1 )
    protected SignalInfo( CellSignalStrength cell )
    {
        this();

        if( cell != null )
        {
            gsmLevel = cell.getAsuLevel();
            dbm = cell.getDbm();
        }
    }

    /**
     * this() must run first because computeDbm picks its source from the networkType it reads. A
     * null SignalStrength leaves every reading at its default, so the sample is invalid.
     */
    public SignalInfo( SignalStrength mLastSignalStrength )
    {
        this();

        if( mLastSignalStrength != null )
        {
            rawSignal = mLastSignalStrength.toString();
            gsmFlag = mLastSignalStrength.isGsm();

            gsmLevel = mLastSignalStrength.getGsmSignalStrength();
            this.dbm = computeDbm( mLastSignalStrength, networkType );
            cdmaDbm = mLastSignalStrength.getCdmaDbm();
            cdmaEcio = mLastSignalStrength.getCdmaEcio();
            evdoDbm = mLastSignalStrength.getEvdoDbm();
            evdoEcio = mLastSignalStrength.getEvdoEcio();
            evdoSnr = mLastSignalStrength.getEvdoSnr();
        }
    }

    @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR2 )
    public static SignalInfo fromCellInfo( CellInfo cellInfo )
    {
        // A subclass is built only on API 18 or later and only for GSM, WCDMA, LTE and CDMA cells.
        // A null cell, an older platform or any other CellInfo type gives a plain sample whose dbm
        // is 99.
        if( cellInfo != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
        {
            if( cellInfo instanceof CellInfoGsm )
            {
                CellInfoGsm cellGsm = (CellInfoGsm)cellInfo;
                return new GsmSignal( cellGsm.getCellSignalStrength() );
            }
            if( cellInfo instanceof CellInfoWcdma )
            {
                CellInfoWcdma cellWcdma = (CellInfoWcdma)cellInfo;
                return new WcdmaSignal( cellWcdma.getCellSignalStrength() );
            }
            if( cellInfo instanceof CellInfoLte )
            {
                CellInfoLte cellLte = (CellInfoLte)cellInfo;
                return new LteSignal( cellLte.getCellSignalStrength() );
            }
            if( cellInfo instanceof CellInfoCdma )
            {
                CellInfoCdma cellCdma = (CellInfoCdma)cellInfo;
                return new CdmaSignal( cellCdma.getCellSignalStrength() );
            }
        }
        return new SignalInfo();
    }

    public void setLocation( CellLocation2 location )
    {
        this.location = location;
    }

    public CellLocation2 getLocation()
    {
        return location;
    }

    /**
     * Only the dbm value decides validity; the CDMA and EVDO readings are not checked.
     */
    public boolean isInvalid()
    {
        return ( dbm == 99 );
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getNetworkType()
    {
        return networkType;
    }

    public int getDbm()
    {
        return dbm;
    }

    /**
     * getSignal and getSignalStrength both return dbm; no separate level is kept.
     */
    public int getSignal()
    {
        return getDbm();
    }

    public int getSignalStrength()
    {
        return getDbm();
    }

    /**
     * Produces "rosig{ts{<hex time>}nwt{<type>}<details>}", for example ending in sg{20}} for a
     * GSM sample.
     */
    public String toLogString()
    {
        StringBuilder sb = new StringBuilder( 1024 );
        sb.append( "rosig{" );
        sb.append( "ts{" );
        sb.append( DateHelper.formatHexTime( timestamp ) );
        sb.append( "}" );
        sb.append( "nwt{" );
        sb.append( networkType );
        sb.append( "}" );
        appendDetails( sb );
        sb.append( "}" );
        return sb.toString();
    }

    /**
     * returns true if registered on any 3GPP network type
     */
    public boolean isGsm()
    {
        return gsmFlag;
    }

    @Override
    public String toString()
    {
        return rawSignal;
    }

    /**
     * An LTE network type writes the raw text, a GSM sample writes its ASU level, and anything
     * else writes cdmaDbm#evdoDbm. An exception is reported, and whatever was already appended
     * stays in the builder.
     */
    void appendDetails( StringBuilder sb )
    {
        try
        {
            if( networkType == TelephonyManager.NETWORK_TYPE_LTE )
            {
                sb.append( SignalType.LTE.getCode() );
                sb.append( "{" );
                sb.append( rawSignal );
                sb.append( "}" );
            }
            else
                if( gsmFlag )
                {
                    sb.append( SignalType.GSM.getCode() );
                    sb.append( "{" );
                    sb.append( gsmLevel );
                    sb.append( "}" );
                }
                else
                {
                    sb.append( SignalType.CDMA.getCode() );
                    sb.append( "{" );
                    sb.append( cdmaDbm );
                    sb.append( "#" );
                    sb.append( evdoDbm );
                    sb.append( "}" );
                }
        }
        catch( Exception ex )
        {
            CoreMediator.reportException( ex );
        }
    }

    /**
     * CDMA and 1xRTT use the CDMA dBm, EVDO types use the EVDO dBm, LTE parses the raw text, and
     * the 2G/3G GSM family converts the GSM ASU. iDEN, eHRPD and unknown stay at 99, and any other
     * type converts ASU only when the platform reports GSM. A failing step is reported and leaves
     * the value as it stood.
     */
    private int computeDbm( SignalStrength mLastSignalStrength, int networkType )
    {
        int signalStrengthValue = 99;

        if( mLastSignalStrength == null )
        {
            return 99;
        }

        switch( networkType )
        {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                try
                {
                    signalStrengthValue = mLastSignalStrength.getCdmaDbm();
                }
                catch( Exception ex )
                {
                    CoreMediator.reportException( ex );
                }
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                try
                {
                    signalStrengthValue = mLastSignalStrength.getEvdoDbm();
                }
                catch( Exception ex )
                {
                    CoreMediator.reportException( ex );
                }
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                try
                {
                    signalStrengthValue = SignalParser.parseSignal( mLastSignalStrength.toString() );
                }
                catch( Exception ex )
                {
                    CoreMediator.reportException( ex );
                }
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:;
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                try
                {
                    signalStrengthValue = asuToDbm( mLastSignalStrength.getGsmSignalStrength() );
                    // the problem here is that the modem might return 'fake DBM'
                    // which are outside any reference range. We check for those and
                    // try to search the actual signal range.
                    if( ( signalStrengthValue <= -113 ) || ( signalStrengthValue >= -1 ) ) // fake signal: search the raw string for a dBm value in range
                    {
                        signalStrengthValue = pickDbm( networkType, mLastSignalStrength.toString() );
                    }
                }
                catch( Exception ex )
                {
                    CoreMediator.reportException( ex );
                }
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                break;
            default:
                // unknown network do a best guess if it is gsm, otherwise report
                // INVALID
                try
                {
                    if( mLastSignalStrength.isGsm() )
                    {
                        signalStrengthValue = asuToDbm( mLastSignalStrength.getGsmSignalStrength() );
                    }
                }
                catch( Exception ex )
                {
                    CoreMediator.reportException( ex );
                }
                break;
        }

        return signalStrengthValue;
    }

    /**
     * Uses dBm = 2 * asu - 113, so ASU 20 gives -73. The values -1 and 99 mean unknown and give
     * 99.
     */
    private int asuToDbm( int asu )
    {
        if( ( asu == -1 ) || ( asu == 99 ) )
        {
            return 99;
        }
        return ( asu * 2 - 113 );
    }

    /**
     * Searches the raw text for -113..-40 on 2G or 3G and for -120..-40 on 4G; other classes
     * search nothing. A result outside -130..-30 becomes 99, so a failed search stays 99.
     */
    private int pickDbm( int networkType, String mLastSignalStrength )
    {
        int sig = 99;
        NetworkClass nc = NetworkTypes.getNetworkClass( networkType );

        if( ( nc == NetworkClass.CLASS_2G ) || ( nc == NetworkClass.CLASS_3G ) )
        {
            sig = findValueInRange( mLastSignalStrength, -40, -113 );
        }
        else
            if( nc == NetworkClass.CLASS_4G )
            {
                sig = findValueInRange( mLastSignalStrength, -40, -120 );
            }

        if( ( sig > -30 ) || ( sig < -130 ) )
        {
            sig = 99;
        }

        return sig;
    }

    /**
     * Returns the first space-separated integer inside [minDbm, maxDbm] and skips non-numeric
     * tokens. Text with 13 or fewer tokens is not searched and gives 99.
     */
    private int findValueInRange( String signal, int maxDbm, int minDbm )
    {
        String[] execs = signal.split( " " );
        if( execs.length > 13 )
        {
            for( String s : execs )
            {
                try
                {
                    int v = Integer.valueOf( s );
                    if( ( v <= maxDbm ) && ( v >= minDbm ) )
                    {
                        return v;
                    }
                }
                catch( NumberFormatException ex )
                {
                }
            }
        }
        return 99;
    }

    /**
     * Returns the field itself, so callers share the live set.
     */
    public HashSet<ServiceType> getSupportedTypes()
    {
        return networkTypes;
    }

    /**
     * returns true if signal strength has been obtained suitable for the report type
     */
    public boolean supports( ServiceType internetService )
    {
        return networkTypes.contains( internetService );
    }

    /**
     * The same 99 that marks a sample as invalid.
     */
    public int getDefault()
    {
        return 99;
    }
}
