/*
 * Tests the wallpaper service end to end under Robolectric against a local HTTP server serving
 * images from a temporary folder, and tests BitmapUtils cropping directly. Before each test, setUp
 * writes a 300x100 PNG as theme 3. update stores a theme in the default preferences, runs the
 * service synchronously, checks that the wake lock was released and returns the result code from
 * the last broadcast.
 */
package rpm.dekoning.sexywallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import server.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private Application app;
	private SharedPreferences prefs;
	private WallpaperManager wallpaperManager;

	@Before
	public void setUp() throws Exception {
		// The server answers theme requests with files named N.* in this folder, so the file names
		// written below decide which themes have a wallpaper.
		server = WallpaperServer.start(80, folder.getRoot());
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		wallpaperManager = WallpaperManager.getInstance(app);
		//theme 3: a wide image, red at the sides and blue in its middle third
		BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < 300; x++)
			for(int y = 0; y < 100; y++)
				image.setRGB(x, y, x >= 100 && x < 200 ? 0x0000ff : 0xff0000);
		ImageIO.write(image, "png", new File(folder.getRoot(), "3.png"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private int update(int theme) { //runs the service as Android does and returns the broadcast result
		prefs.edit().putInt(WallpaperService.WALLPAPER_THEME, theme).commit();
		// Calls onHandleIntent directly so the work finishes before the assertions, with no worker
		// thread.
		Robolectric.setupService(WallpaperService.class).onHandleIntent(new Intent());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the newest broadcast is read, because earlier update calls in the same test leave
		// their responses in the list.
		Intent response = sent.get(sent.size() - 1);
		assertEquals("WALLPAPER_RESPONSE", response.getAction());
		// -1 marks a response that carried no result code.
		return response.getIntExtra(WallpaperService.RESULT_CODE, -1);
	}

	private Bitmap wallpaper() {
		return shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	@Test
	public void setsTodaysWallpaperOnceFittedToTheScreen() {
		// A 300x100 image is wider than any portrait screen, so the crop keeps a central strip
		// inside the blue middle third; both corners are therefore blue after scaling.
		assertEquals(200, update(3));
		Bitmap bitmap = wallpaper();
		int width = app.getResources().getDisplayMetrics().widthPixels;
		int height = app.getResources().getDisplayMetrics().heightPixels;
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
		assertEquals(Color.BLUE, bitmap.getPixel(0, 0)); //only the middle is left
		assertEquals(Color.BLUE, bitmap.getPixel(width - 1, height - 1));
		// The server builds this address from the request's Host header, so it also shows which
		// host the service asked.
		assertEquals("http://wallpaper-server.example/wallpaper/3.png", prefs.getString(WallpaperService.WALLPAPER_URL, ""));
		long updateTime = prefs.getLong(WallpaperService.UPDATE_TIME, 0);
		long day = 24 * 60 * 60 * 1000;
		// The next update is scheduled within the coming day, strictly after now.
		assertTrue(updateTime > System.currentTimeMillis() && updateTime <= System.currentTimeMillis() + day);

		// A second run that gets the same address returns 9 and leaves the very same Bitmap object
		// set.
		assertEquals(9, update(3)); //the same address again
		assertSame(bitmap, wallpaper());
	}

	@Test
	public void themeWithoutWallpaperSetsNothing() {
		// No 4.* file exists, so the server returns an empty address; the service then reports 0
		// and stores neither a wallpaper nor a URL.
		assertEquals(0, update(4));
		assertNull(wallpaper());
		assertFalse(prefs.contains(WallpaperService.WALLPAPER_URL));
	}

	@Test
	public void cropsATallBitmapToTheScreensAspect() {
		BitmapUtils utils = new BitmapUtils(app, app);
		Bitmap cropped = utils.cropBitmapWallpaper(Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888));
		int width = app.getResources().getDisplayMetrics().widthPixels;
		int height = app.getResources().getDisplayMetrics().heightPixels;
		assertEquals(100, cropped.getWidth());
		// The test uses the same integer division as the crop; on a 480x800 screen, 100*800/480
		// gives 166 rows from the 1000-pixel height.
		assertEquals(100 * height / width, cropped.getHeight());
	}
}
