package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import progress.message.zclient.ProgressPasswordUser;

/**
 * Classname: UserPasswordChangeHandler
 */
public class UserPasswordChangeHandler implements IAttributeChangeHandler 
{

  private ProgressPasswordUser m_user = null;
  private AttributesHolder m_attributesHolder = null;  

  /**
   * Single ctor
   * @param user the ProgressPasswordUser the handler is for
   * @param attributesHolder running config attr holder
   */
  public UserPasswordChangeHandler(ProgressPasswordUser user,AttributesHolder attributesHolder) 
  {
    m_user = user;
    m_attributesHolder = attributesHolder;
  }  
  
  /**
   * NOOP, user removal handled by another handler
   */
  public void itemDeleted() 
  {
 
  }

  /**
   * Update the password on the ProgressPasswordUser
   * @param newValue the new password
   */
  public void itemModified(Object newValue) 
  {
    if( newValue == null ) 
    {
      return;
    }
    // A non-null value must be a byte[], or the cast throws ClassCastException. A null value keeps
    // the old hash.
    byte[] pwdHash = (byte[])newValue;    
    m_user.setPasswordHash(pwdHash);
  }

}
