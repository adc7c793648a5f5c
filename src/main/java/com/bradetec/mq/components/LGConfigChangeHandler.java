/*
 * Applies runtime changes to logging-interceptor settings held in broker Config and
 * InterceptorManager. handleLGConfigurationChange unwraps an element change into its delta and
 * passes each nested delta set, or each newly added attribute set, to the shared singleton.
 * itemModified then applies new names, then modified names, then deletions, mapping each
 * recognised name to an update and ignoring all others. Failures inside nested sets are logged, so
 * one bad entry does not stop the rest.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.util.Iterator;

import progress.message.broker.Config;
import progress.message.broker.interceptor.InterceptorManager;

/**
 * * Singleton class to change LG Configs at run time.
 */
public class LGConfigChangeHandler implements IAttributeChangeHandler
{
	/**
	 * Holder idiom: INSTANCE is created the first time getInstance touches this class, and class
	 * initialisation makes that happen once per class loader.
	 */
	private static class LGConfigChangeLazyHolder {
        private static final LGConfigChangeHandler INSTANCE = new LGConfigChangeHandler();
    }
    public static LGConfigChangeHandler getInstance() {
        return LGConfigChangeLazyHolder.INSTANCE;
    }
    
	/**
	 * Its only effect is to force the singleton to be created.
	 */
	public static void init() {
		getInstance();
	}

	static void handleLGConfigurationChange(IComponentContext mfContext,IElementChange elementChange) {

		Object elem = elementChange.getElement();

		IDeltaElement changes = null;

		// could be anything at this point, dispatch (based on the element's type) OR do it here...
		if (!(elem instanceof IDeltaElement)) {
			// Changes whose element is not a delta are ignored.
			return;
		}

		changes = (IDeltaElement) elem;
		IDeltaAttributeSet deltaAttrs = changes.getDeltaAttributes();
		String[] deletedAttributes = deltaAttrs.getDeletedAttributesNames();
		String[] modifiedAttributes = deltaAttrs.getModifiedAttributesNames();
		String[] newAttributes = deltaAttrs.getNewAttributesNames();

		// Deleted names also go through modifyItem, which reads their new value and casts it to a
		// delta set; any failure there, including the cast, is logged and the loop continues.
		for (int i = 0; i < deletedAttributes.length; i++) { 
			modifyItem(deltaAttrs, deletedAttributes, i);
		}
		for (int i = 0; i < modifiedAttributes.length; i++) {
			modifyItem(deltaAttrs, modifiedAttributes,i);
		}
		for (int i = 0; i < newAttributes.length; i++) {
			try {
				Object set = deltaAttrs.getNewValue(newAttributes[i]);
				if (set instanceof IDeltaAttributeSet) {
					getInstance().itemModified(set);
				} else if (set instanceof IAttributeSet) {
					//the Logging Generic(IAttribute)Element name was added
					BrokerComponent.getBrokerComponent().getChangeBindHelper().bindLGConfigChangeHandler((IAttributeSet)set);
					// The added set now has this handler bound for later edits; each of its
					// current attributes is applied once here.
					Iterator iterator = ((IAttributeSet) set).getAttributes().keySet().iterator();
					while (iterator.hasNext()) {
						String attribKey = (String)iterator.next();
						getInstance().attributeModified(attribKey,((IAttributeSet) set).getAttributes().get(attribKey));
					}
				}
			} catch (Exception e) {
				// Any exception, including NotModifiedAttException for a rejected PAYLOAD_CAPTURE,
				// is logged and the next new attribute is processed.
				BrokerComponent.getComponentContext().logMessage(e.getMessage(),2);
			}
		}
	}
	/**
	 * Serves both the deleted and the modified loops; i indexes the given name array.
	 */
	private static void modifyItem(IDeltaAttributeSet deltaAttrs, String[] modifiedAttributes, int i) {
		try {
			getInstance().itemModified((IDeltaAttributeSet) deltaAttrs.getNewValue(modifiedAttributes[i]));
		} catch (Exception e) {
			BrokerComponent.getComponentContext().logMessage(e.getMessage(),2);
		} 
	}

	// IAttributeChangeHandler implementation
	public void itemDeleted() 
	{
	}

	/**
	 * A NotModifiedAttException skips only that one attribute, while other exceptions, such as a
	 * failed cast, leave this method. Deletions run last, so a name that is both modified and
	 * deleted ends at its deleted value.
	 */
	public void itemModified(Object newValue) 
	{
		IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
		String[] newAttributes = delta.getNewAttributesNames();
		String[] modifiedAttributes = delta.getModifiedAttributesNames();
		String[] deletedAttributes = delta.getDeletedAttributesNames();
		int i;
		
		// get new attributes
		for (i = 0; i < newAttributes.length; i++) {
			try {
				this.attributeModified(newAttributes[i], delta.getNewValue(newAttributes[i]));
			} catch (NotModifiedAttException e) {
			}
		}
		
		// get modified attributes
		for (i = 0; i < modifiedAttributes.length; i++) {
			try {
				this.attributeModified(modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
			} catch (NotModifiedAttException e) {
			}
		}

		// handle deleted attributes
		for (i = 0; i < deletedAttributes.length; i++) {
			this.attributeDeleted(deletedAttributes[i]);
		}
	}
	
	/**
	 * Names are compared case-insensitively and forwarded under a fixed spelling; unrecognised
	 * names do nothing.
	 */
	private void attributeModified(String attribute, Object value) throws NotModifiedAttException
	{
		if(attribute.equalsIgnoreCase("ACTIONAL_INTERCEPTOR")) {
			
			// The old flag is kept so that agent advisors are initialised only when the flag goes
			// from false to true, and the property is pushed only when it actually changes. For
			// example, true to true updates Config and notifies nothing.
			boolean enabled = Config.LG_ENABLE;
			Config.LG_ENABLE = ((Boolean) value).booleanValue();
			if(Config.LG_ENABLE && !enabled) {
				InterceptorManager.initAgentAdvisors();
			}
			if((enabled && ! Config.LG_ENABLE) || (!enabled && Config.LG_ENABLE)) {
				InterceptorManager.updateLGDynamicProperty("ACTIONAL_INTERCEPTOR", (Boolean)value);
			}
		}
		if(attribute.equalsIgnoreCase("PAYLOAD_CAPTURE")) {
			String newval = (String)value;
			// Only NONE, HEADER, BODY or ALL, in any case, are accepted; anything else throws and
			// the property is left as it was.
			if(newval.equalsIgnoreCase("NONE") == false && newval.equalsIgnoreCase("HEADER") == false &&
					newval.equalsIgnoreCase("BODY") == false && newval.equalsIgnoreCase("ALL") == false)
				throw new NotModifiedAttException();
			InterceptorManager.updateLGDynamicProperty("PAYLOAD_CAPTURE", value);
		}
		if(attribute.equalsIgnoreCase("INTERCEPTOR_DEBUG")) {
			InterceptorManager.updateLGDynamicProperty("INTERCEPTOR_DEBUG", value);
		}
		if(attribute.equalsIgnoreCase("INTERCEPTOR_FILTERS")) {
			InterceptorManager.updateLGDynamicProperty("INTERCEPTOR_FILTERS", value);
		}
		if(attribute.equalsIgnoreCase("MESSAGE_FIELDS")) {
			InterceptorManager.updateLGDynamicProperty("MESSAGE_FIELDS", value);
		}
		if(attribute.equalsIgnoreCase("EVENTS_LOG_FILE")) {
			InterceptorManager.updateLGDynamicProperty("EVENTS_LOG_FILE", value);
		}
	}
	/**
	 * Deletion resets the enable flag to false, notifying only if it was on. It also sets
	 * PAYLOAD_CAPTURE to NONE and INTERCEPTOR_DEBUG to false, and clears the other three to null.
	 */
	private void attributeDeleted(String attribute) 
	{
		if(attribute.equalsIgnoreCase("ACTIONAL_INTERCEPTOR")) {
			boolean enabled = Config.LG_ENABLE;
			Config.LG_ENABLE = false;
			if(enabled)
				InterceptorManager.updateLGDynamicProperty("ACTIONAL_INTERCEPTOR", Boolean.FALSE);
		}
		if(attribute.equalsIgnoreCase("PAYLOAD_CAPTURE")) {
			InterceptorManager.updateLGDynamicProperty("PAYLOAD_CAPTURE", "NONE");
		}
		if(attribute.equalsIgnoreCase("INTERCEPTOR_DEBUG")) {
			InterceptorManager.updateLGDynamicProperty("INTERCEPTOR_DEBUG", Boolean.FALSE);
		}
		if(attribute.equalsIgnoreCase("INTERCEPTOR_FILTERS")) {
			InterceptorManager.updateLGDynamicProperty("INTERCEPTOR_FILTERS", null);
		}
		if(attribute.equalsIgnoreCase("MESSAGE_FIELDS")) {
			InterceptorManager.updateLGDynamicProperty("MESSAGE_FIELDS", null);
		}
		if(attribute.equalsIgnoreCase("EVENTS_LOG_FILE")) {
			InterceptorManager.updateLGDynamicProperty("EVENTS_LOG_FILE", null);
		}
	}

}
