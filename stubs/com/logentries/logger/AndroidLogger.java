// Stand-in for Logentries' com.logentries.logger.AndroidLogger (the remote-log client).
// This is a stand-in, not the vendor's library: it keeps the lines it is given in memory and
// sends nothing.
package com.logentries.logger;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidLogger {

    private static AndroidLogger instance;

    private final List<String> lines = new ArrayList<>();

    /**
     * Returns the one logger, created on the first call; the connection settings and token are
     * accepted and not used, as nothing is sent.
     */
    public static synchronized AndroidLogger createInstance(Context context, boolean useHttpPost, boolean useSsl,
            boolean isUsingDataHub, String dataHubAddr, int dataHubPort, String token, boolean logHostName)
            throws IOException {
        if (instance == null) {
            instance = new AndroidLogger();
        }
        return instance;
    }

    public void log(String message) {
        synchronized (lines) {
            lines.add(message);
        }
    }
}
