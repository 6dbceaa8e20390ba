/*
 * Runs the app from the app.args system property: the first semicolon-separated segment holds the
 * flags, and each later segment is one step handed to AppDriver. After every step except server:,
 * the screen is printed and, when top() is non-null, saved as a PNG named by the step's index. run
 * starts the driver, shows the initial screen as step 0, and ends the driver in a finally block so
 * it is closed even when a step throws.
 */
package fi.lanrovia.hbx.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.shadows.ShadowLog;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The README's start (not part of the test run): the stand-in server, then the app's launcher under
 * Robolectric, printing each screen and saving it as target/app-start/N.png.
 * -Dapp.args="[--logged-in] [--tv] [--log] [; step]..." (--log: the app's log too) with steps tap:ID|TEXT[*N], type:ID=TEXT, key:NAME, search:TEXT, back,
 * and the host's own: hold:ID|TEXT, drop:TEXT, swipe:TEXT, say:WORDS, push:KEY=VALUE..., notification:TEXT, token; server:PATH prints the stand-in's answer.
 * A value or PATH starting with / is on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        // With the property unset, split yields one empty segment, so no flags are set and no
        // steps run; only the start screen is shown.
        String[] args = System.getProperty("app.args", "").split(";");
        List<String> options = Arrays.asList(args[0].trim().split("\\s+"));
        if (options.contains("--log")) ShadowLog.stream = System.out;
        AppDriver app = AppDriver.start(options.contains("--logged-in"), options.contains("--tv"));
        show(app, 0, "start");
        try {
            steps(app, args);
        } finally {
            app.end();
        }
    }

    private static void steps(AppDriver app, String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            // arg is everything after the first colon; for steps without one, such as back or
            // token, indexOf gives -1 and arg is the whole step, which those branches ignore.
            String step = args[i].trim(), arg = step.substring(step.indexOf(':') + 1);
            Matcher times = Pattern.compile("(.*)\\*(\\d+)").matcher(arg);
            // The greedy group splits at the last asterisk, so tap:Next*3 taps "Next" three times;
            // the pattern is matched for every step but only tap uses it.
            if (step.startsWith("tap:") && times.matches()) for (int n = Integer.parseInt(times.group(2)); n > 0; n--) app.tap(times.group(1));
            else if (step.startsWith("tap:")) app.tap(arg);
            else if (step.startsWith("type:")) app.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else if (step.startsWith("key:")) app.key(arg);
            else if (step.startsWith("search:")) app.search(arg);
            else if (step.equals("back")) app.back();
            else if (step.startsWith("hold:")) app.hold(arg);
            else if (step.startsWith("drop:")) app.drop(arg);
            else if (step.startsWith("swipe:")) app.swipe(arg);
            else if (step.startsWith("say:")) app.say(arg);
            else if (step.startsWith("push:")) app.push(Collections.singletonMap("data", new ObjectMapper().writeValueAsString(pairs(arg))), null);
            else if (step.startsWith("notification:")) app.push(null, arg);
            else if (step.equals("token")) app.tokenRefresh();
            else if (step.startsWith("server:")) {
                // The \A delimiter makes next() return the whole response body as one token;
                // continue skips show, so that index gets no PNG.
                System.out.println("-- " + i + ": " + step + "\n" + new Scanner(new URL(onStandIn(arg)).openStream(), "UTF-8").useDelimiter("\\A").next());
                continue;
            }
            else throw new IllegalArgumentException("unknown step: " + step);
            show(app, i, step);
        }
    }

    /** KEY=VALUE pairs separated by spaces. */
    private static Map<String, String> pairs(String arg) {
        Map<String, String> pairs = new LinkedHashMap<>();
        // Each pair must contain '=', and a repeated key keeps its last value, so "a=1 b=/x"
        // becomes {a=1, b=<base URL>/x}, kept in input order.
        for (String pair : arg.trim().split("\\s+")) pairs.put(pair.substring(0, pair.indexOf('=')), onStandIn(pair.substring(pair.indexOf('=') + 1)));
        return pairs;
    }

    private static String onStandIn(String value) {
        // Only values beginning with a slash get the base URL prepended; anything else, including
        // full URLs, passes through unchanged.
        return value.startsWith("/") ? StandIn.server().getBaseUrl() + value : value;
    }

    private static void show(AppDriver app, int n, String step) throws Exception {
        System.out.println("-- " + n + ": " + step);
        System.out.print(app.screen());
        if (app.top() != null) {
            // Reusing n as the file name ties each PNG to the printed header of the same step.
            File png = new File("target/app-start/" + n + ".png");
            app.png(png);
            System.out.println("  saved " + png);
        }
    }
}
