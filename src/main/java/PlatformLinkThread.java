/**
 * Runs on its own thread: takes and clears SessionState.pendingUrl, passes it to platformRequest,
 * and ignores any failure.
 */
public final class PlatformLinkThread extends Thread {

    public final void run() {
        try {
            String url = SessionState.pendingUrl;
            SessionState.pendingUrl = null;
            GloftRSVE.instance.platformRequest(url);
        } catch (Throwable e) {
        }
    }
}
