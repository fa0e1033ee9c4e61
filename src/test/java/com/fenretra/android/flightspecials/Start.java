/*
 * Drives a whole launch by hand. main runs a RobolectricTestRunner whose only method is run, so
 * the sandbox sets up the app as it would for a test and then calls run. run steps each activity
 * through its lifecycle in the order Android uses, passing intents and results between them
 * through the shadows. It waits with await, which advances the main looper while the app's own
 * threads work. picture lays out a window, draws it into a bitmap and writes it as a PNG.
 */
package com.fenretra.android.flightspecials;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.telmebex.flightspecials.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start (start.sh; not a test): runs the app in its host, Robolectric, as a new user's phone
 * would, against the stand-in server (stubs/server). It launches LauncherActivity with the launcher
 * intent and runs the main looper while the launch talks to the server; when the app starts an
 * activity it creates it as Android would and hands results back; on the Agreement it agrees. It
 * writes a PNG of the splash, the Agreement and the pager on Specials to the folder given as the
 * first argument (default target/start) and prints the path of each.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	public static void main(String[] args) throws Exception {
		// The run happens in Robolectric's sandbox, which has its own copy of this class: the
		// folder goes there as a system property.
		System.setProperty("start.folder", new File(args.length > 0 ? args[0] : "target/start").getAbsolutePath());
		// Both the outer runner and the helper runner inside the sandbox are given run as their
		// only method. Left alone, each would look for @Test methods and find none.
		Result result = new JUnitCore().run(Request.runner(new RobolectricTestRunner(Start.class) {
			@Override
			protected List<FrameworkMethod> computeTestMethods() {
				return runMethod(getTestClass().getJavaClass());
			}

			@Override
			protected HelperTestRunner getHelperTestRunner(Class<?> sandboxed) throws InitializationError {
				return new HelperTestRunner(sandboxed) {
					@Override
					protected List<FrameworkMethod> computeTestMethods() {
						return runMethod(getTestClass().getJavaClass());
					}
				};
			}
		}));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status is 0 only when run passed, and exiting ends the process even if app
		// threads are still running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Runs run() as Robolectric runs a test method (Start has none, so that no test run takes it). */
	private static List<FrameworkMethod> runMethod(Class<?> start) {
		try {
			// getMethod finds only public methods, so run must stay public and take no arguments.
			return Collections.singletonList(new FrameworkMethod(start.getMethod("run")));
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	public void run() throws Exception {
		// The folder is read back from the property main set, because this code runs on the
		// sandbox's copy of the class.
		File folder = new File(System.getProperty("start.folder"));
		folder.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		picture(launcher.get(), new File(folder, "1-splash.png"));

		// First run: the launch asks for the Agreement; the user reads it and agrees.
		IntentForResult request = await(() -> shadowOf(launcher.get()).getNextStartedActivityForResult());
		// At this point the launcher has asked for an activity for a result. The steps pause the
		// launcher, create the Agreement, then stop the launcher, as Android does when one
		// activity opens another.
		launcher.pause();
		ActivityController<Agreement> agreement = Robolectric.buildActivity(Agreement.class, request.intent).setup();
		launcher.stop();
		picture(agreement.get(), new File(folder, "2-agreement.png"));
		agreement.get().findViewById(R.id.agreeBtn).performClick();
		agreement.pause();
		// The Agreement's result code and intent go back to the launcher before it restarts, so it
		// sees the agreement when it resumes.
		shadowOf(launcher.get()).receiveResult(request.intent, shadowOf(agreement.get()).getResultCode(),
				shadowOf(agreement.get()).getResultIntent());
		launcher.restart().resume();
		agreement.stop().destroy();

		// The launch loads and stores origins, destinations and specials, then opens the pager.
		Intent pagerIntent = await(() -> {
			// getNextStartedActivity removes each intent it returns, so any intent started before
			// the pager is dropped during this wait.
			Intent started = shadowOf(launcher.get()).getNextStartedActivity();
			return started != null && VirginSpecialsPagerActivity.class.getName().equals(started.getComponent().getClassName())
					? started : null;
		});
		launcher.pause();
		ActivityController<VirginSpecialsPagerActivity> pager =
				Robolectric.buildActivity(VirginSpecialsPagerActivity.class, pagerIntent).setup();
		launcher.stop();
		// The launcher is destroyed only after it has finished itself.
		await(() -> launcher.get().isFinishing() ? launcher : null).destroy();

		// The Specials page shows the stored specials; on a first run its tooltips then come and go
		// (each after 10 s when not tapped).
		ExpandableListView specials = (ExpandableListView) pager.get().findViewById(R.id.specials_list);
		View tooltips = pager.get().findViewById(R.id.tooltips_overlay);
		// This waits for groups in the list and for the tooltip overlay to be gone. The looper
		// time that await advances lets the tooltips' delays run out.
		await(() -> {
			ExpandableListAdapter adapter = specials.getExpandableListAdapter();
			return adapter != null && adapter.getGroupCount() > 0 && tooltips.getVisibility() == View.GONE ? adapter : null;
		});
		picture(pager.get(), new File(folder, "3-specials.png"));
	}

	/** Runs the main looper, while the app's loads run on their threads, until get gives a value. */
	private static <T> T await(Supplier<T> get) throws InterruptedException {
		// The limit is a minute of real time, not looper time. The value is checked before the
		// deadline on each pass, so one that arrives at the last moment is still returned.
		long end = System.nanoTime() + 60_000_000_000L;
		for (T value = get.get(); ; value = get.get()) {
			if (value != null) {
				return value;
			}
			if (System.nanoTime() > end) {
				throw new IllegalStateException("the app did not get there within a minute");
			}
			// Each pass advances the looper by 100 ms and sleeps 10 ms of real time, so the
			// background loads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** Draws the activity's window at the screen's size, with Robolectric's native graphics. */
	private static void picture(Activity activity, File file) throws Exception {
		// Pending main-thread work runs first, so the picture shows the latest state.
		shadowOf(Looper.getMainLooper()).idle();
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		View window = activity.getWindow().getDecorView();
		// Measuring and laying out at exactly the screen size makes the picture cover the whole
		// screen. With this class's xhdpi config, 360 by 640 dp is 720 by 1280 pixels.
		window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, screen.widthPixels, screen.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect on the image.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file);
	}
}
