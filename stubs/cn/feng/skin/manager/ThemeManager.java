/*
 * Stand-in for the skin loader's skin manager (Android-Skin-Loader's SkinManager), which no registry
 * serves.
 *
 * Colours come from the app's resources, or from a loaded skin file (an APK holding resources of the
 * same names, e.g. the black.skin asset) where that file can be read. The path of the loaded skin is
 * remembered, so loadTheme() at the next start brings it back; restoreDefaultSkin() forgets it.
 */
package cn.feng.skin.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.reflect.Method;

public class ThemeManager {

    private static final String PREFS_NAME = "skin_manager";
    private static final String KEY_SKIN_PATH = "skin_path";

    private static ThemeManager instance;

    private Context context;
    private Resources skinResources;
    private String skinPackageName;

    /** Told how loading a skin file ended. */
    public interface SkinLoadListener {
        void onSuccess();

        void onFailed();
    }

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Loads the skin chosen last time, if any. */
    public void loadTheme() {
        if (context == null) {
            return;
        }
        String skinPath = getPreferences().getString(KEY_SKIN_PATH, null);
        if (skinPath != null) {
            loadSkin(skinPath, null);
        }
    }

    public void applyTheme() {
        loadTheme();
    }

    public void loadSkin(String skinPath, SkinLoadListener listener) {
        boolean loaded = false;
        try {
            if (context != null && skinPath != null && new File(skinPath).isFile()) {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageArchiveInfo(skinPath, PackageManager.GET_ACTIVITIES);
                AssetManager assetManager = AssetManager.class.newInstance();
                Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
                addAssetPath.invoke(assetManager, skinPath);
                if (packageInfo != null) {
                    Resources appResources = context.getResources();
                    skinResources = new Resources(assetManager, appResources.getDisplayMetrics(),
                            appResources.getConfiguration());
                    skinPackageName = packageInfo.packageName;
                    getPreferences().edit().putString(KEY_SKIN_PATH, skinPath).apply();
                    loaded = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            if (loaded) {
                listener.onSuccess();
            } else {
                listener.onFailed();
            }
        }
    }

    public void restoreDefaultSkin() {
        skinResources = null;
        skinPackageName = null;
        if (context != null) {
            getPreferences().edit().remove(KEY_SKIN_PATH).apply();
        }
    }

    public int getColor(int colorRes) {
        int skinId = findSkinColor(colorRes);
        if (skinId != 0) {
            try {
                return skinResources.getColor(skinId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return ContextCompat.getColor(context, colorRes);
    }

    public ColorStateList getColorStateList(int colorRes) {
        int skinId = findSkinColor(colorRes);
        if (skinId != 0) {
            try {
                return skinResources.getColorStateList(skinId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return ContextCompat.getColorStateList(context, colorRes);
    }

    /** The id of the colour of the same name in the loaded skin, or 0. */
    private int findSkinColor(int colorRes) {
        if (skinResources == null) {
            return 0;
        }
        try {
            String name = context.getResources().getResourceEntryName(colorRes);
            return skinResources.getIdentifier(name, "color", skinPackageName);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
