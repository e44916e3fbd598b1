// The host's part for a run of the app here: it starts the stub servers, points the app's settings
// at them, starts the manifest's launcher activity under Robolectric (and the service it starts),
// prints what the first screen shows and saves a PNG of it to target/first-screen.png.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void run() throws Exception {
        StubServers stubs = new StubServers(0, 0, 0, 0);
        Context app = RuntimeEnvironment.getApplication();
        stubs.pointAppAt(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service).create();
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " (" + screen.getSimpleName() + ")");
        print(activity.getWindow().getDecorView(), activity);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/first-screen.png");
        stubs.end();
    }

    private static void print(View view, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + " " + activity.getResources().getResourceEntryName(view.getId())
                    + ": \"" + text.getText() + "\"" + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
        } else if (view.getId() > 0x7f000000) {
            System.out.println(view.getClass().getSimpleName() + " " + activity.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), activity);
        }
    }
}
