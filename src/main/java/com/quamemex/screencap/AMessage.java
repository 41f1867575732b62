/*
 * Header of a session message: six ints that JavaStruct packs and unpacks in their StructField
 * order, command first and magic last.
 */
package com.quamemex.screencap;

import struct.StructClass;
import struct.StructField;

@StructClass
public class AMessage {
	@StructField(order = 0)
	public int    	  command;

	@StructField(order = 1)
	public int 	  sessionid;

	@StructField(order = 2)
	public int 	  local_finger_print;

	@StructField(order = 3)
	public int 	  data_length;
	
	@StructField(order = 4)
	public int 	  data_check;
	
	@StructField(order = 5)
	public int    magic;

	AMessage() {
	}
}
