/*
 * Fetches newsletter text from a URL on a background thread that the constructor starts. The
 * result goes into a volatile field that other threads can read, and is also published to engine
 * shared data. isDownloaded turns true only once a non-empty result arrives. A failure is printed
 * and leaves the value as "".
 */
package com.obrerex.base.magicrampage;

import net.asantee.ethanon.Utils;
import net.asantee.gs2d.GS2DJNI;

public class NewsletterDownloader {
	
	private static String SD_LATEST_NEWSLETTER = "com.magicrampage.newsletter.latest";
	
    private String url;
    private volatile String latestNewsletterEnmlDeclaration = "";
	
	public NewsletterDownloader(String url) {
		this.url = url;
		downloadLatestNewsletterAsync();
	}

	public boolean isDownloaded() {
		return latestNewsletterEnmlDeclaration.length() != 0;
	}
	
	public String getLatestNewsletterEnmlDeclaration() {
		return latestNewsletterEnmlDeclaration;
	}
	
	private void downloadLatestNewsletterAsync() {
		Thread thread = new Thread() {
		    @Override
		    public void run() {
		          try {		            
		        	  // Any exception from the request is caught and printed, and the stored value
		        	  // stays unchanged.
		        	  setLatestNewsletterDeclaration(Utils.executeGetRequest(url));
		          } catch (Exception e) {
		            e.printStackTrace();
		          }
		        }
		      };
		    thread.start();
	}
	
	private void setLatestNewsletterDeclaration(String decl) {		
		// A null result is ignored. An empty result is stored, but isDownloaded still reports
		// false.
		if (decl != null) {
			latestNewsletterEnmlDeclaration = decl;
			GS2DJNI.setSharedData(SD_LATEST_NEWSLETTER, decl);
		}
	}
}
