// The start command's device: starts the stand-in server, launches the launcher SplashScreen
// under Robolectric, follows the start to the first screen and prints it. With -Dlogin.user and
// -Dlogin.password it types them into the account screen's login form and goes on to the first
// screen after login. Run by name: mvn test -Dtest=StartApp
package de.pelnevan.standin;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import de.pelnevan.comunio2018.R;
import de.pelnevan.comunio2018.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        GameServer.start();
        Device device = new Device();
        device.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        Activity screen = device.follow();
        print(screen);
        String user = System.getProperty("login.user");
        if (user == null || user.isEmpty()) {
            return;
        }
        screen.findViewById(R.id.ButtonLoginExisting).performClick();
        ((TextView) screen.findViewById(R.id.EditTextUsername)).setText(user);
        ((TextView) screen.findViewById(R.id.EditTextPassword)).setText(System.getProperty("login.password", ""));
        ((CheckBox) screen.findViewById(R.id.PrivacyCheckbox)).setChecked(true);
        screen.findViewById(R.id.ButtonLogin).performClick();
        device.follow();
        screen = device.follow();
        print(screen);
    }

    private static void print(Activity screen) {
        System.out.println("== screen: " + screen.getClass().getSimpleName());
        for (String text : Device.visibleText(screen)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
