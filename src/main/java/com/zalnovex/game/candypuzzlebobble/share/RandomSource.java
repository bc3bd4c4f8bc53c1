/*
 * Shares one Random, seeded once with the current time in milliseconds.
 */
package com.zalnovex.game.candypuzzlebobble.share;

import java.util.Date;
import java.util.Random;

public class RandomSource {

	public static Random random = new Random(new Date().getTime());

}
