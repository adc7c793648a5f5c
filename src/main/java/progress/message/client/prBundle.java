package progress.message.client;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    public Object[][] getContents()
    {
        return contents;
    }

    private static final Object[][] contents =
    {
        {"PARSER_INVALID_BOOLEAN_IDENT", new TranslatableString("Invalid Boolean identifier in message selector", "BooleanIdentifier", 40.0, "", true)}
    };
}
