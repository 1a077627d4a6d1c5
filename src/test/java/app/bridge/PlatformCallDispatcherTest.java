/*
 * Drives PlatformCallDispatcher directly, with its behaviour chosen by the kind number or the
 * argument types given to its constructor. Each test builds small target objects, sets their
 * public fields, calls one dispatcher method per case, and then checks the fields, recorded calls
 * or answers that result. The settings helper passes answers through a holder's l field into a
 * BinaryMessenger.Answer, so each outcome can be compared as a string.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Callbacks for outside libraries (kinds other than 7 to 13), called as those libraries would. */
@RunWith(RobolectricTestRunner.class)
public class PlatformCallDispatcherTest {
    /**
     * One shared instance, so the test can check by identity that construct wraps the very
     * exception the constructor threw.
     */
    private static final IllegalStateException FAILURE = new IllegalStateException();

    /**
     * The field initializer sets built to true, so built reads false only when an instance is made
     * without running the constructor.
     */
    public static class Made {
        boolean built = true;
    }

    public static class Throwing {
        public Throwing() {
            throw FAILURE;
        }
    }

    /**
     * It has a public constructor but cannot be instantiated, so reflection fails with
     * InstantiationException.
     */
    public abstract static class Abstract {
    }

    /**
     * Fills a, b, c and d with items, start, duration and end, in that order; the sample test
     * varies d against the collector's j.
     */
    private static Y0.a_2 entry(J2.I_2 items, long start, long duration, long end) {
        Y0.a_2 entry = new Y0.a_2();
        entry.a = items;
        entry.b = start;
        entry.c = duration;
        entry.d = end;
        return entry;
    }

    /** What d answers for a task with this outcome and response. */
    private static String settings(boolean succeeded, E2.d_2 response) {
        B0.Q_2 holder = new B0.Q_2();
        BinaryMessenger.Answer answer = new BinaryMessenger.Answer();
        holder.l = answer;
        // The anonymous task returns the given response from a() and the given outcome from b(),
        // so each case needs only these two values.
        new PlatformCallDispatcher(holder, 0).d(new H2.k_2<Object>() {
            public Object a() { return response; }
            public boolean b() { return succeeded; }
        });
        return answer.toString();
    }

    @Test
    public void listenerKindsHandOnOrStoreTheirTarget() {
        List<Object> calls = new ArrayList<>();
        // Every call on this proxy appends the method name and its first argument, so the expected
        // list reads as name/argument pairs in call order.
        W.J_2 player = (W.J_2) Proxy.newProxyInstance(W.J_2.class.getClassLoader(), new Class<?>[] {W.J_2.class},
                (proxy, method, args) -> calls.addAll(Arrays.asList(method.getName(), args[0])));
        d0.A_2 outer = new d0.A_2();
        outer.R = new W.B_2();
        outer.a = new d0.A_2();
        outer.a.R = new W.B_2();
        // Targets get kinds 14 to 19 by position, so reordering this array changes which kind each
        // target exercises.
        Object[] targets = {new W.B_2(), new W.d_2(), new Y.c_2(), outer, new W.D_2(), List.of("cue")};
        for (int i = 0; i < targets.length; i++) {
            new PlatformCallDispatcher(targets[i], 14 + i).a(player);
        }
        // For the d0.A_2 target the expected argument is outer.a.R, not outer.R, so that kind
        // reads through the nested a.
        assertEquals(Arrays.asList("e", targets[0], "i", targets[1], "g", targets[2], "e", outer.a.R,
                "n", targets[4], "o", targets[5]), calls);

        e0.a_2 source = new e0.a_2();
        W.G_2 group = new W.G_2();
        e0.i_2 receiver = new e0.i_2();
        new PlatformCallDispatcher(source, group, 21).a(receiver);
        assertSame(group, receiver.o);
        d0.c_2 counters = new d0.c_2();
        counters.g = 3;
        counters.e = 5;
        // Applying the same dispatcher twice adds g and e each time: 3 + 3 = 6 into y and 5 + 5 =
        // 10 into z, which shows it accumulates rather than assigns.
        PlatformCallDispatcher add = new PlatformCallDispatcher(counters, 22);
        add.a(receiver);
        add.a(receiver);
        assertEquals(6, receiver.y);
        assertEquals(10, receiver.z);
        q0.g_2 data = new q0.g_2();
        data.k = 7_000L;
        // This five-argument form is expected to copy data.k into receiver.w.
        new PlatformCallDispatcher(source, new t0.t_2(), data, new IOException(), true).a(receiver);
        assertEquals(7_000L, receiver.w);
        // With a long in place of the int kind, getKind reports 24 rather than 21, and this
        // dispatcher is expected to reject a player with ClassCastException.
        PlatformCallDispatcher timed = new PlatformCallDispatcher(source, group, 21L);
        assertEquals(24, timed.getKind());
        assertThrows(ClassCastException.class, () -> timed.a(player));
    }

    @Test
    public void seekPointsClampAndSamplesAreAllStoredButForwardedFromTheLimit() {
        B0.x metadata = new B0.x();
        metadata.e = 44_100;
        metadata.j = 88_200;
        PlatformCallDispatcher seek = new PlatformCallDispatcher(metadata, 0);
        // The expected value agrees with 333333 × 44100 / 1000000 = 14699.98 rounded down; the
        // next two cases clamp to 0 and to j − 1 = 88199.
        assertEquals(14_699L, seek.f(333_333L));
        assertEquals(0L, seek.f(-1_000L));
        assertEquals(88_199L, seek.f(2_000_000L));

        List<Object> forwarded = new ArrayList<>();
        // Records every sample handed to f, separately from what the collector stores in c.
        Y0.h_2 collector = new Y0.h_2() {
            @Override
            public void f(Y0.g_2 sample) {
                forwarded.add(sample);
            }
        };
        collector.j = 1_000L;
        J2.I_2 items = new J2.I_2();
        PlatformCallDispatcher samples = new PlatformCallDispatcher(collector, 4);
        // The first entry ends at 999, below j = 1000, and the second ends exactly at 1000.
        samples.accept(entry(items, 0L, 500L, 999L));
        samples.accept(entry(items, 500L, 500L, 1_000L));
        // Lowering j to Long.MIN_VALUE + 1 lets the next entry through despite its end of 10.
        collector.j = Long.MIN_VALUE + 1;
        samples.accept(entry(items, 1_000L, 250L, 10L));
        // Each stored sample is expected as its start, then encoded text made of the duration, a
        // colon and the items' string.
        assertEquals(Arrays.asList("0 500:" + items, "500 500:" + items, "1000 250:" + items),
                collector.c.stream().map(s -> s.start + " " + s.encoded).collect(Collectors.toList()));
        // All three entries are stored in c, but only the second and third are expected to reach
        // f.
        assertEquals(collector.c.subList(1, 3), forwarded);
        forwarded.clear();
        Y0.a_2 other = entry(items, 1L, 2L, 3L);
        // A J2.F_2 target is expected to receive the entry object itself, unchanged.
        new PlatformCallDispatcher((J2.F_2) forwarded::add, 5).accept(other);
        assertEquals(List.of(other), forwarded);
    }

    @Test
    public void instanceCreatorsBuildThroughTheConstructorOrWithoutOne() throws Exception {
        assertTrue(((Made) new PlatformCallDispatcher(Made.class.getConstructor(), 2).construct()).built);
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> new PlatformCallDispatcher(Throwing.class.getConstructor(), 2).construct());
        // The message names the class and its empty parameter list, and the cause is the exact
        // exception thrown by the constructor.
        assertEquals("Failed to invoke constructor '" + Throwing.class.getName() + "()' with no args", thrown.getMessage());
        assertSame(FAILURE, thrown.getCause());
        assertTrue(assertThrows(RuntimeException.class, () -> new PlatformCallDispatcher(
                Abstract.class.getConstructor(), 2).construct()).getCause() instanceof InstantiationException);

        // Given a Class instead of a Constructor, construct makes the instance without running the
        // field initializer, so built stays false.
        assertFalse(((Made) new PlatformCallDispatcher(Made.class, 3).construct()).built);
        // Class itself cannot be made this way; the message is expected to start with the class
        // and continue with advice on registering.
        thrown = assertThrows(RuntimeException.class, () -> new PlatformCallDispatcher(Class.class, 3).construct());
        assertTrue(thrown.getMessage().startsWith("Unable to create instance of " + Class.class + ". Registering"));
    }

    @Test
    public void locationSettingsAnswerEitherStateAndFailuresReportTheirCode() {
        E2.f_2 states = new E2.f_2();
        E2.d_2 response = new E2.d_2();
        response.a = new E2.d_2();
        response.a.l = states;
        states.k = true;
        // Either k or l being true yields success true, and a failed task gives the unavailable
        // error even when the response is present.
        assertEquals("success true", settings(true, response));
        String unavailable = "error LOCATION_SETTINGS_UNAVAILABLE: Location settings could not be read.";
        assertEquals(unavailable, settings(false, response));
        states.k = false;
        states.l = true;
        assertEquals("success true", settings(true, response));
        // A null l gives success false, and a null response gives the same unavailable error as a
        // failed task.
        response.a.l = null;
        assertEquals("success false", settings(true, response));
        assertEquals(unavailable, settings(true, null));

        List<Integer> codes = new ArrayList<>();
        // A SecurityException is expected to reach the c2.f_2 target as code 2.
        new PlatformCallDispatcher((c2.f_2) codes::add, 0).h(new SecurityException());
        assertEquals(List.of(2), codes);
    }

    @Test
    public void viewFilterMatchesInstancesOfAnyListedClass() {
        Context context = RuntimeEnvironment.getApplication();
        PlatformCallDispatcher filter = new PlatformCallDispatcher(new Class<?>[] {ImageView.class, TextView.class}, 0);
        // Button extends TextView, so it matches through the TextView entry; a plain View matches
        // no listed class.
        assertTrue(filter.b(new Button(context)));
        assertFalse(filter.b(new View(context)));
        // An empty class array matches nothing, not even a TextView.
        assertFalse(new PlatformCallDispatcher(new Class<?>[0], 0).b(new TextView(context)));
    }
}
