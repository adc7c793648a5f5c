/*
 * Static helpers decide how mgrams addressed to HTTP or HTTPS URLs are routed. They map a URL back
 * to a routing node name through the agent registrar, read an override URL from the mgram's
 * sideband property X-HTTP-DestinationURL, turn a URL and node name into a Subject, and check node
 * names against the routing configuration. A node counts as a valid remote HTTP node only when the
 * routing configuration has a connection for it whose route type is not the Sonic type. The
 * two-argument override lookup runs that check before reading the property.
 */
package progress.message.broker;

import java.net.MalformedURLException;

import progress.message.msg.IMgram;
import progress.message.util.DraDestUtil;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Static helper class for broker MgramRouter to handle
 * REST type Mgrams.
 */
public class MgramURLHelper
{
  private static final String DEBUG_NAME = "MgrmURLHelper";

  private static AgentRegistrar s_reg = AgentRegistrar.getAgentRegistrar();


  /**
   * The given node is replaced only when it equals SessionConfig.SONIC_HTTP ignoring case, the
   * destination is HTTP or HTTPS, and the reverse lookup finds a node. In every other case
   * routingNode is returned unchanged, including null.
   */
  static String getEffectiveRNN( String routingNode, String urlDestination )
  {
    if( routingNode != null &&
        routingNode.equalsIgnoreCase(SessionConfig.SONIC_HTTP) &&
	DraDestUtil.isHttpOrHttps(urlDestination) )
    {
      String rnn = routingNodeReverseLookup(urlDestination);
      DebugObject.class_debug(DEBUG_NAME,"getEffectiveRNN() for: "+urlDestination+" result is "+rnn);
      if( rnn != null )
      {
	return rnn;
      }
    }
    return routingNode;
  }


  static String routingNodeReverseLookup( String destination )
  {
    RoutingConnectionInfo node = s_reg.routingNodeReverseLookup(destination);
    if( node != null ) return node.getRoutingNodeName();

    return null;
  }



  /**
   * An unlisted or non-HTTP node gives null here, so the sideband property is never read for it.
   */
  static String getHttpOverrideDestination( IMgram mgram, String routingNodeName )
  {
    // Security included, the rnn must be one of those listed in the configuration
    if( !isValidRemoteHttpNode(routingNodeName) ) return null;
    return getHttpOverrideDestination(mgram);
  }

  static String getHttpOverrideDestination( IMgram mgram )
  {
    Object urlProperty =
      getSidebandDataProperty(mgram, "X-HTTP-DestinationURL");

    String httpURL = null;
    // The instanceof test also covers a missing property or a non-String value, both of which
    // leave the result null.
    if( urlProperty instanceof String )
    {
      httpURL = (String) urlProperty;
    }

    DebugObject.class_debug(DEBUG_NAME,"getHttpOverrideDestination() : "+httpURL);
    return httpURL;
  }


  /**
   * throws MalformedURLException
   */
  static ISubject getHttpOverrideSubject(String httpURL, String routingNodeName)
    throws MalformedURLException
  {
    String httpRemoteSubject = DraDestUtil.httpUrlToSecSubject(routingNodeName, httpURL);
    DebugObject.class_debug(DEBUG_NAME,"getHttpOverrideSubject() for url: "+httpURL+
      " rnn: "+routingNodeName+" result is "+httpRemoteSubject);
    // A null subject name from the conversion is reported as a malformed URL, so callers never get
    // a Subject built from null.
    if (httpRemoteSubject == null) throw new MalformedURLException();

    return new Subject( httpRemoteSubject );
  }

  static boolean isValidNodeForURLDestination( ISubject subject, String remoteNode )
  {
    // Subjects that are not URLs are accepted for any node; only URL subjects must go to a valid
    // remote HTTP node.
    if( !DraDestUtil.isSubjectURL( subject ) ) return true;

    return isValidRemoteHttpNode(remoteNode);
  }

  public static boolean isValidRemoteHttpNode( String routingNodeName )
  {
    // Null and empty names are rejected before the routing configuration is consulted.
    if( routingNodeName == null || routingNodeName.equals("") ) return false;

    RoutingConfiguration rc = s_reg.getRoutingConfig();
    RoutingConnectionInfo rci = rc.getRoutingConnection(routingNodeName);
    if( rci != null )
    {
      if( rci.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC ) return true;
    }
    return false;
  }


  static String getHttpNodeURL(String routingNodeName)
  {
    String url = null;
    if( routingNodeName != null && !routingNodeName.equals("") )
    {
      RoutingConfiguration rc = s_reg.getRoutingConfig();
      RoutingConnectionInfo rci = rc.getRoutingConnection(routingNodeName);
      if( rci != null )
      {
        // The result is null when the name is null or empty, or when no connection is configured
        // for it.
        url = rci.getConnectionURLs();
      }
    }
    DebugObject.class_debug(DEBUG_NAME,"getHttpNodeURL() for rnn : "+routingNodeName+" result : "+url);
    return url;
  }


  public static String getEffectiveURLDestination( IMgram mgram )
  {
    String httpURL = mgram.getSubject().getJMSName();
    // The subject's own name wins when it has a host name; otherwise the sideband property is
    // used, but only if it is an HTTP or HTTPS URL.
    if( DraDestUtil.getUrlHostName(httpURL) != null )
    {
      DebugObject.class_debug(DEBUG_NAME,"getEffectiveURLDestination() returning subject : "+httpURL );
      return httpURL;
    }

    Object urlProperty =
      getSidebandDataProperty(mgram, "X-HTTP-DestinationURL");

    if( urlProperty instanceof String )
    {
      httpURL = (String)urlProperty;
      if( DraDestUtil.isHttpOrHttps( httpURL ) )
      {
	DebugObject.class_debug(DEBUG_NAME,"getEffectiveURLDestination() returning X-prop "+httpURL );
	return httpURL;
      }
    }

    DebugObject.class_debug(DEBUG_NAME,"getEffectiveURLDestination() returning null");
    return null;
  }

  private static Object getSidebandDataProperty(IMgram mgram, String key)
  {
    ISidebandData data = mgram.getSidebandData();
    // Mgrams without sideband data give null for every key.
    return (data == null) ? null : data.getProperty(key);
  }
}
