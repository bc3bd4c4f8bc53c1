package com.zalnovex.game.candypuzzlebobble;

import android.os.Bundle;

import java.util.Random;

public class BubbleManager
{
	Bubble[] bubbles;
	int[] bubbleCounts;
	int bubblesLeft;

	public BubbleManager(final Bubble[] bubbles)
	{
		this.bubbles = bubbles;
		this.bubbleCounts = new int[bubbles.length];
		this.bubblesLeft = 0;
	}

	private int indexOf(final Bubble bubble)
	{
		int index = -1;

		for (int i = 0; i < this.bubbles.length; ++i)
		{
			if (this.bubbles[i] == bubble)
			{
				index = i;
				break;
			}
		}

		return index;
	}

	public int getBubblesLeft()
	{
		return this.bubblesLeft;
	}

	public int pickRandomIndex(final Random random)
	{
		int index = -1;
		int cnt = Math.abs(random.nextInt() % this.bubbles.length);
		int found = -1;
		while (found != cnt)
		{
			++index;
			if (index == this.bubbles.length) index = 0;
			
			if(this.bubbleCounts[index] != 0) found++;
		}
		return index;
	}

	public void saveState(final Bundle outState)
	{
		outState.putInt("BubbleManager-bubblesLeft", this.bubblesLeft);
		outState.putIntArray("BubbleManager-countBubbles", this.bubbleCounts);
	}

	public void addBubble(final Bubble bubble)
	{
		final int index = this.indexOf(bubble);
		// Index within the array range.
		if (index > -1 && index < this.bubbleCounts.length)
		{
			++this.bubbleCounts[index];
			++this.bubblesLeft;
		}
	}

	public void restoreState(final Bundle inState)
	{
		this.bubblesLeft = inState.getInt("BubbleManager-bubblesLeft");
		this.bubbleCounts = inState.getIntArray("BubbleManager-countBubbles");
	}

	public void removeBubble(final Bubble bubble)
	{
		final int index = this.indexOf(bubble);
		// Index within the array range.
		if (index > -1 && index < this.bubbleCounts.length)
		{
			--this.bubbleCounts[index];
			--this.bubblesLeft;
		}
	}
}
