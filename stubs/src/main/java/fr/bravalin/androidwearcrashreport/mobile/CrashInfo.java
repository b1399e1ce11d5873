/*
 * Stand-in for the androidwearcrashreport library (not served by any registry), phone half: one
 * crash received from the watch.
 */
package fr.bravalin.androidwearcrashreport.mobile;

public class CrashInfo {
    private final Throwable throwable;

    CrashInfo(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
