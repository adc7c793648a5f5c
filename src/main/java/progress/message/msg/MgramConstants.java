package progress.message.msg;

/**
 * The keys of the settings an IMgramConverter takes in initializeConverter.
 */
public final class MgramConstants
{
    /** Boolean: times to live and expirations are read and written in milliseconds. */
    public static final String TTE_TTL_CONVERT = "TTE_TTL_CONVERT";
    /** Boolean: encrypted bodies are left as they are. */
    public static final String IGNORE_SECURITY = "IGNORE_SECURITY";
    /** Boolean: an mgram read may be encrypted. */
    public static final String CAN_BE_ENCRYPTED = "CAN_BE_ENCRYPTED";
    /** IMessageProtection: encrypts bodies. */
    public static final String MESSAGE_PROTECTION = "MESSAGE_PROTECTION";
    /** IMessageProtection: decrypts bodies. */
    public static final String DECRYPT_MESSAGE_PROTECTION = "DECRYPT_MESSAGE_PROTECTION";

    private MgramConstants()
    {
    }
}
