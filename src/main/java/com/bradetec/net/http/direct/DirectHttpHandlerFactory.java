package com.bradetec.net.http.direct;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.prAccessor;
import com.bradetec.ws.security.provider.DefaultTrustManager;

import java.io.IOException;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.Request;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.QueueTypeConstants;
import progress.message.broker.RemotePipeSocket;
import progress.message.client.Credentials;
import progress.message.client.ESecuritySemanticsViolation;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.Message;
import progress.message.jimpl.Queue;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * The direct HTTP protocol of an HTTP or HTTPS acceptor. A request to the
 * path of one of the URL entries that the acceptor's DIRECT_URLS names
 * (each a settings element, HttpConfigInfo; the longest path that begins
 * the request's) is served as the user of its Basic credentials
 * (HTTP_BASIC), of its client certificate (SSL_CERTIFICATE), else as the
 * entry's User, over a connection of the broker's own: a receive entry
 * (RequestMode Receive) answers the next message of its ReceiveQueue, or
 * the file its ReceiveURL names; any other makes the request's message
 * (DirectHttpInRequest) and sends it, then a one-way entry answers 200, a
 * content reply entry (RequestMode ContentReply or WS) the reply that
 * comes to the message's temporary reply queue
 * (DirectHttpInResponse). What does not come within ContentReplyTimeout
 * seconds is answered 504.
 */
public class DirectHttpHandlerFactory extends HttpXProtocolHandlerFactory
{
    private final String[] m_entries;

    /**
     * @param props the settings of the acceptor
     */
    public DirectHttpHandlerFactory(Properties props)
    {
        String entries = props.getProperty("DIRECT_URLS");
        m_entries = entries == null || entries.trim().length() == 0 ? new String[0] : entries.trim().split("\\s*,\\s*");
    }

    /** The entry of the longest path that begins path, or null. */
    private HttpConfigInfo entry(String path)
    {
        HttpConfigInfo found = null;
        for (int i = 0; i < m_entries.length; i++)
        {
            IElement element = BrokerComponent.getComponentContext().getConfiguration(m_entries[i], false);
            HttpConfigInfo info = element == null ? null : new HttpConfigInfo(element);
            String p = info == null ? null : info.getName();
            if (p != null && (path.equals(p) || path.startsWith(p.endsWith("/") ? p : p + "/"))
                && (found == null || p.length() > found.getName().length()))
                found = info;
        }
        return found;
    }

    public boolean handle(SonicHttpServer server, HttpServletRequest request, HttpServletResponse response, Socket socket)
        throws IOException
    {
        HttpConfigInfo entry = entry(request.getRequestURI());
        if (entry == null)
            return false;
        DirectHttpInConfig config = new DirectHttpInConfig(entry);
        String user = user(config, request);
        if (user == null)
        {
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + config.urlEntryName + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return true;
        }
        DirectHttpInRequest in = new DirectHttpInRequest(request);
        Internal connection = null;
        try
        {
            if (config.isReceive() || config.isURLReceive())
            {
                in.mapReceiveDestination(config);
                if (in.isFileRetrival())
                {
                    file(in, response);
                    return true;
                }
                connection = new Internal(user);
                connection.respond(in.getReceiveQueueName() != null ? in.getReceiveQueueName() : config.receiveQueue, config, response);
                return true;
            }
            in.mapJMSDestination(config);
            Message message = in.handleMessage(config);
            connection = new Internal(user);
            if (config.isOneway())
            {
                connection.publish(message);
                response.setStatus(HttpServletResponse.SC_OK);
                return true;
            }
            String replyQueue = connection.createReplyQueue();
            message.setJMSReplyTo(new Queue(replyQueue, true));
            connection.publish(message);
            connection.respond(replyQueue, config, response);
        }
        catch (Exception e)
        {
            HttpConstants.DEBUG(request.getRequestURI() + ": " + e, 0);
            String text = String.valueOf(e.getMessage());
            response.sendError(text.startsWith("HTTP_NOT_AUTHORIZED") || e instanceof ESecuritySemanticsViolation ? HttpServletResponse.SC_FORBIDDEN
                               : HttpServletResponse.SC_INTERNAL_SERVER_ERROR, text);
        }
        finally
        {
            if (connection != null)
                connection.close();
        }
        return true;
    }

    /**
     * The name of the user the request is served as, "" for none; null if
     * the request proves none it is to, or names none while security is on.
     */
    private static String user(DirectHttpInConfig config, HttpServletRequest request)
    {
        Principal principal;
        if (config.basicAuthentication)
        {
            String authorization = request.getHeader("Authorization");
            if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
                return null;
            String credentials;
            try
            {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            }
            catch (IllegalArgumentException e)
            {
                return null;
            }
            int colon = credentials.indexOf(':');
            principal = colon < 0 ? null : new DefaultTrustManager().authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
        }
        else if (config.certificateAuthentication)
        {
            X509Certificate cert = clientCertificate(request);
            principal = cert == null ? null : new DefaultTrustManager().isTrusted(cert);
        }
        else
        {
            String user = config.userPreconfigured && config.user != null ? config.user : "";
            return Config.ENABLE_SECURITY && user.length() == 0 ? null : user;
        }
        return principal == null ? null : principal.getName();
    }

    /** The certificate the client of an HTTPS request showed, or null. */
    private static X509Certificate clientCertificate(HttpServletRequest request)
    {
        EndPoint endPoint = Request.getBaseRequest(request).getHttpChannel().getEndPoint();
        if (!(endPoint instanceof SslConnection.DecryptedEndPoint))
            return null;
        try
        {
            return (X509Certificate) ((SslConnection.DecryptedEndPoint) endPoint).getSslConnection().getSSLEngine().getSession()
                .getPeerCertificates()[0];
        }
        catch (SSLPeerUnverifiedException e)
        {
            return null;
        }
    }

    /** Answers the file of the request's receive URL, or 404. */
    private static void file(DirectHttpInRequest in, HttpServletResponse response) throws IOException
    {
        byte[] content;
        try
        {
            content = in.readSonicfsFile();
        }
        catch (Exception e)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
        }
        String type = URLConnection.guessContentTypeFromName(in.getRequest().getRequestURI());
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(type == null ? "application/octet-stream" : type);
        response.setContentLength(content.length);
        response.getOutputStream().write(content);
    }

    /**
     * A connection of the broker's own, over an in-process pipe, as a user
     * whom the request proved, or the entry names.
     */
    private static final class Internal implements IMessageHandler
    {
        private final AgentConnection m_agent;
        private final Connection m_connection;
        private final LinkedBlockingQueue<Envelope> m_received = new LinkedBlockingQueue<Envelope>();

        Internal(String user) throws IOException
        {
            RemotePipeSocket server = new RemotePipeSocket(null);
            m_agent = new AgentConnection(server, -1)
            {
                public boolean isUserAuthenticated()
                {
                    return true;
                }
            };
            m_agent.startListener();
            final RemotePipeSocket client = new RemotePipeSocket(null, server);
            MessageHandler handler = new MessageHandler(this, true, true);
            handler.setGuaranteed(true);
            m_connection = new Connection("$HTTP$", new Credentials(user, ""), handler)
            {
                {
                    m_socket = client;
                }
            };
            try
            {
                m_connection.connect((String) null);
                m_connection.startDelivery();
            }
            catch (RuntimeException e)
            {
                m_agent.close();
                throw e;
            }
        }

        public void handleMessage(Session session, Envelope envelope)
        {
            if (!envelope.getMessage().getSubject().getSubjectString().startsWith(SessionConfig.getClientPrefix()))
                m_received.add(envelope);
        }

        void publish(Message message) throws Exception
        {
            m_connection.getDefaultSession().publishMs(message.getEnvelope(), 0, message.getJMSDeliveryMode() != DeliveryMode.DISCARDABLE,
                                                       null);
        }

        /** Creates a temporary queue of the direct HTTP transport, which ends with this connection. */
        String createReplyQueue()
        {
            String name = "$TMPQ$" + m_connection.getClientId() + "$HTTP";
            AgentRegistrar.getAgentRegistrar().getQueueProc().createTemporaryQueue(m_connection.getClientId(), name,
                                                                                  QueueTypeConstants.HTTP_DIRECT_TEMPORARY_QUEUE);
            return name;
        }

        /**
         * Answers the next message of the queue that comes within the
         * entry's ContentReplyTimeout seconds, and acknowledges it; else 504.
         */
        void respond(String queue, DirectHttpInConfig config, HttpServletResponse response) throws Exception
        {
            Session session = m_connection.getDefaultSession();
            session.openQueueReceiver(queue, null);
            session.getQueueMessages(queue, (short) 1, 1);
            Envelope envelope = m_received.poll(config.contentReplyTimeout, TimeUnit.SECONDS);
            if (envelope == null)
            {
                response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT,
                                   prMessageFormat.format(prAccessor.getString("NO_REPLY"), new Object[] {config.contentReplyTimeout}));
                return;
            }
            new DirectHttpInResponse(response).createContentResponse(envelope.getMgram());
            session.acknowledge(envelope);
        }

        void close()
        {
            try
            {
                m_connection.disconnect(false);
            }
            finally
            {
                m_agent.close();
            }
        }
    }
}
