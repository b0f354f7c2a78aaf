/*
 * Robolectric tests that drive the main screen end to end against stub servers started for each
 * test on ports 8880 and 1194. Each test launches the main activity through Host, which binds the
 * real service and feeds it the started intents; the test then clicks views and menu items and
 * checks texts, dialogs and started activities. Core sessions and update checks run on real
 * threads, so waiting goes through Host.waitFor, which keeps running queued work until a condition
 * holds. tearDown disconnects, waits for the core to stop and resets the static connection time,
 * so no state leaks into the next test.
 */
package net.soldemex.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.*;
import android.preference.*;
import android.text.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.kongyu.project.VpnUpdateVersion;

import net.soldemex.stubs.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.time.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class OpenVPNMainTest {
	/**
	 * Accounts file for the stub servers; updateCheckShowsANewerVersion swaps in one with a
	 * version line.
	 */
	private static final File ACCOUNTS = new File("stubs/accounts.txt");
	/**
	 * Intent extra naming a profile to connect at launch, as autostartConnectsTheNamedProfile
	 * checks.
	 */
	private static final String AUTOSTART = "net.openvpn.openvpn.AUTOSTART_PROFILE_NAME";
	private Application app = RuntimeEnvironment.getApplication();
	private StubServers servers;
	private ActivityController<OpenVPNMain> controller;
	private OpenVPNMain main;

	@Before
	public void setUp() throws Exception {
		servers = StubServers.start(ACCOUNTS, 8880, 1194);
	}

	@After
	public void tearDown() throws Exception {
		// A test may already have destroyed the activity, as exitStopsTheService does.
		if (!main.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		// Sends the disconnect straight to the service, since the activity may be gone, and waits
		// for the core thread to end before the servers stop.
		Host.service.onStartCommand(new Intent(OpenVPNService.ACTION_DISCONNECT), 0, 1);
		Host.waitFor(main, () -> !Host.service.is_active());
		servers.stop();
		// connect_time is static and would otherwise carry a running timer into the next test.
		VpnUpdateVersion.setConnectTime(false);
	}

	private void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	private void profile(String name, String remote) throws Exception {
		// The profile has auth-user-pass, so connecting needs a saved username.
		write(new File(app.getFilesDir(), name + ".ovpn"), "client\nauth-user-pass\nremote " + remote + "\n");
	}

	private void launch(Intent intent, String user, String password) {
		// Stores the login in the "user" preferences, the store the account dialog writes, before
		// the activity starts.
		app.getSharedPreferences("user", 0).edit().putString("username", user).putString("password", password).commit();
		controller = Host.launch(intent);
		main = controller.get();
	}

	private void launch(String remote) throws Exception {
		if (remote != null) {
			profile("hk", remote);
		}
		// A null remote leaves the files folder without a profile, for tests of the empty state.
		launch(new Intent(), "alice", "secret&1");
	}

	private void launchConnected(String remote) throws Exception {
		launch(remote);
		connect();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void connect() throws InterruptedException {
		main.findViewById(R.id.connect).performClick();
		// Connecting finishes on the core thread, so this polls until the status view shows the
		// connected text.
		Host.waitFor(main, () -> text(R.id.status).equals("已连接"));
	}

	private String dialogText() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Title and message joined by "|", or "" when no dialog exists since the last reset.
		return d == null ? "" : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
	}

	private void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		Host.run(main);
	}

	private EditText field(int id) {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(id);
	}

	private Intent lastStarted() {
		// Takes one started intent and clears the rest, so the next call only sees starts made
		// after this one.
		Intent last = shadowOf(main).getNextStartedActivity();
		shadowOf(main).clearNextStartedActivities();
		return last;
	}

	private String startedUrl() {
		return lastStarted().getStringExtra("url");
	}

	private <T extends Activity> T open(Class<T> screen) {
		// Builds the started screen from that exact intent, so it gets the extras the main screen
		// put in.
		return Robolectric.buildActivity(screen, lastStarted()).setup().get();
	}

	private View content(Activity screen, int child) {
		// The activity's first content view; child picks one of its children, or -1 returns the
		// view itself.
		View view = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		return child < 0 ? view : ((ViewGroup) view).getChildAt(child);
	}

	private void pick(ListView list, String item) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).equals(item)) {
				// Clicks every row whose item equals the text; if none matches, nothing is
				// clicked.
				list.performItemClick(null, i, i);
			}
		}
	}

	private void result(Activity screen) {
		// Feeds the screen's result code and intent back to the main activity, then runs the work
		// this sets off.
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Host.run(main);
	}

	private String row(LineButtonView row) {
		return row.getTitle().getText() + "|" + row.getRightText().getText();
	}

	@Test
	public void startShowsTheState() throws Exception {
		launch(null);
		// The screen needs an action bar and six options-menu items.
		assertTrue(main.getSupportActionBar() != null && shadowOf(main).getOptionsMenu().size() == 6);
		assertEquals("未连接", text(R.id.status));
		// With no profile, the line row shows its empty-state title and no value.
		assertEquals("暂无线路|", row(main.prof_install));
		assertEquals("账户|alice", row(main.username_btn));
		assertEquals("白名单|已关闭", row(main.white_bar_btn));
	}

	@Test
	public void accountDialogSavesTheLogin() throws Exception {
		launch(null);
		// Opens the account dialog the same way its click handler would.
		main.setAccount(null);
		field(R.id.input_user_name).setText("bob");
		field(R.id.input_password).setText("secret2");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("账户|bob", row(main.username_btn));
		main.findViewById(R.id.username_btn).performClick();
		// An empty user name is not saved: the row keeps the old name, and the store holds only
		// username and pwd_save.
		field(R.id.input_user_name).setText("");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("账户|bob", row(main.username_btn));
		assertEquals("{pwd_save=false, username=bob}", app.getSharedPreferences("user", 0).getAll().toString());

		main.setAccount(null);
		// The neutral button opens the page from R.string.url_reg.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(main.getString(R.string.url_reg), startedUrl());
	}

	@Test
	public void importStoresTheProfile() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		// Profile file with a remote line in external storage, where FileDialog starts.
		write(new File(dir, "hk.ovpn"), "remote 127.0.0.1 1194\n");
		// A file without a remote line, in a subfolder, for the failure path.
		write(new File(dir, "sub/notes.txt"), "hello\n");
		launch(null);
		importFile("hk.ovpn");
		assertEquals("提示|线路导入成功 : hk", dialogText());
		assertEquals("hk|", row(main.prof_install));
		// Opens sub/ and picks the file inside; the import is refused, so the profile count stays
		// at 1.
		importFile("sub/", "notes.txt");
		assertEquals("提示|线路导入失败 : notes.txt", dialogText());
		assertEquals(1, Host.service.profile_list().size());
	}

	private void importFile(String... names) {
		shadowOf(main).clickMenuItem(R.id.import_profile);
		FileDialog dialog = open(FileDialog.class);
		assertEquals("选择配置文件", dialog.getTitle());
		for (String name : names) {
			pick(dialog.getListView(), name);
		}
		result(dialog);
	}

	@Test
	public void pickedLineIsShownAndUsed() throws Exception {
		// Two profiles exist, and hk is the one shown at launch.
		profile("jp", "127.0.0.1 1194 tcp");
		launch("127.0.0.1 1194 udp");
		assertEquals("hk|", row(main.prof_install));
		main.install(null);
		ProfileListActivity lines = open(ProfileListActivity.class);
		// Runs the queued work so the new screen's bind completes and post_bind fills its list.
		Host.run(lines);
		assertEquals(2, ((ListView) content(lines, -1)).getCount());
		pick((ListView) content(lines, -1), "jp");
		result(lines);
		assertEquals("jp|", row(main.prof_install));
		connect();
		assertEquals("jp", Host.service.current_profile().get_name());
	}

	@Test
	public void connectShowsTheStepsAndThePanel() throws Exception {
		launch("127.0.0.1 1194 udp");
		List<String> statuses = new ArrayList<>();
		((TextView) main.findViewById(R.id.status)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				statuses.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		connect();
		// distinct() drops repeats of the same status text, and the list fixes the order of the
		// connection steps.
		assertEquals(List.of("正在启动…", "正在解析服务器地址…", "正在等待服务器…", "正在连接…", "正在获取配置…", "正在分配IP地址…", "已连接"),
				statuses.stream().distinct().toList());
		assertEquals(View.VISIBLE, main.findViewById(R.id.jiasu_box).getVisibility());
		// Waits for the account panel and for the latency text, which a background ping fills.
		Host.waitFor(main, () -> text(R.id.panel_ll).equals("5.00:GB") && text(R.id.yanchi_view).endsWith("ms"));
		assertTrue(Integer.parseInt(text(R.id.panel_ts)) > 0);
		// Counts threads running code of OpenVPNMain's inner classes; calling post_bind again must
		// not leave more of them once things settle.
		long pingers = pingers();
		main.post_bind();
		Host.waitFor(main, () -> pingers() <= pingers);
		// The timer text parses as a time of day, and three looper seconds later it must be
		// exactly three seconds higher.
		int before = LocalTime.parse(text(R.id.connecttime)).toSecondOfDay();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(before + 3, LocalTime.parse(text(R.id.connecttime)).toSecondOfDay());
	}

	private long pingers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.toString(t.getStackTrace()).contains("OpenVPNMain$")).count();
	}

	@Test
	public void trafficGrowsUntilDisconnect() throws Exception {
		launchConnected("127.0.0.1 1194 tcp");
		// Advances the main looper clock so scheduled screen updates run before the count is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long before = Long.parseLong(text(R.id.bytes_count));
		// Lets real time pass so traffic flows on the core thread before the count is read again.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(Long.parseLong(text(R.id.bytes_count)) > before);
		main.findViewById(R.id.disconnect).performClick();
		Host.waitFor(main, () -> text(R.id.status).equals("未连接") && !Host.service.is_active());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After disconnect the connect button is visible again and the timer is back at zero,
		// since connect_time returns to -1.
		assertEquals(View.VISIBLE + "00:00:00", main.findViewById(R.id.connect).getVisibility() + text(R.id.connecttime));
	}

	@Test
	public void connectErrorsShowTheirDialogs() throws Exception {
		profile("hk", "127.0.0.1 1194 udp");
		// With no saved login, clicking connect first opens the account dialog.
		launch(new Intent(), "", "");
		main.findViewById(R.id.connect).performClick();
		field(R.id.input_user_name).setText("alice");
		field(R.id.input_password).setText("wrong");
		press(AlertDialog.BUTTON_POSITIVE);
		waitForDialog("账户或密码错误");

		// Rewrites hk with a dev tap line, which the service refuses before starting a core.
		write(new File(app.getFilesDir(), "hk.ovpn"), "remote 127.0.0.1 1194\ndev tap\n");
		connectFails("不支持的配置|不支持 dev tap 配置。");
		// A profile pointing at port 9, with a 5-second connect timeout, leads to the timeout
		// dialog.
		profile("hk", "127.0.0.1 9 udp");
		main.prefs.set_string("conn_timeout", "5");
		connectFails("连接超时|未能在设定时间内连上服务器。");
		// Once the file is deleted, the refresh in connect no longer finds the profile.
		new File(app.getFilesDir(), "hk.ovpn").delete();
		connectFails("找不到线路|请重新选择线路。");
		// Confirming the not-found dialog opens the profile list.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ProfileListActivity.class.getName(), lastStarted().getComponent().getClassName());
	}

	private void connectFails(String dialog_text) throws InterruptedException {
		// Clears earlier dialogs, so waitForDialog matches only the new one.
		ShadowAlertDialog.reset();
		main.findViewById(R.id.connect).performClick();
		waitForDialog(dialog_text);
	}

	private void waitForDialog(String dialog_text) throws InterruptedException {
		Host.waitFor(main, () -> dialogText().contains(dialog_text));
	}

	@Test
	public void autostartConnectsTheNamedProfile() throws Exception {
		profile("hk", "127.0.0.1 1194 udp");
		profile("jp", "127.0.0.1 1194 tcp");
		// An unknown name shows the not-found dialog with that name.
		launch(new Intent().putExtra(AUTOSTART, "xx"), "alice", "secret&1");
		assertEquals("找不到线路|xx", dialogText());
		controller.pause().stop().destroy();
		// With this preference set, the activity finishes once the autostarted profile connects.
		new PrefUtil(PreferenceManager.getDefaultSharedPreferences(app)).set_boolean("autostart_finish_on_connect", true);
		launch(new Intent().putExtra(AUTOSTART, "jp"), "alice", "secret&1");
		Host.waitFor(main, () -> text(R.id.status).equals("已连接") && Host.service.current_profile().get_name().equals("jp"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(main.isFinishing());
	}

	@Test
	public void whiteListLimitsTheVpnToPickedApps() throws Exception {
		for (String name : new String[] { "com.example.one", "com.example.two" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			// Installs two packages in the shadow package manager, so AppList lists them.
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		launch("127.0.0.1 1194 udp");
		main.goAccountSetting(null);
		AppList screen = open(AppList.class);
		// Child 0 is the switch and child 1 the list, matching AppList's layout.
		content(screen, 0).performClick();
		pick((ListView) content(screen, 1), "com.example.two");
		result(screen);
		assertEquals("白名单|已开启", row(main.white_bar_btn));
		connect();
		// Exactly the one picked package must reach the tunnel builder.
		assertEquals(List.of("com.example.two"), ShadowVpnBuilder.allowed_apps);
	}

	@Test
	public void preferencesReachTheConnection() throws Exception {
		launch("127.0.0.1 1194 udp");
		shadowOf(main).clickMenuItem(R.id.preferences);
		((ListPreference) open(OpenVPNPrefs.class).findPreference("vpn_proto")).setValue("tcp");
		// The preference screen set vpn_proto to tcp, so this connect must use tcp even though the
		// profile says udp.
		connect();
		assertEquals("tcp", StubServers.last_proto);
	}

	@Test
	public void webPagesOpenTheirUrls() throws Exception {
		launch(null);
		// Pairs of menu item id and the url string that item must open.
		int[][] menu = { { R.id.connect, R.string.url_connect }, { R.id.help, R.string.url_help }, { R.id.shop_for_menu, R.string.url_shop } };
		for (int[] item : menu) {
			shadowOf(main).clickMenuItem(item[0]);
			assertEquals(main.getString(item[1]), startedUrl());
		}
		main.shop(null);
		assertEquals(main.getString(R.string.url_shop), startedUrl());
		main.my(null);
		assertEquals(main.getString(R.string.url_help), startedUrl());
		// service() opens WebViewActivity, whose page must load the url_connect address.
		main.service(null);
		WebView page = (WebView) content(open(WebViewActivity.class), -1);
		assertEquals(main.getString(R.string.url_connect), shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void exitStopsTheService() throws Exception {
		launchConnected("127.0.0.1 1194 udp");
		// The exit item finishes the activity, and destroying it must then stop both the core and
		// the service.
		shadowOf(main).clickMenuItem(R.id.exit_full);
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		Host.waitFor(main, () -> !Host.service.is_active() && shadowOf(Host.service).isStoppedBySelf());
	}

	@Test
	public void updateCheckShowsANewerVersion() throws Exception {
		launch(null);
		// Gives the launch-time update check time to finish; no update dialog may appear.
		Thread.sleep(1000);
		Host.run(main);
		assertEquals("", dialogText());
		servers.stop();
		File accounts = new File(app.getFilesDir(), "accounts.txt");
		// Restarts the servers with a file whose version line is 1.10.
		write(accounts, "version 1.10\nalice secret1 100 2099-01-01\n");
		servers = StubServers.start(accounts, 8880, 1194);
		main.setAccount(null);
		// Confirming the account dialog must lead to an update dialog naming 1.10.
		press(AlertDialog.BUTTON_POSITIVE);
		waitForDialog("发现新版本|新版本 1.10 已发布，请更新。");
	}

	@Test
	public void reconnectsAfterAnError() throws Exception {
		launchConnected("127.0.0.1 1194 udp");
		// Stopping the servers breaks the session; the screen must show the interrupted dialog and
		// play exactly one tone.
		servers.stop();
		waitForDialog("连接中断");
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		// With the servers back, the screen must reconnect without any further clicks.
		servers = StubServers.start(ACCOUNTS, 8880, 1194);
		Host.waitFor(main, () -> text(R.id.status).equals("已连接"));
	}
}
