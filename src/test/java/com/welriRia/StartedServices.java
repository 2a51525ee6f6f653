/*
 * Tests call create for a service they touch directly, then runStarted or runUntil to deliver the
 * intents that the code under test passed to startService. Start ids rise across all classes, and
 * lastStartIds keeps each class's latest, so a stopSelf with an older id leaves the service
 * running. After each start, stopped services are destroyed and dropped, so a later start for that
 * class creates a new instance. count drains pending starts and counts those made for one class.
 */
package com.welriRia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for started services under Robolectric: each recorded start runs on the
 * one live instance of its class, created on its first start and destroyed once it stops itself
 * after its last start.
 */
final class StartedServices {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, which is what a started intent's component gives back.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/** Every intent started so far, in order. */
	final List<Intent> started = new ArrayList<>();
	/**
	 * One counter for all classes: starts of A, B, then A again get ids 1, 2 and 3.
	 */
	private int startId;

	<T extends Service> T create(Class<T> serviceClass) {
		// Registering the instance here makes later starts of this class go to it instead of
		// building another.
		ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
		running.put(serviceClass.getName(), controller);
		return controller.get();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void runStarted() throws ClassNotFoundException {
		// Looping until no start is left picks up services started while an earlier intent was
		// being handled.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			ServiceController controller = running.get(name);
			if (controller == null) {
				// The class is found from the intent's component name, which is why raw types are
				// needed here.
				controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
				running.put(name, controller);
			}
			lastStartIds.put(name, ++startId);
			controller.withIntent(intent).startCommand(0, startId);
			// Checking after each start destroys a self-stopped service before a later intent for
			// it would reach the dead instance.
			stopSelfStopped();
		}
		// The final check also covers a pass in which no intent was waiting.
		stopSelfStopped();
	}

	private void stopSelfStopped() {
		for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
			ShadowService shadow = shadowOf(entry.getValue().get());
			// A stop id of 0 is taken as a stop without an id; otherwise the id must equal the
			// class's last start, so a service started with 1 and 3 that calls stopSelf(1) keeps
			// running.
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(entry.getKey()))) {
				it.remove();
				entry.getValue().destroy();
			}
		}
	}

	/** Destroys every live service, as the end of the process would; their receivers go with them. */
	void destroyAll() {
		for (ServiceController<? extends Service> controller : running.values())
			controller.destroy();
		// Cleared after destroying, so a later start builds fresh instances.
		running.clear();
	}

	/** Runs the started services and the main looper until the condition holds, for ten seconds at most. */
	void runUntil(BooleanSupplier condition) throws Exception {
		// Each pass delivers pending starts, idles the main looper and checks the condition; the
		// assertion fails once ten seconds have passed.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	long count(Class<?> serviceClass) throws Exception {
		runStarted();
		// Only intents delivered through runStarted are counted; a service made with create but
		// never started counts 0.
		return started.stream().filter(intent -> intent.getComponent().getClassName().equals(serviceClass.getName())).count();
	}
}
