package net.soldemex.openvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

// The host's part that Android does and Robolectric does not: it creates OpenVPNService for
// bindService, hands it the intents that startService recorded, and accepts the VPN consent request.
public class Host {
	public static OpenVPNService service;

	public static ActivityController<OpenVPNMain> launch(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(OpenVPNService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
				service.onBind(new Intent(app, OpenVPNService.class)));
		ActivityController<OpenVPNMain> controller = Robolectric.buildActivity(OpenVPNMain.class, intent).setup();
		run(controller.get());
		return controller;
	}

	// the main thread's work, the service's intents and the consent, until nothing is left
	public static void run(Activity activity) {
		Application app = RuntimeEnvironment.getApplication();
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			ShadowActivity.IntentForResult r = shadowOf(activity).peekNextStartedActivityForResult();
			busy = intent != null;
			if (intent != null && intent.getAction() != null) { // Robolectric records bindService's intent too
				service.onStartCommand(intent, 0, 1);
			} else if (r != null && r.intent.filterEquals(VpnService.prepare(app))) {
				shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
				busy = true;
			}
		}
	}

	public static void waitFor(Activity activity, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			run(activity);
		}
		assertTrue(condition.getAsBoolean());
	}
}
