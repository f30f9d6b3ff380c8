/*
 * Runs queued Runnables one at a time on a single worker thread, in the order they were queued,
 * and waits on the queue's monitor while it is empty. queueEvent adds an item under that lock and
 * wakes the worker.
 */
package com.zalvera.integrations;

import java.util.ArrayList;

class FacebookThread extends Thread {
	private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
	
	 @Override
	    public void run() {
	        // An interrupt while waiting ends the thread quietly.
	        try {
	            guardedRun();
	        } catch (InterruptedException e) {
	        }
	    }

	public void queueEvent(Runnable r) {
		if (r == null) {
			throw new IllegalArgumentException("r must not be null");
		}
		synchronized(mEventQueue) {
			mEventQueue.add(r);
			mEventQueue.notifyAll();
		}
	}

	private void guardedRun() throws InterruptedException {
		
		for(;;)
		{
			Runnable event = null;
			synchronized(mEventQueue) 
			{
				if (mEventQueue.size() != 0) 
				{
					// Removing index 0 gives first-in, first-out order.
					event = mEventQueue.remove(0);
				}
				
				if(event == null)
				{
					mEventQueue.wait();
					continue;
				}
			}
			
			if (event != null) {
				// Runs outside the lock, so queueEvent never blocks behind a long event.
				event.run();
				event = null;	
			}
		}
	}
}
