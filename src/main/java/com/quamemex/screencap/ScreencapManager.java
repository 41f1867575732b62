/*
 * Reads framed commands from a USB accessory descriptor on a background thread and routes each one
 * to a session by its id, while sessions send replies back over the same descriptor. Start opens
 * both streams and launches the thread running run(), which reads a header, reads or drops its
 * payload, then dispatches. The sessions map is locked by AddSession, dispatch and onReset, and
 * writes are locked on the output stream.
 */
package com.quamemex.screencap;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.quamemex.screencap.Utils.Define;
import com.quamemex.screencap.Utils.Logger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import struct.JavaStruct;
import struct.StructException;

/**
 * 通过Accessory的文件描述符读写命令，并分发给各个Session
 */
class ScreencapManager implements Runnable{
	private static final String TAG= ScreencapManager.class.getName();

	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;
	/**
	 * Start clears it and Stop sets it. run() checks it only before each header read, so a set
	 * flag ends the loop after the current read returns.
	 */
	private AtomicBoolean mIsQuit = new AtomicBoolean(false);

	private Thread work_ReadThread;

	//所有的Session的集合，每个session有自己独特的id，用于接受命令分发控制。
	private Map<Integer,Session> sessions = new HashMap<Integer,Session>();
	//主控制的公开Session
	private MainSession sessionMain;



	/**
	 * The quit flag is set and the input stream closed before the read thread is joined, so a
	 * blocked read ends and the loop ends at the next check, and sessions are stopped before the
	 * output stream closes. run() also calls onReset; a second call finds the map empty.
	 */
	public void Stop() {
		synchronized (this) {
			Logger.d(TAG, "StopA sessions="+sessions);
			mIsQuit.set(true);
			Logger.d(TAG, "StopB sessions="+sessions);
			// A stream read ignores the interrupt: closing the input stream ends a blocked read.
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (Exception e) {
					Logger.e(Log.getStackTraceString(e));
				}
				finally {
					mInputStream = null;
				}

			}
			try {
				if (work_ReadThread != null)
				{
					work_ReadThread.interrupt();
					work_ReadThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Logger.e(Log.getStackTraceString(e));
			}
			Logger.d(TAG, "StopC sessions="+sessions);
			onReset();
			if (mOutputStream != null) {
				try {
					mOutputStream.close();
				} catch (Exception e) {
					Logger.e(Log.getStackTraceString(e));
				}
				finally {
					mOutputStream = null;
				}
			}
		}
	}
	/**
	 * A null descriptor is ignored. Reading and writing share one descriptor, and a fresh main
	 * session replaces any earlier one. The thread starts last, so it sees both streams set.
	 */
	public void Start( ParcelFileDescriptor accessory)
	{
		if (accessory == null)
			return ;

		synchronized (this) {
			mIsQuit.set(false);
			FileDescriptor fd = accessory
					.getFileDescriptor();
			mInputStream = new FileInputStream(fd);
			mOutputStream = new FileOutputStream(fd);
			Logger.d(TAG, "Start fd="+fd);
			sessionMain = new MainSession(this);
			work_ReadThread = new Thread(null, this, "AccessoryReadThread");
			work_ReadThread.start();
		}
	}


	/**
	 * 将消息头和负载写入输出流
	 */
	public void SendAMessage(AMessage msg,byte[] playload) 
	{
		// The lock is on the stream object, so a header and its payload from concurrent senders
		// stay together. Exactly data_length bytes are taken from the front of the payload, and a
		// null payload sends the header alone.
		synchronized (mOutputStream) {	
			try {
				mOutputStream.write(JavaStruct.pack(msg,Define.byteOrder));
				if (msg.data_length>0)
					if (playload != null)
					mOutputStream.write(playload, 0 , msg.data_length);
			} catch (StructException | IOException e) {
				Logger.e(Log.getStackTraceString(e));
			}
		}
	}

	public void AddSession(Session newSession)
	{
		synchronized (sessions) {
			// A session added under an id already in use replaces the earlier one.
			sessions.put(newSession.sessionid,newSession);
		}
	}

	/**
	 * 把消息分发给对应的Session，未注册的id为1时交给主Session处理
	 */
	private void dispatchMsg(AMessage msg, byte[] playload)
	{
		// This lock is shared with onReset, so a message cannot reach a session while the map is
		// being cleared.
		synchronized (sessions) {
			Session maySession = sessions.get(msg.sessionid);
			if (maySession != null)
				maySession.onMsgBase(msg,playload);
			else if (msg.sessionid == Session.SESSION_MAIN)
				sessionMain.onMsg(msg,playload);
		}
	}

	@Override
	public void run() {
		AMessage msg = new AMessage();
		byte[] playload = new byte[4096];
		try {
			Logger.d(TAG +",run: Start loop read command......");
			while (mIsQuit.get() == false)
			{
				// The end of the stream ends the loop, and a payload that arrives in parts is read
				// whole.
				if (mInputStream.read(playload) < 0)
					return;
				JavaStruct.unpack(msg, playload, Define.byteOrder);
				playload[0]=0;
				if (msg.data_length>0) {
					// A payload bigger than the 4096-byte buffer is read and dropped without
					// dispatch, so the next read starts at the next header.
					if (msg.data_length > playload.length) {
						Logger.e(TAG, "run: payload length " + msg.data_length + " exceeds buffer size " + playload.length);
						discardPayload(msg.data_length, playload);
						continue;
					}
					for (int got = 0, n; got < msg.data_length; got += n)
						if ((n = mInputStream.read(playload, got, msg.data_length - got)) < 0)
							return;

				}

				dispatchMsg(msg,playload);
			}
		}catch(Exception e) {
			Logger.e(TAG +",run:\n"+Log.getStackTraceString(e));
		}finally {
			onReset();
		}
	}

	/**
	 * Drains length bytes in pieces no bigger than the scratch buffer and stops early at end of
	 * stream; 10000 bytes with a 4096-byte buffer are read as 4096, 4096 and 1808.
	 */
	private void discardPayload(int length, byte[] scratch) throws IOException {
		int remaining = length;
		while (remaining > 0) {
			int n = mInputStream.read(scratch, 0, Math.min(remaining, scratch.length));
			if (n < 0)
				break;
			remaining -= n;
		}
	}

	public void onReset() {
		// Each registered session gets onStop before the map is cleared. After that, only messages
		// with id SESSION_MAIN still reach a handler, through the main session, until sessions are
		// added again.
		synchronized (sessions) {
			for (Session o : sessions.values())
			{
				Logger.d(TAG, "onResetInner");
				o.onStop();
			}
			sessions.clear();
		}
	}


}
