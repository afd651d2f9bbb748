package com.briteBex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: running the services a screen starts.
 */
final class Host {
	/** One running instance per service class, as on Android. */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/** The actions of the intents the services ran. */
	static final List<String> ran = new ArrayList<>();

	static void reset() {
		services.clear();
		ran.clear();
		// The support library's instance outlives the test's application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	static <T extends Service> T service(Class<T> type) {
		return type.cast(services.get(type));
	}

	/** Starts a screen as Android does, then runs the services it starts. */
	static <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		runServices();
		return controller;
	}

	/**
	 * Runs the started services, which Robolectric only records, until none is left, idling the
	 * main looper after each so their broadcasts are delivered.
	 */
	static void runServices() throws Exception {
		Method handleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handleIntent.setAccessible(true);
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;
				ShadowLooper.idleMainLooper()) {
			ran.add(intent.getAction());
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = services.get(type);
			if (service == null) {
				services.put(type, service = Robolectric.buildService(type, intent).create().get());
			}
			if (service instanceof IntentService) {
				handleIntent.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
		}
	}

	/** The rows of the screen's track list, laid out. */
	static List<View> rows(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.tracks);
		View decor = screen.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	static List<String> titles(Activity screen) {
		List<String> titles = new ArrayList<>();
		for (View row : rows(screen)) {
			titles.add(((TextView) row.findViewById(R.id.track_title)).getText().toString());
		}
		return titles;
	}

	/** Waits, at most five seconds, for work of other threads to reach the main looper. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}
}
