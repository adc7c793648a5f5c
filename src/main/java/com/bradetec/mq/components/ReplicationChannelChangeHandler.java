package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.ft.ReplicationChannel;

/**
 * Change Handler for Replication Connection. Broker set the values dynamically whenever the value
 * of the corresponding attribute changes.
 */

public class ReplicationChannelChangeHandler implements IAttributeChangeHandler {
    // broker ReplicationChannel
    private ReplicationChannel m_rch = null;

    /**
     * ReplicationChannelChangeHandler constructor
     * @param rch ReplicationChannel
     */
    public ReplicationChannelChangeHandler(ReplicationChannel rch) {
        // The handler keeps this channel until itemDeleted clears it; every later call reads its
        // name from it.
        m_rch = rch;
    }

    /**
     * Notification that a ReplicationChannel item has been removed from configuration model
     */
    public void itemDeleted() {

        // remove the ReplicationChannel from the broker
        ReplicationChannel.removeChannel(m_rch.getName());
        // After this, itemModified must not be called again, because m_rch.getName() would throw a
        // NullPointerException.
        m_rch = null;
    }

    /**
     * Notification that a connection item has been modified in configuration model
     * @param newValue Object state
     */
    public void itemModified(Object newValue) {

        // Any non-null value must be an IDeltaAttributeSet, or the cast below throws
        // ClassCastException.
        if (newValue == null) {
            return;
        }

        // Get delta attribute set
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
        String[] newAttributes = delta.getNewAttributesNames();
        int len = newAttributes.length;
        String attributeName = null;

        // Iterate on all new attributes amd set them
        for (int i = 0; i < len; i++) {
            attributeName = newAttributes[i];
            setAttribute(attributeName, delta);
        }


        // Iterate on all modified attributes amd set them
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        len = modifiedAttributes.length;
        attributeName = null;
        for (int i = 0; i < len; i++) {
            attributeName = modifiedAttributes[i];
            // tbd: handle remove primary addr / backup addr
            setAttribute(attributeName, delta);
        }

        // Iterate on all deleted attributes and set default values
        String[] deletedAttributes = delta.getDeletedAttributesNames();
        len = deletedAttributes.length;
        attributeName = null;
        for (int i = 0; i < len; i++) {
            attributeName = deletedAttributes[i];

            // Only WEIGHT has a default; deleting it resets the weight to 1. Deleting PRIMARY_ADDR
            // or BACKUP_ADDR leaves the channel as it is.
            if (attributeName.equals("WEIGHT")) {
                ReplicationChannel.setWeight(m_rch.getName(), 1);
            } 
        }
    }

    /**
     * set attribute to channel
     * @param attributeName String
     * @param delta IDeltaAttributeSet
     */
    private void setAttribute(String attributeName, IDeltaAttributeSet delta) {

        if (attributeName.equals("WEIGHT")) {
            try {
                // A NotModifiedAttException is swallowed and a null weight is skipped, so in both
                // cases the current weight stays.
                Integer weight = (Integer) delta.getNewValue(attributeName);
                if (weight != null) {
                    ReplicationChannel.setWeight(m_rch.getName(),  weight.intValue());
                }
            } catch(NotModifiedAttException ex) {}          
        } else if (attributeName.equals("PRIMARY_ADDR")) {
            try {
                String primaryAddr = (String) delta.getNewValue(attributeName);
                // A blank or whitespace-only address is ignored, so an address cannot be cleared
                // this way. true is passed for the primary address and false for the backup.
                if (primaryAddr != null && primaryAddr.trim().length() > 0) {
                    ReplicationChannel.setAcceptorAddress(m_rch.getName(), primaryAddr, true);
                }
            } catch (NotModifiedAttException ex) {}
        } else if (attributeName.equals("BACKUP_ADDR")) {
            try {
                String backupAddr = (String) delta.getNewValue(attributeName);
                if (backupAddr != null && backupAddr.trim().length() > 0) {
                    ReplicationChannel.setAcceptorAddress(m_rch.getName(), backupAddr, false);
                }
            } catch(NotModifiedAttException ex) {}
        }
    }
}
