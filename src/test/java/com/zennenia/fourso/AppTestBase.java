package com.zennenia.fourso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import appservice.ContentService;
import nl.valvovo.core.IBoxApp;
import nl.valvovo.fragment.IBoxFragMap;
import nl.valvovo.ibox.IBoxActivity;

/**
 * Starts the content service stand-in on a copy of the sample feed and points the app at it, as
 * the README's start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected File feed;
    protected ContentService service;

    @Before
    public void startService() throws IOException {
        feed = temp.newFolder("feed");
        Path source = new File("stubs/feed").toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = feed.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Robolectric keeps classes loaded from one test to the next, where a device starts a new
        // process: the map screen's app and config, kept in static fields, are set anew.
        for (String name : new String[] {"app", "config"}) {
            try {
                Field field = IBoxFragMap.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("app") ? IBoxApp.Instance() : IBoxApp.Instance().config());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        service = new ContentService(0, feed);
        service.start();
        IBoxApp.Instance().config().serviceUrl = service.url();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs the main looper, with its clock, and the background tasks until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static Intent waitForStartedActivity() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStartedActivity();
    }

    /** Starts MainActivity and waits until it opens the main screen, which it returns, shown. */
    protected static IBoxActivity startToMainScreen() {
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(splash::isFinishing);
        return showActivity(nextStartedActivity());
    }

    /** Shows the activity an intent starts and waits for its screen's fragment. */
    protected static IBoxActivity showActivity(Intent intent) {
        IBoxActivity activity = Robolectric.buildActivity(IBoxActivity.class, intent).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() > 0);
        return activity;
    }
}
