/*
 * Sends analytics events from the watch as messages on fixed paths through Connection.send. Its
 * Connection.Protocol callbacks only store the context in init and ignore every incoming message
 * or channel, so the class acts purely as a sender. Each static log method sends its event and
 * then calls reportWatchPropertiesOnce, which logs the watch model, device, SDK level and codename
 * at most once per process and once per app version code. SplitTest chooses a variant at random
 * from a weight array, stores the first choice for each test name in the "SplitTests" preferences,
 * and reports only that first choice, so later calls return the stored value.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.util.Random;

public class Analytics implements Connection.Protocol {

    /**
     * Each log method sends its payload under one of these paths.
     */
    private static final String LOG_EVENT = "/analytics_log_event";
    private static final String LOG_PAGE_VIEW = "/analytics_log_pageview";
    private static final String LOG_SCREEN = "/analytics_log_screen";
    private static final String LOG_USER_TIMING = "/analytics_usertiming";
    private static final String LOG_SPLIT_TEST = "/analytics_splittest";
    private static final String CONVERSION = "/analytics_conversion";

    private Context context;

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String appId, String path, Connection.MessageInputStream ds) throws Exception {
    }

    @Override
    public void onChannelOpened(String appId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    public static void logEvent(final Context context, final String category, final String action) {
        Connection.send(context, LOG_EVENT, category, action);
        reportWatchPropertiesOnce(context);
    }

    public static void logPageView(final Context context, final String page, final String title) {
        Connection.send(context, LOG_PAGE_VIEW, page, title);
        reportWatchPropertiesOnce(context);
    }

    public static void logScreenEvent(final Context context, final String category, final String screenName) {
        Connection.send(context, LOG_SCREEN, category, screenName);
        reportWatchPropertiesOnce(context);
    }

    public static void logUserTiming(final Context context, final String category, final String variable, final String label, final long value) {
        // The payload is written field by field: three UTF strings, then a long, and it must be
        // read back in that order.
        Connection.send(context, LOG_USER_TIMING, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeUTF(category);
                ds.writeUTF(variable);
                ds.writeUTF(label);
                ds.writeLong(value);
            }
        });
        reportWatchPropertiesOnce(context);
    }

    /**
     * This process-wide flag limits the preferences check to the first log call, until the process
     * restarts.
     */
    private static boolean reported;

    private static void reportWatchPropertiesOnce(Context context) {
        if (!reported) {
            // The flag is set before logging because the logEvent calls below call back into this
            // method. Setting it first stops them from recursing.
            reported = true;            
            // For version code 42 the key is "Reported42", so an app update with a new code
            // reports the properties again. If the package lookup fails, the key becomes
            // "Reported0".
            String prefName = "Reported" + getVersionCode(context);
            SharedPreferences prefs = context.getSharedPreferences("WatchAnalytics", Context.MODE_PRIVATE);            
            // Only report watch properties once per app version code.
            if (!prefs.getBoolean(prefName, false)) {
                // commit writes the flag synchronously before the four events are sent.
                prefs.edit().putBoolean(prefName, true).commit();
                logEvent(context, "Watch_Model", Build.MODEL);
                logEvent(context, "Watch_Device", Build.DEVICE);
                logEvent(context, "Watch_SDK", "" + Build.VERSION.SDK_INT);
                logEvent(context, "Watch_Android_Codename", "" + Build.VERSION.CODENAME);
            }
        }
    }    

    private static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // If the package is not found, the exception is swallowed and 0 is returned.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static class SplitTest {

        public static void logConversion(final Context context, final String testName) {
            Connection.send(context, CONVERSION, testName);
        }

        public static void userInt(final Context context, final String testName, final int value) {
            setInt(context, testName, value);
        }

        public static void userBoolean(final Context context, final String testName, final boolean value) {
            setInt(context, testName, (value ? 1 : 0));
        }

        /**
         * With three strings the weights are {1/3, 1/3, 1/3}, so each string is equally likely on
         * the first call for a test name.
         */
        public static String testString(final Context context, final String testName, final String... strings) {
            int index = getRandomInt(getEqualDistribution(strings.length));
            // On later calls setInt returns the stored index rather than the fresh random one, so
            // the strings array must keep at least as many entries for that index to stay valid.
            index = setInt(context, testName, index);
            return strings[index];
        }

        public static boolean testBoolean(final Context context, final String testName, final double... distribution) {
            // An index other than 0 maps to true. For example, weights {0.3, 0.7} give false about
            // 30% of the time and true about 70%.
            return setInt(context, testName, getRandomInt(distribution)) != 0;
        }

        public static boolean testBoolean(final Context context, final String testName) {
            return setInt(context, testName, getRandomInt(getEqualDistribution(2))) != 0;
        }

        public static int testInt(final Context context, final String testName, final double... distribution) {
            return setInt(context, testName, getRandomInt(distribution));
        }

        /**
         * Only the first value for a test name is stored and sent. Later calls ignore value and
         * return the persisted one.
         */
        private static int setInt(final Context context, final String testName, final int value) {
            SharedPreferences prefs = getSplitTests(context);
            if (!prefs.contains(testName)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(testName, value);
                editor.commit();
                Connection.send(context, LOG_SPLIT_TEST, new Connection.MessageDataProvider() {
                    @Override
                    public void fillData(Connection.MessageOutputStream ds) throws IOException {
                        ds.writeUTF(testName);
                        ds.writeInt(value);
                    }
                });
            }
            // This returns the persisted value, whether it was written just now or on an earlier
            // call.
            return prefs.getInt(testName, 0);
        }

        private static SharedPreferences getSplitTests(Context context) {
            return context.getSharedPreferences("SplitTests", Context.MODE_PRIVATE);
        }

        /**
         * This walks the cumulative sum of the weights. For {0.2, 0.3, 0.5} and a random value of
         * 0.45, the sum reaches 0.2 and then 0.5, which is at least 0.45, so index 1 is chosen.
         */
        private static int getRandomInt(double... distribution) {
            double random = new Random().nextDouble();
            int index = 0;
            double sum = 0.0;
            for (; index < distribution.length; index++) {
                sum += distribution[index];
                if (sum >= random) {
                    break;
                }
            }
            // If the weights add up to less than the random value (for example, weights summing to
            // 0.9 with a random value of 0.95), the loop runs off the end and the last index is
            // used.
            return index == distribution.length ? distribution.length - 1 : index;
        }

        /**
         * A size of 4 yields {0.25, 0.25, 0.25, 0.25}.
         */
        private static double[] getEqualDistribution(int size) {
            double[] ret = new double[size];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = 1.0 / size;
            }
            return ret;
        }

    }
}
