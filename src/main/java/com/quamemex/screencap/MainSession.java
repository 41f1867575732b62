/*
 * Handles main-session commands on top of Session. A start command (0) records the peer's finger
 * print, adds and starts a ScreencapSession in the ScreencapManager, and begins a ping watchdog.
 * Command 1 resets, and CMD_PING is answered only when the sender's finger print matches the
 * recorded one. The watchdog runs every second on a Handler and calls the manager's onReset once
 * more than 3000 ms pass without a matching ping.
 */
package com.quamemex.screencap;

import android.os.Handler;

import com.quamemex.screencap.Utils.Logger;

public class MainSession extends Session {
	private static final String TAG = MainSession.class.getName();
	
	private long lastPingTick;
	public static final int CMD_PING = 101;

	MainSession(ScreencapManager _context) {
		super(_context);
		sessionid = SESSION_MAIN;
	}

	@Override
	protected String strCmd(int _cmd) {
		String strCmd = super.strCmd(_cmd);
		if (strCmd.length() == 0) {
			switch (_cmd) {
				case CMD_PING:
					strCmd = "CMD_PING";
					break;
			}
		}

		return strCmd;
	}

	@Override
	void onMsg(AMessage msg, byte[] playload) {
		Logger.d(TAG + "," + "onMsg: " + strCmd(msg.command));
		switch (msg.command) {
			case 0: {// start
				Logger.d(TAG + "," 
						+ "remote_finger_print: " 
						+ remote_finger_print 
						+ " msg.local_finger_print:" 
						+ msg.local_finger_print);
				// A start from another finger print while one is already recorded means a new
				// peer: command 1 is sent and the manager is reset before the new print is
				// adopted.
				if (remote_finger_print != FINGER_PRINT_INVALID) {
					if (remote_finger_print != msg.local_finger_print) {//other one connect on, die one first
						SendMsg(1);
						context_.onReset();
					}
				}
				generate_newLocalFingerPrint();
				remote_finger_print = msg.local_finger_print;
				onStart();
				ackSuc(0);
				lastPingTick = System.currentTimeMillis();
				checkPingHandler.postDelayed(checkPing, 1000);
				break;
			}
			case 1: {// reset
				onReset();
				break;
			}
			case CMD_PING: {
				// Pings from any other finger print are only logged and do not refresh the timer.
				if (msg.local_finger_print == remote_finger_print) {
					lastPingTick = System.currentTimeMillis();
					SendMsg(MainSession.CMD_PING);
				} else {
					Logger.e(TAG, "!!SomeOne ping me:" + msg.local_finger_print);
				}
				break;
			}
		}
	}

	@Override
	public void onStart() {
		ScreencapSession session = new ScreencapSession(context_);
		context_.AddSession(session);
		session.onStart();
	}

	@Override
	public void onReset() {
		checkPingHandler.removeCallbacks(checkPing);
	}

	@Override
	public void onStop() {
	}

	// check ping
	private Handler checkPingHandler = new Handler();
	private Runnable checkPing = new Runnable() {
		@Override
		public void run() {
			// Example: with the last ping at 10000 ms, a check at 13500 ms sees 3500 > 3000 and
			// resets. Otherwise the runnable posts itself again, so the loop ends only on a
			// timeout or when onReset removes it.
			if (System.currentTimeMillis() - lastPingTick > 3000) {
				Logger.e(TAG + "," + "checkPing: time out!!!" + " onReset");
				context_.onReset();
			} else {
				checkPingHandler.postDelayed(checkPing, 1000);
			}
		}
	};
}
