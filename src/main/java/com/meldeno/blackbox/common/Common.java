/*
 * Static helpers shared across the app: startup wiring of logging and crash handling, toast
 * requests posted to a UI Handler, timestamp strings, input checks for SSIDs and passwords, unit
 * and byte conversions, integer code tables, and a SharedPreferences store for saved networks,
 * clients and a hotspot. prepare must run first, because it records the Handler that setToastText
 * posts to, installs the uncaught-exception hook, opens the log, caches the preferences object
 * that every prefInfo accessor reads, and sets the password length bounds used by checkPwd. Most
 * helpers catch every Throwable, route it through printStackTrace into Logfile, and return a
 * fallback such as null, false, 0 or -1 instead of throwing. release closes the log and drops the
 * Handler, after which toast requests are dropped.
 */
package com.meldeno.blackbox.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.meldeno.blackbox.smart.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Common {

    public static final String defaultHotspotSsid = "ITB100SPW";
    public static final String defaultHotspotPwd = "0000000000";
    public static final int Resolution = 17;

    public static final String meldeNoSSID = "ITB-";
    public static final String CgiPath = "/opt/250-util/cgi/";

    //////////////////////////////////////////////////////////////////
    // debugging tool
    //////////////////////////////////////////////////////////////////

    public static boolean debugMode = false;

    /**
     * Handler that receives WHAT.TOAST messages; prepare sets it and release clears it, and while
     * it is null setToastText does nothing.
     */
    private static Handler mHandler = null;

    public static final String TAG = "ipass";

    /**
     * Must run before prefInfo or checkPwd are used, since it fills the static state they read.
     * Debug mode turns on only when the installed package carries FLAG_DEBUGGABLE, and only then
     * does Logfile get rootPath; otherwise it gets null for the path. Any exception is logged and
     * ends the method, so a failure before prefInfo.prepare leaves the preferences uncached.
     */
    public static void prepare(Context context, Handler handler, String rootPath) {
        try {
            mHandler = handler;
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            if ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
                debugMode = true;
            }
            // Uncaught exceptions on any thread are routed to printStackTrace, which logs them
            // through Logfile, then handed on to the handler that was in place before.
            if (Thread.getDefaultUncaughtExceptionHandler() != onBlooey)
                defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The check just above stops a second prepare call from saving onBlooey as its own
            // successor, which would make it call itself until the stack overflowed.
            Thread.setDefaultUncaughtExceptionHandler(onBlooey);
            Logfile.prepare(TAG, (debugMode) ? rootPath : null, (debugMode) ? 0 : 7);
            // Caches the SharedPreferences object; prefInfo methods dereference it without a null
            // check, so if this is skipped each of them logs a NullPointerException and returns
            // its fallback.
            prefInfo.prepare(context);
            // Sets the checkPwd length bounds from isWPA; with isWPA false both bounds are 10.
            preparePwdLength();
        } catch (PackageManager.NameNotFoundException e) {
            printStackTrace(e);
        } catch (Throwable e) {
            printStackTrace(e);
        }
    }

    /**
     * Closes the log for TAG and drops the Handler; the uncaught-exception hook and the cached
     * preferences stay in place.
     */
    public static void release() {
        Logfile.release(TAG);

        mHandler = null;
    }

    /**
     * View helpers that look a view up by id and change it, doing nothing when a lookup returns
     * null and logging any exception, such as a ClassCastException when the id names a view that
     * is not a TextView.
     */
    public static class Layout {

        /**
         * Sets the shared top-title TextView of the activity's current layout to a string
         * resource.
         */
        public static void topTitle(Activity activity, int resid) {
            setText(activity, R.id.common_top_title, resid);
        }

        /**
         * Looks up the container rsrc first and then id inside it, so the change applies only when
         * id is a descendant of that container, which scopes the search when the same id appears
         * in several included layouts.
         */
        public static void setText(Activity activity, int rsrc, int id, int resid) {
            try {
                View relativeLayout = activity.findViewById(rsrc);
                if (relativeLayout != null) {
                    TextView textView = (TextView)relativeLayout.findViewById(id);
                    if (textView != null)
                        textView.setText(resid);
                }
            } catch (Throwable e) {
                printStackTrace(e);
            }
        }

        public static void setText(Activity activity, int id, int resid) {
            try {
                TextView textView = (TextView)activity.findViewById(id);
                if (textView != null)
                    textView.setText(resid);
            } catch (Throwable e) {
                Common.printStackTrace(e);
            }
        }

        /**
         * Same two-step lookup as the four-argument setText; visibility takes View.VISIBLE,
         * View.INVISIBLE or View.GONE.
         */
        public static void setVisibility(Activity activity, int rsrc, int id, int visibility) {
            try {
                View relativeLayout = activity.findViewById(rsrc);
                if (relativeLayout != null) {
                    View view = relativeLayout.findViewById(id);
                    if (view != null)
                        view.setVisibility(visibility);
                }
            } catch (Throwable e) {
                Common.printStackTrace(e);
            }
        }
    }

    /**
     * Single slot for the toast text; a second setToastText before the first WHAT.TOAST message is
     * handled replaces the text, so any reader of getToastText then sees only the newer one.
     */
    private static String mToastText = null;

    public static String getToastText() {
        return mToastText;
    }

    public static void setInformationText(String msg) {
    }

    public static void toast(String msg) {
        setToastText(msg);
    }

    public static final int PROGRESS_CANCEL = 2222;
    public static final int CAPTURE = 3030;

    /**
     * Stores the text and posts an empty WHAT.TOAST message; the message carries no text, so the
     * receiver has to fetch it with getToastText. The text is stored only when a Handler exists,
     * so before prepare or after release the request is lost.
     */
    public static void setToastText(String msg) {
        log("!!!!!!!!!toast");
        if (mHandler != null) {
            log("!!!!!!!!!toast2");
            mToastText = msg;
            mHandler.sendEmptyMessage(WHAT.TOAST);
        }
    }

    /**
     * log and log_d both write at debug level; log_i, log_w and log_e also pass the text on to
     * setInformationText.
     */
    public static void log(String msg) {
        Logfile.d(TAG, msg);
    }

    public static void log_v(String msg) {
        Logfile.v(TAG, msg);
    }

    public static void log_d(String msg) {
        Logfile.d(TAG, msg);
    }

    public static void log_i(String msg) {
        Logfile.i(TAG, msg);
        setInformationText(msg);
    }

    public static void log_w(String msg) {
        Logfile.w(TAG, msg);
        setInformationText(msg);
    }

    public static void log_e(String msg) {
        Logfile.e(TAG, msg);
        setInformationText(msg);
    }

    /**
     * Prefers the localized message and falls back to getMessage; both can be null, in which case
     * a null message is passed on with the throwable.
     */
    public static void printStackTrace(Throwable e) {
        String msg = e.getLocalizedMessage();
        if (msg == null)
            msg = e.getMessage();
        printStackTrace(msg, e);
    }

    /**
     * Every exception caught in this class ends here, so Logfile.wtf receives each one together
     * with its stack trace.
     */
    public static void printStackTrace(String msg, Throwable e) {
        Logfile.wtf(TAG, msg, e);
        goBlooey(e);
    }

    private static void goBlooey(Throwable e) {
    }

    /**
     * Handler that was installed before prepare, so crashes still reach the platform's default
     * handling after being logged; null if none was set.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler = null;

    /**
     * Logs first and then delegates, so the log entry is written before the previous handler runs,
     * which on Android normally ends the process.
     */
    private static Thread.UncaughtExceptionHandler onBlooey = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            printStackTrace(e);
            if (defaultHandler != null)
                defaultHandler.uncaughtException(thread, e);
        }
    };

    /**
     * Builds the timestamp in the Asia/Seoul zone whatever the device's own zone is.
     * Calendar.MONTH counts from 0, hence the +1: March is 2 and prints as 03. The result has the
     * shape yyyyMMdd_HHmmss with 24-hour hours, and null comes back only if something throws.
     */
    public static String getCurrentTimeForKorea() {
        String strCurrentTime = null;
        try {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"), Locale.KOREA);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);
            log("hour = " + hour);
            strCurrentTime = String.format("%04d%02d%02d_%02d%02d%02d", year, month, day, hour, minute, second);
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return strCurrentTime;
    }

    /**
     * Same yyyyMMdd_HHmmss shape as getCurrentTimeForKorea, but in the device's default time zone
     * and without logging the hour.
     */
    public static String getCurrentTime() {
        String strCurrentTime = null;
        try {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);
            strCurrentTime = String.format("%04d%02d%02d_%02d%02d%02d", year, month, day, hour, minute, second);
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return strCurrentTime;
    }

    /**
     * Drops the seconds, giving yyyyMMdd_HHmm in the device's default zone, two characters shorter
     * than getCurrentTime.
     */
    public static String getCurrentTimeMin() {
        String strCurrentTime = null;
        try {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            strCurrentTime = String.format("%04d%02d%02d_%02d%02d", year, month, day, hour, minute);
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return strCurrentTime;
    }

    /**
     * Decodes the whole stream as EUC-KR and closes it. On any failure the result is null.
     */
    public static String getTextString(InputStream is) {
        try {
            Writer writer = new StringWriter();

            // Reads in chunks of up to 2048 chars; n is the count actually read, so only that
            // prefix of the buffer is copied into the writer.
            char[] buffer = new char[2048];
            // The decoding charset is fixed regardless of what the stream really holds; the
            // BufferedReader only adds buffering.
            Reader reader = new BufferedReader(new InputStreamReader(is, "EUC-KR"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            is.close();

            return writer.toString();
        } catch (Throwable e) {
            printStackTrace(e);
            // When is itself is null the read fails first and this close throws again; the empty
            // catch swallows that so null is still returned.
            try { is.close(); } catch (Throwable e2) { }
        }

        return null;
    }

    //////////////////////////////////////////////////////////////////
    // enum, constant
    //////////////////////////////////////////////////////////////////

    public static final boolean isWPA = false;

    /**
     * Bounds read by checkPwd; the initial values match the isWPA-false case, and preparePwdLength
     * assigns them again at startup.
     */
    private static int SSID_PWD_MIN_LENGTH = 10;
    private static int SSID_PWD_MAX_LENGTH = 10;
    /**
     * Exact length that checkPwdHotspot requires.
     */
    private static int HOTSPOT_SSID_MIN_LENGTH = 10;

    /**
     * With isWPA true the bounds would become 8 to 63, the WPA passphrase length range; since
     * isWPA is false they stay at 10 and 10.
     */
    private static void preparePwdLength() {
        try {
            SSID_PWD_MIN_LENGTH = (!isWPA) ? 10 : 8;
            SSID_PWD_MAX_LENGTH = (!isWPA) ? 10 : 63;
        } catch (Throwable e) {
            printStackTrace(e);
        }
    }

    /**
     * Accepts a character when Character.digit gives it a base-16 value, which covers 0-9, a-f and
     * A-F and also other Unicode digits and the fullwidth Latin letters A to F. An empty string
     * returns true because the loop never runs; null throws inside the try and returns false after
     * logging.
     */
    public static boolean isHexDigit(String text) {
        try {
            char[] charArray = text.toCharArray();
            for (char c : charArray) {
                if (Character.digit(c, 16) == -1)
                    return false;
            }
            return true;
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return false;
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, for example Arabic-Indic ones, so this
     * check is looser than isAllNumber. Empty input returns true and null returns false.
     */
    public static boolean isDigit(String text) {
        try {
            char[] charArray = text.toCharArray();
            for (char c : charArray) {
                if (Character.isDigit(c) == false)
                    return false;
            }
            return true;
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return false;
    }

    /**
     * Character.isLetterOrDigit accepts letters of any script, so Hangul or accented text passes,
     * unlike the ASCII-only rule of isValidHotspotSSID. Empty input returns true and null returns
     * false.
     */
    public static boolean isAlphabetAndDigit(String text) {
        try {
            char[] charArray = text.toCharArray();
            for (char c : charArray) {
                if (Character.isLetterOrDigit(c) == false)
                    return false;
            }
            return true;
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return false;
    }

    /**
     * Only ASCII '0' to '9' pass, unlike isDigit. Empty input returns true and null returns false
     * after logging.
     */
    public static boolean isAllNumber(String text) {
        try {
            char[] charArray = text.toCharArray();
            for (char c : charArray) {
                if (c < '0' || '9' < c) {
                    return false;
                }
            }
            return true;
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return false;
    }

    /**
     * Allows at most 10 characters, each an ASCII digit or letter; empty input returns true and
     * null returns false.
     */
    public static boolean isValidHotspotSSID(String text) {
        try {
            char[] charArray = text.toCharArray();
            if (charArray.length <= 10) {
                for (char c : charArray) {
                    // && binds tighter than ||, so this rejects c below '0', between '9' and 'A',
                    // between 'Z' and 'a', or above 'z'. For example '_' lies between 'Z' and 'a'
                    // and fails, while "Ab3" passes.
                    if (c < '0' || '9' < c && c < 'A' || 'Z' < c && c < 'a' || 'z' < c) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return false;
    }

    /**
     * Requires a length within the preparePwdLength range and all characters digits by
     * Character.isDigit. null returns false.
     */
    public static boolean checkPwd(String pwd) {
        boolean result = false;
        try {
            // With the bounds preparePwdLength sets both limits are 10, so only ten-character
            // strings reach isDigit: "0123456789" passes, while nine or eleven digits fail here. A
            // null pwd throws on length() and result stays false.
            if (pwd.length() < SSID_PWD_MIN_LENGTH || pwd.length() > SSID_PWD_MAX_LENGTH) {
                result = false;
            } else {
                result = isDigit(pwd);
            }
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return result;
    }

    /**
     * An empty list gives a zero-length array; a null list is logged and null is returned.
     */
    public static CharSequence[] arrayListToCharSequence(ArrayList<String> array) {
        CharSequence[] charSequenceArray = null;
        try {
            charSequenceArray = array.toArray(new CharSequence[array.size()]);
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return charSequenceArray;
    }

    /**
     * Accepts only a length equal to HOTSPOT_SSID_MIN_LENGTH, which is 10, with no check on which
     * characters are used; null returns false after logging.
     */
    public static boolean checkPwdHotspot(String pwd) {
        boolean result = false;
        try {
            if (pwd.length() == HOTSPOT_SSID_MIN_LENGTH) {
                result = true;
            } else {
                result = false;
            }
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return result;
    }

    /**
     * Divides by the density scale densityDpi / 160 and truncates: at 480 dpi the scale is 3, so
     * 301 pixels gives 100.33 and returns 100. Returns -1 if anything throws.
     */
    public static int pixelToDp(Context context, int pixel) {
        try {
            Resources r = context.getResources();
            DisplayMetrics metrics = r.getDisplayMetrics();
            float f = pixel / (metrics.densityDpi / 160f);
            return (int)f;
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return -1;
    }

    /**
     * applyDimension multiplies dp by metrics.density and the cast truncates: at density 2.625, 10
     * dp is 26.25 and returns 26. Returns -1 on failure.
     */
    public static int dpToPixel(Context context, int dp) {
        try {
            Resources r = context.getResources();
            DisplayMetrics metrics = r.getDisplayMetrics();
            float f = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
            return (int)f;
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return -1;
    }

    /**
     * Writes the int least significant byte first, so 0x01020304 gives {0x04, 0x03, 0x02, 0x01},
     * and returns the whole four-byte backing array; null comes back only on failure.
     */
    public static byte[] int2ByteArray(int integer) {
        try {
            ByteBuffer buff = ByteBuffer.allocate(4);
            ((Buffer)buff).clear();
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.putInt(integer);
            log("int value = " + buff);
            return buff.array();
        } catch (Throwable e) {
            printStackTrace(e);
        }
        return null;
    }

    /**
     * Reads the first four bytes of the array as an int in big-endian order, ByteBuffer's default,
     * so {0, 0, 1, 0} gives 256; any bytes after the fourth are ignored. A null array returns -1,
     * and fewer than four bytes also returns -1 after a BufferUnderflowException is logged.
     */
    public static int byteArray2Int(byte[] bytes, int size) {
        int result = -1;
        if (bytes != null) {
            try {
                ByteBuffer byteBuffer = ByteBuffer.allocate(size);
                ((Buffer)byteBuffer).clear();
                result = ByteBuffer.wrap(bytes).getInt();
            } catch (Throwable e) {
                printStackTrace(e);
            }
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////
    // enum, constant
    //////////////////////////////////////////////////////////////////

    public static final class ActivityResult {
        public static final int AddDevice = 0;
        public static final int SetDevice = 1;
        public static final int Setup = 2;
        public static final int LocationSetting = 3;
    }

    public static final class DeviceOption {
        public static final int Setup = 0;
        public static final int Time = 1;
        public static final int Format = 2;
    }

    public static final class STORAGE {
        public static final int DEVICE = 0;
        public static final int SDCARD = 1;
        public static final int FOLDER = 2;
    }

    public static final class FILE {
        /**
         * File result codes start at 500; 509 to 514 cover copying and 515 to 518 formatting.
         */
        public static final int GET_SUCCESS = 500;
        public static final int GET_FAIL = 501;

        public static final int DELETE_SUCCESS = 502;
        public static final int DELETE_FAIL = 503;
        public static final int DELETE_SUCCESS_EOF = 504;

        public static final int COPY = 509;
        public static final int COPY_FAIL = 511;
        public static final int COPY_SUCCESS = 510;
        public static final int COPY_CANCEL = 512;
        public static final int COPYING = 513;
        public static final int COPY_EXIST = 514;

        public static final int FORMAT = 515;
        public static final int FORMAT_SUCCESS = 516;
        public static final int FORMAT_FAIL = 517;
        public static final int FORMAT_COMPLETE = 518;

        /**
         * Playback control codes continue from 600.
         */
        public static final int TIMEOUT = 600;
        public static final int STOP = 601;
        public static final int STOP_IGNORE = 602;
        public static final int PLAY = 603;
        public static final int PLAY_IGNORE = 604;
    }

    public static final class alarmPeriod {
        /**
         * Each period is a multiple of PERIOD_M1: PERIOD_H12 is 12 * 60 = 720 and PERIOD_D1 is 24
         * * 60 = 1440, while NO_PERIOD is 0.
         */
        public static final int PERIOD_M1 = 1;
        public static final int PERIOD_M30 = 30;
        public static final int PERIOD_H1 = 60;
        public static final int PERIOD_H12 = 12 * 60;
        public static final int PERIOD_D1 = 24 * 60;

        public static final int NO_PERIOD = 0;
    }

    public static final class STATUS {
        public static final int IDLE = 0;
        public static final int READY = 1;
        public static final int BUSY = 2;
    }

    public static final class PreparePlay {
        public static final int init = 0;
        public static final int prev = 1;
        public static final int next = 2;
    }

    public static final class WHAT {
        /**
         * Message codes for the Handler given to prepare; TOAST is the one setToastText sends.
         */
        public static final int INFORMATION = 0;
        public static final int TOAST = 1;

        public static final int DISCONNECT = 105;
        public static final int LOGOUT = 104;

        public static final int ALARM = 10001;
        public static final int ALARM_NOTIFY = 10002;
        public static final int ALARM_VERSION = 10003;
        public static final int ALARM_FWUP = 10004;

        public static final int blackbox_login_failed = 500001;
    }

    public static final class WIFI_AP {
        /**
         * WIFI_AP and SEND_MMS share one run of values from 3000 to 3007, so their codes do not
         * collide with each other.
         */
        public static final int CONNECT = 3000;
        public static final int DISCONNECT = 3001;
        public static final int TIMEOUT = 3002;
        public static final int ON = 3003;
        public static final int OFF = 3004;
        public static final int SCAN_RESULT = 3005;
    }

    public static final class SEND_MMS {
        public static final int SEND = 3006;
        public static final int SEND_TIMEOUT = 3007;
    }

    public static final class WIFI {
        /**
         * Wi-Fi codes sit in the 1000 range, with WIFI_SCAN_RESULT at 999 just below it and ON and
         * OFF at 1200 and 1201.
         */
        public static final int CONNECT = 1000;
        public static final int DISCONNECT = 1001;
        public static final int TIMEOUT = 1002;
        public static final int AUTHENTICATION = 1003;
        public static final int SCANRESULT = 1005;
        public static final int SCANTIMEOUT = 1006;

        public static final int WIFI_SCAN_RESULT = 999;

        public static final int ON = 1200;
        public static final int OFF = 1201;
    }

    public static final class viewMode {
        public static final int fittowindow = 0;
        public static final int fullscreen = 1;
        public static final int restore = 2;
    }

    public static final class playerMode {
        public static final int internal = 10000;
        public static final int external = 10001;
    }

    public static final class connectMode {
        /**
         * Connection modes run from 100000 to 100004; ap_3ch takes 100004, numbered after ap_4ch.
         */
        public static final int client = 100000;
        public static final int ap = 100001;
        public static final int ap_2ch = 100002;
        public static final int ap_4ch = 100003;
        public static final int ap_3ch = 100004;
    }


    //////////////////////////////////////////////////////////////////
    // shared preference
    //////////////////////////////////////////////////////////////////

    public static final class prefInfo {
        /**
         * Name of the single private preferences file that holds every key below.
         */
        private static final String pref_name = "ssid";

        /**
         * Key templates in which %02d is replaced by the slot index, so slot 3 gives
         * "ssid_03_ssid_name"; indices of 100 and above simply print more digits.
         */
        public static final String ssid_name = "ssid_%02d_ssid_name";
        public static final String ssid_pwd = "ssid_%02d_ssid_pwd";
        public static final String login_id = "ssid_%02d_login_id";
        public static final String login_pwd = "ssid_%02d_login_pwd";

        /**
         * Client slots are numbered from 1, and every client lookup scans slots 1 to client_count.
         */
        public static final String client_id = "client_%02d_client_id";
        public static final String client_ip = "client_%02d_client_ip";
        public static final String client_check = "client_%02d_client_check";
        public static final String client_ap = "client_%02d_client_ap";
        public static final String client_pwd = "client_%02d_client_pwd";

        /**
         * Hotspot keys take no index, so only one hotspot entry is ever stored.
         */
        public static final String hotspot_ssid = "hotspot_ssid";
        public static final String hotspot_pwd = "hotspot_pwd";

        /**
         * Cached by prepare and never reset; every accessor below dereferences it, so before
         * prepare each one logs a NullPointerException and returns its fallback.
         */
        private static SharedPreferences pref = null;

        /**
         * Creates the handle only once; later calls return the cached one even when given another
         * Context.
         */
        public static SharedPreferences prepare(Context context) {
            try {
                if (pref == null)
                    pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return pref;
        }

        //////////////////////////////////////////////////////////////////
        // SSID
        //////////////////////////////////////////////////////////////////

        public static int getCount() {
            // Number of SSID slots ever appended by put; remove does not lower it, so it can
            // exceed the number of entries still saved.
            try {
                return pref.getInt("ssid_count", 0);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return 0;
        }

        public static String getName(int index) {
            try {
                // Returns null for a slot that was never written or has been removed.
                return pref.getString(String.format(ssid_name, index), null);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        public static String getPwd(int index) {
            try {
                return pref.getString(String.format(ssid_pwd, index), null);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        /**
         * Returns the name in the selected slot, which is 0 when no selection was stored, so it
         * can be null.
         */
        public static String getSelectedName() {
            try {
                return getName(getSelected());
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        /**
         * A non-negative index overwrites that slot; a negative one appends at slot ssid_count and
         * raises the count, so SSID slots start at 0: with two saved, put(-1, ...) writes slot 2
         * and sets ssid_count to 3. Either way the written slot becomes the selected one, all in a
         * single commit.
         */
        public static boolean put(int index, String name, String pwd) {
            boolean result = false;

            try {
                log(index + ", " + name);

                Editor editor = pref.edit();
                if (0 <= index) {
                    ;
                } else {
                    index = pref.getInt("ssid_count", 0);
                    editor.putInt("ssid_count", index + 1);
                }

                editor.putString(String.format(ssid_name, index), name);
                editor.putString(String.format(ssid_pwd, index), pwd);
                editor.putInt("ssid_selected", index);

                // commit writes synchronously; result becomes true once it has run without
                // throwing.
                editor.commit();
                result = true;
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return result;
        }

        /**
         * Deletes the name and password of the slot together with the login_id and login_pwd keys
         * of the same index; ssid_count and ssid_selected stay as they are, so the slot becomes a
         * gap whose getters return null.
         */
        public static boolean remove(int index) {
            boolean result = false;
            try {
                Editor editor = pref.edit();

                editor.remove(String.format(ssid_name, index));
                editor.remove(String.format(ssid_pwd, index));
                editor.remove(String.format(login_id, index));
                editor.remove(String.format(login_pwd, index));

                editor.commit();
                result = true;
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return result;
        }

        /**
         * Defaults to slot 0 when no selection was stored.
         */
        public static int getSelected() {
            try {
                return pref.getInt("ssid_selected", 0);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return 0;
        }

        /**
         * Changes the selection without checking that the slot holds an entry.
         */
        public static void putSelected(int index) {
            try {
                log(index + "");

                Editor editor = pref.edit();
                editor.putInt("ssid_selected", index);
                editor.commit();
            } catch (Throwable e) {
                printStackTrace(e);
            }
        }

        //////////////////////////////////////////////////////////////////
        // client
        //////////////////////////////////////////////////////////////////

        public static int getClientCount() {
            // Number of client slots appended by putClient; slots run from 1 up to this count.
            try {
                return pref.getInt("client_count", 0);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return 0;
        }

        public static String getClientId(int index) {
            try {
                return pref.getString(String.format(client_id, index), null);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        /**
         * Matches name against each slot's stored IP and returns that slot's id. A slot without an
         * IP makes equals throw a NullPointerException, which is logged and ends the search with
         * null.
         */
        public static String getClientId(String name) {
            try {
                int count = getClientCount();
                for (int i = 1; i < count + 1; ++i) {
                    String str = getClientIp(i);
                    if (str.equals(name)) {
                        return getClientId(i);
                    }
                }
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        public static String getClientIp(int index) {
            try {
                return pref.getString(String.format(client_ip, index), null);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        /**
         * Matches name against each slot's stored id and returns that slot's IP; the first match
         * wins.
         */
        public static String getClientIp(String name) {
            try {
                int count = getClientCount();
                for (int i = 1; i < count + 1; ++i) {
                    String str = getClientId(i);
                    if (str.equals(name)) {
                        return getClientIp(i);
                    }
                }
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        /**
         * Returns false both when the slot is unchecked and when no flag is stored for it.
         */
        public static boolean getClientCheck(int index) {
            try {
                return pref.getBoolean(String.format(client_check, index), false);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return false;
        }

        public static String getClientAp(int index) {
            try {
                return pref.getString(String.format(client_ap, index), null);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        /**
         * Finds the first slot whose IP equals name and returns its access-point value; putClient
         * never writes this key, so it is null unless set elsewhere.
         */
        public static String getClientAp(String name) {
            try {
                int count = getClientCount();
                for (int i = 1; i < count + 1; ++i) {
                    String str = getClientIp(i);
                    if (str.equals(name)) {
                        return getClientAp(i);
                    }
                }
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        public static String getClientPwd(int index) {
            try {
                return pref.getString(String.format(client_pwd, index), null);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        /**
         * Same IP-based search as getClientAp, returning the slot's stored password instead.
         */
        public static String getClientPwd(String name) {
            try {
                int count = getClientCount();
                for (int i = 1; i < count + 1; ++i) {
                    String str = getClientIp(i);
                    if (str.equals(name)) {
                        return getClientPwd(i);
                    }
                }
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        /**
         * Returns the 1-based slot of the first entry with this IP, or -1 when none matches or the
         * scan throws.
         */
        public static int isExistClient(String clientIp) {
            try {
                int count = getClientCount();
                for (int i = 1; i < count + 1; ++i) {
                    String str = getClientIp(i);
                    if (str.equals(clientIp)) {
                        return i;
                    }
                }
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return -1;
        }

        /**
         * A non-negative index overwrites that slot; a negative one pre-increments client_count
         * and uses the new value as the slot, so slots start at 1: with no clients, putClient(-1,
         * ...) writes slot 1 and sets the count to 1. The check flag is reset to false on every
         * write, overwrites included.
         */
        public static boolean putClient(int index, String id, String ip) {
            boolean result = false;

            try {
                log(index + ", " + id + ", " + ip);

                Editor editor = pref.edit();
                if (0 <= index) {
                    ;
                } else {
                    index = pref.getInt("client_count", 0);
                    editor.putInt("client_count", ++index);
                }

                editor.putString(String.format(client_id, index), id);
                editor.putString(String.format(client_ip, index), ip);
                editor.putBoolean(String.format(client_check, index), false);

                editor.commit();
                result = true;

                log(index + ", " + id + ", " + ip);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return result;
        }

        /**
         * Sets the flag on the first slot whose IP equals ip and returns true, or returns false
         * when no slot matches; the editor opened before the scan is committed only on a match.
         */
        public static boolean putClientCheck(String ip, boolean check) {
            try {
                Editor editor = pref.edit();
                int count = getClientCount();
                for (int i = 1; i < count + 1; ++i) {
                    String str = getClientIp(i);
                    if (str.equals(ip)) {
                        editor.putBoolean(String.format(client_check, i), check);
                        editor.commit();
                        return true;
                    }
                }
                return false;
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return false;
        }

        /**
         * Finds the slot in this order: a non-negative index is used directly, else the first slot
         * whose id equals id, else the first slot whose IP equals ip. Only the id key is
         * rewritten. With a negative index and both id and ip null nothing changes and false is
         * returned.
         */
        public static boolean modifyClientID(int index, String id, String ip, String newId) {
            boolean result = false;
            try {
                Editor editor = pref.edit();
                if (0 <= index) {
                    editor.putString(String.format(client_id, index), newId);

                    editor.commit();
                    result = true;
                } else if (id != null) {
                    int i;
                    int count = getClientCount();
                    boolean isExist = false;
                    for (i = 1; i < count + 1; ++i) {
                        String str = getClientId(i);
                        if (str.equals(id)) {
                            isExist = true;
                            // break leaves i on the matching slot, which the write below depends
                            // on.
                            break;
                        }
                    }

                    if (!isExist) {
                        return false;
                    } else {
                        editor.putString(String.format(client_id, i), newId);

                        editor.commit();
                        result = true;
                    }
                } else if (ip != null) {
                    int i;
                    int count = getClientCount();
                    boolean isExist = false;
                    for (i = 1; i < count + 1; ++i) {
                        String str = getClientIp(i);
                        if (str.equals(ip)) {
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        return false;
                    } else {
                        editor.putString(String.format(client_id, i), newId);

                        editor.commit();
                        result = true;
                    }
                }
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return result;
        }

        //////////////////////////////////////////////////////////////////
        // default hot spot
        //////////////////////////////////////////////////////////////////

        public static String getHotspotSsid() {
            // Returns null until putHotspotSsid has stored a value; defaultHotspotSsid is not
            // substituted here.
            try {
                return pref.getString(hotspot_ssid, null);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        public static void putHotspotSsid(String ssid) {
            try {
                log("ssid = " + ssid);

                Editor editor = pref.edit();

                editor.putString(hotspot_ssid, ssid);

                editor.commit();
            } catch (Throwable e) {
                printStackTrace(e);
            }
        }

        /**
         * Returns null until putHotspotPwd has stored a value.
         */
        public static String getHotspotPwd() {
            try {
                return pref.getString(hotspot_pwd, null);
            } catch (Throwable e) {
                printStackTrace(e);
            }
            return null;
        }

        /**
         * Overwrites any earlier value in one synchronous commit.
         */
        public static void putHotspotPwd(String password) {
            try {
                Editor editor = pref.edit();

                editor.putString(hotspot_pwd, password);

                editor.commit();
            } catch (Throwable e) {
                printStackTrace(e);
            }
        }
    }


    //////////////////////////////////////////////////////////////////
    // login id and password.
    //////////////////////////////////////////////////////////////////

    public static String ipAddr = null;
    public static String productPassword = null;
    public static String productLoginId = null;
    public static String productLoginPwd = null;
    public static String ipAddr1 = null;
    public static String ipAddr2 = null;
    public static String ipAddr3 = null;
    public static String ipAddr4 = null;
}
