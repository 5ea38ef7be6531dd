/*
 * Holds the helpers the Robolectric tests share. initDb prepares Sugar's database, and storeEvent
 * fills it from the event JSON, parsed by Gson into a SyncResponse; app and settings give the
 * current application and a new Settings on it. scanResult, texts and waitFor let a test feed a
 * scan result, read what a screen shows and wait for background work. LeadServer runs a Python
 * script that serves the same event file on a free local port and is closed through
 * try-with-resources.
 */
package de.ixralio.lead;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.client.android.Intents;
import com.orm.SugarContext;

import de.ixralio.lead.model.SyncResponse;
import de.ixralio.lead.util.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Shared steps of the tests: the database, the event of stubs/leadserver, the lead server
 * stand-in, the scanner's result and waiting for background work.
 */
public final class TestSupport {
	/**
	 * A relative path, so the tests must run with the project root as working directory; both
	 * storeEvent and LeadServer read this file.
	 */
	public static final File EVENT = new File("stubs/leadserver/event.json");

	private TestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static Settings settings() {
		return new Settings(app());
	}

	/**
	 * Sugar keeps its context in a static field, which outlives Robolectric's application. The
	 * device id that every device has, Robolectric's lacks.
	 */
	public static void initDb() {
		SugarContext.init(app());
		// Tests that read the device id after initDb see this value unless they override it, as
		// SyncActivityTest does.
		android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4a60");
	}

	/**
	 * Stores the event file's exhibitors, guests, questions and options as a sync would.
	 */
	public static SyncResponse storeEvent() throws Exception {
		// Reads the whole file as UTF-8; initDb must have run before, because every save below
		// goes through Sugar.
		SyncResponse event = new Gson().fromJson(new String(Files.readAllBytes(EVENT.toPath()), StandardCharsets.UTF_8), SyncResponse.class);
		for(int i = 0; i < event.getCountExhibitors(); i++) event.getExhibitor(i).save();
		for(int i = 0; i < event.getCountGuest(); i++) event.getGuest(i).save();
		for(int i = 0; i < event.getCountQuestion(); i++) event.getQuestion(i).save();
		for(int i = 0; i < event.getCountOption(); i++) event.getOption(i).save();
		return event;
	}

	/**
	 * Runs the main looper until the condition holds; background tasks run on their own threads.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A wall-clock limit of 30 s; the loop checks every 20 ms and idles the looper each time,
		// so callbacks that background threads post get run.
		long end = System.currentTimeMillis() + 30000;
		while(!condition.getAsBoolean()) {
			// Fails the test with "timed out" instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last idle runs work that was posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands the scanner's result back to the activity that started it.
	 */
	public static void scanResult(Activity activity, String contents) {
		ShadowActivity shadow = shadowOf(activity);
		// Takes the oldest queued start off the queue, so each call pairs with one scan that the
		// activity launched.
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		// receiveResult finds the request code through the intent, so the activity gets its own
		// code with RESULT_OK and the contents under Intents.Scan.RESULT.
		shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
	}

	/**
	 * The texts of all TextViews under the view, joined by new lines.
	 */
	public static String texts(View view) {
		StringBuilder text = new StringBuilder();
		// Buttons, EditTexts and CheckBoxes are TextViews too, so their labels are included; the
		// order is depth-first with the parent first, so a title TextView followed by a Button
		// gives "title\nlabel\n".
		if(view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	/**
	 * The lead server stand-in, started on a free port of 127.0.0.1 with the event file.
	 */
	public static final class LeadServer implements AutoCloseable {
		public final Process process;
		public final String url;

		public LeadServer() throws Exception {
			int port;
			// Port 0 makes the system choose a free port; the socket is closed again so the script
			// can bind that port.
			try(ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			process = new ProcessBuilder("python3", "stubs/leadserver/leadserver.py", EVENT.getPath(), String.valueOf(port))
					.redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			// Blocks until the script prints its first line; the assert message shows that line
			// when it is not "listening…".
			String line = out.readLine();
			assertTrue("lead server: " + line, line != null && line.startsWith("listening"));
			url = "http://127.0.0.1:" + port + "/";
		}

		@Override
		public void close() {
			// Stops the Python process at the end of the try-with-resources block.
			process.destroy();
		}
	}
}
