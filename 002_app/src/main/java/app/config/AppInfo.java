package app.config;

import android.os.Build;

/** User agents the app sends with its requests. */
public final class AppInfo {

    private AppInfo() {
    }

    public static String getUserAgent() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + ") AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    }

    public static String getDesktopUserAgent() {
        return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Safari/537.36";
    }

    /** The platform's own agent, else the app's. */
    public static String defaultUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent != null && !agent.isEmpty() ? agent : getUserAgent();
    }
}
