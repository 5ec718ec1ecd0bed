/*
 * Engineering variant of the stream query: it sends an HTTP GET with a desktop browser User-Agent,
 * reads the whole body into memory and cuts out the comma-separated entries after the
 * "url_encoded_fmt_stream_map" marker. The markers here are plain quotes rather than
 * backslash-escaped ones. The choice of stream is left to VideoStream.getStream with the
 * resolution preference, and its result is always posted as VIDEO_OBTAIN_STREAM once the start
 * check passes. A failing step records an error code and message in the same way and does not end
 * the run. The stream and connection are closed before parsing; interrupt() closes them from
 * another thread.
 */
package com.tm.speedtest;

import android.os.Environment;
import android.os.Handler;

import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VideostreamQuery_Engineering extends STTask {
	
	private boolean running = true;
	
	private HttpURLConnection conn = null;
	private InputStream is = null;	
	
	/**
	 * Codes match the plain query; a failure while setting the header also records 502, the same
	 * code as connecting.
	 */
	private int error = 0; // error code
	
	private final String url;
	private final byte buffer[];
	private StringBuilder result; 	
	private URL netURL = null;
	
	private final Handler handler;
	
	private String errMsg;
	
	public VideostreamQuery_Engineering(Handler _handler, String _url)
	{ 		
      handler = _handler;
      url = _url;
      buffer = new byte[128];
      result = new StringBuilder();
      errMsg = "";
      init();
	}
	
	private void init(){
		
	try {
		netURL = new URL(url);
	} catch (MalformedURLException e) {
		running = false;
		error = 501;
		errMsg = e.getMessage();
	}
		
	}
	
	@Override
	public void run()
	{	
		
		final Thread thread = Thread.currentThread();
		
					long totalDur = System.currentTimeMillis();		
					// Skipped entirely after a bad URL or interrupt(), and then no message is
					// posted.
					if(thread != null && !thread.isInterrupted() && running)
					{					
					long start = System.currentTimeMillis();			
						try{
							conn = (HttpURLConnection) netURL.openConnection();
							
						} catch(Exception e) {
							running = false;
							error = 508;
							errMsg = e.getMessage();
						}			
														// HTTP headers:
						try{
							conn.setRequestMethod("GET");
						} catch(Exception e) {
							running = false;
							error = 509;
							errMsg = e.getMessage();
						}
						
						try{
						      // The request asks for the page that desktop browser would receive.
						      conn.setRequestProperty("User-Agent",
                                  "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31");
						} catch(Exception e) {
                            running = false;
                            error = 502;
                            errMsg = e.getMessage();
                        }
						try{						
							conn.connect();
						} catch(Exception e) {
							running = false;
							error = 502;
							errMsg = e.getMessage();
						}																			
							
							// Get response code
							int code = 0;										
							try{

						    // The status is read, which forces the request out, but nothing below
						    // checks it.
						    code = conn.getResponseCode();							    
							} catch(Exception e) {
								running = false;
								error = 511;
								errMsg = e.getMessage();
							}
							
							ByteArrayOutputStream array;
							
							start = System.currentTimeMillis();
							
							int lengthRead = 0;
							int count = 0;		
							String text;
							//Read data
							try { 
							    array = new ByteArrayOutputStream();
								is = conn.getInputStream(); 	  
								count = is.read(buffer);	
		                        while(count>0 )
		                        { 	                    	                        	                     
		                            lengthRead += count;	                	                     	                         	                    
		                            array.write(buffer, 0, count);			                        		                        
		                            count = is.read(buffer);
		                        }
		                        array.flush(); 
		                        // Decoded with the platform default charset.
		                        text = array.toString();			                        
		                        result = new StringBuilder(text);
							} catch(Exception e) {
								running = false;
								error = 503;
								errMsg = e.getMessage();
							}
							
							// The connection is released before parsing, since extractURLs needs
							// only the text in result.
							if(is != null)
							{
								try{ is.close();}catch(Exception e){}
							}
							if(conn != null)
							{
								conn.disconnect();
							}
							
						List<VideoStream> videoUrls = extractURLs();
                        // Extraction and selection run even after a failed read, on the body that
                        // was read or on the empty builder.
                        VideoStream videostream = VideoStream.getStream(videoUrls, LocalPreferences.getVideotestResolution());    

						handler.obtainMessage(STConstants.VIDEO_OBTAIN_STREAM, videostream).sendToTarget();
						
					}	
							
					long totalDur2 = System.currentTimeMillis() - totalDur;
	}
	
	public void interrupt()
	{
		running = false;
				
		if(is != null)
		{
			try{ is.close();}catch(Exception e){}
		}
				
		if(conn != null)
		{				
			conn.disconnect();				
		}
	}
	
    private List<VideoStream> extractURLs()
    {
        Environment.getExternalStorageDirectory();
        
        List<VideoStream> urls = new ArrayList<VideoStream>();           
    
    String url = "";
    int start_url =-1; // index of begin of url
    int end_url =-2;       // index of end of url, comma or end of string
    int tempindex =0; 
    String main_tag = "url_encoded_fmt_stream_map";
   
    start_url = result.indexOf(main_tag);
    // Separator is quote, colon, space, quote: four characters, hence the +4 to reach the first
    // entry.
    start_url = result.indexOf("\": \"",start_url);
    if(start_url != -1) start_url = start_url+4; //str.indexOf: index of first character of searched string 
    // The list ends at the next plain quote at least 10 characters past the first entry's start.
    end_url = result.indexOf("\"",(start_url+10));
    
    while(start_url< end_url && start_url != -1)
    {
            tempindex = result.indexOf(",",(start_url+10));
            
            // A comma past end_url is not taken; the entry then runs to end_url.
            if(tempindex >-1 && tempindex < end_url) {
                url = result.substring(start_url, tempindex);
            } else {
                url = result.substring(start_url, end_url);
    
            }
            
            VideoStream u = VideoStream.parse(url);
            urls.add(u);

            // When the comma lay past end_url, start_url now lands beyond end_url and the while
            // condition ends the loop; no comma at all hits the break.
            start_url = tempindex+1;
            if(tempindex== -1){break;}
            
    }
    
    LOG.dd("EXTRACT","finished");
    return urls;
}

}
