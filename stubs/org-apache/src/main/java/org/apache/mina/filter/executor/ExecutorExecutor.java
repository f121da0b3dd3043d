// Stands in for org.apache.mina.filter.executor.ExecutorExecutor of the patched MINA 1.x the server was built with: an Executor that hands each task to a wrapped Executor.
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private final Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	@Override
	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
