/*
 * Application class that adds nothing to its shared base application.
 */
package com.obrerex.magicrampage;

import com.obrerex.base.magicrampage.MagicRampageBaseApplication;

public class MagicRampageApplication extends MagicRampageBaseApplication {

}
