package com.telremex.betrandpetojagaperasaan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part in tests: runs started services and the loopers.
 */
final class Host {

	/** Idles the main looper until done holds (at most 10 s). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Wall-clock deadline, since workers run on real threads the looper idling does not
		// advance.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Gives background threads time to post their results between idles.
			Thread.sleep(10);
		}
	}

	/** Hands the intent to a new instance of its service. */
	static ServiceController<? extends Service> start(Intent intent) throws ClassNotFoundException {
		// Needs an intent with an explicit component, as the service class is loaded by its name.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// Every call builds a new service instance and starts it with start id 1.
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Waits for the workers' loopers to run dry. */
	static void idleWorkers() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// The main looper is skipped here; idle() runs it last, so results the workers posted
			// are handled.
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
	}

	/** Waits for the workers' loopers to run dry, then runs the main one. */
	static void idle() {
		idleWorkers();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands each started intent to its service and waits for the workers, until no more is started. */
	static void runStartedServices() throws ClassNotFoundException {
		// Loops because a service may start another service while it runs.
		while (true) {
			idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) {
				return;
			}
			start(intent);
		}
	}
}
