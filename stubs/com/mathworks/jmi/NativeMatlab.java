/*
 * Stand-in for MATLAB's own class, for tests and the start only (never in the jar).
 * matlabcontrol asks it whether the calling thread is MATLAB's thread.
 */
package com.mathworks.jmi;

public class NativeMatlab {

	public static boolean nativeIsMatlabThread() {
		return Thread.currentThread() == Matlab.matlabThread;
	}
}
