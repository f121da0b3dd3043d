/*
 * Called with the CrontabEvent that fired.
 */
package com.lanteza.wms.util.crontab;

public interface ICrontabEventHandler
{
	void onCronEvent(CrontabEvent event);
}
