/*
 * Limits how many operations run at once: up to three execute and the rest wait in first-in,
 * first-out order. enque starts no operation while a registration result is pending. The login
 * callbacks then drain the waiting list, and removeFromQueue promotes one waiting operation each
 * time an executing one is removed.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

class GNOperationQueue 
{
	static final int MAX_OPERATIONS = 3;
	GNConfig config;
	ArrayList<GNOperation> waiting;
	ArrayList<GNOperation> executing;
	
	GNOperationQueue(GNConfig inConfig)
	{
		this.config = inConfig;
		this.waiting = new ArrayList<GNOperation>();
		this.executing = new ArrayList<GNOperation>();
	}
	
	void enque(GNOperation task)
	{
		// Even when slots are free, a task waits while registration is pending, so it starts only
		// after a login callback or a later removal.
		if ( (executing.size() < GNOperationQueue.MAX_OPERATIONS) && !config.isRegisterResultPending() )
		{
			executing.add(task);
			task.executeOperation();
		}
		else
		{
			waiting.add(task);
		}
	}
	
	void removeFromQueue(GNOperation op)
	{	
		boolean wasRemoved = executing.remove(op);
		if (wasRemoved)
		{
			// Only one waiting operation is promoted here, because removing one executing
			// operation frees exactly one slot.
			if (waiting.size() > 0)
			{
				GNOperation nextOp = waiting.remove(0);
				executing.add(nextOp);
				nextOp.executeOperation();
			}
		}
		else
		{
			// An operation that was not executing must be waiting; removing one that is in neither
			// list fails this assertion.
			GNAssert.Assert(waiting.remove(op), "failed to remove operation from waiting queue");
		}
	}
	
	void webservicesLoginFailed(GNResult result)
	{
		// operations are not cancelled; the waiting ones are started as after a successful login
		this.webservicesLoginWorked();
	}
	
	void webservicesLoginWorked()
	{
		while (executing.size() < GNOperationQueue.MAX_OPERATIONS && waiting.size() != 0)
		{
			GNOperation nextOp = waiting.remove(0);
			executing.add(nextOp);
			nextOp.executeOperation();
		}
	}
}
