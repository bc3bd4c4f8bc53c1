/*
 * A single global store number, read and written directly with no range check.
 */
package com.zalnovex.game.candypuzzlebobble.config;

/**
 * The store this build is for: 0 is the Play store, 1 BlackBerry World.
 */
public class StoreConfig {

	public static int store = 0;
}
