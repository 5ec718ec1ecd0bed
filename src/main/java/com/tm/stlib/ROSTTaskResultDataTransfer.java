/*
 * Adds throughput figures to a task result. Each getter and the text output treat a value of zero
 * or less as unset, and return null or print N/A for it.
 */
package com.tm.stlib;

public class ROSTTaskResultDataTransfer extends ROSTTaskResult {
	double throughputAverage;
	double throughputBest50;
	double throughput;

	public Double getThroughput(){
		return throughput > 0.0d ? Double.valueOf(throughput) : null;
	}
	
	@Deprecated
	public Double getThroughputAverage() {
		return throughputAverage > 0.0d ? Double.valueOf(throughputAverage) : null;
	}

	@Deprecated
	public Double getThroughputBest50() {
		return throughputBest50 > 0.0d ? Double.valueOf(throughputBest50): null;
	}
	
	@Override
	public String toString(){
		String info = super.toString();
		
		StringBuilder out_ = new StringBuilder(info);
		
		// Only throughput and throughputBest50 are printed, and the average is left out of the
		// text.
		out_.append("\n").append("Throughput [KBits]: ");
		if(throughput > 0.0d){
			out_.append(throughput);
		}else{
			out_.append("N/A");
		}
		out_.append("\n").append("Throughput best 50 [KBits]: ");
		if(throughputBest50 > 0.0d){
			out_.append(throughputBest50);
		}else{
			out_.append("N/A");
		}
		
		return out_.toString();
	}
}
