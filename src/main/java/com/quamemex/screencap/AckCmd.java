package com.quamemex.screencap;

import android.util.Log;

import com.quamemex.screencap.Utils.Define;
import com.quamemex.screencap.Utils.Logger;

import struct.JavaStruct;
import struct.StructClass;
import struct.StructException;
import struct.StructField;

/**
 * ACK CMD
 * 
 */
@StructClass
public class AckCmd {
	/**
	 * This is the only field, so a packed AckCmd is exactly one int and isCommand compares only
	 * the four bytes at the offset.
	 */
	@StructField(order = 0)
	public int command;

	AckCmd() {
	}
	
	/**
	 * 
	 * Determines if the current command is cmd type
	 * @param command cmd type
	 * @param _mayPayload command
	 * @return true/false
	 * 
	 */
	public static boolean isCommand(int command, byte[] _mayPayload) {
		// A null payload counts as no match instead of throwing.
		return _mayPayload != null ? isCommand(command, _mayPayload, 0, _mayPayload.length) : false;
	}
	
	/**
	 * 
	 * Determines if the current command is cmd type
	 * @param command cmd type
	 * @param _mayPayload command
	 * @param _offset _mayPayload offset
	 * @param _size _mayPayload size
	 * 
	 */
	public static boolean isCommand(int command, byte[] _mayPayload, int _offset, int _size) {
		boolean result = false;
		AckCmd cmd = new AckCmd();
		try {
			// Packing an empty instance here only measures the wire size of one command.
			byte[] cmdbytes = JavaStruct.pack(cmd, Define.byteOrder);
			// Payloads shorter than one packed command never match.
			if (_size >= cmdbytes.length) {
				System.arraycopy(_mayPayload, _offset, cmdbytes, 0, cmdbytes.length);
				JavaStruct.unpack(cmd, cmdbytes, Define.byteOrder);
				if (cmd.command == command) {
					result = true;
				}
			}
		} catch (StructException e) {
		}
		// A StructException is swallowed and reported as no match.
		return result;
	}
	
	/**
	 * Returns null when packing fails, so callers must check before sending.
	 */
	public static byte[] pack(int _cmd) {
		byte[] cmdbytes = null;
		try {
			AckCmd cmd = new AckCmd();
			cmd.command = _cmd;
			cmdbytes = JavaStruct.pack(cmd, Define.byteOrder);
		} catch (StructException e) {
			e.printStackTrace();
			Logger.e(Log.getStackTraceString(e));
		}
		return cmdbytes;
	}

}
