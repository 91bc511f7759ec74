/**
 * This class contains build time metadata: Maven name, version, date, GIT commit
 * details.
 */
public final class Version {

    /**
     * Private constructor: the class is never instantiated and only holds static constants.
     */
    private Version() {
    }

    /**
     * Constant fields like these are inlined by javac into every class that reads them, so those
     * classes keep old values until they are recompiled.
     */
    public static final String MAVEN_GROUP = "hr.fer.grading";
    public static final String MAVEN_NAME = "junit-grading";
    public static final String VERSION = "0.12.0";

    public static final int GIT_REVISION = 128;
    public static final String GIT_SHA = "ae9ed67969956c80d01f1d6b3e4798a3fbef3267";
    public static final String GIT_DATE = "2022-06-17T09:51:22Z";
    public static final String GIT_BRANCH = "master";

    public static final String BUILD_DATE = "2022-06-21T15:31:45Z";
    public static final long BUILD_UNIX_TIME = 1655825505579L;

    public static final int DIRTY = 0;

}
