/*
 * Adds a website loading time to a task result, stored in milliseconds and shown in seconds; a
 * value of zero or less counts as unset.
 */
package com.tm.stlib;

import android.support.annotation.Nullable;

public class ROSTTaskResultWebsite extends ROSTTaskResult {

	int loadingTimeMillis;

	/**
	 * @return loading time in seconds, or null if not set
	 */
	public @Nullable Double getLoadingTimeSeconds(){
		// Example: 2350 ms gives 2.35, because dividing by a double keeps the fraction.
		return loadingTimeMillis > 0 ? Double.valueOf(loadingTimeMillis / 1000d) : null;
	}
	
	@Override
	public String toString(){
		String info = super.toString();
		
		StringBuilder out_ = new StringBuilder(info);
		
		out_.append("\n").append("LoadingTime [s]: ");
		if(loadingTimeMillis > 0){
			out_.append((loadingTimeMillis / 1000D));
		}else{
			out_.append("N/A");
		}
		
		return out_.toString();
	}
}
