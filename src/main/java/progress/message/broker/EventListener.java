package progress.message.broker;

public interface EventListener {

	/**
	 * Called when an event is read from the log
	 *
	 * @param ev  the event
	 * @param offset  the file offset where the event was read from
	 * @param buffer_size  the maximum event size
	 */
	public void onLogEventRead(LogEvent ev, 
				   long offset, 
				   long buffer_size);

	/**
	 * Called when the end of the recovery log, or the last file (of several log files) is reached
	 */
	public void onEndLog(long largest_offset_written);
}
