/*
 * Holds debug switches and a fixed test P2P name as static final constants, so code that checks
 * them sees fixed values at compile time.
 */
package com.nordeto.dvrclient;

public class DebugConfig {
	public static final boolean DISABLE_LOGINGUI = true;
	public static final boolean DISABLE_P2PKEY = true;
	public static final String FIXTESTP2PNAME = "nvrdemo2";
	public static final boolean ENABLE_FIXTESTP2PNAME = false;
}
