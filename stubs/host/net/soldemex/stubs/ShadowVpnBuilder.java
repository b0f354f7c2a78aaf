/*
 * Stand-in for the tun device under Robolectric, which has no VPN system service: a shadow of
 * VpnService.Builder (named in src/test/resources/robolectric.properties) whose establish() hands
 * back the read end of a pipe and whose app check passes; allowed_apps is what the last tun was given.
 */
package net.soldemex.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	public static List<String> allowed_apps = new ArrayList<>();
	private final List<String> apps = new ArrayList<>();
	@RealObject
	private VpnService.Builder real;

	@Implementation
	protected VpnService.Builder addAllowedApplication(String app) {
		apps.add(app);
		return real;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		allowed_apps = apps;
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		pipe[1].close();
		return pipe[0];
	}
}
