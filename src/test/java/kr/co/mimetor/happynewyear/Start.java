package kr.co.mimetor.happynewyear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher's part: starts SmartAppActivity as a phone's launcher would (Robolectric plays the phone),
 * lets the splash delay and the background work run, and prints what the screen and the server hold.
 * Run by the README's start command; not part of the test suite.
 */
public class Start extends Harness {

    @Test
    public void start() throws Exception {
        launch();
        // Gives the splash delay time to pass before the screen is read.
        Thread.sleep(3500);
        // Holds until the background work has sent at least one request to the server.
        waitFor(() -> server.requests.size() > 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("main WebView:  " + mainUrl());
        System.out.println("side WebView:  " + shadowOf(sideWeb()).getLastLoadedUrl());
        System.out.println("splash hidden: " + activity.getSupportFragmentManager().findFragmentById(R.id.splash).isHidden());
        // The latest dialog is null when none was ever shown and not showing when dismissed; both
        // print as none.
        System.out.println("dialog:        " + (dialog == null || !dialog.isShowing() ? "none"
                : ((TextView) dialog.findViewById(android.R.id.message)).getText()));
        System.out.println("server received:");
        server.requests.forEach(r -> System.out.println("  " + r));
    }
}
