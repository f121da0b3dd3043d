package com.lanteza.wms.stream.publish;

/**
 * State shared by publishing providers: whether the source's onMetaData is passed on to the publisher.
 */
public abstract class PublishingProviderBase
{
	/**
	 * On by default; Stream overrides it on each provider it creates with its own setting.
	 */
	protected boolean sendOnMetadata = true;

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
