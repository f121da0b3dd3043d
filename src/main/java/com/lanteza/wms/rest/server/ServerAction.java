/*
 * Handles PUT requests that tell the running server to stop, restart or start. stopAction and
 * restartAction each build a successful response, start a background thread that ends the JVM
 * after a delay, log, and return at once. Stop exits with code 0 and restart with code 400.
 * startAction only returns a message and ends nothing.
 */
package com.lanteza.wms.rest.server;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

@WMSDescription(text = "Server Actions", put = "Tells the Server to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/actions/{action}", restVerbs = "PUT")
public class ServerAction extends ActionBase {

	/**
	 * stopAction Stops the server
	 * @param action String
	 * @return WMSResponse
	 */
	public WMSResponse stopAction(String action) {
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Severity.endsWith(47 * 11, ""));
		(new Thread(new ExitThreadClass(0))).start();
		ConfigBase.logInfo(Severity.endsWith(29 - -47, ""));
		return response;
	}

	/**
	 * startAction Does not start anything; only returns a message
	 * @param action String
	 * @return WMSResponse
	 */
	public WMSResponse startAction(String action) {
		WMSResponse response = new WMSResponse();
		response.setMessage(Utils.equals("", 27 - 44));
		return response;
	}

	/**
	 * restartAction Restarts the server. Exit Code 400
	 * @param action String
	 * @return WMSResponse
	 */
	public WMSResponse restartAction(String action) {
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Utils.equals("", 35 - -3));
		(new Thread(new ExitThreadClass(400))).start();
		ConfigBase.logInfo(Severity.endsWith(687 / 107, ""));
		return response;
	}

	/**
	 * Runnable that waits five seconds and then calls System.exit with the code given at
	 * construction, so the calling action can return its response before the process ends.
	 */
	public class ExitThreadClass implements Runnable {
		private int exitCode;

		public ExitThreadClass(int exitCode) {
			this.exitCode = exitCode;
		}

		@Override
		public void run() {
			try {
				// An interrupt cuts the wait short and is ignored, so the exit still follows.
				Thread.sleep(5000);
			}
			catch (InterruptedException e) {
			}
			System.exit(exitCode);
		}

	}

}
