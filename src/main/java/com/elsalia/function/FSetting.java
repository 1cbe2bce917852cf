/*
 * Pairs a control's ID with its stored value.
 */
package com.elsalia.function;

public class FSetting 
{
	public int     mID;      // which object button,slide1
	public int     mValue;   // bond value , button state value , slide value
}
