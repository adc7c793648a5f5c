package progress.message.resources;

import java.util.ListResourceBundle;

/**
 * Base of each package's prBundle: a list resource bundle whose values are
 * {@link TranslatableString}s. A package reads its own bundle through its
 * prAccessor.
 */
public abstract class ProgressResources extends ListResourceBundle
{
    /**
     * Returns the text stored under key.
     *
     * @exception java.util.MissingResourceException if the bundle has no such key
     */
    public String getText(String key)
    {
        return getObject(key).toString();
    }
}
