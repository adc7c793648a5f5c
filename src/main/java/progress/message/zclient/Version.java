package progress.message.zclient;

/**
 * Version Information for progress.message.zclient
 */
public final class Version {
    /**
     * Session version
     */
    static final byte SESSION_VER    = 0x20;

    /**
     * The major version, e.g. the 4 in 4.1.9C2
     */
    static final short MAJOR_VERSION = 14;
    /**
     * The minor version, e.g. the 1 in 4.1.9C2
     */
    static final byte MINOR_VERSION  = 0;
    /**
     * The point version (maintenance-release version), e.g. the 9 in 4.1.9C2
     */
    static final byte POINT_VERSION  = 11;
    
    /**
     * Returned only by getPatchId; it is not part of RELEASE_NAME.
     */
    static final int PATCH_ID = 0;
    
    /**
     * The build that this library was built from
     */  
    static final int BUILD_NUMBER    = 46;
    static final String REVISION_NUMBER = "843508bd2326e8ded0ce24607ef52eb88b5f89c8";

    /**
     * Built from the numbers above, giving "14.0.11"; unlike them it is not final.
     */
    static String RELEASE_NAME = MAJOR_VERSION + "." + MINOR_VERSION + "." + POINT_VERSION;

    /**
     * Database version numbers
     */
    static final int ABS_BROKER_DB_VERSION   = 702000;
    static final int REL_BROKER_DB_VERSION   = 0;

    public static void main(String[] args) {
        System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
        // Minor and point print on one line, e.g. "MINOR_VERSION=0.11".
        System.out.println("MINOR_VERSION=" + MINOR_VERSION + "." + POINT_VERSION);
        System.out.println("BUILD_NUMBER=" +BUILD_NUMBER);
        if (!REVISION_NUMBER.equals("00000000-0000-0000-0000-000000000000"))
            { System.out.println("REVISION=" + REVISION_NUMBER); }
      }
    
    public static short getMajorVersion() {
        return MAJOR_VERSION;
    }
    
    public static short getMinorVersion() {
        return MINOR_VERSION;
    }
    
    public static short getPointVersion() {
        return POINT_VERSION;
    }

    public static int getPatchId() {
        return PATCH_ID;
    }
    
    public static short getBuildNumber() {
        // Narrowed to short, so a build number above 32767 would wrap; 46 passes unchanged.
        return (short) BUILD_NUMBER;
    }
    
    public static String getRevisionNumber() {
        return REVISION_NUMBER;
    }
    
    public static String getReleaseName() {
        return RELEASE_NAME;
    }
    
}
