package com.branovik.android.splashid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.branovik.android.splashid.screens.AppTestSupport;
import com.branovik.android.splashid.stubdesktop.DesktopSyncPeer;
import com.branovik.android.splashid.stubdropbox.DropboxServer;
import com.branovik.android.splashid.stubkeystore.AndroidKeyStoreProvider;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.dropbox.core.android.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The program's start, run in Robolectric as a phone runs it (not a test; the plain test run leaves it out):
 *   mvn -q test -Dtest=StartApp [-Dstart.activity=<class>] [-Dstart.steps=<file>] [-Dsplashid.server=<url>]
 *       [-Dsplashid.desktop=<folder> [-Dsplashid.desktop.mode=<mode>]]
 * It starts the stand-ins of the cloud service (unless splashid.server names one) and of Dropbox, and the
 * desktop sync peer when splashid.desktop names its folder, all on this machine. It launches the manifest's launcher (or the named activity), runs the main looper, follows the activities
 * that screens start, hands results back, and prints each screen's texts, dialogs and toasts. A steps file
 * acts, one step a line:
 *   tap <id|text>   type <id|"hint"> <text>   back   menu <id>   pick <id> <row>   dialog <button text|item N>
 *   slide <id> <value>   draw <id> <dots 1-9>   swipe <pager id> [back]   hold <id|text>   hold <list id> <row>
 *   push <file> [<folder>] (a file copied onto the phone)   finger (the sensor knows the finger)
 *   answer <file> (what a gallery or camera hands back)   wait <ms>   png <file>   restart (a new process)   (# starts a comment)
 * In typed text, {mail:<address>} stands for the last word of the last mail that the cloud stand-in sent there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private String lastScreen = "";
	private DropboxServer dropbox;
	private CloudServer cloud;
	private IntentForResult outside;
	private final Map<Field, Object> statics = new HashMap<>();
	private int toastsSeen;

	@Test
	public void start() throws Exception {
		boot();
		String steps = System.getProperty("start.steps");
		if (steps != null) {
			for (String line : Files.readAllLines(new File(steps).toPath())) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				System.out.println("> " + line);
				try {
					act(line);
				} catch (RuntimeException e) {
					System.out.println("(step failed: " + e + ")");
				}
			}
		}
	}

	/** As a phone: the app's permissions allowed, external storage, the stand-ins; then the launcher. */
	void boot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
		ShadowEnvironment.addExternalDir("sdcard");
		// The device's keystore and Play Store (stand-ins), a secure screen lock and a fingerprint sensor with one finger enrolled.
		AndroidKeyStoreProvider.install();
		AppTestSupport.installPlayStore();
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		standIns();
		snapshotStatics();
		launch();
	}

	/** The program's static fields as a new process has them, so that `restart` can start one afresh. */
	private void snapshotStatics() throws Exception {
		Path classes = Paths.get(getClass().getClassLoader().getResource("com/branovik/android/splashid/utils/SplashIDApplication.class").toURI())
				.getParent().getParent().getParent().getParent().getParent().getParent();
		try (Stream<Path> files = Files.walk(classes.resolve("com/branovik/android/splashid"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				String name = classes.relativize(f).toString();
				if (!name.endsWith(".class") || name.contains("/stub")) continue;
				Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), true, getClass().getClassLoader());
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
						field.setAccessible(true);
						statics.put(field, field.get(null));
					}
				}
			}
		}
	}

	/** One step, then the app runs until quiet; returns the screen as printed. */
	String act(String line) throws Exception {
		step(line);
		settle(40);
		print();
		return lastScreen;
	}

	String screen() {
		return lastScreen;
	}

	/** The stand-ins for the servers that can't be had, on this machine; a setting given on the command line wins. */
	private void standIns() throws Exception {
		if (System.getProperty("splashid.server") == null) {
			cloud = new CloudServer(0);
			cloud.start();
			System.setProperty("splashid.server", cloud.getUrl());
		}
		System.setProperty("splashid.spreadsheet", System.getProperty("splashid.spreadsheet", System.getProperty("splashid.server") + "spreadsheet"));
		dropbox = new DropboxServer();
		dropbox.start(0);
		System.setProperty("splashid.dropbox.host", System.getProperty("splashid.dropbox.host", "127.0.0.1:" + dropbox.port()));
		System.setProperty("splashid.broadcast", System.getProperty("splashid.broadcast", "127.0.0.1"));
		DesktopSyncPeer.startFromSettings();
		System.out.println("(cloud service at " + System.getProperty("splashid.server") + ", Dropbox at " + System.getProperty("splashid.dropbox.host") + ")");
	}

	private void launch() throws Exception {
		String name = System.getProperty("start.activity");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (name == null) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
			name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		}
		intent.setClassName(RuntimeEnvironment.getApplication(), name);
		open(intent, -1);
		settle(40);
		print();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// As Android: the screen below pauses, the new one comes up, then the one below stops.
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : top();
		if (below != null) below.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		requestCodes.add(requestCode);
		c.setup();
		if (below != null) below.stop();
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/** Runs the main looper (simulated time moves on) and follows started and finished activities until quiet. */
	private void settle(int quietRounds) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		int quiet = 0;
		for (int i = 0; i < 3000 && quiet < quietRounds; i++) {
			// While a progress dialog shows, work runs in the background: the clock keeps real time.
			boolean waiting = !stack.isEmpty() && dialog() instanceof ProgressDialog;
			boolean busy = !looper.isIdle() || waiting;
			looper.idleFor(Duration.ofMillis(waiting ? 25 : 100));
			if (!stack.isEmpty()) frame();
			IntentForResult started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
			if (started != null) {
				busy = true;
				Intent intent = started.intent;
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AuthActivity.class.getName())) {
					System.out.println("(Dropbox sign-in: the stand-in hands the app a token)");
					dropbox.signIn();
					top().pause().resume();
				} else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
					open(intent, started.requestCode);
				} else {
					System.out.println("(leaves the app: " + intent + ")");
					if (started.requestCode >= 0) outside = started;
				}
			}
			if (!stack.isEmpty() && top().get().isFinishing()) {
				busy = true;
				finishTop();
			}
			// As Android: a screen that finished under another one goes at once, its result to the one below it.
			for (int k = stack.size() - 2; k >= 0; k--) {
				if (!stack.get(k).get().isFinishing()) continue;
				ActivityController<? extends Activity> gone = stack.remove(k);
				int code = requestCodes.remove(k);
				if (code >= 0 && k > 0) shadowOf(stack.get(k - 1).get()).callOnActivityResult(code, shadowOf(gone.get()).getResultCode(), shadowOf(gone.get()).getResultIntent());
				gone.pause().stop().destroy();
			}
			if (stack.isEmpty()) return;
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(busy && !waiting ? 5 : 25);
		}
	}

	private void finishTop() {
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		Activity a = done.get();
		int code = shadowOf(a).getResultCode();
		Intent data = shadowOf(a).getResultIntent();
		done.pause();
		if (stack.isEmpty()) {
			done.stop().destroy();
			System.out.println("(the app has no screen left)");
			return;
		}
		if (requestCode >= 0) shadowOf(top().get()).callOnActivityResult(requestCode, code, data);
		// As Android: the screen below comes back unless it finished meanwhile, then the closed one stops.
		if (!top().get().isFinishing()) top().start().resume();
		done.stop().destroy();
	}

	private void step(String line) throws Exception {
		String[] p = line.split("\\s+", 3);
		String arg = p.length > 1 ? line.substring(line.indexOf(p[1])) : "";
		Activity a = stack.isEmpty() ? null : top().get();
		Dialog d = stack.isEmpty() ? null : dialog();
		switch (p[0]) {
			case "tap": {
				a.onUserInteraction();
				View v = find(arg);
				if (v.isEnabled()) v.performClick(); else System.out.println("(" + arg + " is disabled)");
				break;
			}
			case "type": {
				a.onUserInteraction();
				boolean quoted = arg.startsWith("\"");
				String target = quoted ? arg.substring(1, arg.indexOf('"', 1)) : p[1];
				String text = quoted ? arg.substring(target.length() + 2).trim() : p.length > 2 ? p[2] : "";
				if (text.startsWith("{mail:") && cloud != null) {
					String mail = cloud.lastMail(text.substring(6, text.length() - 1));
					text = mail == null ? "" : mail.substring(mail.lastIndexOf(' ') + 1);
				}
				((EditText) find(target)).setText(text);
				break;
			}
			case "back":
				if (d != null) d.onBackPressed(); else a.onBackPressed();
				break;
			case "menu":
				shadowOf(a).clickMenuItem(id(p[1]));
				break;
			case "pick": {
				AdapterView<?> list = (AdapterView<?>) find(p[1]);
				int row = Integer.parseInt(p[2]);
				if (list instanceof Spinner) list.setSelection(row);
				else list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
				break;
			}
			case "dialog":
				if (arg.startsWith("item ")) {
					AdapterView<?> list = ((AlertDialog) d).getListView();
					int row = Integer.parseInt(arg.substring(5).trim());
					list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
				} else {
					find(arg).performClick();
				}
				break;
			case "answer": {
				// What another app (a gallery, a camera) hands back to the one that asked: the file given.
				File file = new File(arg);
				Uri out = outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (out != null) {
					try (OutputStream to = a.getContentResolver().openOutputStream(out)) {
						Files.copy(file.toPath(), to);
					}
				}
				shadowOf(a).callOnActivityResult(outside.requestCode, Activity.RESULT_OK, out != null ? null : new Intent().setData(Uri.fromFile(file)));
				outside = null;
				break;
			}
			case "slide":
				((SeekBar) find(p[1])).setProgress(Integer.parseInt(p[2]));
				break;
			case "draw":
				draw(find(p[1]), p[2]);
				break;
			case "swipe":
				swipe(find(p[1]), p.length > 2 && p[2].equals("back"));
				break;
			case "hold":
				hold(p.length > 2 && p[2].matches("\\d+") && id(p[1]) != 0 ? row(find(p[1]), Integer.parseInt(p[2])) : find(arg, false));
				break;
			case "push": {
				// As a user copies a file onto the phone: into the device's storage, or a folder under it.
				File file = new File(p[1]);
				File folder = new File(Environment.getExternalStorageDirectory(), p.length > 2 ? p[2] : "");
				folder.mkdirs();
				Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("(copied to " + new File(folder, file.getName()) + ")");
				break;
			}
			case "wait":
				for (long ms = Long.parseLong(p[1]); ms > 0; ms -= 100) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(20);
				}
				break;
			case "png":
				png(p[1]);
				break;
			case "finger":
				((ShadowFingerprintManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class))).authenticationSucceeds();
				break;
			case "restart":
				while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
				requestCodes.clear();
				for (Map.Entry<Field, Object> e : statics.entrySet()) e.getKey().set(null, e.getValue());
				launch();
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + line);
		}
	}

	private Bitmap screen;

	/** Draws the top screen, as the display does on each frame. */
	private void frame() {
		View root = top().get().getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0) return;
		if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight()) {
			screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		}
		root.draw(new Canvas(screen));
	}

	/** A finger's path across a 3x3 pattern view through the dots given, numbered 1-9 row by row. */
	private void draw(View v, String dots) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length(); i++) {
			int dot = dots.charAt(i) - '1';
			float x = (dot % 3 + 0.5f) * v.getWidth() / 3, y = (dot / 3 + 0.5f) * v.getHeight() / 3;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == dots.length() - 1) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	/** A finger's swipe across a pager, right to left (to the next page) or, back, left to right. */
	private void swipe(View v, boolean back) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f, from = v.getWidth() * (back ? 0.2f : 0.8f), to = v.getWidth() * (back ? 0.8f : 0.2f);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
	}

	/** A row of a list or grid on the screen. */
	private View row(View list, int row) {
		AdapterView<?> adapterView = (AdapterView<?>) list;
		adapterView.setSelection(row);
		shadowOf(Looper.getMainLooper()).idle();
		return adapterView.getChildAt(row - adapterView.getFirstVisiblePosition());
	}

	/** A finger held on the view's middle past the long-press time, then lifted. */
	private void hold(View v) {
		View root = v.getRootView();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing() && owner(shown.get(i)) == top().get()) return shown.get(i);
		return null;
	}

	private static Context owner(Dialog d) {
		Context c = d.getContext();
		while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
		return c;
	}

	private int id(String name) {
		if (name.equals("home")) return android.R.id.home;
		Application app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
	}

	/** A view of the open dialog (it holds the touches while it shows), else of the screen, by id name or by its text. */
	private View find(String key) {
		return find(key, true);
	}

	/** As find; a view found by its text is the text itself, or (for a tap) what takes the tap around it. */
	private View find(String key, boolean tapped) {
		Dialog d = dialog();
		View root = d != null ? d.getWindow().getDecorView() : top().get().getWindow().getDecorView();
		int id = id(key);
		View v = id != 0 ? byId(root, id) : null;
		if (v == null && id != 0) v = root.findViewById(id);
		if (v == null) v = byText(root, key, tapped);
		if (v == null) throw new IllegalArgumentException("no view '" + key + "' on the " + (d != null ? "open dialog" : "screen"));
		return v;
	}

	/** The view with this id that is on the screen (a pager keeps pages with the same ids off it). */
	private View byId(View v, int id) {
		if (!v.isShown()) return null;
		if (v.getId() == id && v.getGlobalVisibleRect(new Rect())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byId(((ViewGroup) v).getChildAt(i), id);
				if (found != null) return found;
			}
		}
		return null;
	}

	private View byText(View v, String text, boolean tapped) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return null;
		if (v instanceof EditText && ((EditText) v).getHint() != null && text.equalsIgnoreCase(((EditText) v).getHint().toString().trim())) return v;
		if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
			if (!tapped) return v;
			View c = v;
			while (c != null && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
			return c != null && c.isClickable() ? c : v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byText(((ViewGroup) v).getChildAt(i), text, tapped);
				if (found != null) return found;
			}
		}
		return null;
	}

	private void print() {
		StringBuilder sb = new StringBuilder();
		if (stack.isEmpty()) return;
		Activity a = top().get();
		sb.append("== ").append(a.getClass().getSimpleName()).append(" ==\n");
		texts(a.getWindow().getDecorView(), sb);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing() || owner(d) != a) continue;
			sb.append("-- dialog --\n");
			texts(d.getWindow().getDecorView(), sb);
		}
		if (ShadowToast.shownToastCount() > toastsSeen) sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		toastsSeen = ShadowToast.shownToastCount();
		String screen = sb.toString();
		if (!screen.equals(lastScreen)) System.out.print(screen);
		lastScreen = screen;
	}

	private void texts(View v, StringBuilder sb) {
		if (!v.isShown()) return;
		if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
			if (!text.trim().isEmpty()) {
				String name = "";
				try {
					if (v.getId() > 0) name = v.getResources().getResourceEntryName(v.getId());
				} catch (RuntimeException generatedId) {
					// an id made at run time has no name
				}
				sb.append("  [").append(name).append("] ").append(text.trim().replace('\n', ' ')).append('\n');
			}
		}
		if (v instanceof WebView && ((WebView) v).getUrl() != null) sb.append("  (web page ").append(((WebView) v).getUrl()).append(")\n");
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	private void png(String file) throws Exception {
		View root = top().get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(saved " + file + ")");
	}
}
