package rpm.dekoning.sexywallpaper2015;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
