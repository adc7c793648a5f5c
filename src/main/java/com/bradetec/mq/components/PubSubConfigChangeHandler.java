/*
 * Applies runtime changes to the three flow-to-disk flags in broker Config. itemModified passes
 * new names and then modified names to attributeModified, and deleted names to attributeDeleted
 * last. Names other than the three flags are ignored.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.Config;

/**
 * Changes PS Configs at run time.
 */
public class PubSubConfigChangeHandler implements IAttributeChangeHandler
{
	/**
	 * Has no effect when called.
	 */
	public static void init() {
	}

	// IAttributeChangeHandler implementation
	public void itemDeleted() 
	{
	}

	/**
	 * The catch skips an attribute only when getNewValue throws NotModifiedAttException. A
	 * non-Boolean value for one of the three flags fails its cast and leaves this method.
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
	
	private void attributeModified(String attribute, Object value)
	{
		if (attribute.equals("FLOW_TO_DISK")) {
			// FLOW_TO_DISK is never changed while interbroker support is enabled, neither here nor
			// on deletion.
			if (!Config.ENABLE_INTERBROKER)
				Config.FLOW_TO_DISK = ((Boolean) value).booleanValue();

		} else if (attribute.equals("FLOW_TO_DISK_NOTIFY")) {
			Config.FLOW_TO_DISK_NOTIFY = ((Boolean) value).booleanValue();

		} else if (attribute.equals("FLOW_TO_DISK_DISCARDABLE")) {
			Config.FLOW_TO_DISK_DISCARDABLE = ((Boolean) value).booleanValue();
		}
	}
	
	/**
	 * Deleted names fall back to fixed values: FLOW_TO_DISK to false, NOTIFY to true, DISCARDABLE
	 * to false.
	 */
	private void attributeDeleted(String attribute) 
	{
		if (attribute.equals("FLOW_TO_DISK")) {
			if (!Config.ENABLE_INTERBROKER)
				Config.FLOW_TO_DISK = false;

		} else if (attribute.equals("FLOW_TO_DISK_NOTIFY")) {
			Config.FLOW_TO_DISK_NOTIFY = true;	// default

		} else if (attribute.equals("FLOW_TO_DISK_DISCARDABLE")) {
			Config.FLOW_TO_DISK_DISCARDABLE = false; // default
		}
	}
}
