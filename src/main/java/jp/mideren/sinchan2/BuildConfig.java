package jp.mideren.sinchan2;

/**
 * 自動生成クラス.
 */
public final class BuildConfig {
    /** デバッグ適用有無. */
    public final static boolean DEBUG = false;
}
