package progress.message.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Estimates of the memory that objects take.
 */
public final class MemoryUtil
{
    private static final int OBJECT_HEADER = 16;
    private static final int FIELD = 8;

    private MemoryUtil()
    {
    }

    /**
     * The bytes an instance of c takes by itself, not counting the objects
     * its fields refer to: an object header and a word per instance field.
     */
    public static int estimateBaseSize(Class c)
    {
        int size = OBJECT_HEADER;
        for (Class k = c; k != null; k = k.getSuperclass())
        {
            Field[] fields = k.getDeclaredFields();
            for (int i = 0; i < fields.length; i++)
            {
                if (!Modifier.isStatic(fields[i].getModifiers()))
                    size += FIELD;
            }
        }
        return size;
    }
}
