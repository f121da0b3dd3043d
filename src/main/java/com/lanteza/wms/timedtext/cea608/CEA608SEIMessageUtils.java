/*
 * Recognizes CEA-608 caption SEI messages in H.264 SEI message lists and removes them, marking the
 * list modified whenever a message is removed.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_USERDATA_REGISTERED = 4;

	// a caption message is a registered user data SEI (type 4) that starts with the ATSC A/53 header followed by cc_data type 3
	public static boolean isCEA608Caption(H264SEIMessage message)
	{
		if (message == null || message.getPayloadType() != SEI_PAYLOADTYPE_USERDATA_REGISTERED)
			return false;

		byte[] buffer = message.getPayloadBuffer();
		int offset = message.getPayloadOffset();
		int len = message.getPayloadLen();
		byte[] startCode = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		// The payload must hold the start code plus one type byte and fit inside the buffer, so
		// the reads below never index past its end.
		if (buffer == null || len < startCode.length + 1 || offset + len > buffer.length)
			return false;

		for (int i = 0; i < startCode.length; i++)
		{
			if (buffer[offset + i] != startCode[i])
				return false;
		}

		return buffer[offset + startCode.length] == 0x03;
	}

	public static void removeCEA608Captions(H264SEIMessages seiMessages)
	{
		if (seiMessages == null)
			return;

		// Walks from the end so that removing a message doesn't shift the indexes still to be
		// checked.
		for (int i = seiMessages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(seiMessages.getMessage(i)))
			{
				seiMessages.removeMessage(i);
				seiMessages.setModified(true);
			}
		}
	}
}
