/*
 * Adds delay statistics in milliseconds to a task result. Each getter wraps its field only when it
 * is above zero and returns null otherwise. toString appends all three figures and prints N/A for
 * the same unset cases.
 */
package com.tm.stlib;

public class ROSTTaskResultPing extends ROSTTaskResult {
	double minDelayMillis;
	double averageDelayMillis;
	double averageDelayBest3of5Millis;
	
	public Double getMinDelayMillis(){
		return minDelayMillis > 0.0d ? Double.valueOf(minDelayMillis) : null;
	}
	
	public Double getAverageDelayMillis(){
		return averageDelayMillis > 0.0d ? Double.valueOf(averageDelayMillis) : null;
	}
	
	public Double getAverageDelayBest3of5Millis(){
		return averageDelayBest3of5Millis > 0.0d ? Double.valueOf(averageDelayBest3of5Millis) : null;
	}

	@Override
	public String toString(){
		// The base text with timestamp, validity and both environments comes first, so these lines
		// appear at the end.
		String info = super.toString();
		
		StringBuilder out_ = new StringBuilder(info);
		
		out_.append("\n").append("Min [ms]: ");
		if(minDelayMillis > 0.0d){
			out_.append(minDelayMillis);
		}else{
			out_.append("N/A");
		}
		out_.append("\n").append("Avg [ms]: ");
		if(averageDelayMillis > 0.0d){
			out_.append(averageDelayMillis);
		}else{
			out_.append("N/A");
		}
		out_.append("\n").append("Best 3 of 5 [ms]: ");
		if(averageDelayBest3of5Millis > 0.0d){
			out_.append(averageDelayBest3of5Millis);
		}else{
			out_.append("N/A");
		}
		
		
		return out_.toString();
	}
}
