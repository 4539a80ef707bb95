package zp;

/**
 * Server addresses and keys. The system property "zepay.server" (a base URL such as
 * https://127.0.0.1:8443) points the SDK at another server, for runs and tests on this machine.
 */
public class ZpConfig {

    public static boolean test = false;

    /** The key table of the encrypted protocol; Encrypt-Index is a position in it. */
    public static final String[] KEYS = {
            "LJ6iXHdGH3nN6irGcmDDtw==",
            "jON5JH6omQ+uvsYipsIROA==",
            "IsPe3sWFjIO+qkLA9mW5gQ=="
    };

    /** Milliseconds between two status requests while an order waits for its result. */
    public static long pollIntervalMs = 1000;

    public static String getServerUrl() {
        String server = System.getProperty("zepay.server");
        if (server != null && server.length() > 0) {
            return server;
        }
        return test ? "https://test.pay.example/txn" : "https://pay.example/txn";
    }

    /** Country code (%s) and SP id (%d) go in. */
    public static String getAdUrlFormat() {
        return getServerUrl() + "/ads?cc=%s&sp=%d";
    }
}
