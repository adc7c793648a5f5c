package progress.message.broker.gs;

import progress.message.broker.AgentRegistrar;

/**
 * Takes the list of the global subscriptions that a home broker sends at
 * intervals (globalPingSubscriptions), as a reconcile, so that its
 * subscriptions here stay what it wants.
 */
class GSPingHandler extends GSReconciliationHandler
{
    GSPingHandler(AgentRegistrar reg, GSManager gsMgr, GSTransport gstport)
    {
        super(reg, gsMgr, gstport);
    }
}
