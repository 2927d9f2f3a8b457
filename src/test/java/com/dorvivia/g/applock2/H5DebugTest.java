package com.dorvivia.g.applock2;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.dorvivia.cr.plugs.PluginsContentProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class H5DebugTest {
	@Test public void t() {
		PluginsContentProvider db = new PluginsContentProvider(RuntimeEnvironment.getApplication());
		int id = (int) db.insertPlugins("com.mm.ph1", 1, 1, 1, "u", -1, 0, 2);
		PluginMarketTest.installPackage("com.mm.ph1", 3, "Photo Hider");
		Intent i = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.mm.ph1"));
		android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_PACKAGE_ADDED); f.addDataScheme("package");
		RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver(){ public void onReceive(android.content.Context c, Intent x){ System.out.println("H5DBG mine got " + x);}}, f);
		System.setOut(System.out);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		System.out.println("H5DBG sent " + shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("H5DBG status " + db.loadAppPlug(id).getStatus());
	}
}
