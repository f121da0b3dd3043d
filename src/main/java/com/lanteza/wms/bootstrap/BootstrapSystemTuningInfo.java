package com.lanteza.wms.bootstrap;

/**
 * What the server tuning works from: the processor cores and the maximum Java heap (in megabytes) of this JVM.
 */
public class BootstrapSystemTuningInfo
{
	private long cores = 1;
	private long heapMemory = 0;

	public BootstrapSystemTuningInfo(long cores, long heapMemory)
	{
		this.cores = cores;
		this.heapMemory = heapMemory;
	}

	public static BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		Runtime runtime = Runtime.getRuntime();
		// At least one core, even if the runtime reports fewer.
		long cores = Math.max(1, runtime.availableProcessors());
		// Bytes to whole megabytes, rounded down: 2147483648 bytes gives 2048.
		long heapMB = runtime.maxMemory() / (1024L * 1024L);
		return new BootstrapSystemTuningInfo(cores, heapMB);
	}

	public long getCores()
	{
		return cores;
	}

	public long getHeapMemory()
	{
		return heapMemory;
	}
}
