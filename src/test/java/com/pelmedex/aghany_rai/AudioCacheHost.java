/*
 * Drives AudioCacheService under Robolectric the way the platform would. start installs an
 * AsyncTask executor that counts running tasks, registers the recorder, then creates and binds the
 * service. step feeds in a start intent or a requestLoad call. settle then loops over hand,
 * main-looper idling and service teardown until nothing is left running. take turns the recorded
 * broadcasts into sorted text lines. step and hand share one startId counter, so ids rise across
 * all services.
 */
package com.pelmedex.aghany_rai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for AudioCacheService under Robolectric, for the tests and for one run by
 * hand: mvn -q test -Dtest=AudioCacheHost -Dsteps="STEP; STEP; ..." (README.md). It creates and
 * binds the service, hands every intent that is started to the service class it names (one
 * instance per class while it runs), waits until that work is done and delivers the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
	static final String PREFIX = "com.example.aghany_rai.";
	
	final Application app = RuntimeEnvironment.getApplication();
	// the AudioCache broadcasts received, and after stop() the saver's
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * One controller per service class, so a later intent, such as a CANCEL, reaches the instance
	 * already working rather than a new one.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running =
			new HashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Holds the last start id given to each class. IntentService stops itself with the id of the
	 * intent it has just finished, so a match means its queue is empty.
	 */
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<Class<?>, Integer>();
	private int startId;
	private final AtomicInteger tasks = new AtomicInteger(); // AsyncTasks not yet done
	private ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	
	/**
	 * Creates the service and binds to it.
	 * 
	 * @return the service that its CacheBinder hands out
	 */
	AudioCacheService start() {
		// Each AsyncTask runs on its own thread and is counted until its run ends, so settle waits
		// for a file delete to finish.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			}).start();
		});
		listen("AudioCache", "DOWNLOADED", "DOWNLOADING", "STATUS_CHANGE", "DELETED", "CANCELLED",
				"SAVED", "LOADED", "ERROR", "ALREADY_IN_CACHE");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = ((CacheBinder) controller.get().onBind(new Intent())).getService();
		return service;
	}
	
	private void listen(String sender, String... broadcastNames) {
		IntentFilter filter = new IntentFilter();
		for (String name : broadcastNames) {
			filter.addAction(PREFIX + sender + ".broadcast." + name);
		}
		// The broadcasts carry CATEGORY_DEFAULT, and an intent matches only a filter that lists
		// each of its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(recorder, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * Runs one step to its end: "requestLoad FILE", or an action with its extras, as in
	 * "DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3 AUTOPLAY=true".
	 */
	void step(String step) {
		String[] words = step.trim().split("\\s+");
		if (words[0].equals("requestLoad")) {
			service.requestLoad(words.length > 1 ? words[1] : "");
		} else {
			Intent intent = new Intent(PREFIX + "AudioCache.action." + words[0]);
			for (int i = 1; i < words.length; i++) {
				// A limit of 2 keeps any later "=" in the value and keeps an empty value, so
				// "FROM_URI=" gives "". A word without "=" fails with an index error.
				String[] extra = words[i].split("=", 2);
				// These two are put as booleans so that getBooleanExtra finds them. Every other
				// extra is put as a string.
				if (extra[0].equals("OVERWRITE") || extra[0].equals("AUTOPLAY")) {
					intent.putExtra(PREFIX + "extra." + extra[0], Boolean.parseBoolean(extra[1]));
				} else {
					intent.putExtra(PREFIX + "extra." + extra[0], extra[1]);
				}
			}
			// Called directly rather than through startService, so this intent never goes through
			// hand.
			service.onStartCommand(intent, 0, ++startId);
		}
		settle();
	}
	
	/**
	 * Hands each intent started so far to the service class it names, as Android does.
	 */
	void hand() {
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			Class<? extends Service> serviceClass;
			try {
				// The component names the target, for example FileDownloader. An unknown class
				// fails the run.
				serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			lastStartIds.put(serviceClass, ++startId);
			ServiceController<? extends Service> instance = running.get(serviceClass);
			if (instance == null) {
				running.put(serviceClass, Robolectric.buildService(serviceClass, intent).create()
						.startCommand(0, startId));
			} else {
				instance.get().onStartCommand(intent, 0, startId);
			}
		}
	}
	
	/**
	 * Delivers the broadcasts on the main looper until the condition holds, ten seconds at most.
	 */
	void idleUntil(BooleanSupplier condition) {
		// Polls every 5 ms against a wall-clock limit, so a hung download fails the run instead of
		// blocking it.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	/**
	 * Hands on started intents and delivers broadcasts until every started service has stopped
	 * itself after its last intent and every AsyncTask is done. A stopped service is destroyed.
	 */
	void settle() {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			hand();
			for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> i =
					running.entrySet().iterator(); i.hasNext();) {
				Map.Entry<Class<?>, ServiceController<? extends Service>> entry = i.next();
				// Equal ids mean the service has stopped itself after the last intent handed to
				// it. It is destroyed and dropped, and a later intent builds a fresh instance.
				if (shadowOf(entry.getValue().get()).getStopSelfId() == lastStartIds.get(entry.getKey())) {
					entry.getValue().destroy();
					i.remove();
				}
			}
			// All three must hold at once, since handing intents, destroying a service or
			// finishing a task can post more work.
			return running.isEmpty() && tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
		});
	}
	
	/**
	 * Destroys the service and runs the save that onDestroy starts, recording its result.
	 */
	void stop() {
		// Registered before destroy so that the save's SAVED or ERROR is recorded. The same
		// recorder now has two filters.
		listen("AudioCacheSaver", "SAVED", "ERROR");
		controller.destroy();
		settle();
	}
	
	/**
	 * Takes the broadcasts received since the last take, each as its action and extras.
	 */
	List<String> take() {
		List<String> lines = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// Example: "AudioCache.broadcast.DOWNLOADED AUTOPLAY=true FROM_URI=u TO_PATH=/p".
			// Extras are sorted by name so that lines compare stably.
			StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));
			for (String key : new TreeSet<String>(intent.getExtras().keySet())) {
				line.append(' ').append(key.substring((PREFIX + "extra.").length()))
						.append('=').append(intent.getExtras().get(key));
			}
			lines.add(line.toString());
		}
		broadcasts.clear();
		return lines;
	}
	
	private void print() {
		for (String line : take()) {
			System.out.println(line);
		}
	}
	
	@Test
	public void run() {
		start();
		// Steps are split on ";" and blank ones are skipped. Each step is echoed with "> " before
		// its broadcasts, and the service is always destroyed at the end.
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.trim().isEmpty()) {
				System.out.println("> " + step.trim());
				step(step);
				print();
			}
		}
		System.out.println("> destroy");
		stop();
		print();
	}
}
