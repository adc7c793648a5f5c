/*
 * Accepts MQTT connections over SSL. The constructor registers the acceptor under the "mqtts"
 * scheme, tags its properties with the MQTTS protocol and picks a socket factory by the type
 * derived from m_protocol. createServerSocket then opens the listening socket through that factory
 * and logs the bind address, host and port.
 */
package progress.message.broker.mqtt;

import java.io.IOException;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.broker.IAcceptor;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;

public class MqttSSLAcceptor extends Acceptor implements IAcceptor {

	public MqttSSLAcceptor(String name, String url, String externalUrl, boolean dynHostBinding,
			String privateHost, String publicHost, Properties props) throws ESocketConfigException {
		super(name, url, externalUrl, "mqtts", dynHostBinding, privateHost, publicHost, props);
		
		// Set before the factory lookup, and kept in m_properties, which createServerSocket passes
		// to the factory.
		m_properties.put("PROTOCOL", "MQTTS");
		int type = ProgressSocketFactory.getType(m_protocol);
		m_socketFactory = ProgressSocketFactory.getFactory(type);
	}

	/**
	 * Creates an SSL server socket
	 */
	@Override
	public void createServerSocket() throws IOException {
		m_serverSocket = m_socketFactory.createProgressServerSocket(m_principal, m_port, m_backlog, m_bindAddr, m_properties);
		
		ProgressInetAddress.showIPAddressDiagnostic("MqttSSLAcceptor " +
            m_name + " created socket for bindAddress " + m_bindAddr + " host " + m_hostname + " port = " + m_port,null);
	}

}
