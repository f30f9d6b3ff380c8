/*
 * Callback contract for starting a timer with a given timeout value.
 */
package com.lannero.android.publisher.views;

public interface LanneRoTimerListner {
	
	public void startTimer(final long timeout);

}
