/*
 * Writes MQTT packets to one client's socket. send encodes a message and writes and flushes it
 * under the output stream's lock, so packets from different threads do not interleave. Publish
 * messages bound for the client are instead queued by enqueue and drained by the sender thread in
 * threadMain, but only while the start-delivery flag is set. reEnqueue moves another sender's
 * backlog into this queue.
 */
package progress.message.broker.mqtt;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.broker.mqtt.codec.MqttEncoder;
import progress.message.broker.mqtt.proto.MqttMessage;
import progress.message.broker.mqtt.proto.PublishMessage;
import progress.message.strm.StreamFactory;
import progress.message.util.Queue;
import progress.message.util.server.IByteBuffer;
import progress.message.zclient.Sender;

public class MqttSender extends Sender
{
    private final MqttBrokerConnection      m_connection;
	private final Queue                      m_queue;
	/**
	 * Queued messages are only sent while this flag is set.
	 */
	private boolean m_startDelivery = false;

	/**
     * Constructor for a Sender over an output stream
     */
    public MqttSender(MqttBrokerConnection connection) throws IOException
    {
        super(connection);

        m_connection     = connection;
        m_queue          = new Queue();

        // Must follow the assignment of m_connection, since the output stream is built from its
        // socket and send buffer sizes.
        initialize();
    }

	public void send(MqttMessage message) throws IOException {
		// message statistics
		m_connection.messageSent(message);
		IByteBuffer writeBuffer = MqttEncoder.encode(message);
		byte[] data = writeBuffer.data();
			
		// Locking m_out keeps each encoded packet contiguous when the sender thread and direct
		// callers of send write at the same time.
		synchronized (m_out) {
			m_out.write(data);
			m_out.flush();
		}
	}
    
	@Override
	public void threadMain() {
		try {
			if (DEBUG)
				logDebug(128, "Starting MQTT Sender");

            while (!isShuttingDown()) {
                synchronized (m_enqueuedLock) {
                    synchronized (m_queue) {
                    	// While m_startDelivery is false, messages stay queued and m_msgEnqueued
                    	// keeps its value.
                    	if (m_startDelivery) {
							while (!m_queue.isEmpty()) {
								PublishMessage message = (PublishMessage) m_queue.dequeue();
								send(message);
							}
							m_msgEnqueued = false;
						}
                    }
                    // wait releases m_enqueuedLock while sleeping; with the keep-alive interval as
                    // timeout the loop rechecks shutdown and the flag at least that often, and an
                    // interval of 0 makes Object.wait block until notified.
                    m_enqueuedLock.wait(m_connection.getKeepAliveInterval());
                }
            }
		}
		catch (InterruptedException ex) {
			// An interrupt during shutdown is expected; any other interrupt fails the connection.
			if (!isShuttingDown()){
				m_connection.fatalError();
			}
		}
		catch (Exception ex) {
			BrokerComponent.getComponentContext().logMessage(ex, 2);
            // close connection
	        if (DEBUG) debug("Caught " + ex);
            m_connection.fatalError();
		}
	}

	private void initialize() throws IOException {

		m_out = StreamFactory.getSenderOutputStream(
			m_connection.getSocket(), m_connection.getMaxSendBufferSize(), m_connection.getMinSendBufferSize(),
			m_connection.getInitialSendBufferSize(), false);
		if (DEBUG)
			logDebug(64, "Created OutputStream " + m_out);
	}

	@Override
    public void setMinSendPriority(int priority, int domainId) {
        throw new UnsupportedOperationException("This method should not be called in MQTT protocol");
    }
    
	public void enqueue(PublishMessage message) {
		synchronized (m_queue) {
			m_queue.enqueue(message);
		}
		// Called after m_queue is released, so the sender thread can take m_queue once it is
		// woken.
		notifySender();
	}

	public Queue getQueue() {
		return m_queue;
	}

	public void reEnqueue(Queue queue) {
		// queue is the old sender's, which its thread may still drain or fill: its lock is held too.
		synchronized (queue) {
			synchronized (m_queue) {
				while (!queue.isEmpty()) {
					PublishMessage message = (PublishMessage) queue.dequeue();
					m_queue.enqueue(message);
				}
			}
		}
	}

	public void setStartDelivery(boolean start) {
		// Does not wake the sender thread; queued messages go out on its next pass, at latest
		// after the keep-alive wait.
		m_startDelivery = start;
	}
}
