/*
 * Holds fixed release and build values in static fields, each returned through an instance getter,
 * and main passes this class to a viewer that shows those values in a window or as text.
 */
package prineto;

/**
 * Container class for release/build information.
 * main() shows the information in a window, or as text with the argument "-t".
 */
public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo
{
    /**
     * The time is a fixed millisecond count since the epoch, and the getter hands out this one
     * shared mutable Date, so a caller that changes it changes it for every later caller.
     */
    private static java.util.Date buildDate = new java.util.Date(1469397073332L);
    public java.util.Date getBuildDate() { return buildDate; }

    private static String project = "PrineTo";
    public String getProject() { return project; }

    private static String buildTimeStamp = "20160724-2351";
    public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright = "Example Software GmbH.";
    public String getCopyright() { return copyright; }

    private static String mail = "office@software.example";
    public String getMail() { return mail; }

    private static String version = "TS-3.2.0";
    public String getVersion() { return version; }

    private static String buildRevision = "0";
    public String getBuildRevision() { return buildRevision; }

    private static String company = "Example Software GmbH.";
    public String getCompany() { return company; }

    private static String buildHost = "jenkins 203.0.113.68";
    public String getBuildHost() { return buildHost; }

    private static String buildNumber = "99";
    public String getBuildNumber() { return buildNumber; }

    private static String home = "http://www.software.example";
    public String getHome() { return home; }

    public static void main( String[] args ) throws Exception
    {
        // The length test runs first so an empty array is never indexed; any first argument other
        // than exactly "-t", case included, opens the window, and later arguments are ignored.
        if (( args.length == 0 ) || ( ! args[0].equals("-t"))) {
            // The viewer receives the class object, not an instance of it.
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class);
            view.showInfo();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class);
            view.showText();
        }
    }
}
