package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
	Handle changes in the configuration of the acceptors
	Does not assume any prior knowledge of the acceptor before it is added or after it is removed
 */
public class BrokerAcceptorChangeDelegator implements IAttributeChangeHandler 
{
    private IComponentContext m_context = null;
    // tracks the attribute sets that are being listened to
    private BindAssistant m_assistant = null;
    private IBrokerAcceptorChangeHandlerDelegateFactory m_delegatesFactory = null;
    private List m_delegates = null;
	
	/**
		COntruct an instance of this class.
		A delegate factory must be provided to create additional handlers than the ones supplied here
	 */
    public BrokerAcceptorChangeDelegator(IBrokerAcceptorChangeHandlerDelegateFactory delegatesFactory, IComponentContext context, IElement primarybce, String bname) 
    {        
		// These fields must be set before the bind calls below. The nested delegators those calls
		// construct read the factory, context, primary element and broker name in their own
		// constructors.
		m_delegatesFactory   = delegatesFactory;
        m_context            = context;
        m_primarybce         = primarybce;
        m_bname              = bname;
        m_assistant          = new BindAssistant();
        // The broker-level delegates are created once here and receive every event this handler
        // gets.
        m_delegates          = m_delegatesFactory.createBrokerReferencesChangeHandlerDelegates(m_context, m_primarybce, m_bname);
        bindPrimaryAcceptorChangeListener();
        bindBackupAcceptorChangeListener();
    }
    
    public static void init()
    {;}

	// A change handler
	// Any additional actions must be delegated to handlers created by the delegate factory
	// Pass all received events to all delegates 
    public void itemDeleted() 
    {
		Iterator it = m_delegates.iterator();
		while (it.hasNext())
		{
			IAttributeChangeHandler delegate = (IAttributeChangeHandler) it.next();
			delegate.itemDeleted();
		}
    }    

    // A change handler
    // Any additional actions must be delegated to handlers created by the delegate factory
    // Pass all received events to all delegates    
    public void itemModified(Object o) 
    {
		// This object's own bindings are updated before the delegates see the event. A delegate
		// therefore runs after a new backup reference has been bound or a removed one unbound. A
		// NotModifiedAttException skips only that one name.
		IDeltaAttributeSet dset = (IDeltaAttributeSet)o;
        String[] an = dset.getNewAttributesNames();
        String[] am = dset.getModifiedAttributesNames();
        String[] ra = dset.getDeletedAttributesNames();
        
        for(int i=0;i<an.length;i++)
            try
            {
                attributeAdded(an[i], dset.getNewValue(an[i]));
            }catch(NotModifiedAttException e){;}
        for(int i=0;i<am.length;i++)
            try
            {
                attributeModified(am[i], dset.getNewValue(am[i]));
                
            }catch(NotModifiedAttException e){;}
        for(int i=0;i<ra.length;i++)
            attributeDeleted(ra[i], null);
  
		Iterator it = m_delegates.iterator();
		while (it.hasNext())
		{
			IAttributeChangeHandler delegate = (IAttributeChangeHandler) it.next();
			delegate.itemModified( o );
		}
    }
    
    private void attributeAdded(String a, Object v)
    {
        // Only BACKUP_CONFIG_ELEMENT_REF is acted on. Adding it binds the listeners for the backup
        // broker's acceptors.
        if(a.equals("BACKUP_CONFIG_ELEMENT_REF"))
            bindBackupAcceptorChangeListener();
    }
    
    /**
     * Modifications get no handling here; the delegates still receive them.
     */
    private void attributeModified(String a, Object v)
    {
   
    }
    
    private void attributeDeleted(String a, Object v)
    {
        // Removing the backup reference drops every backup listener in both categories.
        if(a.equals("BACKUP_CONFIG_ELEMENT_REF"))
            m_assistant.unregisterBackup();
    }
    
	/**
		Call before unbinding.
		Do the following:
			unget the primary configuration if it is not this broker's own configuration; 
			unregister the change handlers
	 */
    public void prepareToUnbind()
    {
        // When the bound broker name is not this broker's own, the primary element was fetched on
        // another broker's behalf. It is released before the handlers are unregistered.
        if(!m_bname.equals(getMyBrokerName()))  //this instance is not the primary
        	ungetConfiguration(m_primarybce.getIdentity().getName());
        m_assistant.unregisterAll();
    }

    // 
    // Start flagging a change handler on the primary acceptor.
    // 
	private void bindPrimaryAcceptorChangeListener()
    {
		
		// The path is primary element, then CONFIG_ELEMENT_REFERENCES, then
		// ACCEPTOR_CONFIG_ELEMENT_REF; each step is cast to its expected type.
		IAttributeSet primarybuas = m_primarybce.getAttributes();							// primary current attributes
		IAttributeSet primarycers = (IAttributeSet)primarybuas.getAttribute("CONFIG_ELEMENT_REFERENCES");	// primary current config element referneces
		Reference aref = (Reference)primarycers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");	// primary    current config element ref

		bindAcceptorChangeListener( true, aref );
		
    }
    
    //
    // Start flagging a change handler on the backup acceptor.
    // 
    private void bindBackupAcceptorChangeListener()
    {    
    	
    	IAttributeSet primarybuas = m_primarybce.getAttributes();							// primary current attributes
		IAttributeSet primarycers = (IAttributeSet)primarybuas.getAttribute("CONFIG_ELEMENT_REFERENCES");	// primary current config element referneces

		Reference bkref = (Reference)primarycers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");	// primary current config element ref

		if(bkref == null)                                                                   // no backup currently specified (it's OK)
			return;
		String bkCID = bkref.getElementName();       // the name of the backup broker acceptor CE if any

		// The backup broker element is read only to reach its acceptor reference. Listeners go on
		// the acceptor elements, not on this element.
		IElement bkce = m_context.getConfiguration( bkCID, false );                               // backup CE
		IAttributeSet bkdas = bkce.getAttributes();                                         // backup defined attributes
		IAttributeSet bkcers = (IAttributeSet)bkdas.getAttribute("CONFIG_ELEMENT_REFERENCES"); // backup current config element references
		
		Reference aref = (Reference)bkcers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");                   
		
		bindAcceptorChangeListener( false, aref );		
		
    }
    
    /**
		Bind change event handlers to all attributes 
		that are relevant to the configuration of the acceptor referenced by ref.
		- primary or backup
		- there are initially 0 or more acceptors at this point
	 */
    private void bindAcceptorChangeListener(boolean primary, Reference aref)
    {
		// The listener for the acceptors-list element is registered first, then one listener per
		// acceptor it names. All of them go under the same primary or backup slot.
		bindAcceptorsHandler( primary, aref );
	    		
        String aCID = aref.getElementName();        // the name of primary/backup broker acceptor CE if any
        boolean needsUpdate = true;
		IElement ace = m_context.getConfiguration( aCID, needsUpdate );      					// acceptor supplied CE
		AttributeName an = new AttributeName("ACCEPTORS");
		IAttributeSet alas = (IAttributeSet)ace.getAttribute(an);  		// currently named acceptors
        
		// Every value in ACCEPTORS must be a Reference. An empty set leaves only the list handler
		// registered.
		Map am = alas.getAttributes();
		Iterator iterator = am.values().iterator();
		while(iterator.hasNext())
		{
			Reference ref = (Reference)iterator.next();
			bindHandler( primary, ref );
		}
    }
    
    /**
		Create a change handler for the attribute set containing all acceptors within an instance of Acceptors.xml
	 */
    private void bindAcceptorsHandler(boolean primary, Reference ref)
    {
		if(ref == null)
			return;

        boolean lateConfig = true;
		IElement ce = m_context.getConfiguration( ref.getElementName(), lateConfig );	
		IAttributeSet aset = ce.getAttributes();	
		AcceptorsChangeDelegator h = new AcceptorsChangeDelegator( primary, ref.getElementName() );
		// The overload is picked by handler type, so this handler lands in the main-attributes
		// category under the list element's name.
		m_assistant.register( primary, ref.getElementName(), aset, h );    
    }
    /**
		Create a change handler for the attribute that will be set when any attribute of the acceptor defined by aref is changed.	
	 */
    private void bindHandler(boolean primary, Reference ref)
    {
		if(ref == null)
			return;

        boolean lateConfig = true;
		IElement ce = m_context.getConfiguration( ref.getElementName(), lateConfig );	
		IAttributeSet aset = ce.getAttributes();	
		AcceptorChangeDelegator h = new AcceptorChangeDelegator( primary, ref.getElementName() );
		// This goes into the referenced-acceptors category keyed by element name, which is what
		// listNamedAcceptors later returns.
		m_assistant.register( primary, ref.getElementName(), aset, h );
	}

	// Hook for undoing side effects of getConfiguration; currently does nothing
	private void ungetConfiguration(String nm)
	{
	}

    /**
     * To get a text version of the delta data in a delta attribute set  
     */
    private String deltaSummary( IDeltaAttributeSet das )
    {
        String[] a = das.getModifiedAttributesNames();
        StringBuffer sb = new StringBuffer("");
        for( int i=0; i<a.length; i++ )
            try
            {
                // Example: modified a=1,b=2, new c=3 and deleted d give
                // "MODIFIED:a=1,b=2\nNEW:c=3\nDELETED:d".
                sb.append( (i>0?",":"MODIFIED:")+a[i]+"="+das.getNewValue(a[i]) );
            }
            catch(com.bradetec.mf.common.config.NotModifiedAttException e){;}
        a = das.getNewAttributesNames();
        for( int i=0; i<a.length; i++ )
            try
            {
                sb.append( (i>0?",":(sb.length()>0?"\n":"")+"NEW:")+a[i]+"="+das.getNewValue(a[i]) );
            }
            catch(com.bradetec.mf.common.config.NotModifiedAttException e){;}
        a = das.getDeletedAttributesNames();
        for( int i=0; i<a.length; i++ )
            sb.append( (i>0?",":(sb.length()>0?"\n":"")+"DELETED:")+a[i] );
        return sb.toString();
    }
    
    private String getMyBrokerName()
    {
        return BrokerComponent.getBrokerComponent().getBrokerName();
    }
    

    private IElement				m_primarybce;    
    private String 					m_bname;                                    
    
    /**
     	Manage unregistrations of listeners.
     	Individual attribute sets and acceptor names can be registered with it.
     	When the acceptor owning the list of named acceptors is unregistered, then its listeners and the listeners to all the named acceptors are unregistered.	
     */
    class BindAssistant
    {
    	// types
    	private static final short TYPE_PRIMARY_SET		= 0;    
    	private static final short TYPE_BACKUP_SET		= 1;    						
    	/**
    	 * These are the sizes of the two table dimensions; every type and category value must stay
    	 * below them.
    	 */
    	private static final short TYPE_MAX_SETS		= 2;
    	// categories
    	private static final short CAT_MAIN_ATTRIBUTES	= 0;    
    	private static final short CAT_REFERENCED_ACCEPTORS_ATTRIBUTES	= 1;    						
    	private static final short MAX_CATS			= 2;

    	private Hashtable[][] _configElems;  // indexed by [typ][cat] 
    										 // contains mappings of 
    										 //     Alias by cat parent (String) to IAttributeSet
										     //       e.g. 
    										 //       Alias by cat parent attribute set => IAttibutesSet
    										 //         Named Attribute Map => its IAttributeSet
										     //         acceptor name => its IAttributeSet
    	
    	private Hashtable[][] _asets;    	   // indexed by [typ][cat] 
    										   // contains mappings of 
    										   //     attribute name to its attribute set
    										   //     IAttributeSet => its IAttibuteChangeListener

    	BindAssistant()
    	{ 
    		_asets = new Hashtable [TYPE_MAX_SETS][MAX_CATS];
    		_configElems = new Hashtable [TYPE_MAX_SETS][MAX_CATS];
    		for(short typ=0;typ<TYPE_MAX_SETS;typ++)
    			for(short cat=0;cat<MAX_CATS;cat++)
    			{
    				_asets[typ][cat] = new Hashtable();
    				_configElems[typ][cat] = new Hashtable();
    			}
    	}
    	
    	void register(boolean primary, String configElemName, IAttributeSet as, BrokerAcceptorChangeDelegator.AcceptorsChangeDelegator l)
    	{
    		registerAttribute( as, l, primary, CAT_MAIN_ATTRIBUTES, configElemName );
    	}
    	
    	void register(boolean primary, String configElemName, IAttributeSet as, BrokerAcceptorChangeDelegator.AcceptorChangeDelegator l)
    	{
    		registerAttribute( as, l, primary, CAT_REFERENCED_ACCEPTORS_ATTRIBUTES, configElemName );
    	}

    	private void registerAttribute(IAttributeSet as, IAttributeChangeHandler l, boolean primary, short cat, String configElemName)
    	{
    		// Registering the same element name again under the same type and category replaces
    		// its name entry.
    		as.registerAttributeChangeHandler(m_context, l);
    		short typ = primary?TYPE_PRIMARY_SET:TYPE_BACKUP_SET;
    		_asets[typ][cat].put(as, l);
    		_configElems[typ][cat].put(configElemName, as);
    	}
    	
    	// return names of all currently defined acceptors
    	Vector listNamedAcceptors(boolean primary)
    	{
    		// This returns a fresh Vector, so callers may remove from it without touching the
    		// table. Its order follows Hashtable enumeration.
    		Vector v = new Vector();
    		short typ = primary?TYPE_PRIMARY_SET:TYPE_BACKUP_SET;
    		Enumeration e = _configElems[typ][CAT_REFERENCED_ACCEPTORS_ATTRIBUTES].keys();
    		while(e.hasMoreElements())
    			v.add(e.nextElement());
    		return v;
    	}
    	
    	
    	void unregisterAll()
    	{
    		for(short typ=0;typ<TYPE_MAX_SETS;typ++)
    			for(short cat=0;cat<MAX_CATS;cat++)
    				unregisterAcceptorChangeListeners(typ,cat);
    	}
    	void unregisterBackup()
    	{
			// Only the backup tables are cleared; primary bindings stay in place.
			for(short cat=0;cat<MAX_CATS;cat++)
		    	unregisterAcceptorChangeListeners(TYPE_BACKUP_SET,cat);
    	}
    	// unregister and unget named acceptor
    	void unregisterAcceptor(boolean primary, String configElemRef)
    	{
    		short typ = primary?TYPE_PRIMARY_SET:TYPE_BACKUP_SET;
    		Hashtable nmToAset = _configElems[typ][CAT_REFERENCED_ACCEPTORS_ATTRIBUTES];
    		Hashtable asetToHandler = _asets[typ][CAT_REFERENCED_ACCEPTORS_ATTRIBUTES];
    		IAttributeSet aset = (IAttributeSet)nmToAset.get(configElemRef);
    		// An unknown name is ignored.
    		if(aset == null)
    			return;
			aset.unregisterAttributeChangeHandler(m_context);
    		verifyAndUngetConfig(configElemRef);
    		nmToAset.remove(configElemRef);
			asetToHandler.remove(aset);
    	}
    	private void unregisterAcceptorChangeListeners(short typ, short cat)
    	{
			// Every set in this slot is unregistered and each name released when this is not the
			// broker's own configuration. Both tables are then cleared, so listNamedAcceptors
			// returns nothing for the slot.
			Hashtable nmToAset = _configElems[typ][cat];		// retrieve hash
			Hashtable asetToHandler = _asets[typ][cat];			// retrieve hash
			Enumeration e = nmToAset.keys();
			while(e.hasMoreElements())
			{
				String nm = (String)e.nextElement();
				IAttributeSet aset = (IAttributeSet)nmToAset.get(nm);
				if( aset != null )
				{
					aset.unregisterAttributeChangeHandler(m_context);
				}
				verifyAndUngetConfig(nm);
			}
			nmToAset.clear();
			asetToHandler.clear();				
    	}
    	private void verifyAndUngetConfig(String nm)
    	{
	        if(!m_bname.equals(getMyBrokerName()))  //this instance is not the primary
	        	ungetConfiguration(nm);
    	}
    	 
    }    

    /**
		A change handler for the acceptors list of a configuration element.
		When the list of acceptors changes, handlers are bound to newly listed acceptors
		and unregistered from acceptors no longer listed; all events are passed to the delegates.
     */
	class AcceptorsChangeDelegator implements IAttributeChangeHandler
	{
	    private boolean     m_primary = false;
	    private String 		m_configElemName = "";
		private List m_delegates = null;
		
		AcceptorsChangeDelegator(boolean primary, String configElemName)
		{
	        m_primary = primary;        
	        m_configElemName = configElemName;
			m_delegates = m_delegatesFactory.createAcceptorsChangeHandlerDelegates(m_context, m_primarybce, m_bname, m_primary, configElemName );
		}
		
		public void itemDeleted()              
		{
			Iterator it = m_delegates.iterator();
			while(it.hasNext())
			{
				IAttributeChangeHandler delegate = (IAttributeChangeHandler) it.next();
				delegate.itemDeleted();
			}
		}                  
		public void itemModified(Object o)      
		{
	       IDeltaAttributeSet das = (IDeltaAttributeSet)o;    
		   				
		   // Only a modification of ACCEPTORS triggers rebinding. The current list is reread from
		   // the element rather than taken from the delta.
		   String modifiedNames[] = das.getModifiedAttributesNames();
		   for(int i=0;i<modifiedNames.length;i++)
		   		if(modifiedNames[i].equals("ACCEPTORS"))
		   		{
                   IElement lce = m_context.getConfiguration( m_configElemName, true);
		   			IAttributeSet as = (IAttributeSet)lce.getAttributes().getAttribute("ACCEPTORS");
		   			processModifiedAcceptorSet( as );
		   		}

			Iterator it = m_delegates.iterator();
			while(it.hasNext())
			{
				IAttributeChangeHandler delegate = (IAttributeChangeHandler) it.next();
				delegate.itemModified( o );
			}
		   
		}
		
		private void processModifiedAcceptorSet( IAttributeSet alas )
		{
			// For all ACCETOR attribute refs in alas bind them as usual - if they are bound already then ignore
			// For all ACCEPTOR attribute refs that are no longer bound then unbind them from their initial definitions
			// (Note that by doing it in this order we avoid to have the acceptor be unregistered if it remains named
			
			Vector v = m_assistant.listNamedAcceptors( m_primary );
			Map am = alas.getAttributes();
			Iterator iterator = am.values().iterator();
			while(iterator.hasNext())
			{
				Reference ref = (Reference)iterator.next();
				// v starts as all bound names, and each name still listed is removed from it,
				// leaving exactly the names to unbind. Example: bound {A,B} and listed {B,C}: C is
				// bound, B kept, A unregistered.
				if(!v.contains(ref.getElementName()))
					bindHandler( m_primary, ref );
				v.remove(ref.getElementName());
			}
			Enumeration e = v.elements();
			while(e.hasMoreElements())
			{
				// Only the per-acceptor listener is removed; the list handler stays registered.
				m_assistant.unregisterAcceptor( m_primary, (String)e.nextElement() );
			}
		}
		
		// for helping in debugging
		public String toString()
		{
		    return "AcceptorsChangeDelegator("+m_configElemName+")";
		}
	}    
	 
    //
    // A common class.
    // A change handler that will be set when any attribute of the acceptor defined by a configuration element name has changed.
    //
	class AcceptorChangeDelegator implements IAttributeChangeHandler
	{
	    private boolean     m_primary = false;
	    private String 		m_configElemName = "";
		private List m_delegates = null;
		
		AcceptorChangeDelegator(boolean primary, String configElemName)
		{
	        m_primary = primary;        
	        m_configElemName = configElemName;
			m_delegates = m_delegatesFactory.createAcceptorChangeHandlerDelegates(m_context, m_primarybce, m_bname, m_primary, configElemName );
		}
		
		public void itemDeleted()              
		{
			Iterator it = m_delegates.iterator();
			while(it.hasNext())
			{
				IAttributeChangeHandler delegate = (IAttributeChangeHandler) it.next();
				delegate.itemDeleted();
			}		}                  
		public void itemModified(Object o)      
		{
			Iterator it = m_delegates.iterator();
			while(it.hasNext())
			{
				IAttributeChangeHandler delegate = (IAttributeChangeHandler) it.next();
				delegate.itemModified( o );
			}
		}
		
		// for helping in debugging
		public String toString()
		{
		    return "AcceptorChangeDelegator("+(m_primary?"on primary, ":"on backup ")+m_configElemName+")";
		}
	}    
}
