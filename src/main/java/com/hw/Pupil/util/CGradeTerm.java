/*
 * Holds a grade and term number plus the Trivial flag.
 */
package com.hw.Pupil.util;

public class CGradeTerm {
	public boolean Trivial;	// 如果为true,则表示其他课外资源, 不是正规的
	public int Grade;
	public int Term;
}
