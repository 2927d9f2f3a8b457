/*
 * Holds the lock settings and helpers shared by the lock screens. The lock mode and enable flags
 * live in the private "LockPattern" preferences, while the stored pattern and the per-app unlock
 * flags and intervals go through ProtectedAppProvider. A pattern becomes one byte per cell,
 * row*3+column, and is passed to EncryptMD5 before being compared or saved. Two static fields are
 * shared across the app: isLockOpenApp, which a screen raises before launching a protected app,
 * and timerMap, which keeps the newest relock timer per package so unlockIntime and the restore
 * action can cancel it.
 */
package com.dorvivia.g.applock2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dorvivia.cr.utils.LockUtils;
import com.dorvivia.g.encrypt.EncryptMD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LockPatternUtils {


    public static final int MIN_PATTERN_REGISTER_FAIL = 3;
    public static final String LOCKOUT_ATTEMPT_DEADLINE = "lockout_attempt_deadline";

    /**
     * 打开受保护的应用程序时置为true，阻止图案锁。
     */
    public static boolean isLockOpenApp = false;
    /**
     * 最小的图案长度
     */
    public static final int MIN_LOCK_PATTERN_SIZE = 4;
    /**
     * 手势图案锁模式
     */
    public static final int GESTURE_PATTERN = 1;
    /**
     * 密码锁模式
     */
    public static final int PASSWORD_PATTERN = 2;
    /**
     * 超过该失败次数后锁定尝试
     */
    public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;
    public static final int FAILED_ATTEMPTS_BEFORE_RESET = 20;
    public static final String SP_LOCK_PATTERN = "lock_pattern";
    public static final String SP_LOCK_GESTURE_PASSWORD = "lock_generic_lock";
    public static final String SP_LOCK_PASSWORD = "lock_password";
    public static final String LOCK_PATTERN_ENABLED = "pattern_enable";
    public static final String LOCK_PASSWORD_ENABLED = "password_enable";
    /**
     * 失败后锁定尝试的时长：30秒
     */
    public static final long FAILED_ATTEMPT_TIMEOUT_MS = 30000L;

    /**
     * 锁定期间倒计时的间隔
     */
    public static final long FAILED_ATTEMPT_COUNTDOWN_INTERVAL_MS = 1000L;

    /**
     * 每个包名对应的解锁定时器
     */
    public static Map<String, Timer> timerMap = new HashMap<String, Timer>();
    /**
     * Editor and reader point at the same "LockPattern" preferences file, so values committed
     * through editor are seen by later reads.
     */
    private final Context mContext;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences = null;

    public LockPatternUtils(Context context) {
        mContext = context;
        editor = mContext.getSharedPreferences("LockPattern", Context.MODE_PRIVATE).edit();
        sharedPreferences = mContext.getSharedPreferences("LockPattern", Context.MODE_PRIVATE);
    }

    /**
     * A missing key and an empty string both count as no saved password.
     */
    public boolean savedPasswordExists() {
        return !sharedPreferences.getString(SP_LOCK_PASSWORD, "").equals("");
    }

    /**
     * Encodes the drawn cells the same way saveLockPattern does and compares the result with the
     * provider's stored value. An empty stored value returns false before any comparison.
     */
    public boolean checkPattern(List<LockPatternView.Cell> pattern) {
        String choosenPattern = patternToString(pattern);

        ProtectedAppProvider pap = new ProtectedAppProvider(mContext);
        String lockPassword = pap.getPattern();
        if (lockPassword.equals("")) {
            return false;
        }

        if (lockPassword.equals(choosenPattern)) {
            return true;
        }
        return false;
    }

    /**
     * 保存新图案并切换到手势锁模式。
     */
    public void saveLockPattern(List<LockPatternView.Cell> pattern) {
        // Switches the mode to gesture, then stores the encoded pattern through the provider.
        setLockPattern(GESTURE_PATTERN);
        String choosenPattern = patternToString(pattern);

        ProtectedAppProvider pap = new ProtectedAppProvider(mContext);
        pap.updatePattern(choosenPattern);
    }

    /**
     * 是否已保存手势密码
     */
    public boolean savedPatternExists() {
        // A missing key and an empty string both count as not saved.
        return !sharedPreferences.getString(SP_LOCK_GESTURE_PASSWORD, "").equals("");
    }

    /**
     * 设置锁模式
     */
    public void setLockPattern(int lockPattern) {
        // commit writes synchronously, so the mode is stored before this returns.
        editor.putInt(SP_LOCK_PATTERN, lockPattern);
        editor.commit();
    }

    /**
     * 得到锁模式，默认为密码
     */
    public int getLockPattern() {
        // When no mode has been stored, password mode is returned.
        return sharedPreferences.getInt(SP_LOCK_PATTERN, PASSWORD_PATTERN);
    }

    /**
     * Picks the lock screen for the current mode: gesture opens ConfirmLockPattern, calculator
     * opens CalculatorActivity, and password or any unknown value opens Password. The locked
     * package travels under the extra key "lockedPakageName", spelled this way, so receiving
     * screens must read that exact key.
     */
    public void loadLockPatternActivity(String packageName) {
        int lockPattern = getLockPattern();
        Intent intent;
        switch (lockPattern) {
            case GESTURE_PATTERN:
                intent = new Intent(mContext, ConfirmLockPattern.class);
                break;
            case PASSWORD_PATTERN:
                intent = new Intent(mContext, Password.class);
                break;
            case LockUtils.CALCULATOR_PATTERN:
                intent = new Intent(mContext, CalculatorActivity.class);
                break;
            default:
                intent = new Intent(mContext, Password.class);
                break;
        }
        if (packageName != null) {
            intent.putExtra("lockedPakageName", packageName);
        }
        mContext.startActivity(intent);
    }

    /**
     * Makes the same mode-to-screen choice as loadLockPatternActivity but returns the intent, so
     * the caller can start it or add flags first.
     */
    public Intent loadLockPatternIntent(String packageName) {
        int lockPattern = getLockPattern();
        Intent intent;
        switch (lockPattern) {
            case GESTURE_PATTERN:
                intent = new Intent(mContext, ConfirmLockPattern.class);
                break;
            case PASSWORD_PATTERN:
                intent = new Intent(mContext, Password.class);
                break;
            case LockUtils.CALCULATOR_PATTERN:
                intent = new Intent(mContext, CalculatorActivity.class);
                break;
            default:
                intent = new Intent(mContext, Password.class);
                break;
        }
        if (packageName != null) {
            intent.putExtra("lockedPakageName", packageName);
        }
        return intent;
    }

    /**
     * Marks the package unlocked with flag 1, then schedules a timer that sets the flag back to 0
     * after the stored interval.
     */
    public void unlockIntime(Context context, final String pakageName, final int timeCheckedId) {
        final ProtectedAppProvider pap = new ProtectedAppProvider(context);
        Timer timer = new Timer();
        //程序在打开状态下，在启动程序中检测已打开程序，操作它的unlocked字段
        pap.updateFlag(pakageName, 1);
        int intervalTime = pap.getInterval(pakageName);
        // The chosen button rewrites the interval only when it differs: five is 5*60*1000 = 300000
        // ms, ten is 30*60*1000 = 1800000 ms, fifteen is 60*60*1000 = 3600000 ms. Any other id
        // leaves the stored interval as it is.
        switch (timeCheckedId) {
            case R.id.five:
                if (5 * 60 * 1000 != intervalTime) {
                    pap.updateInterval(pakageName, 5 * 60 * 1000);
                }
                break;
            case R.id.ten:
                if (30 * 60 * 1000 != intervalTime) {
                    pap.updateInterval(pakageName, 30 * 60 * 1000);
                }
                break;
            case R.id.fifteen:
                if (60 * 60 * 1000 != intervalTime) {
                    pap.updateInterval(pakageName, 60 * 60 * 1000);
                }
                break;
        }

        TimerTask task = new TimerTask() {
            public void run() {
                pap.updateFlag(pakageName, 0);
            }
        };

        // The interval is read again after the update, so the new value becomes the delay. For
        // example, choosing five with 600000 stored schedules the relock after 300000 ms.
        timer.schedule(task, pap.getInterval(pakageName));
        // Only the newest timer is kept per package, and the one it replaces is cancelled so an
        // older timer cannot relock early.
        Timer replaced = timerMap.put(pakageName, timer);
        if (replaced != null) {
            replaced.cancel();
        }
    }

    // 将字符串转换为图案
    public static List<LockPatternView.Cell> stringToPattern(String string) {
        // Inverse of the cell numbering: byte 5 gives row 5/3 = 1 and column 5%3 = 2. Each byte of
        // the string's default-charset encoding becomes one cell.
        List<LockPatternView.Cell> result = new ArrayList<LockPatternView.Cell>();

        final byte[] bytes = string.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            result.add(LockPatternView.Cell.of(b / 3, b % 3));
        }
        return result;
    }

    public static String patternToString(List<LockPatternView.Cell> pattern) {
        // A null pattern yields "", which never equals a non-empty stored pattern in checkPattern.
        if (pattern == null) {
            return "";
        }
        final int patternSize = pattern.size();

        byte[] res = new byte[patternSize];
        for (int i = 0; i < patternSize; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // Numbers the 3 by 3 grid row by row: row 1, column 2 gives 1*3+2 = 5, so values run
            // from 0 to 8.
            res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        return EncryptMD5.setPatternMD5(res);

    }

    //判断密码是否开启
    public boolean isLockPasswordEnabled() {
        return sharedPreferences.getBoolean(LOCK_PASSWORD_ENABLED, false);
    }

    //判断手势是否开启
    public boolean isLockPatternEnabled() {
        return sharedPreferences.getBoolean(LOCK_PATTERN_ENABLED, false);
    }

    //采用手势还是密码形式
    public void setLockPatternEnabled(boolean enabled) {
        // Commits at once, as setLockPattern does.
        editor.putBoolean(LOCK_PATTERN_ENABLED, enabled);
        editor.commit();
    }

    /**
     * Stores the suspension expiration timestamp so that it is easy to retrieve
     *
     * @return returns timestamp for suspension reset
     */
    public long setLockoutAttemptDeadline() {
        // The deadline is 30000 ms past the current elapsedRealtime; for example, now = 50000
        // gives 80000.
        final long deadline = SystemClock.elapsedRealtime() + FAILED_ATTEMPT_TIMEOUT_MS;

        editor.putLong(LOCKOUT_ATTEMPT_DEADLINE, deadline);
        editor.commit();
        return deadline;
    }

    /**
     * 返回尚未过期的锁定截止时间；未设置或已过期时返回0
     */
    public long getLockoutAttemptDeadline() {
        final long deadline = sharedPreferences.getLong(LOCKOUT_ATTEMPT_DEADLINE, 0L);
        final long now = SystemClock.elapsedRealtime();
        // Returns 0 when the deadline has passed or lies more than 30000 ms ahead. The second case
        // catches values saved before a reboot, since elapsedRealtime restarts at boot. For a
        // stored 80000: now 60000 returns 80000, now 90000 returns 0, and now 10000 returns 0
        // because 80000 > 40000.
        if (deadline < now || deadline > (now + FAILED_ATTEMPT_TIMEOUT_MS)) {
            // timeout expired
            return 0L;
        }
        return deadline;
    }

    /**
     * 将密码重置为默认值并切换到密码锁模式
     */
    public void resetPassword() {
        // Writes a fixed default, passed through EncryptMD5.setMD5, under "password" in the
        // default shared preferences rather than the "LockPattern" file, then switches the mode to
        // password.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putString("password", EncryptMD5.setMD5("1234")).commit();
        setLockPattern(PASSWORD_PATTERN);
    }
}
