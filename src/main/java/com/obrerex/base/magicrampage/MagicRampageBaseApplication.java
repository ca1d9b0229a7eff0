/*
 * Adds no behaviour to Application; it only publishes one string constant.
 */
package com.obrerex.base.magicrampage;

import android.app.Application;

public class MagicRampageBaseApplication extends Application {
	public static final String SD_SUBPLATFORM = "com.obrerex.magicrampage.system.subplatform";
}
