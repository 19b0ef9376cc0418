// Empty stand-in for an Android 16 class that SDK 35 lacks: Robolectric's ShadowWallpaperManager names it and will not load without it.
package android.app.wallpaper;

/**
 * Has no members, unlike the platform class it imitates.
 */
public class WallpaperDescription {
}
