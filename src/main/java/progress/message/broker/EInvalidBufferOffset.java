/*
 * Exception reporting a bad buffer offset: the int goes into the message text and stays readable
 * through getInvalidBufferOffset.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

class EInvalidBufferOffset extends EGeneralException
{
	private static final int ERROR_ID = 159;

	private int m_offset;

	private EInvalidBufferOffset()
	{
		super(ERROR_ID);
	}

	private EInvalidBufferOffset(String reason)
	{
		super(ERROR_ID, reason);
	}
			
	EInvalidBufferOffset(int off)
	{
		// Offset 512 yields the message "offset: 512".
		super(ERROR_ID, "offset: " + off);
		m_offset = off;
	}

	int getInvalidBufferOffset()
	{
		return m_offset;
	}

}
