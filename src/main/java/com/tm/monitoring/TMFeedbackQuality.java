/*
 * Holds three pairs of quality scores, coverage, data connection and voice, each stored as [wifi,
 * mobile] and read from the "qos" array of a server JSON object. update_quality parses that array
 * into the fields. store writes the array as one Base64 line to a private app file, and load
 * parses that file back into the same fields.
 */
package com.tm.monitoring;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMFeedbackQuality {
	/**
	 * All three stay null until a three-entry array with a matching "t" value has been parsed.
	 */
	private double[] coverage = null; //index 0 -> wifi; index 1 -> mobile
	private double[] data_connection = null; //index 0 -> wifi; index 1 -> mobile
	private double[] voice = null; //index 0 -> wifi; index 1 -> mobile

	public void load(Context ctx) {
        try {
        	// If the file is missing, load changes nothing.
        	File f = ctx.getFileStreamPath("ro_fbk_qos.dat");
        	if(f.exists()) {
    	    	FileInputStream fis = ctx.openFileInput("ro_fbk_qos.dat");
    	    	try {
    	    	BufferedReader buffreader = new BufferedReader(new InputStreamReader(fis));
    	    	//if temp(String from file) length>0 parse JSON
    	    	String temp = buffreader.readLine();
    	    	// An empty file makes readLine return null, and the NullPointerException that
    	    	// follows is caught below.
    	    	if(temp.length()>0) {
    	    		byte[] l = Base64.decode(temp, Base64.NO_WRAP);
    	    		String s = new String(l);
					JSONArray array = new JSONArray(s);
					// The parse result is ignored here, so a rejected array only leaves the fields
					// as they were.
					parse(array);
    	    	}
    	    	} finally {
    	    		fis.close();
    	    	}
        	}
    	}
    	catch(FileNotFoundException e) {
    		TMCoreMediator.onException(e);
        }
    	catch(IOException e) {
    		TMCoreMediator.onException(e);
        }
    	catch (JSONException e) {
    		TMCoreMediator.onException(e);
		}
    	catch (NullPointerException e) {
    		TMCoreMediator.onException(e);
		}
    }
    public void store(JSONObject json, Context ctx) {
    	try {
    		// MODE_PRIVATE replaces any earlier contents of the file.
    		FileOutputStream fos = ctx.openFileOutput("ro_fbk_qos.dat",
                    Context.MODE_PRIVATE);
    		try {
			JSONArray jj = json.getJSONArray("qos");
			String s = jj.toString();
    		// Written as one line with no line break, which is what the single readLine in load
    		// expects.
    		byte[] l = Base64.encodeToString(s.getBytes(),Base64.NO_WRAP).getBytes();
    		fos.write(l);
    		} finally {
    			fos.close();
    		}
    	}
		catch(FileNotFoundException e) {
    		TMCoreMediator.onException(e);
    	}
    	catch(IOException e) {
    		TMCoreMediator.onException(e);
    	}
		catch (JSONException e) {
			TMCoreMediator.onException(e);
		}
    }
	public boolean update_quality(JSONObject json) {
    	boolean res = false;
    	try {
    		if(json.has("qos")) {
    			JSONArray jj = json.getJSONArray("qos");
    			// Returns false when the key is absent or parse rejects the array.
    			res = parse(jj);
			}
		} catch (JSONException e) {
			TMCoreMediator.onException(e);
		}
    	return res;
    }
	
	private boolean parse(JSONArray jj) throws JSONException {
		boolean res = true;
		int l = jj.length();
		// Exactly three entries are required; any other count changes nothing and returns false.
		if(l==3) {
			for(int j=0;j<l;j++) {
				JSONObject aa = jj.getJSONObject(j);
				String type = aa.getString("t");
				// Unknown types are ignored but still count toward the three, and the result stays
				// true; a repeated type overwrites its earlier pair.
				if(type!=null) {
					if(type.equals("cov")) {
						coverage = new double[2];
						// Index 0 comes from "w" and index 1 from "m".
						coverage[0] = aa.getDouble("w");
						coverage[1] = aa.getDouble("m");
					}
					else if(type.equals("data")) {
						data_connection = new double[2];
						data_connection[0] = aa.getDouble("w");
						data_connection[1] = aa.getDouble("m");
					}
					else if(type.equals("voice")) {
						voice = new double[2];
						voice[0] = aa.getDouble("w");
						voice[1] = aa.getDouble("m");
					}
				}
			}
		} else {
			res = false;
		}
		return res;
	}
	
	public double[] getCoverage() {
		// Returns the internal array itself, which may be null.
		return coverage;
	}

	public double[] getDataConnection() {
		return data_connection;
	}

	public double[] getVoice() {
		return voice;
	}

}
