/*
 * A single global int, read and written directly with no checks or synchronisation.
 */
package com.zalnovex.game.candypuzzlebobble.config;

/**
 * The device variant this build is for; 0 is the first one.
 */
public class DeviceConfig {

	public static int variant = 0;
}
