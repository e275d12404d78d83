/*
 * Stand-in for the skin loader's activity base (cn.feng.skin.manager.base.SkinBaseFragmentActivity of
 * Android-Skin-Loader), which no registry serves. It is a plain FragmentActivity: the project's screens
 * read skin colours through ThemeManager themselves.
 */
package cn.feng.skin.manager.base;

import androidx.fragment.app.FragmentActivity;

public class SkinBaseFragmentActivity extends FragmentActivity {
}
