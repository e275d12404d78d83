package account.format;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sellalia.common.service.AppStatusService;

import java.util.List;

/**
 * What is in front when a screen stops: this app, the home screen, or the lock screen.
 */
public class ForegroundAppUtils {

    /**
     * The context is not read; the answer comes from AppStatusService alone.
     */
    public static boolean isAppForeground(Context context) {
        return AppStatusService.isAppForeground();
    }

    /**
     * True when the top task belongs to a launcher (an app that handles the home intent).
     */
    public static boolean isHomeForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is asked for, so only the app in front is checked.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        // With no task or no top activity, the answer is false.
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return false;
        }
        String topPackage = tasks.get(0).topActivity.getPackageName();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // More than one launcher may be installed, so a match with any of them counts as the home
        // screen.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (info.activityInfo != null && topPackage.equals(info.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }
}
