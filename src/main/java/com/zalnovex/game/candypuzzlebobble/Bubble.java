package com.zalnovex.game.candypuzzlebobble;

import android.graphics.Bitmap;

public class Bubble
{
	public int type;
	public Bitmap image;


	public Bubble(final int type)
	{
		this.type = type;
	}
}
