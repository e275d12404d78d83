/*
 * Stand-in for the skin loader's fragment base (the
 * fragment base of Android-Skin-Loader), which no registry serves. It is a plain androidx Fragment: the
 * project's fragments read skin colours through ThemeManager themselves.
 */
package cn.feng.skin.manager.base;

import androidx.fragment.app.Fragment;

public class SkinBaseFragment extends Fragment {
}
