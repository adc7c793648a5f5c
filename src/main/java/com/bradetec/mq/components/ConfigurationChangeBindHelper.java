package com.bradetec.mq.components;

import java.io.IOException;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;

import progress.message.broker.AgentRegistrar;
import progress.message.zclient.ProgressPasswordUser;

/**
 * Binds the broker's change handlers to the attribute sets of its
 * configuration elements.
 */
public class ConfigurationChangeBindHelper
{
    private IComponentContext m_context;

    ConfigurationChangeBindHelper(IComponentContext context)
    {
        m_context = context;
    }

    /** A change of the user's PASSWORD changes his password. */
    public void bindUserPasswordChangeHandler(ProgressPasswordUser user, IAttributeSet attributes)
    {
        attributes.registerAttributeChangeHandler(m_context, "PASSWORD", new UserPasswordChangeHandler(user, new AttributesHolder(attributes)));
    }

    /** The deletion of the user's element removes the user. */
    public void bindRemoveUserChangeHandler(final String userName, IAttributeSet attributes)
    {
        attributes.registerAttributeChangeHandler(m_context, new DeletionHandler()
        {
            void deleted() throws IOException
            {
                AgentRegistrar.getAgentRegistrar().getSecurityBean().delUser(userName);
            }
        });
    }

    /** A change of the QOP changes the resource's quality of protection. */
    public void bindQoPTypeChangeHandler(String resourceName, IAttributeSet attributes)
    {
        attributes.registerAttributeChangeHandler(m_context, "QOP", new QoPTypeChangeHandler(resourceName));
    }

    /** The deletion of the QoP's element removes the resource's quality of protection. */
    public void bindRemoveQoPChangeHandler(final String resourceName, IAttributeSet attributes)
    {
        attributes.registerAttributeChangeHandler(m_context, new DeletionHandler()
        {
            void deleted() throws IOException
            {
                AgentRegistrar.getAgentRegistrar().getSecurityBean().delQOP(resourceName);
            }
        });
    }

    /** Changes of a message interception (LG) set go to the LGConfigChangeHandler. */
    public void bindLGConfigChangeHandler(IAttributeSet attributes)
    {
        attributes.registerAttributeChangeHandler(m_context, LGConfigChangeHandler.getInstance());
    }

    /**
     * Acts on the deletion of what it is bound to alone.
     */
    private abstract class DeletionHandler implements IAttributeChangeHandler
    {
        abstract void deleted() throws IOException;

        public void itemDeleted()
        {
            try
            {
                deleted();
            }
            catch (IOException e)
            {
                m_context.logMessage(e, 2);
            }
        }

        public void itemModified(Object newValue)
        {
        }
    }
}
