package com.zenvalia.daspOnSerial;

import java.util.Arrays;

/**
 * A DASP message: a six-byte header (session id and sequence number, two bytes each with the high
 * byte first, a byte whose high nibble is the message type, and one more byte) followed by the
 * payload, which may hold further messages joined to the first.
 */
public class DaspMsg
{
	private static final int HEADER_LENGTH = 6;

	public int sessionId;
	public int seqNum;
	public int msgType = -1;
	public byte[] payload;

	/**
	 * Never null: a buffer shorter than a header gives a message of type -1 with no payload.
	 */
	public static DaspMsg decode(byte[] buf)
	{
		DaspMsg msg = new DaspMsg();

		if (buf.length < HEADER_LENGTH)
			return msg;

		msg.sessionId = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
		msg.seqNum = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		msg.msgType = (buf[4] & 0xf0) >> 4;
		msg.payload = Arrays.copyOfRange(buf, HEADER_LENGTH, buf.length);
		return msg;
	}
}
