package zp;

/**
 * Holds the host app's listener for the closing of the result page.
 */
public class PayCallbackHolder {

    public static ResultListener listener;

    public interface ResultListener {
        void onResultClosed();
    }
}
