package com.lanteza.io;

/**
 * Runs its target's I/O on a scheduler thread. The request object is also the monitor its target waits on:
 * state 1 while queued, 2 while running, 0 when done (and all waiters are woken).
 */
public class IORequest implements IIORequest
{
	public static final int STATE_IDLE = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_RUNNING = 2;

	private int state = STATE_IDLE;
	private IIOTarget target = null;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public void run()
	{
		synchronized(this)
		{
			// Set under the monitor so waiters and getState see running before the target starts.
			state = STATE_RUNNING;
		}
		try
		{
			if (target != null)
				target.executeIORequest();
		}
		finally
		{
			synchronized(this)
			{
				// Done in finally so waiters are woken even when the target throws. The exception
				// still propagates to the caller of run.
				state = STATE_IDLE;
				this.notifyAll();
			}
		}
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}
}
