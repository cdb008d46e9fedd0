/*
 * Decides when to show a rate prompt and shows it. onLaunch must run first on each start: it
 * counts the launch and loads the install date, launch count, opt-out flag and ask-later time from
 * the "BuyNoAds" preferences into static fields, which shouldShowRateDialog then reads.
 * maybeShowRateDialog and showDialog build an AlertDialog whose buttons write back to those
 * preferences. Rate and no-thanks set opt-out, while remind-later and cancel remove the counters
 * and store the ask-later time. Only one dialog is held at a time, through a weak reference.
 */
package io.mi.ra.kee.ui.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.appcompat.app.AlertDialog;
import android.view.KeyEvent;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.MartActivity;
import io.mi.ra.kee.ui.app.MyApplication;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RateThisApp {
    private static final String TAG = "b";
    /**
     * These statics hold in-memory copies of the stored values; until onLaunch runs,
     * shouldShowRateDialog sees a launch count of 0 and both dates at class-load time.
     */
    private static Date installDate = new Date();
    private static int launchCount = 0;
    private static boolean optOut = false;
    private static Date askLaterDate = new Date();
    private static RateConfig config = new RateConfig();
    private static RateCallbacks callback = null;
    /**
     * Weak reference to the dialog on screen; showRateDialog builds a new dialog only when this is
     * null or its referent is gone.
     */
    private static WeakReference<AlertDialog> dialogRef = null;

    public static void onLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BuyNoAds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A stored 0 means there is no install date yet, either on the first run or after
        // clearPrefs removed it, so one is recorded here.
        if (prefs.getLong("buy_rta_install_date", 0) == 0L) {
            recordInstallDate(context, editor);
        }
        // Example: a stored 4 becomes 5 here and is written back.
        int launch_count = prefs.getInt("buy_rta_launch_times", 0) + 1;
        editor.putInt("buy_rta_launch_times", launch_count);
        log("Launch times; " + launch_count);
        editor.apply();
        // apply updates the in-memory preferences at once, so these reads already see the install
        // date and launch count just put into the editor.
        installDate = new Date(prefs.getLong("buy_rta_install_date", 0));
        launchCount = prefs.getInt("buy_rta_launch_times", 0);
        optOut = prefs.getBoolean("buy_rta_opt_out", false);
        // When no ask-later time was stored, this is the epoch, which makes the ask-later
        // condition in shouldShowRateDialog hold.
        askLaterDate = new Date(prefs.getLong("buy_rta_ask_later_date", 0));
        logStatus(context);
    }

    private static void recordInstallDate(Context context, SharedPreferences.Editor editor) {
        Date now = new Date();
        // firstInstallTime exists from API level 9. Below that, or if the package lookup fails,
        // the current time is used as the install date.
        if (Build.VERSION.SDK_INT >= 9) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                Date installed = new Date(packageInfo.firstInstallTime);
                now = installed;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // This only puts the value into the caller's editor; the caller's apply persists it.
        editor.putLong("buy_rta_install_date", now.getTime());
        log("First install: " + now.toString());
    }

    private static void showRateDialog(final Context context, final AlertDialog.Builder builder) {
        if (dialogRef == null || dialogRef.get() == null) {
            // A resource id of 0 in the config means the default buy_rta string is used.
            int titleId = config.titleResId != 0 ? config.titleResId : R.string.buy_rta_dialog_title;
            int messageId = config.messageResId != 0 ? config.messageResId : R.string.buy_rta_dialog_message;
            int cancelId = config.cancelResId != 0 ? config.cancelResId : R.string.buy_rta_dialog_cancel;
            int noId = config.noResId != 0 ? config.noResId : R.string.buy_rta_dialog_no;
            int rateId = config.okResId != 0 ? config.okResId : R.string.buy_rta_dialog_ok;
            builder.setTitle(titleId);
            builder.setMessage(messageId);
            // Mode 0 lets back and outside touches cancel. Mode 1 blocks both but maps the back
            // key to cancel, which runs the cancel listener as remind-later. Mode 2 blocks both.
            switch (config.dialogMode) {
                case 0:
                    builder.setCancelable(true);
                    break;
                case 1:
                    builder.setCancelable(false);
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.cancel();
                                return true;
                            }
                            return false;
                        }
                    });
                    break;
                case 2:
                    builder.setCancelable(false);
            }
            builder.setPositiveButton(rateId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Rating opens MartActivity and sets opt-out, so shouldShowRateDialog returns
                    // false from then on.
                    if (null != callback) {
                        callback.onRateClicked();
                    }
                    Intent intent = new Intent(context, MartActivity.class);
                    context.startActivity(intent);
                    setOptOut(context, true);
                }
            });

            builder.setNeutralButton(cancelId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != callback) {
                        callback.onRemindLaterClicked();
                    }
                    // Removing the launch count restarts it on the next onLaunch, which also
                    // re-records the install date. The stored ask-later time then holds back the
                    // day-based check by daysUntilPrompt. The static fields keep their old values
                    // until onLaunch runs again.
                    clearPrefs(context);
                    saveAskLaterDate(context);
                }
            });

            builder.setNegativeButton(noId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != callback) {
                        callback.onNoThanksClicked();
                    }
                    setOptOut(context, true);
                }
            });

            // Cancelling, by back key or outside touch depending on the mode, is handled the same
            // as remind-later.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (null != callback) {
                        callback.onRemindLaterClicked();
                    }
                    clearPrefs(context);
                    saveAskLaterDate(context);
                }
            });

            // Dismissal follows any button or cancel; clearing the reference lets the next
            // showRateDialog call build a fresh dialog.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogRef.clear();
                }
            });

            // show creates and displays the dialog; only a weak reference is kept, so this static
            // field does not hold the dialog alive.
            dialogRef = new WeakReference<AlertDialog>(builder.show());
        }
    }

    @SuppressWarnings({"unused", "WeakerAccess", "EmptyMethod"})
    private static void log(String message) {
    }

    /**
     * Checks in order: opt-out, a no-ads value equal to "1", launch count reaching
     * launchesUntilPrompt, then both elapsed times. With the defaults of 7 days and 10 launches, a
     * 3rd launch 8 days after install with no ask-later time gives true, since both differences
     * exceed 604,800,000 ms. After remind-later one day ago, the same launch gives false.
     */
    public static boolean shouldShowRateDialog() {
        if (optOut) {
            return false;
        } else {
            if (MyApplication.getInstance().getHelper().getNoAds().equals("1"))
                return false;

            if (launchCount >= config.launchesUntilPrompt) {
                return true;
            } else {
                long threshold = TimeUnit.DAYS.toMillis(config.daysUntilPrompt);
                return (new Date().getTime() - installDate.getTime() >= threshold) &&
                        (new Date().getTime() - askLaterDate.getTime() >= threshold);
            }
        }
    }

    /**
     * Updating the static field as well makes the change visible to shouldShowRateDialog without
     * waiting for the next onLaunch.
     */
    private static void setOptOut(Context context, boolean optOut) {
        SharedPreferences prefs = context.getSharedPreferences("BuyNoAds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("buy_rta_opt_out", optOut);
        editor.apply();
        RateThisApp.optOut = optOut;
    }

    /**
     * Returns true whenever the check passes, even if showRateDialog then skips building because a
     * dialog is still live.
     */
    public static boolean maybeShowRateDialog(Context context) {
        if (shouldShowRateDialog()) {
            showDialog(context);
            return true;
        }
        return false;
    }

    /**
     * Shows the dialog without consulting shouldShowRateDialog.
     */
    public static void showDialog(Context context) {
        showRateDialog(context, new AlertDialog.Builder(context));
    }

    private static void clearPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BuyNoAds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("buy_rta_install_date");
        editor.remove("buy_rta_launch_times");
        editor.apply();
    }

    private static void saveAskLaterDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BuyNoAds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("buy_rta_ask_later_date", System.currentTimeMillis());
        editor.apply();
    }

    private static void logStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BuyNoAds", Context.MODE_PRIVATE);
        log("*** RateThisApp Status ***");
        log("Install Date: " + new Date(prefs.getLong("buy_rta_install_date", 0)));
        log("Launch Times: " + prefs.getInt("buy_rta_launch_times", 0));
        log("Opt out: " + prefs.getBoolean("buy_rta_opt_out", false));
    }

    public interface RateCallbacks {
        void onRateClicked();

        void onNoThanksClicked();

        void onRemindLaterClicked();
    }

    /**
     * Prompt settings read by RateThisApp. The no-argument constructor gives 7 days, 10 launches,
     * default strings (ids 0) and dialog mode 0.
     */
    public static class RateConfig {
        private int titleResId;
        private int messageResId;
        private int okResId;
        private int noResId;
        private int cancelResId;
        private int dialogMode;
        private String label;
        private int daysUntilPrompt;
        private int launchesUntilPrompt;

        public RateConfig() {
            this(7, 10);
            label = null;
            titleResId = 0;
            messageResId = 0;
            okResId = 0;
            noResId = 0;
            cancelResId = 0;
            dialogMode = 0;
        }

        @SuppressWarnings("WeakerAccess")
        public RateConfig(int daysUntilPrompt, int launchesUntilPrompt) {
            this.daysUntilPrompt = daysUntilPrompt;
            this.launchesUntilPrompt = launchesUntilPrompt;
        }
    }
}
