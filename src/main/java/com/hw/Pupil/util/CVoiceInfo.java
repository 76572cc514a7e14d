/*
 * Holds a Start and End pair of ints with no behavior of its own.
 */
package com.hw.Pupil.util;

public class CVoiceInfo
{
	public int Start;
	public int End;
}
