package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia UI's DirectUtils, which MicroEmulator does not hold:
 * hands out a DirectGraphics drawing onto a plain MIDP 2 Graphics.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
