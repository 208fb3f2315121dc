import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's in-game promotion (ad) module, which is not rebuilt: its configuration
 * part. It keeps the MIDlet and reads the links it is given from the MIDlet's URL-* properties.
 */
public final class Config {

    public static String buildInfo = "stand-in";
    public static MIDlet midlet;

    /**
     * The same keys, in the same order, as urlPropertyKeys in GameCanvas.java.
     */
    private static final String[] KEYS = {"URL-SCDA", "URL-ASP3", "URL-BBRK", "URL-WH", "URL-BS", "URL-ACTION", "URL-OPERATOR"};

    /**
     * The links that are set, in key order; keys with no value are left out.
     */
    static String[] links = new String[0];

    public static void init(MIDlet m) {
        midlet = m;
        String[] found = new String[KEYS.length];
        int count = 0;
        for (int i = 0; i < KEYS.length; i++) {
            String url = m.getAppProperty(KEYS[i]);
            if (url != null && url.trim().length() > 0) {
                found[count++] = url.trim();
            }
        }
        links = new String[count];
        System.arraycopy(found, 0, links, 0, count);
    }
}
