package com.tm.monitoring;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.tm.util.ByteBuilder;
import com.tm.util.LOG;
import com.tm.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * <p>
 * configuration data<br/>
 * - loads embedded, stored remote and downloaded config files
 * </p>
 */
public class TMConfigHandler {

    private static final String TAG = "RO.Config";
    
    public static final String CONFIG_FILEKEY_DEFAULT = "core.default";

    /**
     * loads a given json-config file or the default configuration
     * <br/>
     * also reads stored remote-config, if available
     */
    public static TMConfiguration createInstanceFromFile(final Context _context, final String _sFile) throws Exception {
        
        boolean bOK = false;
        
        // create instance of TMConfiguration
        TMConfiguration cfg = new TMConfiguration();
        
        //check if default onfig should be loaded
        if ( _sFile.equalsIgnoreCase(CONFIG_FILEKEY_DEFAULT) == true ){
            
            cfg.updateRODefault(_context); //updates all supported keys
            
        }else{
            
            // read embedded config and update TMConfiguration
            JSONObject cfgLocal = readAssetConfigFile(_context,_sFile);
            bOK = cfg.updateFromJsonObject(cfgLocal);
            if ( bOK == true ){
                LOG.ii(TAG, "Successfully loaded embedded config.");
            }
            else{
                LOG.ee(TAG, "Could not successfully load all keys of embedded config.");
            }
            if ( bOK == false ){
                throw new Exception("Could not successfully load all keys of embedded config file.");
            }
        }
        
        LocalConfigId = cfg.getConfigId();
        
        try{
            // read stored remote config and update TMConfiguration
            final JSONObject cfgRemote = readRemoteConfigFile(_context);
            if ( cfgRemote != null ){

                bOK = cfg.updateFromJsonObject(cfgRemote);
                if ( bOK == true ){
                    LOG.ii(TAG, "Successfully loaded remote config file and updated local config.");
                }
                else{
                    LOG.ee(TAG, "Could not successfully load all keys of remote config file.");
                }
            }
        }
        catch(Exception ex){
            collectError(ex);

        }
        
        return cfg;

    }

    private static long LocalConfigId = 0;
    
    public static long getLocalConfigId() {
        return LocalConfigId;
    }

    protected static JSONObject decodeJSONConfig(final byte[] cfgBinary) throws Exception{
        
        JSONObject jCfg = null;
        
        byte[] jsonCfg = decodeConfig(cfgBinary);

        final int jsonCfgLength = jsonCfg.length-4;
        final byte [] jsonCfgClean = new byte[jsonCfgLength];
        System.arraycopy(jsonCfg, 4, jsonCfgClean, 0, jsonCfgLength);
        
        final String sTxt = new String(jsonCfgClean);
        jCfg = new JSONObject(sTxt);
        
        return jCfg;
    }
    
    private static int decodeConfigFormat(byte[] cfgBytes) {
        
        int format = 0;
        
        if ( cfgBytes != null ) {
            if ( cfgBytes.length >= 4 ) {
                format = ByteBuilder.intValue(cfgBytes, 0, 4);
            }
        }
        
        return format;
    }

    private static byte[] decodeConfig(final byte[] cfgBinary) throws Exception {
        
        final long xShift = -8526607216885045059L;
        
        byte[] rawCfg = Base64.decode(cfgBinary, Base64.NO_WRAP);
        
        if ( rawCfg != null && rawCfg.length >= 4 ) {
            
            // format marker taken from the header bytes
            int format = rawCfg[0] | rawCfg[1] << 4 | rawCfg[1] << 8 | rawCfg[1] << 16;
         
            if ( format <= 1 ) {            
                Tools.scrambleTable64(rawCfg, 4, (rawCfg.length-4), xShift);
            }
        }else{
            rawCfg = null;
        }
           
        return rawCfg;
    }
    
    private static JSONObject readAssetConfigFile(final Context context, final String _sFileName) throws Exception{
        
        final AssetManager am = context.getAssets();
        InputStream is = am.open(_sFileName);
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int len = is.read(b);
        while (len > 0) {
            out.write(b, 0, len);
            len = is.read(b);
        }
        is.close();
        out.flush();
        byte[] rawCfg = out.toByteArray();
        
        return decodeJSONConfig(rawCfg);
    }
    
    private static JSONObject readRemoteConfigFile(final Context context){
        
        try{
            
            String sFileCfg = "ro_core_rem.cfg";
        
            final File file = context.getFileStreamPath(sFileCfg);        
            if ( file != null && file.exists() == true ){
            
                FileInputStream in = context.openFileInput(sFileCfg);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int len = in.read(b);
                while (len > 0) {
                    out.write(b, 0, len);
                    len = in.read(b);
                }
                in.close();
                out.flush();
                byte[] rawCfg = out.toByteArray();
                
                return decodeJSONConfig(rawCfg);
            }
        }
        catch(Exception ex){
            TMConfigHandler.collectError(ex);
        }
        
        return null;
    }
    
    protected static JSONObject loadRemoteConfigAndUpdate(final Context _context, final long _newconfigId, final TMConfiguration _currentConfig){
        
        boolean bOK = false;
        JSONObject cfgRemote;
        
        try{
            
            //load remote config file, decode and store it
            cfgRemote = TMConfigHandler.loadRemoteConfig(_context,_newconfigId);
            if ( cfgRemote != null && cfgRemote.length() > 0 ){
                
                bOK = _currentConfig.updateFromJsonObject(cfgRemote);
                if ( bOK == true ){
                    LOG.ii(TAG, "Successfully loaded remote config file and updated local config.");
                }
                else{
                    LOG.ee(TAG, "Could not successfully load all keys of remote config file.");
                }
            }
        }
        catch(Exception ex){
            
            collectError(ex);
            cfgRemote = null;
        }
        
        return cfgRemote;
    }
    
    private static JSONObject loadRemoteConfig(final Context _context, final long _newconfigId){
        
        JSONObject cfgJSON = null;
        
        try{
            
            final byte[] rawCfg = TMConfigHandler.requestConfig(_newconfigId);
            if ( rawCfg != null && rawCfg.length != 0 ){
                
                cfgJSON = decodeJSONConfig(rawCfg);
                
                if ( cfgJSON != null ){
                    TMConfigHandler.write(_context, rawCfg,"ro_core_rem.cfg", 0);
                }
                
            }
            else{
                collectError(new Exception("Invalid config length."));
            }
        }
        catch(Exception ex){
            
            collectError(ex);
        }
        
        return cfgJSON;
    }

    protected static byte[] requestTaskdef(final long newtaskdef) {
        
        final TMConfiguration conf = TMCoreMediator.getTMConfiguration();
        if ( conf == null ){ return null; }
        
        final String url = conf.getUrlCfg() + "/mobile_clients/tasks/android/"+newtaskdef+".task";
        
        final byte[] rawContent = TMConfigHandler.httpRequest(url);
        
        return rawContent;

    }
    
    private static byte[] requestConfig(long newconfigId) {
        
        final TMConfiguration conf = TMCoreMediator.getTMConfiguration();
        if ( conf == null ){ return null; }
        
        final String url = conf.getUrlCfg() + "/mobile_clients/configs/android/"+newconfigId+".cfg";
        
        final byte[] rawContent = TMConfigHandler.httpRequest(url);
        
        return rawContent;

    }
    
    private static byte[] httpRequest(final String url){
        
        HttpURLConnection connection = null;
        InputStream is = null;
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        try {

            URL myUrl = new URL(url);
            connection = (HttpURLConnection) myUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            is = connection.getInputStream();
            
            byte[] b = new byte[1024];
            int len = is.read(b);
            while (len > 0) {
                out.write(b, 0, len);
                len = is.read(b);
            }
            
            connection.disconnect();
            
            is.close();
            out.flush();
        
        }
        catch (Exception ioe) {
            collectError(ioe);
        }
        
        finally {
            if ( is != null ){
                try { is.close(); } catch (Exception e) { }
            }
            if ( connection != null ){
                connection.disconnect();
            }
        }
        
        return out.toByteArray();
    }

    
    private static void write(final Context _context, final byte[] msg, String file, int mode) {
        try {

            FileOutputStream fOut = _context.openFileOutput(file, mode);
            fOut.write(msg);
            fOut.write('\n');
            fOut.flush();
            fOut.close();
        }
        catch (Exception ioe) {
            collectError(ioe);
        }
    }

    private static void collectError(final Exception e) {
        
        TMCoreMediator.onException(e);

    }
}
