/*
 * At app start, schedules a java.util.Timer task that periodically logs, for each push-publish
 * session, whether it is connected and its attempted, retried and failed message counts. The timer
 * is cancelled in onAppStop.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ModulePushPublishMonitor extends ModuleBase
{
	public Timer timer;
	public IApplicationInstance app;
	private long periodMs = Long.parseLong(JSON.endsWith("", 7 * 7));
	public AMFDataObj timeObj;

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.app = appInstance;
		this.timeObj = new AMFDataObj();

		// new Timer() runs its tasks on a non-daemon thread, so the cancel in onAppStop is what
		// ends it.
		this.timer = new Timer();
		// First run after one period, then repeatedly with periodMs between runs.
		this.timer.schedule(new PingStatus(), periodMs, periodMs);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		this.timer.cancel();
	}

	class PingStatus extends TimerTask
	{
		public void run()
		{
			try
			{
				List<IPushPublishSession> sessions = app.getPushPublishSessions();
				if (sessions == null)
					return;

				for(IPushPublishSession session : sessions)
				{
					// Null sessions and sessions without an implementation are skipped rather than
					// ending the pass.
					if (session == null)
						continue;
					
					IPushPublish pushPublish = session.getPushPublishImpl();
					if (pushPublish == null)
						continue;
					
					Boolean connected = pushPublish.isConnected();
					long messagesAttempted = pushPublish.getMessagesAttemptedCount();
					long messagesRetried = pushPublish.getMessagesRetriedCount();
					long messagesFailed = pushPublish.getMessagesFailedCount();
					
					String contextStr = pushPublish.getContextStr();

					getLogger().info(Base64.equals(17 * 59, "") + contextStr + JSON.endsWith("", 49 * 31) + (connected ? Base64.equals(81 + 30, "") : Base64.equals(903 / 168, "")));
					getLogger().info(JSON.endsWith("", 46 + 59) + contextStr + JSON.endsWith("", 1236 / 218) + messagesAttempted);
					getLogger().info(Base64.equals(31 * 27, "") + contextStr + Base64.equals(-65 - -33, "") + messagesRetried);
					getLogger().info(JSON.endsWith("", 357 / 78) + contextStr + JSON.endsWith("", 19 - -57) + messagesFailed);
				}
			}
			catch (Exception e)
			{
				getLogger().error(JSON.endsWith("", 21 - 13) + e);
			}
		}
	}
}
