package standin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.garrazo.garagemate.MainView;
import com.garrazo.garagemate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start command (README): starts the app in Robolectric as a user does,
 * with a stand-in receiver in range, prints what the main screen shows and saves it as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        new ReceiverStandIn("GM1234A", "00:11:22:33:44:55");

        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        MainView mainView = Robolectric.buildActivity(MainView.class, launcher).setup().get();
        shadowOf(application.getMainLooper()).idle();

        System.out.println("Active garage: " + ((TextView) mainView.findViewById(R.id.mvActiveGarageTextView)).getText());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        View screen = mainView.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (alert != null && alert.isShowing()) {
            System.out.println("Alert: " + shadowOf(alert).getTitle() + "\n" + shadowOf(alert).getMessage());
            View dialog = alert.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
