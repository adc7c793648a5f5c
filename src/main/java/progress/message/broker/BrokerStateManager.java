package progress.message.broker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.util.EAssertFailure;
import progress.message.util.PriorityQueue;
import progress.message.zclient.ConnectionFailoverStatus;
import progress.message.zclient.DebugThread;

/**
 *	This is the Broker State manager.  Anything in the system that wants to be
 *	notified of state changes within the Broker will implement the 
 *	{@link IStateListener IStateListener} interface and register itself with
 *	the BrokerStateManager through the 
 *	{@link #registerListener(IStateListener) registerListener} method.  State
 *	changes may only be requested by the {@link IStateController IStateController}
 *	that has been registered for the particular transition through
 *	{@link #registerController(IStateController, int, int) registerController}.
 *
 *	State changes are queued and delivered to the listeners one at a time by a
 *	single state manager thread.
 */
public class BrokerStateManager implements BrokerStatus 
	{
	/**
	 * Volatile so that the unlocked null check in getBrokerStateManager sees a fully constructed
	 * instance once another thread has assigned it.
	 */
	private static volatile BrokerStateManager s_brokerStateMgr = null;
	
	//	The current state of the Broker
	private volatile int m_brokerState = UNKNOWN;
	
	//	List of all IStateListeners...whenever the Broker Status changes, we
	//	will tell all of these listeners about that status change.
	private LinkedList m_eventListeners = new LinkedList();
	
	//	Controller registered for each [current state][next state] transition.
	//	If the caller of setState isn't the controller registered for the
	//	transition, we throw an Exception.
	private IStateController[][] m_controllers = new IStateController[BROKER_STATUS_COUNT][BROKER_STATUS_COUNT];
	
	//	This linked list is different than the eventListeners linked list.  For
	//	this list, *ONLY* those that have registered themselves as controllers
	//	will be in it.  These controllers are notified when a state change
	//	has completed or failed.
	private LinkedList m_controllerList = new LinkedList();
	
	//	One thread performs all of the state change callbacks, so that the
	//	state changes are handled in order.
	private Object m_continuerThreadSyncObject = new Object();
	private BrokerStateManagerThread m_bsmThread = null;
	private Thread m_currentStateContinuerThread = null;
	
	//	Whether we're in the middle of informing listeners of a state change
	private boolean m_informingListeners = false;
	/**
	 * Volatile because continuer threads read it between listeners without holding any lock.
	 */
	private volatile boolean m_kill = false;
	
	//	Pending state changes.  When a state change comes to us and we're
	//	already going through a state change, the new state change is put on
	//	the end of the queue and is picked up by the state manager thread as
	//	soon as the current change is complete.
	private PriorityQueue m_stateChangeQueue = new PriorityQueue(1);
	
	/**
	 *	Singular constructor 
	 */
	private BrokerStateManager()
		{
		// The thread starts here and blocks on the state change queue until the first successful
		// setState.
		m_bsmThread = new BrokerStateManagerThread();
		m_bsmThread.start();
		}

    /**
     *  Discards the singleton so that the next call to
     *  getBrokerStateManager creates a new instance.
     */
    public static void resetBrokerStateManager()
        {
        // Only the reference is dropped; the old instance's state manager thread keeps running
        // until shutdown is called on that instance.
        s_brokerStateMgr = null;
        }
    
	/**
	 *	Returns the singleton, creating and initializing it on first use.
	 *
	 *	@return	BrokerStateManager singleton instance
	 */
	public static BrokerStateManager getBrokerStateManager()
		{
		if (s_brokerStateMgr == null)
			{
			synchronized (BrokerStateManager.class)
				{
				if (s_brokerStateMgr == null)
					{
					// The instance is assigned before initialization, so
					// initializeBrokerComponents can run its registrations against it.
					s_brokerStateMgr = new BrokerStateManager();

    				try
    				    {
    				    // If any registration throws, the instance is still returned, without the
    				    // remaining AgentRegistrar controllers.
    				    s_brokerStateMgr.initializeBrokerComponents();
    				    }
    				catch (Exception e)
    				    {
    				    //	IGNORE
    				    }
					}
				}
			}
		
		return s_brokerStateMgr;
		}
	
	/**
	 * 	Get the failover specific status.  The local URLs are taken from the
	 * 	domain acceptor holder and the standby URLs from the fault tolerant
	 * 	peer acceptor holder, if there is one.
	 * 
	 * 	@param c AgentConnection
	 * 	@return	ConnectionFailoverStatus
	 */
    public ConnectionFailoverStatus getConnectionFailoverStatus(AgentConnection c)
    	{
    	String acceptorName = c.getAcceptorName();
    	
		ArrayList localUrlList = new ArrayList();
		ArrayList standbyUrlList = new ArrayList();
		AcceptorHolder ah = AcceptorHolder.getAcceptorHolder();
		populateUrls(ah, acceptorName, localUrlList);

		// With no fault tolerant peer, the standby array is empty (length 0), not null.
		ah = Broker.getBroker().getFTPeerAcceptorHolder();
		if (ah != null)
			{
			populateUrls(ah, acceptorName, standbyUrlList);
			}

		String[] localurls = new String[localUrlList.size()];
		localUrlList.toArray(localurls);
		String[] standbyurls = new String[standbyUrlList.size()];
		standbyUrlList.toArray(standbyurls);
		
		return new ConnectionFailoverStatus(m_brokerState, null, localurls, standbyurls);
    	}
    
    /**
     *	Adds the external URLs of the named acceptors; if there are none, falls
     *	back to the default routing URL and then to the acceptors' URLs.
     */
    private void populateUrls(AcceptorHolder ah, String acceptorName, ArrayList standbyUrlList)
    	{
		String standbyDefaultRouting = ah.getDefaultRoutingURL();
		// With a null acceptor name only the default routing URL can be added; without one, the
		// list stays empty.
		if (acceptorName != null)
			{
			Enumeration acceptors = ah.getAcceptors(acceptorName);
			if (acceptors != null)
				{
				while (acceptors.hasMoreElements())
					{
					Acceptor acc = (Acceptor) acceptors.nextElement();
					String externalURL = acc.getExternalURL();
					if (externalURL != null)
						{
						standbyUrlList.add(externalURL);
						}
					}
				}		
			}
		
		// The fallback runs only when no acceptor had an external URL; the default routing URL is
		// preferred over the acceptors' own URLs.
		if (standbyUrlList.isEmpty())
			{
			if (standbyDefaultRouting != null)
				{
				standbyUrlList.add(standbyDefaultRouting);
				}
			else  // no external urls and no default routing url
				{
				if (acceptorName != null)
					{
					Enumeration acceptors = ah.getAcceptors(acceptorName);
					if (acceptors != null)
						{
						while (acceptors.hasMoreElements())
							{
							Acceptor acc = (Acceptor) acceptors.nextElement();
							standbyUrlList.add(acc.getURL());
							}
						}		
					}
				}
			}
    	}
    
	/**
	 *	Register a broker state change listener.  The listener is notified
	 *	of the current state right away and of all later broker state changes.
	 *
	 *	@param listener IStateListener to notify of broker state changes
	 */
	public void registerListener(IStateListener listener) throws Exception
		{
		m_eventListeners.add(listener);
		// The listener is already in the list when this runs, so it stays registered even if this
		// call throws to the caller.
		listener.stateChanged(m_brokerState);
		}
	
	/**
	 *	Registers a controller for the state change from previousState to
	 *	nextState.  Only this controller may then perform that transition
	 *	through setState.  A registered controller is also notified when
	 *	any state change completes or fails.
	 *	
	 *	@param	controller IStateController allowed to perform the transition
	 *	@param	previousState state the transition starts from
	 *	@param	nextState state the transition goes to
	 */
	public void registerController(IStateController controller, int previousState, 
			int nextState)
		{
		// Both states index a 10 by 10 table, so they must be 0 through 9. A later registration
		// for the same transition replaces the earlier controller.
		m_controllers[previousState][nextState] = controller;
		// A controller registered for several transitions is kept once, so it hears about each
		// completed or failed change only once.
		if (!m_controllerList.contains(controller))
			{
			m_controllerList.add(controller);
			}
		}
	
	/**
	 * 	Add a controller for STARTUP state.
	 * 	@param controller IStateController
	 */
	public void registerStartupController(IStateController controller)
		{
		// UNKNOWN is the initial value of m_brokerState, so this controller is the one allowed to
		// leave the initial state.
		registerController(controller, UNKNOWN, STARTUP);
		}
	
	/**
	 *  Sets STARTUP state.
	 *  Only a controller appropriately registered in this manager can do a state change.  See method comment for 
	 *  {@link #registerController(IStateController, int, int)}
	 *  for more details
	 * 
	 *  @param controllerObject IStateController object
	 */
	public void setStateStartup(IStateController controllerObject)
		{
		setState(STARTUP, controllerObject);
		}
	
	/**
	 *  Sets ACTIVE
	 *  state.  Only a controller appropriately
	 *  registered in this manager can do a state change.  See method comment
	 *  for {@link #registerController(IStateController, int, int)}
	 *  for more details
	 * 
	 *  @param controllerObject IStateController object
	 */
	public void setStateActive(IStateController controllerObject)
		{
		setState(ACTIVE, controllerObject);
		}
	
	/**
	 *  Sets STANDBY
	 *  state.  Only a controller appropriately
	 *  registered in this manager can do a state change.  See method comment
	 *  for {@link #registerController(IStateController, int, int)}
	 *  for more details
	 * 
	 *  @param controllerObject IStateController object
	 */
	public void setStateStandby(IStateController controllerObject)
		{
		setState(STANDBY, controllerObject);
		}
	

	/**
	 *  Sets RECOVERY
	 *  state.  Only a controller appropriately
	 *  registered in this manager can do a state change.  See method comment
	 *  for {@link #registerController(IStateController, int, int)}
	 *  for more details
	 * 
	 *  @param controllerObject IStateController object
	 */
	public void setStateRecovery(IStateController controllerObject)
		{
		setState(RECOVERY, controllerObject);
		}

	/**
	 *  Sets RECOVERY_COMPLETE
	 *  state.  Only a controller appropriately
	 *  registered in this manager can do a state change.  See method comment
	 *  for {@link #registerController(IStateController, int, int)}
	 *  for more details
	 * 
	 *  @param controllerObject IStateController object
	 */
	public void setStateRecoveryComplete(IStateController controllerObject)
		{
		setState(RECOVERY_COMPLETE, controllerObject);
		}
	
	/**
	 *  Sets ACTIVE SYNC
	 *  state.  Only a controller appropriately
	 *  registered in this manager can do a state change.  See method comment
	 *  for {@link #registerController(IStateController, int, int)}
	 *  for more details
	 * 
	 *  @param controllerObject IStateController object
	 */
	public void setStateActiveSync(IStateController controllerObject)
		{
		setState(ACTIVE_SYNC, controllerObject);
		}
	
	/**
	 *  Sets STANDBY SYNC
	 *  state.  Only a controller appropriately
	 *  registered in this manager can do a state change.  See method comment
	 *  for {@link #registerController(IStateController, int, int)}
	 *  for more details
	 * 
	 *  @param controllerObject IStateController object
	 */
	public void setStateStandbySync(IStateController controllerObject)
		{
		setState(STANDBY_SYNC, controllerObject);
		}
	
	/**
	 *  Sets WAITING
	 *  state.  Only a controller appropriately
	 *  registered in this manager can do a state change.  See method comment
	 *  for {@link #registerController(IStateController, int, int)}
	 *  for more details
	 * 
	 *  @param controllerObject IStateController object
	 */
	public void setStateWaiting(IStateController controllerObject)
		{
		setState(WAITING, controllerObject);
		}
	
	/**
	 *	Set the current state to STANDALONE.  Only a controller appropriately
	 *	registered in this manager can do a state change.  See method comment
	 *	for {@link #registerController(IStateController, int, int)}
	 *	for more details
	 *
	 *	@param controllerObject	caller trying to change state to STANDALONE
	 */
	public void setStateStandalone(IStateController controllerObject)
		{
		setState(STANDALONE, controllerObject);
		}
	
	/**
	 *	Set the current state to status and queue the change for delivery to
	 *	the listeners.  Throws an EAssertFailure if a previous transition is
	 *	still informing listeners, if controllerObject isn't the controller
	 *	registered for the transition, or if called from within a state
	 *	listener.
	 *
	 *	@param status state to change to
	 * 	@param controllerObject IStateController object
	 * 	@return boolean if state was set
	 */
	public synchronized boolean setState(int status, IStateController controllerObject)
		{
		// A repeated state is ignored before the controller is checked, so any caller gets false
		// here.
		if (status == m_brokerState )
			{
			return false;
			}

		
		//	We're calling setState while we're in the middle of notifying
		//	state listeners of a state change.
		if (m_informingListeners)
			{
			throw new EAssertFailure("Cannot start a state transition to " 
				+ BrokerStatus.State.get(status) + " while the transition to " 
				+ BrokerStatus.State.get(m_brokerState) 
				+ " still in progress!");
			}
		
	
			
		//	The controller used to set the state isn't the controller this 
		//	state change X->Y is associated with, so, we're throwing an invalid
		//	controller exception.
		if (controllerObject != m_controllers[m_brokerState][status])
			{
			throw new EAssertFailure("Invalid controller performing state transition.");
			}
		
		//	Make sure we're not calling setState from one of the state
		//	listeners
		if (Thread.currentThread() == m_currentStateContinuerThread)
			{
			throw new EAssertFailure("Cannot change state from within a Status Listener");
			}

		// The state is updated at once, so getState and the next setState's controller check see
		// the new state before listeners are told. Two quick calls therefore chain, for example
		// STARTUP to RECOVERY, then RECOVERY to RECOVERY_COMPLETE.
		m_brokerState = status;
		m_stateChangeQueue.enqueue(new Integer(status), 0);
		
		return true;
		}

	/**
	 *	Whenever a state change is complete, we'll go to all of the listeners
	 *	who specifically have registered as Controllers here, and tell them
	 *	that this change is complete.
	 *
	 *	@param status status we've achieved
	 */
	private synchronized void informStatusControllers(int status)
		{
		// Runs on the state manager thread holding this manager's lock. A controller may call
		// setState from stateChangeComplete, because that thread is not the continuer thread.
		Iterator iter = m_controllerList.iterator();
		
		while (iter.hasNext())
			{
			IStateController listener = (IStateController)iter.next();
			listener.stateChangeComplete(status);
			}
		}

	/**
	 *	When one of the IStateListeners throws while being notified of a
	 *	status, the state transition is aborted and all Controllers are
	 *	notified of the failure.
	 *
	 * 	@param t	Throwable reported by listener
	 * 	@param status	status of the failed transition
	 */
	private void informStatusControllersOfFailure(Throwable t, int status)
		{
		Iterator iter = m_controllerList.iterator();
		
		while (iter.hasNext())
			{
			IStateController listener = (IStateController)iter.next();
			listener.stateChangeFailed(t, status);
			}
		}
	
	/**
	 *	Called once from getBrokerStateManager right after the instance is
	 *	created.  Registers the AgentRegistrar as a listener and as the
	 *	controller of the startup transitions.
	 */
	private void initializeBrokerComponents() throws Exception
		{
		registerListener(AgentRegistrar.getAgentRegistrar());
		
		//	AgentRegistrar controls these state changes:
		//	STARTUP -> WAITING, STARTUP -> RECOVERY,
		//	RECOVERY -> RECOVERY_COMPLETE, RECOVERY_COMPLETE -> STANDALONE
		registerController(AgentRegistrar.getAgentRegistrar(), STARTUP, WAITING);
		registerController(AgentRegistrar.getAgentRegistrar(), STARTUP, RECOVERY);
		registerController(AgentRegistrar.getAgentRegistrar(), RECOVERY, RECOVERY_COMPLETE);
		registerController(AgentRegistrar.getAgentRegistrar(), RECOVERY_COMPLETE, STANDALONE);
		}

	//****************************************************************************/
	//****************************************************************************/
	//*------------------------		ACCESSOR METHODS		--------------------*/
	//****************************************************************************/
	//****************************************************************************/

	/**
	 *	Is the Broker in a non-passive state (that is, one of the states
	 *	where it makes sense for listeners to be performing their tasks...
	 *
	 *	@return true	if the broker is not in a passive state
	 *			false	if the broker is in a passive state
	 */
	public boolean isActive()
		{
		return isActive(m_brokerState);
		}

	public boolean isWaiting()
		{
		return m_brokerState == WAITING;
		}

	/**
	 *	Returns the current state of the broker.  
	 */
	public int getState()
		{
		return m_brokerState;
		}
	
	//	ACTIVE, ACTIVE SYNC, STANDALONE, RECOVERY or RECOVERY COMPLETE
	public static boolean isActive(int state)
		{
		// WAITING, STANDBY SYNC, STANDBY, STARTUP and UNKNOWN count as passive.
		return state == ACTIVE || state == ACTIVE_SYNC || state == STANDALONE || state == RECOVERY || state == RECOVERY_COMPLETE;
		}
	
	public static boolean isFaultTolerant()
		{
		return progress.message.broker.Config.REPLICATED;
		}

	
	/**
	 *	Called from within a state listener to wait until the given listener
	 *	has processed the current state change.
	 *
	 *	@param sl	listener to wait for
	 */
	public void waitForStatusChange(IStateListener sl)
		throws Throwable
		{
		m_bsmThread.waitForStateChange(sl);
		}	
	
	
	/**
	 * Stops the state manager thread, either waiting for it to exit or
	 * interrupting it and the current state continuer thread.
	 */
	public void shutdown(boolean wait)
		throws InterruptedException
		{
		if (m_bsmThread!=null) // can be called muliple times
			{
			m_bsmThread.shutdown();
			if (wait) // wait for complete exit 
				{
				// Joining the current thread would never return, so a shutdown from the state
				// manager thread itself skips the wait.
				if (m_bsmThread!=Thread.currentThread())  // if we're NOT within the thread...
					m_bsmThread.join();
				}
			else // no need to wait, so we just terminate everything
				{
				// Same lock as where the continuer thread is published, so the thread interrupted
				// is the one delivering now.
				synchronized (m_continuerThreadSyncObject)
					{
					m_kill = true;
					Thread currentThread = m_currentStateContinuerThread;
					if (currentThread != null)
						currentThread.interrupt();
					m_bsmThread.interrupt();
					}
				}
			}
		// Cleared so that a second shutdown call does nothing.
		m_bsmThread = null;
		}
	
	/**
	 *	Thread that takes the queued state changes and propagates them to
	 *	all of the listeners, one state change at a time.
	 */
	class BrokerStateManagerThread extends DebugThread
		{
		private Object m_stateChangeSyncObject = new Object();
		private LinkedList m_listenersChanged = new LinkedList();
		private Throwable m_throwable = null;

		/**
		 *	Constructor
		 */
		BrokerStateManagerThread()
			{
			super("BrokerStateManagerThread");
			}

		/**
		 * Main body of the thread: processes queued state changes until
		 * shut down.
		 */
		public void threadMain()
			{
			try
				{
				while (!isShuttingDown())
					{
					int newState = waitForStateChange();
					changeState(newState);
					// m_throwable is set by either a stateChanging or a stateChanged failure.
					if (m_throwable == null)
						{
						informStatusControllers(newState);
						}
					else
						{
						informStatusControllersOfFailure(m_throwable, newState);
						}
					}
				}
			catch (InterruptedException e)
				{
				// Restores the interrupt status that the waiting call cleared before the thread
				// exits.
				Thread.currentThread().interrupt();
				}
			}
		
		/**
		 *	Wait for the next state event
		 */
		private int waitForStateChange()
			throws InterruptedException
			{
			// get the next change
			return ((Integer)m_stateChangeQueue.dequeueWait()).intValue();
			}
		
		private void changeState(int newState)
			throws InterruptedException
			{			
			m_throwable = null;
			m_informingListeners = true;
			
			//	Give all listeners a chance to tell us they're ready to accept
			//	changing to the new state.
			LinkedList listeners = (LinkedList)m_eventListeners.clone();
			Iterator iter = listeners.iterator();
			setStateChanging(newState, iter);
			m_informingListeners = false;
			
			//	We had an exception while setting state pending.  We abort
			//	the procedure; the controllers will be notified of the failure.
			if (m_throwable != null)
				{
				return;
				}
			
			
			//	Notify the listeners of the new state on a continuer thread
			//	and wait until it's done.
			listeners = (LinkedList)m_eventListeners.clone();
			// The lock is taken before starting the continuer. Its notifyAll needs this lock, so
			// it can't run until wait has released it, and the wakeup can't be lost.
			synchronized (m_stateChangeSyncObject)
				{
				BrokerStateContinuerThread stateContinuerThread = 
					new BrokerStateContinuerThread(null, newState, 
						m_stateChangeSyncObject, listeners, 0);
				synchronized (m_continuerThreadSyncObject)
					{
					m_currentStateContinuerThread = stateContinuerThread;
					}
				stateContinuerThread.start();
				m_stateChangeSyncObject.wait();
				}
			// reset the trackedlisteners...get ready for the next state change
			m_listenersChanged.clear();
			m_currentStateContinuerThread = null;
			}
		
		/**
		 *	Setting the state within a try-catch block, if an exception is 
		 *	thrown, we need to know about it so that all state change 
		 *	callbacks can be notified of the exception
		 *	
		 *	@param state	state we're changing to
		 *	@param iter		Iterator for all listeners changing status
		 */
		private void setStateChanging(int state, Iterator iter)
			{
			try
				{
				while (iter.hasNext())
					{
					IStateListener listener = (IStateListener)iter.next();
					listener.stateChanging(state);
					}
				}
			catch (Throwable t)
				{
				//	Leveraging m_throwable to determine whether we raised an
				//	Exception in the midst of a setting state BEFORE 
				//	we even get started calling stateChanged...
				m_throwable = t;
				}
			}
		
		/**
		 *	Lets the current state continuer thread wait until the given
		 *	listener has processed the current state change.
		 *
		 *	@param sl		the listener 
		 */
		public void waitForStateChange(IStateListener sl)
			throws Throwable
			{
			// Only valid while a state change is being delivered; the field is null otherwise.
			BrokerStateContinuerThread stateContinuerThread = 
				(BrokerStateContinuerThread)m_currentStateContinuerThread;
			stateContinuerThread.waitForStateChange(sl);
			}
		
		class BrokerStateContinuerThread extends DebugThread
			{
			private int m_state;
			private Object m_notifySyncObject;
			private Object m_waitSyncObject;
			private LinkedList m_listeners;
			private int m_index;
			private IStateListener m_stateListener = null;
			
			/**
			 * 	Constructor
			 * 
			 * 	@param sl IStateListener to stop after, or null for all
			 * 	@param state current state of broker
			 * 	@param syncObject object notified when this thread is done
			 * 	@param listeners list of listeners
			 *  @param index current index of the list for iteration
			 */
			BrokerStateContinuerThread(IStateListener sl, int state, Object syncObject, LinkedList listeners, int index)
				{
				super("BrokerStateContinuerThread");
				m_state = state;
				m_notifySyncObject = syncObject;
				m_waitSyncObject = new Object();
				m_listeners = listeners;
				m_index = index;
				m_stateListener = sl;
				}

			/**
			 * Main body of the thread: notifies the listeners from m_index
			 * on of the state change.
			 */
			public void threadMain()
				{
				try
					{
					int size = m_listeners.size();
					// m_kill is checked before each listener, so shutdown(false) stops delivery
					// between listeners, not inside one.
					while (m_index < size && !m_kill)
						{
						IStateListener sl = (IStateListener)m_listeners.get(m_index);
						
						sl.stateChanged(m_state);
						
						m_listenersChanged.add(sl);
						// A helper started by waitForStateChange stops right after its target and
						// leaves m_index on it. The waiting thread copies that index, and its own
						// increment then skips every listener the helper already handled.
						if (sl == m_stateListener)
							{
							synchronized (m_notifySyncObject)
								{
								m_notifySyncObject.notifyAll();
								return;
								}
							}
						m_index++;
						}
					synchronized (m_notifySyncObject)
						{
						m_notifySyncObject.notifyAll();
						}
					}
				catch (Throwable t)
					{
					//	WE GOT AN EXCEPTION WHILE SETTING THE STATUS...
					m_throwable = t;
					synchronized (m_notifySyncObject)
						{
						m_notifySyncObject.notifyAll();
						}
					}
				}
			
			/**
			 *	Called by a state listener on this thread to wait until the
			 *	given listener has processed the current state change.  The
			 *	remaining listeners are notified on a new continuer thread.
			 *
			 * 	@param sl IStateListener
			 * 	@throws Throwable
			 */
			public void waitForStateChange(IStateListener sl)
				throws Throwable
				{
				// Only the thread currently delivering stateChanged may wait, because the helper
				// resumes from this thread's index.
				if (Thread.currentThread() != this)
					{
					throw new EAssertFailure("Cannot wait for state change" +
						" outside of current status listener");
					}
				
				//	If we're already contained within the current cycle of
				//	listenersChanged, then, we're finished, just return.
				if (m_listenersChanged.contains(sl))
					{
					return;
					}

				// Worked example: waiting from index 2 for the listener at index 5. The helper
				// notifies 3, 4 and 5 and stops with index 5. This thread then finishes listener 2
				// and resumes at 6. If sl is not further down the list, the helper runs to the
				// end.
				BrokerStateContinuerThread t = 
					new BrokerStateContinuerThread(sl, m_state, 
						m_waitSyncObject, m_listeners, m_index+1);
				synchronized(m_continuerThreadSyncObject)
				    {
				    m_currentStateContinuerThread = t;
				    }
				// As in changeState, the lock is held across start and wait so the helper's
				// notifyAll can't come first.
				synchronized (m_waitSyncObject)
					{
					t.start();
					m_waitSyncObject.wait();
					// throw the exception up the chain
					if(m_throwable != null)
					    {
					    // The helper's failure is rethrown into the waiting listener's
					    // stateChanged. Unless that listener catches it, it also ends this
					    // thread's loop.
					    throw m_throwable;
					    }
					}
				m_index = t.getIndex();
				synchronized(m_continuerThreadSyncObject)
                    {
                    // Restored so that setState's listener check and any later waitForStatusChange
                    // refer to this thread again.
                    m_currentStateContinuerThread = this; // hand it back
                    }
				}
			
			private int getIndex()
				{
				return m_index;
				}
			}
		}
	}
