package progress.message.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Principal;

import org.junit.Test;

public class AclImplTest
{
    private static Principal principal(final String name)
    {
        return new Principal()
        {
            public String getName()
            {
                return name;
            }
        };
    }

    private static final Permission PUBLISH = new PermissionImpl(IPermission.PublishPermission);
    private static final Permission SUBSCRIBE = new PermissionImpl(IPermission.SubscribePermission);

    @Test
    public void grantDenyAndOwners() throws Exception
    {
        Principal admin = principal("admin");
        Principal user = principal("user");
        Acl acl = new AclImpl(admin, "topic.a");

        AclEntry grant = new AclEntryImpl(user);
        grant.addPermission(PUBLISH);
        grant.addPermission(SUBSCRIBE);
        assertTrue(acl.addEntry(admin, grant));
        assertFalse(acl.addEntry(admin, new AclEntryImpl(user)));
        AclEntry deny = new AclEntryImpl(user);
        deny.setNegativePermissions();
        deny.addPermission(PUBLISH);
        assertTrue(acl.addEntry(admin, deny));

        assertTrue(acl.checkPermission(user, SUBSCRIBE));
        assertFalse(acl.checkPermission(user, PUBLISH));
        assertFalse(acl.checkPermission(admin, SUBSCRIBE));

        acl.removeEntry(admin, deny);
        assertTrue(acl.checkPermission(user, PUBLISH));

        try
        {
            acl.addEntry(user, deny);
            fail("a principal that is not an owner changed the list");
        }
        catch (SecurityException expected)
        {
        }

        assertTrue(acl.addOwner(admin, user));
        assertTrue(acl.deleteOwner(user, admin));
        assertFalse(acl.isOwner(admin));
        try
        {
            acl.deleteOwner(user, user);
            fail("the last owner was removed");
        }
        catch (LastOwnerException expected)
        {
        }
        assertTrue(acl.isOwner(user));
    }
}
