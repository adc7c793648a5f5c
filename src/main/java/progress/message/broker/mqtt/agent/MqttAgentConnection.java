/*
 * Stands for an MQTT client in the broker's agent-connection layer, running over an internal
 * socket and reusing the socket id of the session's MQTT connection, so that connection must be
 * set on the session before construction. It adds the negotiated protocol name and version to the
 * reported connection properties, and turns dropClient into a fatal error on the live MQTT
 * connection.
 */
package progress.message.broker.mqtt.agent;

import java.io.IOException;
import java.util.Map;

import progress.message.broker.AgentConnection;
import progress.message.broker.mqtt.MqttSession;
import progress.message.broker.mqtt.proto.MqttVersion;
import progress.message.net.ISocket;

public class MqttAgentConnection extends AgentConnection
{
	private final MqttSession m_session;
	
	public MqttAgentConnection(MqttSession session,  ISocket soc) throws IOException {
		super(soc, session.getConnection().getSocketId());
		
		m_session = session;
	}
	
	@Override
	public void appendConnectionMemberProperties(Map props)
	{
		super.appendConnectionMemberProperties(props);
		MqttVersion version = m_session.getConnection().getVersion();
		
		// Without a version the two entries are left out.
		if (version != null) {
			props.put("Protocol", version.getName());
			props.put("Version", version.getVersion());
		}
	}
		

	/** Drops the MQTT client whose session this connection serves; a session that is not clean stays. */
	@Override
	public void dropClient() {
		m_session.getConnection().fatalError();
	}
}
