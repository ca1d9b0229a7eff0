/*
 * Supplies the license public key, the salt and the alarm receiver class that the expansion-file
 * DownloaderService base class asks for through these overrides.
 */
package com.obrerex.expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class EEDownloaderService extends DownloaderService {
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	public static final byte[] SALT = new byte[] {
	    0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0
	};

	@Override
	public String getPublicKey() {
	    return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
	    return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
	    return EEAlarmReceiver.class.getName();
	}
	
}
