/*
 * Static helpers shared across the app: startup initialisation, view and label factories themed
 * for light or dark mode, colour lookups, plist and plain-file persistence, little-endian byte
 * decoding, value formatting and Bluetooth logging. initWithContext must run before the rest,
 * since it stores the application context and the CustomSettingsInterface that most helpers read.
 * It then loads appConfigs.plist and applies numbered one-time migrations keyed on the saved
 * version. Colour and style helpers consult useLightDisplayMode, which reads a shared preference
 * on each call, so a view takes the theme active when it is created. Persisted objects go through
 * SerializableData: loaders build a fresh instance of a prototype's class, seed it with postInit
 * and fill it from a parsed NSDictionary, while savers write toDictionary output as XML plists.
 */
package com.valvirex.iidcontrolbase.framework;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AppConfigData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.TextDrawable;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds only static members; its static fields act as process-wide state shared by all callers,
 * and nothing here creates an instance.
 */
public class GlobalFunctions {
    /**
     * Set to the application context by initWithContext and null until then; helpers that reach
     * files by name, preferences, resources or assets dereference it, so they must not run before
     * initialisation.
     */
    public static Context appContext;
    private static Typeface robotoFont;
    private static Typeface robotoBoldFont;
    private static Typeface robotoLightFont;
    public static Typeface mainFont;
    /**
     * Activity registered through setTopActivity; buttonWithTitle uses it as the context for new
     * buttons, so it must be set before that call.
     */
    private static BaseActivity topActivity;
    private static AppConfigData appConfig;
    private static Drawable tunerLogo;
    private static Drawable tunerLogoLight;
    /**
     * Holds whatever value setFirstTouchID last stored, and -1 before any call.
     */
    private static int firstTouchID = -1;
    /**
     * Supplies fonts, colours, the app name, the version and the default e-mail; set in
     * initWithContext and read by the colour helpers on every call, so those fail before it is
     * set.
     */
    public static CustomSettingsInterface customSettings;
    /**
     * Shared mode value; the third migration in initWithContext leaves it at CAR_DATA before it
     * saves graph.plist.
     */
    private static FileMode fileMode;
    /**
     * Prefix for logBluetooth lines: day of month, a slash, then the time with milliseconds and a
     * trailing space, for example "07/14:03:22.045 ". One instance serves every call.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/HH:mm:ss.SSS ", Locale.ENGLISH);
    public static int FILL = -1;
    /**
     * Bitmask of the OPTION_ flags below, tested by hasOption.
     */
    public static int settingsOptions;
    /**
     * Each OPTION_ constant is a distinct single bit, from 1 up to 2048, so several can be
     * combined with | into settingsOptions.
     */
    public static final int OPTION_COLOR_SCHEME = 1;
    public static final int OPTION_REVERSE_ROTATION = 1 << 1;
    public static final int OPTION_OBFUSCATED_VIN = 1 << 2;
    public static final int OPTION_HIDDEN_VIN = 1 << 3;
    public static final int OPTION_SOUND = 1 << 4;
    public static final int OPTION_VIBRATION = 1 << 5;
    public static final int OPTION_POSITION_TRACKER = 1 << 6;
    public static final int OPTION_BUG_REPORT = 1 << 7;
    public static final int OPTION_RENAME_VEHICLE = 1 << 8;
    public static final int OPTION_AUTO_LOG = 1 << 9;
    public static final int OPTION_START_IN_DASHBOARD = 1 << 10;
    public static final int OPTION_DASHBOARD_LAYOUT = 1 << 11;
    /**
     * Values kept in settingsFromWhere; the field starts at 0, which matches none of them.
     */
    public static final int SETTINGS_FROM_DEVICE_CONNECTION = 1;
    public static final int SETTINGS_FROM_DASHBOARD = 2;
    public static final int SETTINGS_FROM_START_IN_DASHBOARD = 3;
    private static int settingsFromWhere;

    public static int getSettingsFromWhere() {
        return settingsFromWhere;
    }

    public static void setSettingsFromWhere(int settingsFromWhere) {
        GlobalFunctions.settingsFromWhere = settingsFromWhere;
    }


    public static void setTopActivity(BaseActivity activity) {
        topActivity = activity;
    }

    public static BaseActivity getTopActivity() {
        return topActivity;
    }

    /**
     * Running count of bytes appended by logBluetooth in this process; it starts at zero on each
     * launch and is not reduced when initWithContext trims the log.
     */
    private static int size = 0;

    /**
     * Runs the start-up sequence: stores the context and settings, makes sure an install UUID
     * exists, loads the saved config, applies pending migrations in version order, ensures
     * file.xml exists, trims an oversized Bluetooth log and writes a session header to it. Each
     * migration saves the config as soon as it finishes, unless saveConfigFile skips the write in
     * demo mode.
     */
    public static void initWithContext(Context context, CustomSettingsInterface customSets) {
        // Keeping the application context rather than the caller's context stops this static field
        // from holding on to an activity.
        GlobalFunctions.appContext = context.getApplicationContext();
        GlobalFunctions.customSettings = customSets;
        // A default config is installed first so getAppConfig is non-null even when
        // appConfigs.plist is missing or cannot be parsed.
        GlobalFunctions.setAppConfig(new AppConfigData());
        // An install UUID is written only when the lookup returns the "NONE" default, meaning none
        // was stored yet; apply and commit both write the same edit.
        SharedPreferences prefs = GlobalFunctions.appContext.getSharedPreferences("appUUID", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("uuid", "NONE");
        if (restoredText == "NONE") {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", UUID.randomUUID().toString());
            editor.apply();
            editor.commit();
        }
        // A parsed config replaces the default; a missing or unreadable file makes the loader
        // return null and the default stays.
        SerializableData data = GlobalFunctions.openFileAsSerializableData(GlobalFunctions.getFile("appConfigs.plist"), new AppConfigData());
        if (data != null) {
            GlobalFunctions.setAppConfig((AppConfigData) data);
        }
        // Each step runs only while the stored save version is below its number and then raises
        // it, so steps run once and in order; a config at version 0 passes through all four.
        if (GlobalFunctions.getAppConfig().getSaveVersion() < 1) {
            // getFile with an empty file name returns the Images directory itself, which is then
            // deleted with everything inside it.
            GlobalFunctions.deleteRecursive(GlobalFunctions.getFile("Images", ""));
            GlobalFunctions.getAppConfig().setSaveVersion(1);
            GlobalFunctions.saveConfigFile();
        }
        // Version 2 logs out any user by setting the logged-in user to -1.
        if (GlobalFunctions.getAppConfig().getSaveVersion() < 2) {
            WebDataModel.getSharedInstance().setLoggedInUser(-1);
            GlobalFunctions.getAppConfig().setSaveVersion(2);
            GlobalFunctions.saveConfigFile();
        }
        if (GlobalFunctions.getAppConfig().getSaveVersion() < 3) {
            // Version 3 rewrites graph.plist with its LVLogData entries sorted newest first; a
            // missing file yields null and nothing is rewritten.
            ArrayList<SerializableData> temp = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile("graph.plist"), new LVLogData());
            ArrayList<LVLogData> dataArray = new ArrayList<>();
            if (temp != null) {
                for (int i = 0; i < temp.size(); ++i) {
                    dataArray.add((LVLogData) temp.get(i));
                }
                //ORDENA POR DATA
                Collections.sort(dataArray, new Comparator<LVLogData>() {
                    @Override
                    public int compare(LVLogData o1, LVLogData o2) {
                        // Dates are read as millisecond strings and cut to whole seconds; a date
                        // that fails to parse counts as 0 and so sorts after every entry with a
                        // positive date.
                        long date1 = 0;
                        long date2 = 0;
                        try {
                            date1 = Long.parseLong(o1.getDate()) / 1000;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            date2 = Long.parseLong(o2.getDate()) / 1000;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Descending order: for o1 at 2000 s and o2 at 1000 s the result is -1000,
                        // so o1 comes first.
                        return (int) (date2 - date1);
                    }
                });
                ArrayList<SerializableData> array = new ArrayList<>();
                for (int i = 0; i < dataArray.size(); ++i) {
                    array.add(i, (SerializableData) dataArray.get(i));
                }
                // The shared file mode stays at CAR_DATA after this save.
                GlobalFunctions.setFileMode(FileMode.CAR_DATA);
                GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile("graph.plist"), array);
            }
            // The version rises even when graph.plist was absent, so the sort is not attempted
            // again on later starts.
            GlobalFunctions.getAppConfig().setSaveVersion(3);
            GlobalFunctions.saveConfigFile();
        }
        if (GlobalFunctions.getAppConfig().getSaveVersion() < 4) {
            //SE O USER ESTAVA LOGADO PASSA DADOS PARA WebModel E LIGA-O
            SharedPreferences myPrefs = GlobalFunctions.appContext.getSharedPreferences("user", Context.MODE_PRIVATE);
            // Version 4 moves a login recorded in the "user" preferences into WebDataModel: a
            // readable user.plist supplies the user data and ID, every other case logs out, and
            // user.plist is deleted once it has been read.
            boolean logStatus = myPrefs.getBoolean("logged_in", false);
            if (logStatus) {
                ExtraFileData fileData = new ExtraFileData("user.plist");
                if (fileData.getFile().exists()) {
                    UserData ud = (UserData) GlobalFunctions.openFileAsSerializableData(fileData.getFile(), new UserData());
                    if (ud != null) {
                        WebDataModel.getSharedInstance().saveUserData(ud);
                        WebDataModel.getSharedInstance().setLoggedInUser(ud.getUid());
                    } else {
                        WebDataModel.getSharedInstance().setLoggedInUser(-1);
                    }
                    fileData.getFile().delete();
                } else {
                    WebDataModel.getSharedInstance().setLoggedInUser(-1);
                }
            } else {
                WebDataModel.getSharedInstance().setLoggedInUser(-1);
            }
            GlobalFunctions.getAppConfig().setSaveVersion(4);
            GlobalFunctions.saveConfigFile();
        }
        // Creates an empty file.xml if none exists; a failure is only printed.
        File f = GlobalFunctions.getFile("file.xml");
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Both files live in the app's external files directory; the backup is scratch space
            // for the trim below.
            File bluetoothLog = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "bluetooth.txt");
            File bluetoothBackup = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "bluetoothBack.pdf");
            // Above 10,000,000 bytes the log is cut to roughly its last 5,000,000: the tail is
            // copied into the backup file, then copied back over the log.
            if (bluetoothLog.length() > 10e6) {
                int toCut = (int) bluetoothLog.length() - 5000000;
                InputStream in = new FileInputStream(bluetoothLog);
                OutputStream out = new FileOutputStream(bluetoothBackup);

                byte[] buf = new byte[1024];
                int len;
                // skip the oldest part of the log, keep only the tail
                while ((len = in.read(buf)) > 0) {
                    // Skipping works in whole 1024-byte reads, so the cut lands on the first chunk
                    // boundary at or past toCut. For a 12,000,000-byte log toCut is 7,000,000;
                    // with full reads 6,836 chunks are skipped, toCut ends at -64 and 4,999,936
                    // bytes are kept.
                    if (toCut > 0) {
                        toCut -= len;
                        continue;
                    }
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                in = new FileInputStream(bluetoothBackup);
                out = new FileOutputStream(bluetoothLog);

                // Opening the log for output truncated it, so after this copy it holds only the
                // kept tail.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

            }
            // The session header goes to the Bluetooth log through AppLogging after any trim, so
            // it is never cut by this start's trim.
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "New session\n-------------------);");
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "App version: " + GlobalFunctions.customSettings.VERSION());
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Android version: " + Build.VERSION.RELEASE);
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Device version: " + Build.PRODUCT + " " + Build.MODEL + " " + Build.ID);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getStringRessource(int id) {
        return GlobalFunctions.appContext.getResources().getString(id);
    }

    public static boolean canVibrate() {
        Vibrator v = (Vibrator) GlobalFunctions.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        return v.hasVibrator();
    }

    /**
     * The app's own external files root, from getExternalFilesDir with an empty type; the
     * Bluetooth log, its trim backup and the exported graph PDF are all placed here.
     */
    public static File getExternalStorageDirectory() {
        return appContext.getExternalFilesDir("");
    }

    /**
     * Passing false as the second argument grants read permission to everyone rather than only the
     * owner; returns whether the change succeeded.
     */
    public static boolean makeFileWorldReadable(File file) {
        return file.setReadable(true, false);
    }

    public static FileMode getFileMode() {
        return fileMode;
    }

    public static void setFileMode(FileMode file) {
        fileMode = file;
    }

    //
    //
    //                          FONTS
    //
    //
    public static Typeface getMainFont(Context mContext) {
        // Loaded once from the asset path given by customSettings.FONT() and cached; later calls
        // return the cached typeface whatever context they pass.
        if (mainFont == null) {
            AssetManager am = mContext.getAssets();
            mainFont = Typeface.createFromAsset(am, GlobalFunctions.customSettings.FONT());
        }
        return mainFont;
    }

    /**
     * Ignores both arguments and returns the cached main font, which is null until getMainFont has
     * loaded it.
     */
    public static Typeface getRobotoFont(Context mContext, int typeface) {
        return mainFont;
    }

    public static AppConfigData getAppConfig() {
        return appConfig;
    }

    private static void setAppConfig(AppConfigData data) {
        appConfig = data;
    }

    /**
     * Updates both the persisted config value and the in-memory flag, then saves;
     * SavedAddBitInMail and AddBitInMail read these two sources separately.
     */
    public static void saveAddBitInMail(boolean add) {
        GlobalFunctions.getAppConfig().setAddStatusBitInMail(add);
        GlobalFunctions.setAddBitInMail(add);
        GlobalFunctions.saveConfigFile();
    }

    /**
     * In-memory flag read by AddBitInMail; false until setAddBitInMail or saveAddBitInMail sets
     * it, and not loaded from the config at start.
     */
    private static boolean AddStatusBit;

    public static void setAddBitInMail(boolean add) {
        AddStatusBit = add;
    }

    public static boolean SavedAddBitInMail() {
        return GlobalFunctions.getAppConfig().isAddStatusBitInMail();
    }

    public static boolean AddBitInMail() {
        return AddStatusBit;
    }

    private static final int PENDING = 2;
    private static final int CONFIRMED = 3;

    private static final int TEST_FAILED = 0;
    private static final int TEST_FAILED_THIS_MONITORING_CYCLE = 1;
    /**
     * 8 is also the code that getStatusByteString maps to the status-bit-in-mail text.
     */
    private static final int ADD_STATUS_BIT_MAIL = 8;
    private static final int MIL_REQUESTED = 7;
    private static final int TEST_NOT_COMPLETED = 4;
    private static final int TEST_FAILED_SINCE_LAST_CLEAR = 5;
    private static final int TEST_NOT_COMPLETE_THIS_MONITORING_CYCLE = 6;

    /**
     * Stored in the config and saved at once; in demo mode the save is skipped and the value lives
     * only in memory.
     */
    public static void setWantedStatusBit(int type) {
        GlobalFunctions.getAppConfig().setWantedStatusBit(type);
        GlobalFunctions.saveConfigFile();
    }

    /**
     * In demo mode the stored choice is bypassed and ADD_STATUS_BIT_MAIL, 8, is returned.
     */
    public static int getWantedStatusBit() {
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            return ADD_STATUS_BIT_MAIL;
        } else {
            return GlobalFunctions.getAppConfig().getWantedStatusBit();
        }
    }

    public static void setTunerLogo(Drawable tunerLogo) {
        GlobalFunctions.tunerLogo = tunerLogo;
    }

    public static void setTunerLogoLight(Drawable tunerLogo) {
        GlobalFunctions.tunerLogoLight = tunerLogo;
    }

    /**
     * Default title image at size 18 in the current theme's text colour.
     */
    public static Drawable createImageForTitle(String title) {
        return GlobalFunctions.createImageForTitle(title, 18, GlobalFunctions.colorForText());
    }

    public static Drawable createImageForTitle(String title, int fontsize, int color) {
        return new TextDrawable(appContext, title, fontsize, color);
    }

    public static Drawable createImageForTitle(Context c, String title, int fontsize, int color) {
        return new TextDrawable(c, title, fontsize, color);
    }

    /**
     * Typeface selectors passed to getRobotoFont, which returns the main font for each of them.
     */
    private static final int FONT_REG = 0;
    private static final int FONT_BOLD = 1;
    private static final int FONT_LIGHT = 2;

    /**
     * Does nothing unless the GAP protocol is in out-of-menu mode; then it shows the user-task
     * HUD, notifies the response listener with messageCode and writes text to the main interface's
     * first line, in that order.
     */
    public static void showHUD(BaseActivity activity, int messageCode, String text, GapProtocolListener listener) {
        if (GapProtocolModel.getSingleton().getCurrentMode() == IIDToolConsts.GAP_MODE_OUT_OF_MENU) {
            activity.showHUDWithMode(HUDMode.USER_TASK, listener);
            GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(messageCode);
            GapProtocolModel.getSingleton().getMainI().writeLine(text, text.length(), 1, false);
            GapProtocolModel.getSingleton().getMainI().setCurrentLine1(text);
        }
    }

    public static LinearLayout createHorizontalLayout(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setBackgroundColor(Color.TRANSPARENT);
        return l;
    }

    public static LinearLayout createVerticalLayout(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(Color.TRANSPARENT);
        return l;
    }

    /**
     * Vertical strip 44 dp wide and full height with the image centred between two spacers. The
     * image is 32 dp square with 6 dp margins on each side, so 32 + 6 + 6 fills the 44 dp width
     * exactly.
     */
    public static LinearLayout createCenteredView(Context c, ImageView view) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout topSpacer = new LinearLayout(c);
        LinearLayout bottomSpacer = new LinearLayout(c);
        // Both spacers share this params object with weight 1, so the free height is split evenly
        // above and below the image.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        topSpacer.setLayoutParams(lp);
        bottomSpacer.setLayoutParams(lp);
        lp = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(c, 32), GlobalFunctions.getDIP(c, 32));
        lp.setMargins(GlobalFunctions.getDIP(c, 6), GlobalFunctions.getDIP(c, 6), GlobalFunctions.getDIP(c, 6), GlobalFunctions.getDIP(c, 6));
        view.setLayoutParams(lp);
        l.addView(topSpacer);
        l.addView(view);
        l.addView(bottomSpacer);
        lp = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(c, 44), LinearLayout.LayoutParams.MATCH_PARENT);
        l.setLayoutParams(lp);
        return l;
    }

    /**
     * Null text becomes an empty string; textSize is in scaled pixels, the unit
     * TextView.setTextSize(float) uses.
     */
    public static TextView createLabel(Context c, int textSize, int gravity, String text) {
        TextView view = new TextView(c);
        view.setTypeface(GlobalFunctions.getMainFont(c));
        view.setTextSize(textSize);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setTextColor(GlobalFunctions.colorForText());
        view.setGravity(gravity);
        if (text != null) {
            view.setText(text);
        } else {
            view.setText("");
        }
        return view;
    }

    public static AutoFitTextView createAutoFitLabel(Context c, int gravity, String text) {
        AutoFitTextView view = new AutoFitTextView(c);
        view.setTypeface(GlobalFunctions.getMainFont(c));
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setTextColor(GlobalFunctions.colorForText());
        view.setGravity(gravity);
        if (text != null) {
            view.setText(text);
        } else {
            view.setText("");
        }
        return view;
    }

    /**
     * CheckedTextView variant styled through setLabelStyleAndColor with the standard text colour.
     */
    public static CheckedTextView createLabel(Context c, String text, LabelStyle style) {
        return GlobalFunctions.createLabel(c, text, style, LabelColor.STANDARD);
    }

    public static CheckedTextView createLabel(Context c, String text, LabelStyle style, LabelColor color) {
        CheckedTextView view = new CheckedTextView(c);
        view.setTypeface(GlobalFunctions.getMainFont(c));
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setText(text != null ? text : "");
        GlobalFunctions.setLabelStyleAndColor(view, style, color);
        return view;
    }

    /**
     * The style sets text size and alignment: small 14, standard and headers 17, large and titles
     * 20, large titles 24 sp. NO_CHANGE keeps the current style or colour.
     */
    public static void setLabelStyleAndColor(TextView label, LabelStyle style, LabelColor color) {
        switch (style) {
            case NO_CHANGE:
                break;
            case SMALL:
            case SMALL_CENTERED:
            case SMALL_RIGHT:
                label.setTextSize(14);
                break;
            case LARGE:
            case LARGE_CENTERED:
            case TITLE:
                label.setTextSize(20);
                break;
            case TITLE_LARGE:
                label.setTextSize(24);
                break;
            default:
                label.setTextSize(17);
                break;
        }
        // Alignment: the _CENTERED styles, ERROR, TITLE and TITLE_LARGE are centred; the _RIGHT
        // styles sit at the end, and any other style except NO_CHANGE at the start, both
        // vertically centred.
        switch (style) {
            case NO_CHANGE:
                break;
            case SMALL_CENTERED:
            case STANDARD_CENTERED:
            case LARGE_CENTERED:
            case ERROR:
            case TITLE:
            case TITLE_LARGE:
                label.setGravity(Gravity.CENTER);
                break;
            case SMALL_RIGHT:
            case STANDARD_RIGHT:
                label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            default:
                label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
        }
        GlobalFunctions.setLabelColor(label, color);
    }

    /**
     * Colours are resolved from the current theme at call time; SECONDARY is a fixed mid grey in
     * both modes.
     */
    public static void setLabelColor(TextView label, LabelColor color) {
        switch (color) {
            case STANDARD:
                label.setTextColor(GlobalFunctions.colorForText());
                break;
            case NEGATIVE:
                label.setTextColor(GlobalFunctions.colorForRed());
                break;
            case POSITIVE:
                label.setTextColor(GlobalFunctions.colorForGreen());
                break;
            case SECONDARY:
                label.setTextColor(0xff888888);
                break;
            case WARNING:
                label.setTextColor(GlobalFunctions.colorForYellow());
                break;
            // Any other colour value, such as NO_CHANGE, leaves the text colour as it is.
            default:
                break;
        }
    }

    /**
     * All caps is turned off so the title shows exactly as given; size, background and colour come
     * from setButtonStyle.
     */
    public static PaddedButton createButton(Context c, String title, ButtonStyle style) {
        PaddedButton button = new PaddedButton(c);
        button.setText(title);
        button.setAllCaps(false);
        button.setTypeface(GlobalFunctions.getMainFont(c));
        GlobalFunctions.setButtonStyle(button, style);
        return button;
    }

    /**
     * Text styles get a transparent background, 16 sp or 20 sp for the large ones, and the button,
     * green or red text colour. Image styles keep the text and background as they are.
     */
    public static void setButtonStyle(Button button, ButtonStyle style) {
        // The padded button records its style before the text settings, so image styles that
        // return early still reach it.
        if (button instanceof PaddedButton) {
            ((PaddedButton) button).setButtonStyle(style);
        }
        switch (style) {
            case TEXT:
            case TEXT_POSITIVE:
            case TEXT_NEGATIVE:
                button.setTextSize(16);
                break;
            case TEXT_LARGE:
            case TEXT_POSITIVE_LARGE:
            case TEXT_NEGATIVE_LARGE:
                button.setTextSize(20);
                break;
            // Non-text styles return here, leaving background and text colour untouched.
            default:
                return;
        }
        button.setBackgroundColor(Color.TRANSPARENT);
        switch (style) {
            case TEXT_POSITIVE:
            case TEXT_POSITIVE_LARGE:
                button.setTextColor(GlobalFunctions.colorForGreen());
                break;
            case TEXT_NEGATIVE:
            case TEXT_NEGATIVE_LARGE:
                button.setTextColor(GlobalFunctions.colorForRed());
                break;
            default:
                button.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                break;
        }
    }

    /**
     * Plain view whose only setting is its background colour; any style not listed is transparent.
     */
    public static View createView(Context c, ViewStyle style) {
        View view = new View(c);
        switch (style) {
            case LINE:
                view.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                break;
            case OVERLAY:
                view.setBackgroundColor(GlobalFunctions.colorForOverlay());
                break;
            case BACKGROUND:
                view.setBackgroundColor(GlobalFunctions.colorForBackground());
                break;
            case BACKGROUND_DIALOG:
                view.setBackgroundColor(GlobalFunctions.colorForCustomDialog());
                break;
            default:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return view;
    }

    public static ToolBarView createToolBarView(BaseActivity activity) {
        return new ToolBarView(activity);
    }

    /**
     * A single line field showing the hint while empty. Dialog fields keep the platform
     * underline, WITH_BACKGROUND fields get a rounded box.
     */
    public static EditText createEditText(Context c, String hint, EditTextStyle style) {
        EditText field = new EditText(c);
        field.setHint(hint);
        field.setSingleLine();
        field.setTypeface(GlobalFunctions.getMainFont(c));
        field.setTextColor(GlobalFunctions.colorForText());
        field.setHintTextColor(0xff888888);
        if (style == EditTextStyle.WITH_BACKGROUND) {
            field.setBackground(GlobalFunctions.createBorderRadius(c, GlobalFunctions.colorForGreyBackground(), 1, 5));
        } else if (style == EditTextStyle.BACKGROUNDLESS) {
            field.setBackgroundColor(Color.TRANSPARENT);
        }
        return field;
    }

    /**
     * Colour set for a theme attribute, either directly or through a colour resource.
     */
    public static int colorForAttribute(Context c, int attr) {
        TypedValue value = new TypedValue();
        c.getTheme().resolveAttribute(attr, value, true);
        // A colour literal resolves straight into value.data; otherwise the value points at a
        // resource, whose ID Context.getColor turns into a colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return c.getColor(value.resourceId);
    }

    /**
     * 40 dp bar in the background colour; the title fills its height through weight 1 and is cut
     * to one line with an ellipsis.
     */
    public static LinearLayout createTitleBar(Context c, String title) {
        TextView titleText = new TextView(c);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setText(title);
        titleText.setTextColor(GlobalFunctions.colorForText());
        titleText.setTextSize((float) 20.0);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        titleText.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(GlobalFunctions.getRobotoFont(c, GlobalFunctions.FONT_BOLD));
        LinearLayout bar = GlobalFunctions.createVerticalLayout(c);
        bar.setBackgroundColor(GlobalFunctions.colorForBackground());
        bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(c, 40)));
        bar.addView(titleText);
        return bar;
    }

    public static View createSpaceLine(Context c) {
        View view = new View(c);
        view.setBackgroundColor(GlobalFunctions.colorForBackground());
        ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(c, 5));
        view.setLayoutParams(l);
        return view;
    }

    /**
     * Header with a fixed title, 35 dp tall, padded 20 dp from the left and 5 dp from the top, and
     * not clickable.
     */
    public static TextView CreateOptionTitle(Context c) {
        TextView titleText = new TextView(c);
        titleText.setText(c.getString(R.string.live_value_options));
        titleText.setTextColor(GlobalFunctions.colorForText());
        titleText.setTextSize(17);
        titleText.setTypeface(GlobalFunctions.getRobotoFont(c, GlobalFunctions.FONT_BOLD));
        titleText.setClickable(false);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(c, 35)));
        titleText.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        titleText.setPadding(GlobalFunctions.getDIP(c, 20), GlobalFunctions.getDIP(c, 5), 0, 0);
        return titleText;
    }

    /**
     * The title fills a FrameLayout and the button is added after it, so it draws on top at the
     * right with a 10 dp margin. A text button is restyled and stretched to the bar height; an
     * icon-only button keeps its look and is sized 30 by 30 dp, vertically centred. The button
     * must not already have a parent, or addView throws.
     */
    public static LinearLayout createTitleBarWithButtonRight(Context c, String title, Button rightButton, boolean onlyIcon) {
        TextView titleText = new TextView(c);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setText(title);
        titleText.setTextColor(GlobalFunctions.colorForText());
        titleText.setTextSize((float) 20.0);
        titleText.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(GlobalFunctions.getRobotoFont(c, GlobalFunctions.FONT_BOLD));
        FrameLayout barLayout = new FrameLayout(c);
        barLayout.addView(titleText);
        if (!onlyIcon) {
            rightButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            rightButton.setBackgroundColor(Color.TRANSPARENT);
            rightButton.setTypeface(GlobalFunctions.mainFont);
            rightButton.setTextSize(18);
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
            buttonParams.setMargins(0, 0, GlobalFunctions.getDIP(c, 10), 0);
            barLayout.addView(rightButton, buttonParams);
        } else {
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(c, 30), GlobalFunctions.getDIP(c, 30), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            buttonParams.setMargins(0, 0, GlobalFunctions.getDIP(c, 10), 0);
            barLayout.addView(rightButton, buttonParams);
        }
        LinearLayout bar = GlobalFunctions.createVerticalLayout(c);
        bar.setBackgroundColor(Color.TRANSPARENT);
        bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(c, 40)));
        bar.addView(barLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(c, 40)));
        return bar;
    }

    /**
     * Same layout as createTitleBarWithButtonRight with a button on each side; each side follows
     * its own onlyIcon flag, and the left one is mirrored with a left margin.
     */
    public static LinearLayout createTitleBarWithTwoButtons(Context c, String title, Button leftButton, Button rightButton, boolean onlyIconLeft, boolean onlyIconRight) {
        TextView titleText = new TextView(c);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setText(title);
        titleText.setTextColor(GlobalFunctions.colorForText());
        titleText.setTextSize((float) 20.0);
        titleText.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(GlobalFunctions.getRobotoFont(c, GlobalFunctions.FONT_BOLD));
        FrameLayout barLayout = new FrameLayout(c);
        barLayout.addView(titleText);
        if (!onlyIconLeft) {
            leftButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            leftButton.setBackgroundColor(Color.TRANSPARENT);
            leftButton.setTypeface(GlobalFunctions.mainFont);
            leftButton.setTextSize(18);
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
            buttonParams.setMargins(GlobalFunctions.getDIP(c, 10), 0, 0, 0);
            barLayout.addView(leftButton, buttonParams);
        }
        if (onlyIconLeft) {
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(c, 30), GlobalFunctions.getDIP(c, 30), Gravity.LEFT | Gravity.CENTER_VERTICAL);
            buttonParams.setMargins(GlobalFunctions.getDIP(c, 10), 0, 0, 0);
            barLayout.addView(leftButton, buttonParams);
        }
        if (!onlyIconRight) {
            rightButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            rightButton.setBackgroundColor(Color.TRANSPARENT);
            rightButton.setTypeface(GlobalFunctions.mainFont);
            rightButton.setTextSize(18);
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
            buttonParams.setMargins(0, 0, GlobalFunctions.getDIP(c, 10), 0);
            barLayout.addView(rightButton, buttonParams);
        }
        if (onlyIconRight) {
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(c, 30), GlobalFunctions.getDIP(c, 30), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            buttonParams.setMargins(0, 0, GlobalFunctions.getDIP(c, 10), 0);
            barLayout.addView(rightButton, buttonParams);
        }
        LinearLayout bar = GlobalFunctions.createVerticalLayout(c);
        bar.setBackgroundColor(Color.TRANSPARENT);
        bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(c, 40)));
        bar.addView(barLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(c, 40)));
        return bar;
    }

    /**
     * Wraps content between two lines in the background colour, children in the order line,
     * content, line; updateLineDecorator relies on indices 0 and 2 and gives the lines their
     * height.
     */
    public static View createTableDecorator(Context c, View content) {
        LinearLayout cellDecorator = GlobalFunctions.createVerticalLayout(c);
        // AbsListView params let the decorator serve directly as a list row.
        cellDecorator.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        View line1 = new View(c);
        line1.setBackgroundColor(GlobalFunctions.colorForBackground());
        View line2 = new View(c);
        line2.setBackgroundColor(GlobalFunctions.colorForBackground());
        cellDecorator.addView(line1);
        cellDecorator.addView(content);
        cellDecorator.addView(line2);
        return cellDecorator;
    }

    /**
     * Builds styled text for a value item: the title, then a current-state line and, when a wanted
     * value exists, a new-state line whose state name is green. When both first values are NA only
     * the title is shown.
     */
    public static SpannableStringBuilder getSpannableForCCF(ValueData item, Context c) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String currentString = null;
        // A custom name stored in the selected favourite under the item's base64 ID takes
        // precedence over the item's own name.
        if (CarDataModel.getSharedInstance().getSelectedFavorite() != null) {
            currentString = CarDataModel.getSharedInstance().getSelectedFavorite().getCustomNames().get(item.getPermanentIdentifier().generateBase64ID());
        }
        if (currentString == null) {
            currentString = item.getName();
        }
        SpannableString ssTitle = new SpannableString(currentString);
        // Title colour: text colour when both first values are NA, the selected colour whenever a
        // wanted value is set, and green when only a current value exists.
        int textColor = 0;
        if ((item.getCurrentValue().get(0)) == IIDToolConsts.NA && (item.getWantedValue().get(0)) == IIDToolConsts.NA) {
            textColor = GlobalFunctions.colorForText();
        } else if ((item.getWantedValue().get(0)) != IIDToolConsts.NA) {
            textColor = GlobalFunctions.customSettings.TEXT_SELECTED();
        } else {
            textColor = GlobalFunctions.colorForGreen();
        }
        ssTitle.setSpan(new ForegroundColorSpan(textColor), 0, currentString.length(), 0);
        ssb.append(ssTitle);
        if ((item.getCurrentValue().get(0)) != IIDToolConsts.NA || (item.getWantedValue().get(0)) != IIDToolConsts.NA) {
            String currentTitle = String.format("\n%s: %s", c.getResources().getString(R.string.car_configs_current_label), item.stateForValue((item.getCurrentValue().get(0))).getStateName());
            SpannableString ssCurrent = new SpannableString(currentTitle);
            ssCurrent.setSpan(new ForegroundColorSpan(GlobalFunctions.colorForText()), 0, currentTitle.length(), 0);
            ssb.append(ssCurrent);
            if ((item.getWantedValue().get(0)) != IIDToolConsts.NA) {
                // covers the leading line break, the label and the colon
                int currentLength = c.getResources().getString(R.string.car_configs_new_label).length() + 2;
                String wantedTitle = String.format("\n%s: %s", c.getResources().getString(R.string.car_configs_new_label), item.stateForValue((item.getWantedValue().get(0))).getStateName());
                SpannableString ssWanted = new SpannableString(wantedTitle);
                ssWanted.setSpan(new ForegroundColorSpan(GlobalFunctions.colorForText()), 0, currentLength, 0);
                // Green starts one past currentLength to skip the space after the colon: for a
                // 3-character label currentLength is 5, covering the line break, the label and the
                // colon, index 5 is the space and green begins at 6.
                ssWanted.setSpan(new ForegroundColorSpan(GlobalFunctions.colorForGreen()), currentLength + 1, wantedTitle.length(), 0);
                ssb.append(ssWanted);
            }
        }
        // Items whose parent ECU is not fitted get a grey span over the whole text, added after
        // all other spans.
        if (item.getParentECU() != null && !item.getParentECU().isFitted()) {
            ssb.setSpan(new ForegroundColorSpan(0xff888888), 0, ssb.length(), 0);
        }
        return ssb;
    }

    /**
     * Offers a lock action for type 1 and an unlock action for any other type: a dialog when the
     * activity is in the foreground, otherwise a notification whose action button sends the
     * LOCK_DOORS broadcast with command in the "Type" extra.
     */
    public static void sendNotification(BaseActivity activity, int type, int command) {
        Intent activityIntent = new Intent().setClass(appContext, BaseActivity.class);
        // Both pending intents use request code 0 with FLAG_UPDATE_CURRENT, so a later call reuses
        // them and replaces the broadcast's extra with the newest command.
        PendingIntent openAppIntent = PendingIntent.getActivity(appContext, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent = new Intent();
        intent.setAction("com.valvirex.iidcontrolbase.LOCK_DOORS");
        intent.putExtra("Type", command);
        PendingIntent doorCommandIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = "";
        int icon = 0;
        String action = "";
        if (type == 1) {
            title = appContext.getResources().getString(R.string.lock_door);
            icon = R.drawable.lock;
            action = appContext.getResources().getString(R.string.lock_string);
        } else {
            title = appContext.getResources().getString(R.string.unlock_door);
            icon = R.drawable.unlock;
            action = appContext.getResources().getString(R.string.unlock_string);
        }
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(appContext)
                        .setSmallIcon(R.drawable.door)
                        .setContentTitle("WARNING")
                        .setContentText(title)
                        .setContentIntent(openAppIntent)
                        .addAction(icon, action, doorCommandIntent);
        // The notification is built in both cases but posted only in the background branch.
        if (activity.isForeground()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("WARNING");
            builder.setMessage(title);
            final int mCommand = command;
            builder.setPositiveButton(action, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // The command int is narrowed to a char and sent straight to the protocol,
                    // without the broadcast the notification uses.
                    GapProtocolModel.executeTask((char) mCommand, ' ', false, null);

                }
            });
            builder.setNegativeButton(appContext.getResources().getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // The notification ID is type, so a new notice of the same type replaces the earlier
            // one.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
            notificationManager.notify(type, notificationBuilder.build());
        }
    }

    /**
     * Shows the top line only at position 0 and gives both lines of a createTableDecorator view a
     * 5 dp height; size is the row count.
     */
    public static void updateLineDecorator(Context c, LinearLayout editDecorator, int position, int size) {
        View top = editDecorator.getChildAt(0);
        if (position == 0) {
            top.setVisibility(View.VISIBLE);
        } else {
            top.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(c, 5));
        View bottom = editDecorator.getChildAt(2);
        if (position != size - 1) {
            lp.setMargins(0, 0, 0, 0);
        }
        top.setLayoutParams(lp);
        bottom.setLayoutParams(lp);
    }

    /**
     * Converts dp to pixels, rounding positive results to nearest: 10 dp at density 2.625 gives
     * 26.25 + 0.5 = 26.75, truncated to 26.
     */
    public static int getDIP(Context c, int pixel) {
        Resources r = c.getResources();
        return (int) (pixel * r.getDisplayMetrics().density + 0.5f);
    }

    //GERA LABEL A PARTIR DE VALOR APLICANDO PRECISÃO
    public static String labelForValue(float value, float precision, int size) {
        if ((value) == IIDToolConsts.NA) {
            return "N/A";
        } else if (Math.abs(value) == 0) {
            return String.format(Locale.getDefault(), "%.0f", value);
        } else if (Math.abs(value) < 0.0001) {
            return String.format(Locale.getDefault(), "%.1fm", value * 1000);
        } else if (Math.abs(value) < 100) {

            // Each threshold sits just below 1, 0.1, 0.01 and 0.001, so a precision stored as
            // 0.00999 still counts as 0.01; 12.345 with precision 0.01 prints "12.35".
            if (precision >= 0.99) {
                return String.format(Locale.getDefault(), "%.0f", value);
            } else if (precision >= 0.099) {
                return String.format(Locale.getDefault(), "%.1f", value);
            } else if (precision >= 0.0099) {
                return String.format(Locale.getDefault(), "%.2f", value);
            } else if (precision >= 0.00099) {
                return String.format(Locale.getDefault(), "%.3f", value);
            } else if (precision >= 0.000099) {
                return String.format(Locale.getDefault(), "%.1fm", value * 1000);
            }
            // Precision below 0.000099 falls back to the float's own digits with a trailing ".0"
            // or zeros removed: 10.0 becomes "10" and 12.5 stays "12.5".
            return Float.toString(value).replaceAll("\\.?0*$", "");
        } else if (Math.abs(value) < 10000) {
            // From 100 up to 10,000, size 0 or a whole-number precision drops the decimals;
            // otherwise one decimal is kept, so 1234.56 gives "1234.6".
            if (size == 0 || precision >= 0.99) {
                return String.format(Locale.getDefault(), "%.0f", value);
            } else {
                return String.format(Locale.getDefault(), "%.1f", value);
            }
        } else if (Math.abs(value) < 1000000) {
            // From 10,000 up to a million, size 0 shows rounded thousands, so 123456 gives "123k";
            // any other size prints the full number.
            if (size == 0) {
                return String.format(Locale.getDefault(), "%.0fk", (float) Math.round(value / 1000.0f));
            } else {
                if (precision >= 0.99) {
                    return String.format(Locale.getDefault(), "%.0f", value);
                } else {
                    return String.format(Locale.getDefault(), "%.1f", value);
                }
            }
        }
        // A million or more ignores precision and size: 2,500,000 divides to 2.5, Math.round gives
        // 3 and the label is "3M".
        int mega = (int) 1e6;
        return String.format(Locale.getDefault(), "%dM", Math.round(value / mega));
    }

    public static void setFirstTouchID(int firstTouchID) {
        GlobalFunctions.firstTouchID = firstTouchID;
    }

    public static int getFirstTouchID() {
        return firstTouchID;
    }

    /**
     * Splits seconds into hours, minutes and seconds, omitting leading units that are zero: 3725
     * gives "1h 2m 5s", 59 gives "59s" and 3600 gives "1h 0s".
     */
    public static String timeAsString(int time) {
        StringBuilder sb = new StringBuilder();
        if (time >= 3600) {
            int hours = time / 3600;
            time = time - hours * 3600;
            sb.append(hours);
            sb.append("h ");
        }
        if (time >= 60) {
            int minutes = time / 60;
            time = time - minutes * 60;
            sb.append(minutes);
            sb.append("m ");
        }
        sb.append(time);
        sb.append("s");
        return sb.toString();
    }

    /**
     * Exports up to eight log-visible live values as graphImage.pdf, one page per 1200 time units.
     * At least one such value with at least one sample is needed, since the first value's samples
     * are read unchecked. Each page sends a progress message to the handler, and message 2 follows
     * the write.
     */
    public static void saveGraphPDF(Handler handler, boolean activateColor, LVLogData event) throws IOException {
        // create a new document
        PdfDocument document = new PdfDocument();

        int pageNumber = 1;
        double startTime;
        double maxTime = 0.0;
        ArrayList<ValueData> filteredSelectedValues = new ArrayList<>();
        // Only the first eight selected values marked shown-in-log are kept; later ones are left
        // out of the PDF.
        for (int i = 0; i < CarDataModel.getSharedInstance().getSelectedLiveValues().size(); ++i) {
            if (CarDataModel.getSharedInstance().getSelectedLiveValues().get(i).isShownInLog()) {
                if (filteredSelectedValues.size() < 8) {
                    filteredSelectedValues.add(CarDataModel.getSharedInstance().getSelectedLiveValues().get(i));
                }
            }
        }
        startTime = 0;
        // The start is the first non-NA sample time of the first value less 0.001; if every sample
        // is NA it stays 0.
        for (int i = 0; i < filteredSelectedValues.get(0).getData().size(); ++i) {
            if (filteredSelectedValues.get(0).getData().get(i).getTime() != IIDToolConsts.NA) {
                startTime = filteredSelectedValues.get(0).getData().get(i).getTime() - 0.001;
                break;
            }
        }
        int graphsPerPage = 0;
        // graphsPerPage ends equal to the filtered count, and maxTime becomes the latest
        // last-sample time across the values.
        for (int i = 0; i < filteredSelectedValues.size(); ++i) {
            ++graphsPerPage;
            double lastTime = filteredSelectedValues.get(i).getData().get(filteredSelectedValues.get(i).getData().size() - 1).getTime();
            if (maxTime < lastTime) {
                maxTime = lastTime;
            }
        }
        // One page per started 1200 units of maxTime: 3000 gives 2 + 1 = 3 pages, and exactly 2400
        // also gives 3.
        pageNumber = ((int) (maxTime / 1200)) + 1;

        int currentPage = 1;
        double currentTime = startTime;
        do {
            // progress message: page count times 256 plus the current page
            Integer i = pageNumber * 256 + currentPage;
            // With 3 pages, page 2 sends 3 * 256 + 2 = 770; dividing by 256 and taking the
            // remainder recovers both numbers.
            handler.obtainMessage(i).sendToTarget();

            // Page width is the duration clamped between 60 and 1200, times 10, plus 30 per graph,
            // plus 50: maxTime 3000 with four graphs gives 12000 + 120 + 50 = 12170.
            double width = Math.max(Math.min(maxTime, 1200), 60);
            width = width * 10;
            width = width + graphsPerPage * 30;
            width = (width + 50);
            // Height counts graphsPerPage + 2 slots of 312 when there are several graphs and one
            // slot otherwise, plus 100: four graphs give 6 * 312 + 100 = 1972, one graph 412.
            float height = (graphsPerPage) > 1 ? graphsPerPage + 2 : 1;
            height = height * 312;
            height = height + 100;
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder((int) width, (int) (height), 0).create();
            // start a page
            PdfDocument.Page page = document.startPage(pageInfo);

            LogGraphView lgv = new LogGraphView(appContext, activateColor, filteredSelectedValues);
            lgv.setTimeOffset(currentTime);
            lgv.setProgressHandler(handler);
            lgv.setPageNumbers(currentPage, pageNumber);
            lgv.setFromEventsLog(event);
            // The same view is drawn onto the page canvas twice, the second time after offset mode
            // is switched on.
            lgv.draw(page.getCanvas());
            lgv.setActivateOffset(true);
            lgv.draw(page.getCanvas());
            // finish the page
            document.finishPage(page);
            // Each page advances 1200 time units from startTime; the loop stops once that reaches
            // maxTime.
            currentTime += 1200;
            ++currentPage;
        } while (currentTime < maxTime);
        // write the document content
        File graphImage = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "graphImage.pdf");
        try (FileOutputStream graphStream = new FileOutputStream(graphImage)) {
            document.writeTo(graphStream);
        }

        // close the document
        document.close();

        // Sent only after the PDF is written; if writing throws, the exception propagates and this
        // message is not sent.
        handler.obtainMessage(2).sendToTarget();
    }

    /**
     * Deletes children before their directory, since File.delete removes only empty directories;
     * each failure is ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Overwrites destFile in 1024-byte chunks; I/O errors are printed and not reported to the
     * caller.
     */
    public static void copyFile(File sourceFile, File destFile) {
        try (InputStream is = new FileInputStream(sourceFile); OutputStream os = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // local storage
    public static String getMainDir() {
        // Absolute path of the private directory that Context.getDir creates, if needed, for an
        // empty name.
        return GlobalFunctions.appContext.getDir("", Context.MODE_PRIVATE).getAbsolutePath();
    }


    /**
     * File in the app's private files directory; getFileStreamPath rejects names that contain a
     * path separator.
     */
    public static File getFile(String fileName) {
        return GlobalFunctions.appContext.getFileStreamPath(fileName);
    }

    /**
     * Context.getDir creates the named private directory if needed; an empty fileName yields the
     * directory itself, which initWithContext uses to delete Images.
     */
    public static File getFile(String storageName, String fileName) {
        File dir = GlobalFunctions.appContext.getDir(storageName, Context.MODE_PRIVATE); //Creating an internal dir;
        return new File(dir, fileName);
    }

    /**
     * Returns "" for a missing file; an empty file makes next() throw NoSuchElementException,
     * which is caught, so it also yields "". Text is decoded with the platform default charset.
     */
    public static String openFileAsString(File file) {
        if (!file.exists()) {
            return "";
        }
        String text = "";
        Scanner scanner = null;
        try {
            scanner = new Scanner(file);
            text = scanner.useDelimiter("\\A").next(); // \A only matches at the start, so next() returns the whole file

        } catch (FileNotFoundException | NoSuchElementException e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return text;
    }

    /**
     * Whole file as bytes; a missing file gives an empty array.
     */
    public static byte[] openFileAsBytes(File file) {
        return openFileAsBytes(file, 0, -1);
    }

    private static byte[] openFileAsBytes(File file, int offset, int length) {
        if (!file.exists()) {
            return new byte[0];
        }
        // The array is sized to the whole file even when a shorter length is read; bytes not read
        // stay zero, and after a read error the array is still returned.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            if (length != -1) {
                is.read(bytes, offset, length);
            } else {
                is.read(bytes);
            }


            // close the stream;
            is.close();
        } catch (FileNotFoundException e) {
            System.out.println("File Not Found.");
            e.printStackTrace();
        } catch (IOException e1) {
            System.out.println("Error Reading The File.");
            e1.printStackTrace();
        }

        return bytes;
    }

    /**
     * Reads the format saveFileAsStringDictionary writes: entries separated by "|||", key and
     * value by "$$$". "a$$$1|||b$$$" gives a=1 and b="" because split with -1 keeps trailing empty
     * values. Each entry needs a "$$$", and keys and values must not contain either separator.
     */
    public static HashMap<String, String> openFileAsStringDictionary(File file) {
        String res = GlobalFunctions.openFileAsString(file);
        HashMap<String, String> dictonary = new HashMap<>();
        // A missing or empty file gives an empty map.
        if (res.equalsIgnoreCase("")) {
            return dictonary;
        }
        String[] result = res.split("\\|\\|\\|");
        for (int i = 0; i < result.length; ++i) {
            String arr[] = result[i].split("\\$\\$\\$", -1);
            dictonary.put(arr[0], arr[1]);
        }
        return dictonary;
    }

    /**
     * Parses a plist whose root must be a dictionary; a parse error or another root type gives
     * null.
     */
    public static NSDictionary openFileAsDictionary(ExtraFileData data) {
        try {
            return (NSDictionary) PropertyListParser.parse(data.getFile());
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Loads a plist dictionary of dictionaries into a map of objects of the prototype's class.
     * Returns null for a missing or unparsable file; entries that fail to build are skipped
     * silently, so the map can be smaller than the file.
     */
    public static HashMap<String, SerializableData> openFileAsSerializableDictionary(ExtraFileData file, SerializableData data) {
        if (!file.getFile().exists()) {
            return null;
        }
        NSDictionary dictionary = null;
        try {
            dictionary = (NSDictionary) PropertyListParser.parse(file.getFile());
        } catch (Exception e) {

        }
        if (dictionary == null) {
            return null;
        }
        HashMap<String, SerializableData> dataArray = new HashMap<>();
        for (String key : dictionary.allKeys()) {
            try {
                // Each entry gets a fresh instance by reflection, which needs an accessible
                // no-argument constructor, and is seeded by postInit from the prototype before its
                // fields are read.
                SerializableData dat = data.getClass().newInstance();
                dat.postInit(data);
                dat.fromDictionary((NSDictionary) dictionary.objectForKey(key));
                dataArray.put(key, dat);
            } catch (Exception e) {

            }
        }
        return dataArray;
    }

    /**
     * Null for a missing or unparsable file. If filling fails after the instance exists, the
     * partly filled instance is still returned; if instantiation itself fails, null is.
     */
    public static SerializableData openFileAsSerializableData(File file, SerializableData data) {
        if (!file.exists()) {
            return null;
        }
        NSDictionary dictionary = null;
        try {
            dictionary = (NSDictionary) PropertyListParser.parse(file);
        } catch (Exception e) {

        }
        if (dictionary == null) {
            return null;
        }
        SerializableData dat = null;
        try {
            dat = data.getClass().newInstance();
            dat.postInit(data);
            dat.fromDictionary(dictionary);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dat;
    }

    /**
     * A missing file gives null, but a file that fails to parse leaves the empty NSArray in place
     * and yields an empty list. Each element must be a dictionary.
     */
    public static ArrayList<SerializableData> openFileAsSerializableArray(File file, SerializableData data) {
        if (!file.exists()) {
            return null;
        }
        NSArray array = new NSArray();
        try {
            array = (NSArray) PropertyListParser.parse(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<SerializableData> dataArray = new ArrayList<>();
        for (int i = 0; i < array.count(); ++i) {
            SerializableData dat = null;
            try {
                dat = data.getClass().newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            dat.postInit(data);
            dat.fromDictionary((NSDictionary) array.objectAtIndex(i));
            dataArray.add(dat);
        }
        return dataArray;
    }

    /**
     * Wraps each entry name under the same path; the path must name an existing directory, since
     * File.list returns null otherwise.
     */
    public static ArrayList<ExtraFileData> listFileAtPath(ExtraFileData fileData) {
        String[] files = (new File(fileData.fullPath())).list();
        ArrayList<ExtraFileData> myFiles = new ArrayList<>();
        for (int i = 0; i < files.length; ++i) {
            myFiles.add(new ExtraFileData(files[i], fileData.getPath(), 0));
        }
        return myFiles;
    }

    /**
     * Creates the file if needed, then overwrites it with the whole array.
     */
    public static void saveFileAsBytes(File file, byte[] ary) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // If the first create fails, the parent path up to the last "/" is made with
                // mkdirs and the create is retried.
                File newFile = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/")));
                newFile.mkdirs();
                try {
                    file.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(ary);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the file with text encoded in the platform default charset; errors are printed
     * only.
     */
    public static void saveFileAsString(File file, String text) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(text.getBytes());
            fos.close();

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Writes key$$$value pairs joined by "|||" in the map's iteration order with no separator
     * after the last, so {a=1} gives "a$$$1". An empty map writes an empty file, which reads back
     * as an empty map.
     */
    public static void saveFileAsStringDictionary(File file, HashMap<String, String> dictionary) {
        Iterator it = dictionary.keySet().iterator();
        String result = "";
        while (it.hasNext()) {
            String key = (String) it.next();
            String val = dictionary.get(key);
            result = result.concat(key).concat("$$$").concat(val);
            if (it.hasNext()) {
                result = result.concat("|||");
            }
        }
        FileOutputStream fos = null;
        try {
            // false opens in overwrite mode, replacing any earlier contents.
            fos = new FileOutputStream(file, false);
            fos.write(result.getBytes());
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a two-level map as nested plist dictionaries, outer keys holding dictionaries of each
     * object's toDictionary output, and replaces the file with the XML plist.
     */
    public static <T extends SerializableData> void saveFileAtPath(ExtraFileData
                                                                           fileData, HashMap<String, HashMap<String, T>> dictionary, int count) {
        NSDictionary newDictionary = new NSDictionary();
        for (String key : dictionary.keySet()) {
            NSDictionary innerDictionary = new NSDictionary();
            for (String key2 : dictionary.get(key).keySet()) {
                innerDictionary.put(key2, dictionary.get(key).get(key2).toDictionary());
            }
            newDictionary.put(key, innerDictionary);
        }
        try {
            PropertyListParser.saveAsXML(newDictionary, fileData.getFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flat variant for values of mixed types, replacing the file with an XML plist.
     */
    public static void saveFileAtPath(ExtraFileData fileData, HashMap<String, ?> dictionary) {
        NSDictionary newDictionary = new NSDictionary();
        for (String key : dictionary.keySet()) {
            Object value = dictionary.get(key);
            // Values that are not SerializableData are stored as plain plist values.
            newDictionary.put(key, value instanceof SerializableData ? ((SerializableData) value).toDictionary() : value);
        }
        try {
            PropertyListParser.saveAsXML(newDictionary, fileData.getFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the file with the object's toDictionary output as an XML plist;
     * openFileAsSerializableData reads it back.
     */
    public static void saveFileAsSerializableData(File file, SerializableData data) {
        NSDictionary dictionary = data.toDictionary();

        try {
            PropertyListParser.saveAsXML(dictionary, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an XML plist whose root is an array of each object's dictionary in list order;
     * openFileAsSerializableArray reads it back.
     */
    public static void saveFileAsSerializableArray(File file, ArrayList<? extends SerializableData> array) {
        NSDictionary[] newArray = new NSDictionary[array.size()];
        for (int i = 0; i < array.size(); ++i) {
            newArray[i] = array.get(i).toDictionary();
        }
        NSArray nsArray = NSArray.wrap(newArray);
        try {
            PropertyListParser.saveAsXML(nsArray, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveFileAsDictionary(ExtraFileData file, NSDictionary saveDictionary) {
        try {
            PropertyListParser.saveAsXML(saveDictionary, file.getFile());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file from the private files directory by name; false when it did not exist or
     * could not be removed.
     */
    public static boolean deleteFile(String fileName) {
        File f = GlobalFunctions.getFile(fileName);
        return f.delete();
    }

    /**
     * Extracts the zip's entries into temp, creating temp with a single mkdir when absent and
     * making the directories named in each entry path before the entry is handled.
     */
    public static void unzip(File file, File temp) throws IOException {
        if (!temp.exists()) {
            temp.mkdir();
        }

        ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(
                        new FileInputStream(file)));

        ZipEntry ze = null;

        while ((ze = zip.getNextEntry()) != null) {
            // For "a/b/c.txt" the loop creates temp/a and then temp/a/b; the last part is the file
            // itself.
            String[] namedirs = ze.getName().split("/");
            String fullPath = temp.getAbsolutePath();
            for (int i = 0; i < namedirs.length - 1; ++i) {

                fullPath += File.separator + namedirs[i];
                File newFile = new File(fullPath);
                if (!newFile.exists()) {
                    newFile.mkdir();
                }
            }
            String newPath = temp + File.separator + ze.getName();


            // Directory entries are created directly; file entries go through extractFile.
            if (!ze.isDirectory()) {
                extractFile(zip, temp, ze);
            } else {
                File newDir = new File(newPath);
                newDir.mkdir();
            }
            zip.closeEntry();
        }
        zip.close();

    }

    private static final int BUFFER_SIZE = 4096;

    /**
     * Writes the current entry's bytes to the destination plus the entry name. That file's
     * canonical path must start with the destination's canonical path; otherwise IOException is
     * thrown and the whole unzip stops.
     */
    private static void extractFile(ZipInputStream in, File destinationDir, ZipEntry ze) throws IOException {
        final File file = new File(destinationDir, ze.getName());
        String cDirPath = destinationDir.getCanonicalPath();
        String cDestPath = file.getCanonicalPath();
        if (!cDestPath.startsWith(cDirPath)) {
            throw new IOException();
        }
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        byte[] bytesIn = new byte[BUFFER_SIZE];
        int read = 0;
        while ((read = in.read(bytesIn)) != -1) {
            bos.write(bytesIn, 0, read);
        }
        bos.close();
    }

    /**
     * Decodes length bytes at an absolute offset as UTF-8 and restores the buffer's position
     * afterwards. Position calls go through Buffer so they compile to Buffer.position(int) rather
     * than ByteBuffer's own override, which older runtimes lack.
     */
    public static String stringFromBuffer(ByteBuffer buffer, int offset, int length) {
        byte[] b = new byte[length];
        int pos = buffer.position();
        ((Buffer) buffer).position(offset);
        // Relative get from the new position; BufferUnderflowException if fewer than length bytes
        // remain after offset.
        buffer.get(b, 0, length);
        ((Buffer) buffer).position(pos);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Returns the saved default addresses split on commas and whitespace, or the settings' default
     * when none are saved. A leading separator leaves an empty first element, which is kept
     * because the array then has more than one entry.
     */
    public static String[] getDefaultEmail(BaseActivity activity) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("mail", Context.MODE_PRIVATE);
        String[] MAILS = prefs.getString("defaultAddress", "").split("[,\\s]+");
        if (MAILS.length == 0 || (MAILS.length == 1 && MAILS[0].equalsIgnoreCase(""))) {
            MAILS = new String[]{GlobalFunctions.customSettings.DEFAULT_EMAIL()};
        }
        return MAILS;
    }


    /**
     * The byte helpers index the backing array directly, ignoring position and any array offset,
     * so the buffer must be array-backed; multi-byte values are little-endian.
     */
    public static int unsignedByteFromBuffer(ByteBuffer buffer, int offset) {
        return buffer.array()[offset] & 0xFF;
    }

    public static int signedByteFromBuffer(ByteBuffer buffer, int offset) {
        return buffer.array()[offset];
    }

    /**
     * Low byte first: bytes 0x34, 0x12 give 0x1234, which is 4660.
     */
    public static int unsignedShortFromBuffer(ByteBuffer buffer, int offset) {
        return (buffer.array()[offset] & 0xFF) + ((buffer.array()[offset + 1] & 0xFF) * 256);
    }

    /**
     * When the high byte is negative the upper 16 bits are filled with ones to sign-extend: bytes
     * 0x34, 0xFF give 0xFFFFFF34, which is -204.
     */
    public static int signedShortFromBuffer(ByteBuffer buffer, int offset) {
        if (buffer.array()[offset + 1] < 0) {
            return ((buffer.array()[offset + 1] & 0xFF) << 8) + (buffer.array()[offset] & 0xFF) | 0xFFFF0000;
        } else {
            return (buffer.array()[offset] & 0xFF) + ((buffer.array()[offset + 1] & 0xFF) * 256);
        }
    }

    /**
     * Returned as long so values beyond the int range stay positive: bytes 0x78, 0x56, 0x34, 0x12
     * give 0x12345678, and four 0xFF bytes give 4294967295.
     */
    public static long unsignedIntFromBuffer(ByteBuffer buffer, int offset) {
        return (buffer.array()[offset] & 0xFF) + ((buffer.array()[offset + 1] & 0xFFL) * 256) + ((buffer.array()[offset + 2] & 0xFFL) * 256 * 256) + ((buffer.array()[offset + 3] & 0xFFL) * 256 * 256 * 256);
    }

    /**
     * Both branches build the same little-endian value; with a negative top byte the shift by 24
     * carries the sign, so four 0xFF bytes give -1.
     */
    public static int signedIntFromBuffer(ByteBuffer buffer, int offset) {
        if (buffer.array()[offset + 3] < 0) {
            return ((buffer.array()[offset + 3] & 0xFF) << 24) + ((buffer.array()[offset + 2] & 0xFF) << 16) + ((buffer.array()[offset + 1] & 0xFF) << 8) + (buffer.array()[offset] & 0xFF);
        } else {
            return (buffer.array()[offset] & 0xFF) + ((buffer.array()[offset + 1] & 0xFF) * 256) + ((buffer.array()[offset + 2] & 0xFF) * 256 * 256) + ((buffer.array()[offset + 3] & 0xFF) * 256 * 256 * 256);

        }
    }

    /**
     * Byte-array form of signedIntFromBuffer, with the same layout and sign handling.
     */
    public static int signedIntFromBuffer(byte[] buffer, int offset) {
        if (buffer[offset + 3] < 0) {
            return ((buffer[offset + 3] & 0xFF) << 24) + ((buffer[offset + 2] & 0xFF) << 16) + ((buffer[offset + 1] & 0xFF) << 8) + (buffer[offset] & 0xFF);
        } else {
            return (buffer[offset] & 0xFF) + ((buffer[offset + 1] & 0xFF) * 256) + ((buffer[offset + 2] & 0xFF) * 256 * 256) + ((buffer[offset + 3] & 0xFF) * 256 * 256 * 256);

        }
    }

    /**
     * Codes 0 to 7 map to the fault-scan list strings and 8 to the status-bit-in-mail string; any
     * other code gives "".
     */
    public static String getStatusByteString(int byteVal, Context context) {
        String statusText = "";
        switch (byteVal) {
            case 0:
                statusText = context.getResources().getString(R.string.faults_scan_list_element_0);
                break;
            case 1:
                statusText = context.getResources().getString(R.string.faults_scan_list_element_1);
                break;
            case 2:
                statusText = context.getResources().getString(R.string.faults_scan_list_element_2);
                break;
            case 3:
                statusText = context.getResources().getString(R.string.faults_scan_list_element_3);
                break;
            case 4:
                statusText = context.getResources().getString(R.string.faults_scan_list_element_4);
                break;
            case 5:
                statusText = context.getResources().getString(R.string.faults_scan_list_element_5);
                break;
            case 6:
                statusText = context.getResources().getString(R.string.faults_scan_list_element_6);
                break;
            case 7:
                statusText = context.getResources().getString(R.string.faults_scan_list_element_7);
                break;
            case 8:
                statusText = context.getResources().getString(R.string.status_bit_in_mail);
                break;
        }
        return statusText;
    }

    /**
     * Writes the config to appConfigs.plist unless demo mode is on; in demo mode this method
     * writes nothing.
     */
    public static void saveConfigFile() {
        if (!BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            GlobalFunctions.saveFileAsSerializableData(GlobalFunctions.getFile("appConfigs.plist"), GlobalFunctions.getAppConfig());
        }
    }

    /**
     * Each colour helper calls useLightDisplayMode, which reads the theme preference on every
     * call, and returns the light or dark value from customSettings; a view keeps the colour it
     * got when created.
     */
    public static int colorForBackground() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.BGCOLOR_WHITE();
        } else {
            return GlobalFunctions.customSettings.BGCOLOR_BLACK();
        }
    }

    public static int colorForGreyBackground() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.BGCOLOR_GREY_LIGHT();
        } else {
            return GlobalFunctions.customSettings.BGCOLOR_GREY_DARK();
        }
    }

    public static int colorForGreyerBackground() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.BGCOLOR_GREY_LIGHTER();
        } else {
            return GlobalFunctions.customSettings.BGCOLOR_GREY_DARKER();
        }
    }

    public static int colorForGreyestBackground() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.BGCOLOR_GREY_LIGHTEST();
        } else {
            return GlobalFunctions.customSettings.BGCOLOR_GREY_DARKEST();
        }
    }

    public static int colorForText() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.TEXTCOLOR_LIGHT();
        } else {
            return GlobalFunctions.customSettings.TEXTCOLOR();
        }
    }

    public static int colorForTextOpposite() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.TEXTCOLOR();
        } else {
            return GlobalFunctions.customSettings.TEXTCOLOR_LIGHT();
        }
    }

    public static int colorForHUD() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.BACKGROUND_COLOR_LIGHT();
        } else {
            return GlobalFunctions.customSettings.BACKGROUND_COLOR();
        }
    }

    /**
     * Fixed black with 0xAA alpha in both modes.
     */
    public static int colorForOverlay() {
        return 0xAA000000;
    }

    /**
     * White in light mode; in dark mode the darkest grey background.
     */
    public static int colorForCustomDialog() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return 0xffffffff;
        } else {
            return GlobalFunctions.customSettings.BGCOLOR_GREY_DARKEST();
        }
    }

    public static int colorForRed() {
        return GlobalFunctions.customSettings.REDCOLOR();
    }

    public static int colorForGreen() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.GREENCOLOR_LIGHT();
        } else {
            return GlobalFunctions.customSettings.GREENCOLOR();
        }
    }

    public static int colorForValidField() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.GREENCOLOR_LIGHT();
        } else {
            return GlobalFunctions.customSettings.DARKGREENCOLOR();
        }
    }

    public static int colorForYellow() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.YELLOWCOLOR_LIGHT();
        } else {
            return GlobalFunctions.customSettings.YELLOWCOLOR();
        }
    }

    /**
     * Semi-transparent light or dark grey, with the same 0x77 alpha in both modes.
     */
    public static int colorForTitleTab() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return 0x77efefef;
        } else {
            return 0x77222222;
        }
    }

    /**
     * Hex codes are six digits with no leading # and no alpha.
     */
    public static String colorCodeForText() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return "000000";
        } else {
            return "FFFFFF";
        }
    }

    public static String colorCodeForGreen() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return GlobalFunctions.customSettings.GREENCOLOR_LIGHT_CODE();
        } else {
            return GlobalFunctions.customSettings.GREENCOLOR_CODE();
        }
    }

    public static String colorCodeForYellow() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return "f4c300";
        } else {
            return "ffe900";
        }
    }

    public static String colorCodeForRed() {
        if (GlobalFunctions.useLightDisplayMode()) {
            return "ff0000";
        } else {
            return "ff0000";
        }
    }

    /**
     * The Context-taking variants ignore the context and defer to the themed code methods.
     */
    public static String colorCodeForText(Context c) {
        return GlobalFunctions.colorCodeForText();
    }

    public static String colorCodeForPositive(Context c) {
        return GlobalFunctions.colorCodeForGreen();
    }

    public static String colorCodeForNegative(Context c) {
        return GlobalFunctions.colorCodeForRed();
    }

    public static String colorCodeForWarning(Context c) {
        return GlobalFunctions.colorCodeForYellow();
    }

    /**
     * The selected text colour, as used for wanted values.
     */
    public static String colorCodeForSelected(Context c) {
        // Masking with 0xFFFFFF drops the alpha, so 0xFF33AA00 formats as "33AA00".
        return String.format("%06X", GlobalFunctions.customSettings.TEXT_SELECTED() & 0xFFFFFF);
    }

    /**
     * A fixed app name in customSettings forces light mode; otherwise the "light_display" theme
     * preference decides, and dark is used when it is unset or before initWithContext.
     * customSettings is read first, so it must already be set.
     */
    public static boolean useLightDisplayMode() {
        if (customSettings.APP().equals("Startech")) {
            return true;
        }
        if (GlobalFunctions.appContext == null) {
            return false;
        }
        SharedPreferences prefs = GlobalFunctions.appContext.getApplicationContext().getSharedPreferences("theme_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("light_display", false);
    }

    public static boolean userWantsVINHidden() {
        SharedPreferences prefs = GlobalFunctions.appContext.getApplicationContext().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("vin_hidden", false);
    }

    public static boolean userWantsVINObfuscated() {
        SharedPreferences prefs = GlobalFunctions.appContext.getApplicationContext().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("vin_obfuscated", false);
    }

    public static boolean userWantsSound() {
        SharedPreferences prefs = GlobalFunctions.appContext.getApplicationContext().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("sound_on", true);
    }

    public static boolean userWantsVibration() {
        SharedPreferences prefs = GlobalFunctions.appContext.getApplicationContext().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("vibration_on", true);
    }

    public static boolean userWantsLogAutomatically() {
        SharedPreferences prefs = GlobalFunctions.appContext.getApplicationContext().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("log_automatically", true);
    }

    public static boolean userWantsStartInDashboard() {
        SharedPreferences prefs = GlobalFunctions.appContext.getApplicationContext().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("start_in_dashboard", false);
    }

    public static boolean supportsLostConnection() {
        return GlobalFunctions.customSettings.HAS_LOST_CONNECTION();
    }

    /**
     * Shows an error dialog with a single continue button that dismisses it; tapping outside or
     * pressing Back closes it too.
     */
    public static void warningInternetFailure(Context context) {
        final CustomDialog cd = new CustomDialog(context, context.getString(R.string.error_string), context.getString(R.string.warning_no_internet), null, DialogButtons.CONTINUE);
        cd.setCancelableOnTouchOutside(true);
        cd.setCancelableOnBack(true);
        cd.setContinueOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cd.dismiss();
            }
        });
        cd.create();
    }

    /**
     * Light mode prefers the light logo when one is set; otherwise the regular logo, and with
     * neither an empty text drawable of size 10 and colour 0.
     */
    public static Drawable customTunerLogo() {
        if (GlobalFunctions.useLightDisplayMode()) {
            if (GlobalFunctions.tunerLogoLight != null) {
                return GlobalFunctions.tunerLogoLight;
            }
        }
        if (GlobalFunctions.tunerLogo != null) {
            return GlobalFunctions.tunerLogo;
        }
        return createImageForTitle("", 10, 0);
    }

    /**
     * Uses the registered top activity as its context, so setTopActivity must have been called.
     */
    public static Button buttonWithTitle(String text) {
        Button toReturn = new Button(getTopActivity());
        toReturn.setTextSize(17);
        toReturn.setText(text);
        toReturn.setBackgroundColor(Color.TRANSPARENT);
        toReturn.setTextColor(customSettings.TEXT_BUTTON_COLOR());
        return toReturn;
    }

    /**
     * Appends one timestamped line to bluetooth.txt, opening and closing the file on each call, so
     * "ok" is written as the date prefix, "ok" and a line break. Bytes are added to size only when
     * the write succeeds; errors are printed.
     */
    public static void logBluetooth(String text) {
        text = dateFormat.format(new Date()).concat(text).concat("\n");
        OutputStream os = null;
        try {
            os = new FileOutputStream(new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "bluetooth.txt"), true);
            os.write(text.getBytes());
            os.close();
            size += text.getBytes().length;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logDemo(String text, int command) {
        text = text.concat("\n");
        String xml = String.format("\t\t\t<answer offset=\"%d\" type=\"31\" subtype=\"0\" message=\"%d\"/>", GapProtocolModel.getDemoTimeOffset() - 1000, command);
        xml += ("\n\n");
    }

    /**
     * Copies printable ASCII from 0x20 to 0x7E up to the first NUL and drops everything else: 'A',
     * tab, 'B', NUL, 'C' gives "AB".
     */
    public static String sanitizedString(char[] text) {
        char[] toReturn = new char[text.length];
        int size = 0;
        char curChar;
        int length = text.length;
        for (int i = 0; i < length; i++) {
            curChar = text[i];
            if (curChar == 0x0) {
                break;
            }
            if (curChar >= 0x20 && curChar <= 0x7E) {
                toReturn[size] = curChar;
                size++;
            }
        }
        return new String(toReturn, 0, size);
    }

    /**
     * Reads a whole asset as text in the platform default charset, or "" when it cannot be opened
     * or read.
     */
    public static String getXml(String customConfig) {

        AssetManager assetManager = appContext.getAssets();

        try {
            InputStream inputStream = assetManager.open(customConfig);

            // The buffer is sized from available() and filled in a loop until it is full or read
            // returns nothing.
            int size = inputStream.available();

            byte[] buffer = new byte[size];

            int offset = 0;
            int count;
            while (offset < size && (count = inputStream.read(buffer, offset, size - offset)) > 0)
                offset += count;

            inputStream.close();

            return new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same read as getXml but returns the raw bytes, or an empty array on failure.
     */
    public static byte[] getByte(String customConfig) {

        AssetManager assetManager = appContext.getAssets();

        try {
            InputStream inputStream = assetManager.open(customConfig);

            int size = inputStream.available();

            byte[] buffer = new byte[size];

            int offset = 0;
            int count;
            while (offset < size && (count = inputStream.read(buffer, offset, size - offset)) > 0)
                offset += count;

            inputStream.close();

            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new byte[0];
    }

    /**
     * Parses a decimal int, returning IIDToolConsts.NA for null or malformed input.
     */
    public static int tryParseInt(String value) {
        int i = IIDToolConsts.NA;
        try {
            i = Integer.parseInt(value);
        } catch (Exception e) {

        }
        return i;
    }

    /**
     * Rounds to digit decimal places: 3.14159 with 2 gives 3.14, and a negative digit rounds left
     * of the point, so 1234 with -2 gives 1200.
     */
    public static double roundWithDigit(double value, int digit) {
        double scale = Math.pow(10, digit);
        return Math.round(value * scale) / scale;
    }


    /**
     * Double counterpart of tryParseInt, returning NA on failure.
     */
    public static double tryParsedouble(String value) {
        double i = IIDToolConsts.NA;
        try {
            i = Double.parseDouble(value);
        } catch (Exception e) {

        }
        return i;
    }

    public static String currentLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * True only when every bit of option is set: with settingsOptions 48, sound plus vibration, 16
     * passes but 17 fails because 48 & 17 is 16.
     */
    public static boolean hasOption(int option) {
        return (GlobalFunctions.settingsOptions & option) == option;
    }

    /**
     * Full-size overlay of 0xDD-alpha black with a 25 dp spinner centred in it.
     */
    public static FrameLayout createLoadingView(Context c) {
        FrameLayout loadingView = new FrameLayout(c);
        loadingView.removeAllViews();
        loadingView.setBackgroundColor(0xDD000000);
        loadingView.setVisibility(View.VISIBLE);
        // Clickable and focusable so touches and focus stop at the overlay instead of reaching the
        // views under it.
        loadingView.setClickable(true);
        loadingView.setFocusable(true);

        final ImageView downloadingIcon = new ImageView(c);
        downloadingIcon.setImageDrawable(c.getResources().getDrawable(R.drawable.loading));
        downloadingIcon.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(c, 25), GlobalFunctions.getDIP(c, 25), Gravity.CENTER));
        downloadingIcon.setVisibility(View.VISIBLE);
        loadingView.addView(downloadingIcon);
        // One full turn about the icon's centre every 1.5 s at constant speed.
        final RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1500);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting the animation when it ends keeps the spin looping without a repeat
                // count.
                downloadingIcon.startAnimation(rotation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        downloadingIcon.startAnimation(rotation);
        return loadingView;
    }

    /**
     * Rectangle filled with color, with a corner radius of radius dp and a transparent stroke size
     * dp wide.
     */
    public static GradientDrawable createBorderRadius(Context c, int color, int size, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(color);
        background.setStroke(GlobalFunctions.getDIP(c, size), Color.TRANSPARENT);
        background.setCornerRadius(GlobalFunctions.getDIP(c, radius));
        return background;
    }

    /**
     * List view with its dividers removed.
     */
    public static ListView createListView(Context c) {
        ListView listView = new ListView(c);
        listView.setDivider(null);
        return listView;
    }

    /**
     * Greyest background, no dividers, and a selector that shows the grey background while a row
     * is pressed.
     */
    public static ExpandableListView createExpandableListView(Context c) {
        ExpandableListView expandableListView = new ExpandableListView(c);

        StateListDrawable currentSelector = new StateListDrawable();
        currentSelector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(GlobalFunctions.colorForGreyBackground()));

        expandableListView.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        expandableListView.setSelector(currentSelector);
        expandableListView.setDivider(null);

        return expandableListView;
    }

    /**
     * Prefixes the data with type as one byte, cut to its low 8 bits: data {a, b} with type 2 is
     * saved as {2, a, b}.
     */
    public static void saveLicenseFile(byte[] data, ExtraFileData file, int type) {
        byte[] copy = new byte[data.length + 1];
        copy[0] = (byte) type;
        System.arraycopy(data, 0, copy, 1, data.length);
        GlobalFunctions.saveFileAsBytes(file.getFile(), copy);
    }

    /**
     * Copies a raw resource into a new file in the default temp directory and returns it, or null
     * if that file could not be created. The suffix has no dot, so the name ends in "txt".
     */
    public static File getFileFromResource(int resourceId) {
        File temp = null;
        InputStream inputStream = null;
        try {
            inputStream = GlobalFunctions.appContext.getResources().openRawResource(resourceId);

            // Create temp file.
            temp = File.createTempFile("temp", "txt");

            //Create a new FileOutputStream that will be able to write to the file
            try (FileOutputStream out = new FileOutputStream(temp)) {

                //Finally write the data to the file
                byte buf[] = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return temp;
    }

    /**
     * True when every key is present with its type code, paired by position: "i" integer, "s"
     * string, "b" boolean, "a" array. An unknown code fails.
     */
    public static boolean checkJSONDictionary(JSONObject object, String[] keys, String[] types) {
        for (int i = 0; i < keys.length; ++i) {
            // opt gives null for a missing key, which fails every type check; types must be at
            // least as long as keys.
            Object value = object.opt(keys[i]);
            boolean valid;
            switch (types[i]) {
                case "i":
                    // JSON whole numbers can arrive as Integer or Long, so both count as "i"; a
                    // number with a fraction does not.
                    valid = value instanceof Integer || value instanceof Long;
                    break;
                case "s":
                    valid = value instanceof String;
                    break;
                case "b":
                    valid = value instanceof Boolean;
                    break;
                case "a":
                    valid = value instanceof JSONArray;
                    break;
                default:
                    valid = false;
                    break;
            }
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the stream to its end as text in the platform default charset and closes it through
     * the reader.
     */
    public static String getStringFromInputStream(InputStream is) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                // readLine strips line breaks, so lines are joined with nothing between them: "a",
                // a line break and "b" become "ab".
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();

    }
}
