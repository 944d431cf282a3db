package com.rscja.ht;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.rscja.ht.model.ModuleEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as the host would: launches the manifest's launcher activity, follows it to the
 * main screen (on a first start it checks every module in the checklist and saves), prints the labels
 * shown and saves target/screens/main.png. With -Dmodule=NAME it taps that module and saves its
 * screen as target/screens/NAME.png. -Dserver=HOST:PORT sets the network screens' server
 * setting (default 127.0.0.1:8032, the README's test server). -Dhandset.model=MODEL gives the
 * handheld's model; the keyboard-helper app is running.
 * Run: mvn test -Dtest=StartRunner [-Dmodule=NAME] [-Dserver=127.0.0.1:8032] [-Dhandset.model=C75]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    @Test
    public void start() throws Exception {
        reset();
        // The network screens reach their servers through this setting (see README), never the
        // fixed addresses in the code.
        AppConfig.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .setProperty("server", System.getProperty("server", "127.0.0.1:8032"));
        // The handheld's part: its model, and the keyboard-helper app installed on it.
        if (System.getProperty("handset.model") != null) {
            org.robolectric.shadows.ShadowBuild.setModel(System.getProperty("handset.model"));
        }
        com.obmeren.helper.KeyboardHelper.start(org.robolectric.RuntimeEnvironment.getApplication());
        Activity current = Robolectric.buildActivity(launcher()).setup().get();
        current = follow(current);
        if (current.findViewById(R.id.lvModules) != null) {
            ListView list = (ListView) current.findViewById(R.id.lvModules);
            for (int i = 0; i < list.getCount(); i++) list.setItemChecked(i, true);
            current.findViewById(R.id.btnSave).performClick();
            current = follow(current);
        }
        GridView grid = (GridView) current.findViewById(R.id.gvModules);
        System.out.println("Main screen modules:");
        String module = System.getProperty("module");
        ModuleEntry chosen = null;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ModuleEntry entry = (ModuleEntry) grid.getAdapter().getItem(i);
            System.out.println("  " + entry.getLabel() + "  (" + entry.getActivityName() + ")");
            if (entry.getActivityName().equals(module)) chosen = entry;
        }
        save(current, "main");
        if (module != null && !module.isEmpty()) {
            if (chosen == null) throw new AssertionError("no module " + module + " on the main screen");
            chosen.launchActivity(current);
            Activity screen = follow(current);
            System.out.println("Opened " + screen.getClass().getName() + ": " + screen.getTitle());
            save(screen, module);
        }
    }

    private Class<? extends Activity> launcher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.rscja.ht");
        String name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        return Class.forName(name).asSubclass(Activity.class);
    }

    /**
     * Forgets the settings singleton, which keeps the first test's context for the life of the JVM,
     * so that each test starts like a newly installed program, on a handheld whose storage is mounted.
     */
    public static void reset() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.lang.reflect.Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Builds the activity the given one started last, as the system would, and returns it. */
    public static Activity follow(Activity from) throws Exception {
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) return from;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void save(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name + ".png"));
    }
}
