// Stands in for the crash reporter (com.evvera.jacra), which sends silent error reports to its maker's
// report server. That server can't be had here: a report goes to the log instead.
package com.evvera.jacra;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ACRA {
    private final static Logger log = Logger.getLogger(ACRA.class.getName());

    /**
     * Reports an error that the caller has handled, without interrupting the user.
     */
    public static void handleSilentException(Exception e) {
        log.log(Level.WARNING, "silent exception report", e);
    }
}
