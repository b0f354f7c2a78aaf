/*
 * Drives the main screen of a VPN client: it binds to the VPN service, turns each service event
 * into status text, a spinning indicator and connect or disconnect buttons, and starts connections
 * once credentials and VPN permission are in place. Startup work waits until both post_bind and
 * onStart have set their bits in startup_state, and only then is an autostart profile taken from
 * the launch intent. state_img is shared with a background ping loop, and ping_gen stops older
 * loops. Account details and latency come from background threads, which hand their results to the
 * main thread through a Handler.
 */
package net.soldemex.openvpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kongyu.project.VpnUpdateVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Registers itself as the listener for most buttons. The AdapterView callbacks are empty.
 */
public class OpenVPNMain extends OpenVPNBaseActivity 
    implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {

    /**
     * Current indicator state, set only through changeStateImg: 1 hides it, 2 is the fast spin
     * after the core thread starts, 3 is the normal spin once connected. It starts at 0 so the
     * first call always applies. It is volatile because the ping thread polls it.
     */
    public volatile int state_img = 0;
    /**
     * Generation counter for ping loops. Each getPing call increments it, and a loop keeps running
     * only while its captured value still matches.
     */
    private volatile int ping_gen = 0;
    public LinearLayout jiasuBox;
    public LinearLayout userPanel;
    public LinearLayout lineGroup;
    public LinearLayout home_logo_view;
    public LinearLayout details_view;

    public LineButtonView username_btn;
    LineButtonView prof_install;
    public LineButtonView white_bar_btn;
    public LineButtonView shop_link_btn;

	private TextView status_view;
	private TextView bytes_unit_view;
	private TextView bytes_count_view;
	private Button connect_button;
	private Button disconnect_button;
    private ImageButton profile_edit;
    private View button_group;

    private static final String TAG = "OpenVPNClient";
    private static final boolean RETAIN_AUTH = false;

    /**
     * Request codes checked in onActivityResult. The VPN permission request and the profile import
     * request use the literals 1 and 2 instead.
     */
    private static final int WHITE_SWITCH = 0x4;
    private static final int REQUEST_IMPORT_PKCS12 = 0x3;
    private static final int SELECTED_PROFILE = 0x5;
    
    /**
     * Bits of startup_state. process_autostart_intent acts only once both are set, whichever of
     * post_bind and onStart comes last.
     */
    private static final int S_BIND_CALLED = 0x1;
    private static final int S_ONSTART_CALLED = 0x2;

    /**
     * UI flags ORed into the service's event flags before they reach ui_setup. UIF_RESET forces a
     * full rebuild, and UIF_REFLECTED stops ui_setup from writing the chosen profile back to
     * preferences.
     */
    private static final int UIF_RESET = 0x10000;
    private static final int UIF_REFLECTED = 0x20000;
    private static final int UIF_PROFILE_SETTING_FROM_SPINNER = 0x40000;

    /**
     * Profile named by an autostart intent. The next ui_setup call made while inactive consumes it
     * and connects.
     */
    private String autostart_profile_name;

    /**
     * Static credentials shared by the dialog, ui_setup (which reloads them from the "user"
     * preferences), start_connect, do_connect and sendRequest.
     */
    public static String user_name = "";
    public static String pass_word = "";
    boolean pass_word_save = false;

    /**
     * ENABLED is set when autostart triggers a connect. onStart promotes it to
     * ENABLED_ACROSS_ONSTART, and a cancelled permission request either finishes the activity
     * (ENABLED) or drops back to ENABLED and retries (ACROSS_ONSTART). Any click resets it to
     * DISABLED.
     */
    private enum FinishOnConnect {
    	DISABLED,
    	ENABLED,
    	ENABLED_ACROSS_ONSTART,
    };

    public static int hasError;

    /**
     * Records which fallback step in ui_setup picked the default profile. Only PREFERENCES skips
     * writing the name back, because the stored preference already holds it.
     */
    private enum ProfileSource {
    	UNDEF,
    	SERVICE,
    	PRIORITY,
    	PREFERENCES,
    	LIST0,
    }

    private FinishOnConnect finish_on_connect = FinishOnConnect.DISABLED;
    private boolean last_active = false;
    private int startup_state = 0;

	/**
	 * Self-rescheduling task: it refreshes the byte counters and posts itself again one second
	 * later until cancel_stats removes it.
	 */
	private Handler stats_timer_handler = new Handler();
	private Runnable stats_timer_task = new Runnable() {
		public void run() {
			show_stats();
			schedule_stats();
		}
	};
	/**
	 * Set only by the full-exit menu item. stop() then also disconnects the service when the
	 * activity is destroyed.
	 */
	private boolean stop_service_on_client_exit = false;

	/**
	 * Runs after a dynamic challenge expires. It rebuilds the UI only if the connection has ended
	 * by then, which also clears the challenge through UIF_RESET.
	 */
	private Handler ui_reset_timer_handler = new Handler();
	private Runnable ui_reset_timer_task = new Runnable() {
		public void run() {
			if (!is_active()) {
				ui_setup(false, UIF_RESET, null);
            }
		}
	};

    /**
     * Thresholds are decimal but divisors are binary, so values just past a threshold show below
     * 1. For example 1000 bytes gives "0.98:KB", 1,500,000 bytes gives "1.43:MB" and 999 gives
     * "999:B". The colon separates number and unit so that show_stats can split them.
     */
    private static String render_bandwidth(long bytes) {
        float value = (float) bytes;
        String unit = null;
        if (value >= 1000000000000.0f) {
            value /= 1099511627776.0f;
            unit = "TB";
        } else if (value >= 1000000000.0f) {
            value /= 1073741824.0f;
            unit = "GB";
        } else if (value >= 1000000.0f) {
            value /= 1048576.0f;
            unit = "MB";
        } else if (value >= 1000.0f) {
            value /= 1024.0f;
            unit = "KB";
        }
        if (unit != null) {
            return String.format("%.2f:%s", value, unit);
        }else {
            return String.format("%.0f:B", value);
        }
    }

    /**
     * Opens the credentials dialog with no follow-up action.
     */
    public void need_to_auth(){
        launch_input_username_dialog(null);
    }

    /**
     * Builds a non-cancelable dialog prefilled from the static credentials and the save flag.
     * Confirming updates the statics, calls VpnUpdateVersion.show with the typed values, persists
     * to the "user" preferences and runs the callback. The negative button shares the listener,
     * but only BUTTON_POSITIVE does anything, so it just dismisses. The neutral button opens the
     * registration page.
     */
    private void launch_input_username_dialog(final CallbackObj callback_obj) {
        LayoutInflater inflater = getLayoutInflater();
        final View dialog_view = inflater.inflate(R.layout.input_username_dialog, null);
        final EditText name_field = (EditText) dialog_view.findViewById(R.id.input_user_name);
        final EditText pass_field = (EditText) dialog_view.findViewById(R.id.input_password);
        final CheckBox pass_save = (CheckBox) dialog_view.findViewById(R.id.input_password_save);
        name_field.setText(user_name);
        pass_field.setText(pass_word);
        pass_save.setChecked(pass_word_save);

        DialogInterface.OnClickListener btn_listener = new DialogInterface.OnClickListener() { 
            @Override 
            public void onClick(DialogInterface dialog, int which) { 
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String un = name_field.getText().toString(); 
                String pw = pass_field.getText().toString(); 
                boolean pr = pass_save.isChecked();
                // An empty username leaves both static fields at their previous values, although
                // the typed values still go to VpnUpdateVersion.show and the old username is what
                // gets stored.
                if (un.length() > 0) {
                    OpenVPNMain.user_name = un;
                    OpenVPNMain.pass_word = pw;
                }

                VpnUpdateVersion.show(OpenVPNMain.this, un, pw);
                pass_word_save = pr;
                username_btn.getRightText().setText(OpenVPNMain.user_name);
                SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("username", OpenVPNMain.user_name);
                // Removing the key when saving is unchecked makes ui_setup's reload fall back to
                // the in-memory pass_word instead of a stale saved one.
                if (pr) editor.putString("password", OpenVPNMain.pass_word);
                else editor.remove("password");
                editor.putBoolean("pwd_save", pass_word_save);
                editor.apply();

                // When start_connect passes itself as the callback, it checks the credentials
                // again and reopens this dialog if either field is still empty.
                if (callback_obj != null) {
                    callback_obj.run();
                }
            } 
          } 
        };
        DialogInterface.OnClickListener register_listener = new DialogInterface.OnClickListener() { 
            @Override 
            public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(OpenVPNMain.this, WebViewActivity.class);
                        intent.putExtra("url", getString(R.string.url_reg));
                        startActivity(intent);
          } 
        };

        new AlertDialog.Builder(this)
                .setTitle("输入账户与密码")
                .setView(dialog_view)
                .setPositiveButton("确定", btn_listener)
                .setNeutralButton("立即注册", register_listener)
                .setNegativeButton(R.string.rename_profile_cancel, btn_listener)
                .setCancelable(false)
                .show();

        showSoftInputFromWindow(name_field);
    }

    /**
     * Only makes the field focusable and requests focus. It does not explicitly show the keyboard.
     */
    public void showSoftInputFromWindow(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

	/**
	 * load_ui_elements runs before doBindService because render_event and ui_setup, which binding
	 * leads to, write into the view fields it fills.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			Intent intent = getIntent();
			Log.d(TAG, String.format("CLI: onCreate intent=%s", intent.toString()));
		}
		prefs = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(this));
		init_default_preferences(prefs);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.form);
		load_ui_elements();
        doBindService();

        // On a first launch the static credentials are still empty strings. They are reloaded from
        // preferences only in ui_setup.
        VpnUpdateVersion.show(OpenVPNMain.this, user_name, pass_word);
        VpnUpdateVersion.startTimer((TextView) findViewById(app.opvtwo.android.R.id.connecttime));
	}

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, String.format("CLI: onNewIntent intent=%s", intent.toString()));
        // Replaces the stored intent so that the next process_autostart_intent call reads the new
        // autostart extra.
        setIntent(intent);
    }

	@Override
	protected void post_bind() {
		Log.d(TAG, "CLI: post bind");
		startup_state |= S_BIND_CALLED;
		process_autostart_intent(is_active());
        render_last_event();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

	@Override
	public void event(OpenVPNService.EventMsg msg) {
		render_event(msg, false, is_active(), false);
	}

	/**
	 * Replays state when the screen is rebuilt. It uses the stored last event, or a synthesized
	 * disconnected event if profiles exist; with no profiles it hides the status and resets the
	 * UI. A pending profile-management event is replayed afterwards, so it renders last.
	 */
	private void render_last_event() {
		boolean active = is_active();
		OpenVPNService.EventMsg msg = get_last_event();
		if (msg != null) {
			render_event(msg, true, active, true);
		} else if (n_profiles_loaded() > 0) {
			render_event(OpenVPNService.EventMsg.disconnected(), true, active, true);
		} else {
			hide_status();
			ui_setup(active, UIF_RESET, null);
		}
		msg = get_last_event_prof_manage();
		if (msg != null) {
			render_event(msg, true, active, true);
		}
	}
    /**
     * Gson fills the inner Json class by field name. A malformed body throws, which sends
     * getServerInfo into its retry path.
     */
    private Json parseJson(String json) throws Exception{
        Gson gson = new Gson();

        return gson.fromJson(json, Json.class);
    }
    /**
     * Fills the URL template named by url_res_id by replacing the :server_host, :username,
     * :password and :agent placeholders. Only the credentials are URI-encoded. The response lines
     * are joined without their line breaks. Any connect or read failure, including an HTTP error
     * status that makes getInputStream throw, is logged and turns into an empty string, and each
     * timeout is 8 seconds.
     */
    private String sendRequest(int url_res_id){
		String agent = getString(R.string.agent);
		String host = getString(R.string.server_host);
		String url = getString(url_res_id).replace(":server_host", host).replace(":username", Uri.encode(user_name))
                .replace(":password", Uri.encode(pass_word)).replace(":agent", agent);
        HttpURLConnection conn = null;
        InputStream is = null;
        String content = "";
        try {
            URL myURL = new URL(url);
            conn = (HttpURLConnection) myURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8 * 1000);
            conn.setReadTimeout(8 * 1000);
            is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            isr.close();
            is.close();
            return sb.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return content;
    }
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    Json json = (Json) msg.obj;
                    TextView panel_ll = (TextView) findViewById(R.id.panel_ll);
                    TextView panel_ts = (TextView) findViewById(R.id.panel_ts);
                    if(json != null){
                        String s = json.getBl();
                        // A bl of "NO_LIMIT" shows a fixed label. Any other value is read as a
                        // byte count, so "1500000" is shown as "1.43:MB" with the colon left in.
                        if(s.equals("NO_LIMIT")){
                            panel_ll.setText("包月不限量");
                        }else{
                            long ll = Long.parseLong(s);
                            panel_ll.setText(render_bandwidth(ll));
                        }
                        panel_ts.setText(json.getSy());
                    }
                    break;
                case 2:

                    break;
                case 3:
                    TextView panel_yc = (TextView) findViewById(R.id.yanchi_view);
                    panel_yc.setText(msg.obj+"");
                    break;
            }
        }
    };

    /**
     * Fetches account details on a new thread after a one-second pause. sendRequest swallows
     * network errors, so the retry is reached through exceptions such as a parse failure, and each
     * retry waits five seconds and starts another thread with no limit on attempts. Every
     * connected event calls this again.
     */
    private void getServerInfo(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
                    Thread.sleep(1000);
					String response = sendRequest(R.string.url_info);
					Log.d("URL", response);
					Json json = parseJson(response);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = json;
					handler.sendMessage(msg);
				} catch (Exception e) {
				    e.printStackTrace();
                    try {
                        Thread.sleep(5000);
                        getServerInfo();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
			}
		}).start();
	}

	/**
	 * The loop stops within one ping plus five seconds after state_img leaves 3 or after a newer
	 * getPing call bumps ping_gen, so a reconnect never leaves two loops reporting. A null ping
	 * time is simply skipped.
	 */
	private void getPing(String remote_ip) {
		final int gen = ++ping_gen;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// keep pinging while connected and no newer pinger has started
				while (state_img == 3 && gen == ping_gen) {
					String ping = PingNet.ping(remote_ip, 1, 5).getPingTime();
					Log.i("testPing", "time="+ping);
					if(ping != null){
						Message msg = new Message();
						msg.what = 3;
						msg.obj = ping;
						handler.sendMessage(msg);
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Applies one service event to the UI. The reflected bit keeps ui_setup from overwriting the
	 * profile preference, and a replay, service flag bit 8 or a profile override forces a full
	 * ui_setup before the status switch runs. Dialogs are suppressed when last_event is true so
	 * that replays on restart do not show old errors again.
	 */
	private void render_event(OpenVPNService.EventMsg msg, boolean replay, boolean active, boolean last_event) {
		int flags = msg.flags;
		if (msg.is_reflected(this)) {
			flags |= UIF_REFLECTED;
		}
		if (replay || (flags & 8) != 0 || msg.profile_override != null) {
			ui_setup(active, UIF_RESET | flags, msg.profile_override);
		}
		switch (msg.res_id) {
		case R.string.reconnecting:
		case R.string.pause:
		case R.string.resume:
		case R.string.connecting:
		case R.string.get_config:
		case R.string.assign_ip:
		case R.string.add_routes:
		case R.string.resolve:
		case R.string.wait_proxy:
		case R.string.wait:
	    	show_status(msg.res_id);
	    	break;
	    case R.string.core_thread_inactive:
			ui_setup(false, flags, null);
			break;
	    case R.string.core_thread_active:
			ui_setup(true, flags, null);
	    	show_status(msg.res_id);
	    	changeStateImg(2);
			break;
	    case R.string.tap_not_supported:
	    	if (!last_event) {
	    		ok_dialog(resString(R.string.tap_unsupported_title), resString(R.string.tap_unsupported_error));
	    	}
	    	break;
	    case R.string.tun_iface_create:
	    	if (!last_event) {
	    		ok_dialog(resString(R.string.tun_ko_title), resString(R.string.tun_ko_error));
	    	}
	    	break;
	    // changeStateImg(3) must run before getPing, because the new ping thread checks state_img
	    // == 3 on entry and would exit at once otherwise.
	    case R.string.connected:
            VpnUpdateVersion.setConnectTime(true);
            changeStateImg(3);

	    	show_status(msg.res_id);

            getPing(msg.conn_info.getServerIp());
            getServerInfo();
	    	break;
        case R.string.disconnected:
            VpnUpdateVersion.setConnectTime(false);
            changeStateImg(1);
            show_status(msg.res_id);
            break;
	    case R.string.connection_timeout:
	    	if (!last_event) {
	    		ok_dialog(resString(R.string.connection_timeout_title), resString(R.string.connection_timeout_error));
	    	}
            break;
	    case R.string.profile_not_found:
	    	if (!last_event) {
	    		new AlertDialog.Builder(this)
	    			.setTitle(R.string.profile_not_found)
	    			.setMessage(R.string.profile_not_found_msg)
	    			.setPositiveButton(R.string.line_continue, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					Intent intent = new Intent(OpenVPNMain.this, ProfileListActivity.class);
	    					startActivityForResult(intent, SELECTED_PROFILE);
	    				}
	    			})
	    			.setNegativeButton(R.string.line_cancel, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
		    			}
	    			})
	    			.setCancelable(true)
	    			.show();
	    	}
	    	break;
	    case R.string.profile_delete_success:
	    case R.string.profile_rename_success:
	    case R.string.profile_rename_failed:
	    case R.string.profile_delete_failed:
	    	break;
	    case R.string.need_creds_error:
	    	if (!last_event) {
                launch_input_username_dialog(new CallbackObj() {
                    @Override
                    public void run() {
                        start_connect();
                    }
                });
            }
	    	break;
	    // Any unlisted event is treated as a failure. The tunnel is disconnected, the indicator is
	    // hidden and, if the text contains "error", an immediate reconnect starts before the
	    // dialog shows. For example, a label "Auth failed" with info "x" gives "Auth failed : x".
	    default:
            String s;
            if (msg.info.length() > 0) {
                s = String.format("%s : %s", resString(msg.res_id), msg.info);
            } else {
                s = resString(msg.res_id);
            }
            submitDisconnectIntent(false);
            changeStateImg(1);
            if (s.contains("error")){
                reconnect();
            }
            ok_dialog("提示", s);
	    	break;
		}

		show_stats();

	    // autostart in background, terminate on connect
	    if (msg.res_id == R.string.connected && finish_on_connect != FinishOnConnect.DISABLED) {
            if (prefs.get_boolean("autostart_finish_on_connect", false)) {
                final Activity self = this;
                // finish after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (finish_on_connect != FinishOnConnect.DISABLED) {
                            self.finish();
                        }
                    }
                }, 1000);
            } else {
                finish_on_connect = FinishOnConnect.DISABLED;
            }
        }
	}

	private void stop_service() {
		submitDisconnectIntent(true);
	}

	/**
	 * Runs from onDestroy. It stops the stats timer and unbinds, and disconnects only when the
	 * user chose the full-exit menu item.
	 */
	private void stop() {
		cancel_stats();
		doUnbindService();
		if (stop_service_on_client_exit) {
			Log.d(TAG, "CLI: stopping service");
			stop_service();
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "CLI: onStop");
		// The stats timer posts to the main looper, so it is stopped while the activity is hidden.
		// onStart restarts it if the tunnel is active.
		cancel_stats();
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "CLI: onStart");
		startup_state |= S_ONSTART_CALLED;
		// A cancelled permission prompt seen after this promotion retries the connect once instead
		// of finishing the activity.
		if (finish_on_connect == FinishOnConnect.ENABLED) {
			finish_on_connect = FinishOnConnect.ENABLED_ACROSS_ONSTART;
        }
		boolean active = is_active();
		if (active) {
			schedule_stats();
        }
		// ui_setup runs here only when an autostart profile was accepted. That call consumes
		// autostart_profile_name and starts the connect.
		if (process_autostart_intent(active)) {
			ui_setup(active, UIF_RESET, null);
        }
	}

	@Override
	protected void onDestroy() {
		stop();
		Log.d(TAG, "CLI: onDestroy called");
		super.onDestroy();
	}

	/**
	 * Handles the autostart extra once both startup bits are set, removing it so it is processed
	 * only once. If inactive and the profile exists, it stores the name and returns true; if the
	 * profile is missing, it shows a dialog. If active on a different profile, it stores the name
	 * and disconnects, and the next inactive ui_setup connects to it. An active connection on the
	 * same profile changes nothing.
	 */
	private boolean process_autostart_intent(boolean active) {
		if ((startup_state & (S_BIND_CALLED | S_ONSTART_CALLED)) == (S_BIND_CALLED | S_ONSTART_CALLED)) {
			Intent intent = getIntent();
			String profile_name = intent.getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
            if (profile_name != null) {
                autostart_profile_name = null;
                Log.d(TAG, String.format("CLI: autostart: %s", profile_name));
                intent.removeExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
                if (!active) {
                	OpenVPNService.ProfileList plist = profile_list();
                    if (plist != null && plist.get_profile_by_name(profile_name) != null) {
                        autostart_profile_name = profile_name;
                        return true;
                    } else {
                        ok_dialog(resString(R.string.profile_not_found), profile_name);
                    }
                } else if (!current_profile().get_name().equals(profile_name)) {
                    autostart_profile_name = profile_name;
                    submitDisconnectIntent(false);
                }
			}
		}
        return false;
	}

	private void cancel_ui_reset() {
		ui_reset_timer_handler.removeCallbacks(ui_reset_timer_task);
	}

	/**
	 * Cancels any pending reset first, so at most one is ever queued.
	 */
	private void schedule_ui_reset(long delay) {
		cancel_ui_reset();
		ui_reset_timer_handler.postDelayed(ui_reset_timer_task, delay);
	}

	/**
	 * Leaves the status text unchanged and only hides the indicator and stops the connect timer.
	 */
	private void hide_status() {
		changeStateImg(1);
        VpnUpdateVersion.setConnectTime(false);
	}

	private void show_status(int resid) {
		status_view.setText(resid);
	}

	private void cancel_stats() {
		stats_timer_handler.removeCallbacks(stats_timer_task);
	}

	private void schedule_stats() {
		cancel_stats();
		stats_timer_handler.postDelayed(stats_timer_task, 1000);
	}

    /**
     * Shows total traffic in both directions. For example, 2048 bytes renders as "2.00:KB", which
     * is split into "2.00" and "KB". Nothing is updated while inactive.
     */
    private void show_stats() {
        if (is_active()) {
            OpenVPNService.ConnectionStats stats = get_connection_stats();
            long bytes = stats.bytes_in + stats.bytes_out;
            String rs = render_bandwidth(bytes);
            String[] br = rs.split(":");
            bytes_count_view.setText(br[0]);
            bytes_unit_view.setText(br[1]);
        }
    }

	private int n_profiles_loaded() {
		OpenVPNService.ProfileList plist = profile_list();
		if (plist != null) {
			return plist.size();
        } else {
            return 0;
        }
	}

	/**
	 * With exactly one profile its name wins regardless of the preference. With several, the
	 * stored "profile" preference is used, and it may name a profile that no longer exists. With
	 * none, a fixed placeholder is returned, and selected_profile may then find no match.
	 */
	private String selected_profile_name() {
		String ret = null;
		OpenVPNService.ProfileList plist = profile_list();
		if (plist != null && plist.size() > 0) {
			if (plist.size() == 1) {
				ret = plist.get(0).get_name();
			} else {
				ret = prefs.get_string("profile");
			}
		}
		if (ret == null) {
			ret = "未知线路";
		}
		return ret;
	}

	private OpenVPNService.Profile selected_profile() {
		OpenVPNService.ProfileList plist = profile_list();
		if (plist != null) {
			return plist.get_profile_by_name(selected_profile_name());
		}
		return null;
	}

	/**
	 * Rebuilds the screen when UIF_RESET is set or the active state has changed; otherwise it only
	 * records last_active. The default profile is chosen in this order: the service's current one
	 * when active, the override name, the stored preference, then the first in the list. For
	 * example, when inactive with override "A" missing and preference "B" present, it picks B, and
	 * any autostart is cancelled.
	 */
	private void ui_setup(boolean active, int flags, String profile_name) {
		SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
		// Any rebuild request supersedes a pending challenge-expiry reset.
		cancel_ui_reset();

		boolean autostart_connect = false;
		boolean do_ui_setup = false;
		if ((flags & UIF_RESET) != 0) {
			do_ui_setup = true;
        }
		if (active != last_active) {
            do_ui_setup = true;
        }
		if (do_ui_setup) {
			OpenVPNService.Profile default_prof = null;

			// Autostart is consumed only while inactive, so a connected session is never replaced
			// here.
			if (!active && autostart_profile_name != null) {
				autostart_connect = true;
				profile_name = autostart_profile_name;
				autostart_profile_name = null;
			}

			refresh_profile_list();
			OpenVPNService.ProfileList plist = profile_list();
			if (plist != null && plist.size() > 0) {
				ProfileSource ps = ProfileSource.UNDEF;
				if (active) {
					default_prof = current_profile();
					ps = ProfileSource.SERVICE;
                }
				if (default_prof == null && profile_name != null) {
					default_prof = plist.get_profile_by_name(profile_name);
					ps = ProfileSource.PRIORITY;
					if (default_prof == null) {
                        Log.d(TAG, "CLI: profile override not found");
						autostart_connect = false;
                    }
				}
				if (default_prof == null) {
                    String sprof = prefs.get_string("profile");
                    default_prof = plist.get_profile_by_name(sprof);
					ps = ProfileSource.PREFERENCES;
                }
				if (default_prof == null) {
					default_prof = plist.get(0);
					ps = ProfileSource.LIST0;
				}
				// Writes the choice back so that later restarts and selected_profile_name pick the
				// same profile. Events from this activity itself are skipped by the reflected bit.
				if (ps != ProfileSource.PREFERENCES && (flags & UIF_REFLECTED) == 0) {
					prefs.set_string("profile", default_prof.get_name());
					gen_ui_reset_event(true);
				}
                TextView tv = prof_install.getTitle();
                String profile_name_str = default_prof.get_name();
                TextView picker = (TextView) findViewById(app.opvtwo.android.R.id.txtInstall);
                picker.setText(profile_name_str);
                tv.setText(profile_name_str);
                // The line, account and whitelist buttons are locked while connected, so they
                // cannot be changed under a live tunnel.
                prof_install.setEnabled(!active);
                username_btn.setEnabled(!active);
                white_bar_btn.setEnabled(!active);
			} else {
                TextView tv = prof_install.getTitle();
                tv.setText(R.string.profile_no_selected);
			}
            // Credentials are reloaded from storage on every rebuild. An unsaved password keeps
            // its in-memory value because the key is absent.
            user_name = settings.getString("username","");
            pass_word = settings.getString("password",pass_word);
            username_btn.getRightText().setText(user_name);
            pass_word_save = settings.getBoolean("pwd_save",false);

			if (default_prof != null) {
				if ((flags & UIF_RESET) != 0) {
					default_prof.reset_dynamic_challenge();
                }
				// When an autologin profile relies on an undefined dynamic challenge, the UI is
				// reset after the challenge's expiry delay so it can be requested again.
				if (active && default_prof.get_autologin() && !default_prof.challenge_defined() && default_prof.is_dynamic_challenge()) {
					schedule_ui_reset(default_prof.get_dynamic_challenge_expire_delay());
                }

                button_group.setVisibility(View.VISIBLE);
                if (active) {
                    connect_button.setVisibility(View.GONE);
                    disconnect_button.setVisibility(View.VISIBLE);
                } else {
                    connect_button.setVisibility(View.VISIBLE);
                    disconnect_button.setVisibility(View.GONE);
                }
			}
			if (active) {
				schedule_stats();
			} else {
				cancel_stats();
			}
		}
		last_active = active;
		// The connect happens after last_active is updated and only when inactive.
		// finish_on_connect is set first so that render_event can close the activity once
		// connected.
		if (autostart_connect && !last_active) {
			finish_on_connect = FinishOnConnect.ENABLED;
            start_connect();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.import_profile:
                // Request code 2 routes the chosen path to import_profile in onActivityResult.
                raise_file_selection_dialog(2, R.string.select_profile);
                return true;
            case R.id.exit_full:
				// finish leads to onDestroy and stop(), where this flag also disconnects the
				// service.
				stop_service_on_client_exit = true;
				finish();
				return true;
    		case R.id.preferences:
                startActivityForResult(new Intent(this, OpenVPNPrefs.class), 0);
                return true;
            case R.id.connect:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", getString(R.string.url_connect));
                startActivity(intent);
                return true;
            case R.id.help:
                Intent intent1 = new Intent(this, WebViewActivity.class);
                intent1.putExtra("url", getString(R.string.url_help));
                startActivity(intent1);
                return true;
            case R.id.shop_for_menu:
                Intent intent2 = new Intent(this, WebViewActivity.class);
                intent2.putExtra("url", getString(R.string.url_shop));
                startActivity(intent2);
                return true;
    		default:
    			return super.onOptionsItemSelected(item);
            }

	}

	@Override
	public void onClick(View v) {
		// Any user click cancels autostart behaviour, including a pending finish after connect.
		cancel_ui_reset();
		autostart_profile_name = null;
		finish_on_connect = FinishOnConnect.DISABLED;

		switch (v.getId()) {
	    case R.id.profile_edit:
	    	openContextMenu(v);
			break;
	    case R.id.connect:
            start_connect();
            break;
    	case R.id.disconnect:
			submitDisconnectIntent(false);
			changeStateImg(1);
    		break;
        case R.id.shop_link_btn:
            Intent intent = new Intent(OpenVPNMain.this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_shop));
            startActivity(intent);
            break;
        }
	}

    public void changeStateImg(int state) {
        // Repeating the current state returns at once, so an animation is not restarted on every
        // event. Values other than 1 to 3 are stored but change nothing on screen.
        if (this.state_img == state)return;
        this.state_img = state;
        switch (state){
            case 1:
                jiasuBox.clearAnimation();
                jiasuBox.setVisibility(View.GONE);

                break;

            case 2:
                jiasuBox.clearAnimation();
                Animation fast_spin = AnimationUtils.loadAnimation(this, R.anim.img_animation_fast);
                fast_spin.setInterpolator(new LinearInterpolator());
                jiasuBox.startAnimation(fast_spin);
                jiasuBox.setVisibility(View.VISIBLE);
                break;

            case 3:
                jiasuBox.clearAnimation();
                Animation spin = AnimationUtils.loadAnimation(this, R.anim.img_animation);
                spin.setInterpolator(new LinearInterpolator());
                jiasuBox.startAnimation(spin);
                jiasuBox.setVisibility(View.VISIBLE);
                break;
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {

	}

    /**
     * Empty credentials open the dialog with a callback that calls this method again. Otherwise
     * VpnService.prepare returns an intent when VPN permission is still needed, and request code 1
     * brings the result back to onActivityResult; a null intent means the connect can proceed
     * straight away.
     */
    private void start_connect() {

        final String un = OpenVPNMain.user_name;
        final String pw = OpenVPNMain.pass_word;
        if (un == null || pw == null || un.equals("") || pw.equals("")) {
            launch_input_username_dialog(new CallbackObj() {
                @Override
                public void run() {
                    start_connect();
                }
            });
            return;
        }

		cancel_ui_reset();
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            try {
                Log.d(TAG, "CLI: requesting VPN actor rights");
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "CLI: requesting VPN actor rights failed", e);
                ok_dialog(resString(R.string.vpn_permission_dialog_missing_title), resString(R.string.vpn_permission_dialog_missing_text));
            }
        } else {
            Log.d(TAG, "CLI: app is already authorized as VPN actor");
            resolve_epki_alias_then_connect();
        }
	}

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
    	// Each press flips the stored "expand_stats" preference and consumes the event. Other
    	// actions are passed on.
    	switch (motionEvent.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		boolean expand_stats = !prefs.get_boolean("expand_stats", false);
    		prefs.set_boolean("expand_stats", expand_stats);
    		return true;
    	default:
    		return false;
    	}
    }

	@Override
	public PendingIntent get_configure_intent(int flags) {
        Intent intent = getIntent();
        return PendingIntent.getActivity(this, flags, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

    /**
     * Looks up the external PKI alias for the selected profile, which may be null, and connects
     * from the callback with that alias.
     */
    private void resolve_epki_alias_then_connect() {
    	resolveExternalPkiAlias(selected_profile(), new EpkiPost() {
    		@Override
    		public void post_dispatch(String epki_alias) {
    			do_connect(epki_alias);
    		}
    	});
    }

	/**
	 * Connects with the selected profile name, the stored protocol, timeout and compression
	 * preferences and the static credentials. RETAIN_AUTH is always false.
	 */
	private void do_connect(String epki_alias) {
	    final String package_name = getPackageName();
	    final String profile_override = selected_profile_name();

        submitConnectIntent(profile_override, 
                            null,
                            prefs.get_string("vpn_proto"),
                            prefs.get_string("conn_timeout"), 
		                    user_name, 
		                    pass_word,
		                    RETAIN_AUTH, 
		                    null,
                            null,
		                    epki_alias, 
		                    prefs.get_string("compression_mode"),
		                    null,
		                    null,
		                    null,
		                    true,
		                    get_gui_version(package_name));
    }

	private void import_profile(String filepath)
	{
		submitImportProfileViaPathIntent(filepath);
	}

    /**
     * Called from render_event's fallback case when the error text contains "error". It plays a
     * sound, then goes through the full credential and permission checks again.
     */
    public void reconnect(){
        VpnUpdateVersion.beep(this);
        start_connect();
    }

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		Log.d(TAG, String.format("CLI: onActivityResult request=%d result=%d", request, result));
		switch (request)
		{
		// Result of the VPN permission request. OK continues to the connect. Cancel either ends an
		// autostart or retries it once, depending on finish_on_connect.
		case 1:
			switch (result)
			{
			case Activity.RESULT_CANCELED:
				 if(finish_on_connect == FinishOnConnect.ENABLED)
					 finish();
				 else if(finish_on_connect == FinishOnConnect.ENABLED_ACROSS_ONSTART) {
					 finish_on_connect = FinishOnConnect.ENABLED;
					 start_connect();
				 }
				 break;
			case Activity.RESULT_OK:
				resolve_epki_alias_then_connect();
				break;
			}
			break;
		case 2:
			if (result == Activity.RESULT_OK) {
				String filepath = data.getStringExtra("RESULT_PATH");
				Log.d(TAG, String.format("CLI: IMPORT_PROFILE: %s", filepath));
				import_profile(filepath);
			}
            break;    	  	
		case REQUEST_IMPORT_PKCS12:
			if (result == Activity.RESULT_OK) {
				String filepath = data.getStringExtra("RESULT_PATH");
				Log.d(TAG, String.format("CLI: IMPORT_PKCS12: %s", filepath));
				import_pkcs12(filepath);
			}
			break;
        // A line was picked in the profile list, so the screen is rebuilt with a reset to show the
        // new preference.
        case SELECTED_PROFILE: {
            cancel_ui_reset();
            Log.d(TAG,"选择线路 更新界面");
            ui_setup(is_active(), UIF_RESET | UIF_PROFILE_SETTING_FROM_SPINNER, null);
            break;
        }
        // Refreshes the whitelist label from the "setting" preferences after the app list screen
        // closes.
        case WHITE_SWITCH:
            SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
            boolean white_list_on = setting.getBoolean("white_list",false);
            white_bar_btn.getRightText().setText(white_list_on?"已开启":"已关闭");
            break;
        default:
			super.onActivityResult(request, result, data);
			break;
		}
	}

	/**
	 * Looks up the views and wires their listeners. The profile and whitelist buttons return
	 * through SELECTED_PROFILE and WHITE_SWITCH, and the whitelist label starts from the stored
	 * "white_list" flag.
	 */
	private void load_ui_elements() {
        SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
        boolean white_list_on = setting.getBoolean("white_list",false);


        button_group = findViewById(R.id.button_group);
        profile_edit = (ImageButton) findViewById(R.id.profile_edit);

        status_view = (TextView) findViewById(R.id.status);
        connect_button = (Button) findViewById(R.id.connect);
        disconnect_button = (Button) findViewById(R.id.disconnect);
        bytes_unit_view = (TextView) findViewById(R.id.bytes_unit);
        bytes_count_view = (TextView) findViewById(R.id.bytes_count);

		connect_button.setOnClickListener(this);
		disconnect_button.setOnClickListener(this);
        profile_edit.setOnClickListener(this);
        registerForContextMenu(profile_edit);

        username_btn = (LineButtonView) findViewById(R.id.username_btn);
        white_bar_btn = (LineButtonView)findViewById(R.id.white_bar);
        prof_install = (LineButtonView)findViewById(R.id.profile_install);
        shop_link_btn = (LineButtonView)findViewById(R.id.shop_link_btn);

        lineGroup = (LinearLayout) findViewById(R.id.line_group);
        userPanel = (LinearLayout) findViewById(R.id.user_panel);
        jiasuBox = (LinearLayout) findViewById(R.id.jiasu_box);
        home_logo_view = (LinearLayout) findViewById(R.id.home_logo);
        details_view = (LinearLayout) findViewById(R.id.details_group);

        white_bar_btn.getRightText().setText(white_list_on?"已开启":"已关闭");
        username_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                need_to_auth();
            }

        });
        shop_link_btn.setOnClickListener(this);
        prof_install.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(OpenVPNMain.this, ProfileListActivity.class);
                startActivityForResult(intent, SELECTED_PROFILE);
            }
        });
        white_bar_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(OpenVPNMain.this,AppList.class);
                startActivityForResult(intent,WHITE_SWITCH);
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
	}

    /**
     * Click handlers referenced by the layout. Most delegate to the wired buttons through
     * performClick so each action has one handler; this one opens the whitelist screen.
     */
    public void goAccountSetting(View view){
        white_bar_btn.performClick();
    }
    public void goSetting(View view){
        Intent intent = new Intent(this, OpenVPNPrefs.class);
        startActivityForResult(intent, 0);
    }
    public void install(View view){
        prof_install.performClick();
    }
    Toolbar toolbar;
    public void setAccount(View view){
        username_btn.performClick();
    }
    public void shop(View view){
        shop_link_btn.performClick();
    }
    public void my(View view){
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", getString(R.string.url_help));
        startActivity(intent);
    }

    public void service(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", getString(R.string.url_connect));
        startActivity(intent);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    class Notice {
        private String title;
        private String content;
        private String status;
        public void setStatus(String status) {
            this.status = status;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * Gson target for the account response. getBl is expected to be "NO_LIMIT" or a decimal byte
     * count, and getSy is shown as text. status and version are not read on the screen.
     */
    class Json{
        private String status;
        private String version;
        private String bl;
        private String sy;

        public String getBl() {
            return bl;
        }

        public void setBl(String bl) {
            this.bl = bl;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getSy() {
            return sy;
        }

        public void setSy(String sy) {
            this.sy = sy;
        }

    }
}
