package progress.message.broker.mqtt;

import java.io.IOException;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;

public class MqttAcceptor extends Acceptor {

  public MqttAcceptor(String name, String url, String externalUrl, boolean dynHostBinding, String privateHost, String publicHost, Properties properties) throws ESocketConfigException {
    super(name, url, externalUrl, "mqtt", dynHostBinding, privateHost, publicHost, properties);

    // MQTT protocol is handled by the mqtt handler..
    m_properties.put("PROTOCOL", "MQTT");

    // The socket factory is picked from the acceptor's transport protocol; the PROTOCOL property
    // set above is what marks connections from this acceptor as MQTT.
    int socktype = ProgressSocketFactory.getType(m_protocol);
    m_socketFactory = ProgressSocketFactory.getFactory(socktype);
  }


  /**
   * Create actual socket we will use to listen for connections.
   * 
   * @throws IOException if unable to open socket
   */
  @Override
  public void createServerSocket() throws IOException {
      // Relies on the constructor having already chosen m_socketFactory.
      m_serverSocket = m_socketFactory.createProgressServerSocket(m_principal, m_port, m_backlog, m_bindAddr, m_properties);

      // display log to identify IPv number being used
      ProgressInetAddress.showIPAddressDiagnostic("MqttAcceptor " + m_name + 
                              " created socket for bindAddress " + m_bindAddr + " host "+ m_hostname + " port = " + m_port, null);
  }
  

}
