package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.zclient.ProgressPasswordUser;

/**
 * Classname: UserConfigChangeHelper
 */
public class UserConfigChangeHelper 
{

  /**
   * Dispatches a user configuration change; takes the broker so that its state can be checked.
   * @param context the Broker components MF IComponentContext
   * @param elementChange the change event
   * @param configID the MF configuration element ID
   * @param broker the Broker
   * @param bindHelper the binding/unbinding helper
   */
  public static void handleConfigurationChange(IComponentContext context, 
      IElementChange elementChange, 
      String configID, 
      Broker broker,
      ConfigurationChangeBindHelper bindHelper)  
  {
    //
    // Attrs only get updated once a broker is running.
    //
    if (broker.getState()!= Broker.STATE_RUNNING) return;

    // Change types other than 0, 1 and 2 are ignored. Type 1 reaches handleUserUpdate, whose body
    // is empty, so it has no effect.
    if(elementChange.getChangeType() == 0)
    {
      handleNewUser(context,elementChange,bindHelper);           
    }
    else if(elementChange.getChangeType() == 1)
    {
      handleUserUpdate(context,elementChange,configID);    
    }   
    else if(elementChange.getChangeType() == 2)
    {
      handleUserRemoval(context,elementChange,configID);     
    }
  }  
  
  /**
   * Bind the new users password handler and remove user handler.  Set the 
   * default password to the one configured.
   * @param context the Broker components MF IComponentContext
   * @param elementChange the change event
   * @param bindHelper the config binding helper to handle binding/unbinding config attr
   */
  public static void handleNewUser(
      IComponentContext context, 
      IElementChange elementChange,
      ConfigurationChangeBindHelper bindHelper) 
  {
    IElement newElement = (IElement) elementChange.getElement();
    IAttributeSet das = newElement.getAttributes();   
    String userName = (String) das.getAttribute("USER_NAME"); 
    byte[] passwordHash = (byte[]) das.getAttribute("PASSWORD"); 
    // The user is added only when both the name and the hash are present; otherwise the change is
    // dropped without notice.
    if(userName != null && passwordHash != null)
    {
      // Dots become '$' before the name reaches the security bean, for example "a.b" becomes
      // "a$b". handleUserRemoval applies the same mapping, so both use the same key.
      userName = userName.replace('.','$');
      ProgressPasswordUser user = new ProgressPasswordUser(userName,passwordHash);     
      try 
      {           
        // The user is registered before its handlers are bound. An IOException from any of these
        // calls is dropped; if setUser throws, no handler is bound.
        AgentRegistrar.getAgentRegistrar().getSecurityBean().setUser(user);             
        bindHelper.bindUserPasswordChangeHandler(user,das);
        bindHelper.bindRemoveUserChangeHandler(userName,das);
      } 
      catch (IOException e) 
      {
      }
    }
  }
  
  /**
   * NOOP
   * @param context the Broker components MF IComponentContext
   * @param elementChange the change event
   * @param configID the MF configuration element ID
   */
  public static void handleUserUpdate(
      IComponentContext context, 
      IElementChange elementChange, 
      String configID)
  {

  }
  
  /**
   * Remove the user from the security bean.
   * @param context the Broker components MF IComponentContext
   * @param elementChange the change event
   * @param configID the MF configuration element ID
   */
  public static void handleUserRemoval(
      IComponentContext context, 
      IElementChange elementChange, 
      String configID) 
  {
    IElement removedElement = (IElement) elementChange.getElement();
    IAttributeSet das = removedElement.getAttributes();   
    String userName = (String) das.getAttribute("USER_NAME");   
    // The name from the event is replaced by the one in the current configuration under configID.
    // If that element, its attributes or its name are missing, no user is removed.
    IElement userElement = context.getConfiguration(configID,false);
    if(userElement!=null)
    {
      das = userElement.getAttributes();
      if(das!=null)
      {
        userName = (String) das.getAttribute("USER_NAME");
        if(userName!=null)
        {
          userName = userName.replace('.','$');      
          try 
          {             
            AgentRegistrar.getAgentRegistrar().getSecurityBean().delUser(userName); 
          } 
          catch (IOException e) 
          {
          }
        }
      }
    }     
  } 
  
}
