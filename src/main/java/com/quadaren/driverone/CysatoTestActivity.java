package com.quadaren.driverone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cysato.android.ChatMessage;
import com.cysato.android.CrashReportHandler;
import com.cysato.android.CysatoRemoteConnection;
import com.cysato.android.DbAdapter;
import com.quadaren.driverone.util.Constants;

import org.json.JSONObject;

/**
 * Support chat with the central (opened from the pending and home menus): the conversation kept
 * by CysatoRemoteConnection, a text field to send a line, and the connection's status.
 */
public class CysatoTestActivity extends Activity implements CysatoRemoteConnection.Host {
	private SharedPreferences pf;
	private CysatoRemoteConnection connection;
	private SimpleCursorAdapter adapter;
	private TextView txtStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cysato);
		pf = getSharedPreferences("stx.driver", MODE_PRIVATE);
		txtStatus = (TextView) findViewById(R.id.cysatoStatus);
		final EditText txtMessage = (EditText) findViewById(R.id.cysatoMessage);
		Button btnSend = (Button) findViewById(R.id.cysatoSend);

		connection = new CysatoRemoteConnection(this);
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, connection.loadSupportMessages(),
				new String[] { DbAdapter.KEY_FROM, DbAdapter.KEY_BODY }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		((ListView) findViewById(R.id.cysatoList)).setAdapter(adapter);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = txtMessage.getText().toString().trim();
				if (text.length() > 0) {
					connection.sendTextMessage(text);
					txtMessage.setText("");
					refresh();
				}
			}
		});
		txtStatus.setText(R.string.cysato_connecting);
		new Thread(connection).start();

		// a report saved by an earlier crash is sent again; the handler is installed once per process
		CrashReportHandler crashReportHandler = new CrashReportHandler(getApplicationContext(), getAppId(), null, null);
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler))
			Thread.setDefaultUncaughtExceptionHandler(crashReportHandler);
		new Thread(crashReportHandler).start();
	}

	@Override
	protected void onDestroy() {
		connection.shutdown();
		adapter.changeCursor(null);
		super.onDestroy();
	}

	private void refresh() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!connection.isTransitioning())
					adapter.changeCursor(connection.loadSupportMessages());
			}
		});
	}

	private void status(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				txtStatus.setText(text);
			}
		});
	}

	private void status(int resId) {
		status(getString(resId));
	}

	public void onMessage(ChatMessage m) {
		refresh();
	}

	public void onNewMessages() {
		refresh();
	}

	public void onOperatorOnline() {
		status(R.string.cysato_operator_online);
	}

	public void onOperatorOffline() {
		status(R.string.cysato_operator_offline);
	}

	public void onConnect() {
		status(R.string.cysato_connected);
	}

	public void onReconnectFailed(int code, String reason, boolean remote) {
		status(R.string.cysato_connection_error);
	}

	public void onConnectionError() {
		status(R.string.cysato_connection_error);
	}

	public void onDisconnect(int code, String reason, boolean remote) {
		status(R.string.cysato_disconnected);
	}

	public void onConnectionIdle() {
		status(R.string.cysato_disconnected);
	}

	public void onConnectionCompleted() {
		status(R.string.cysato_completed);
	}

	public void onAuthFailed(Exception e) {
		status(R.string.cysato_auth_failed);
	}

	public void authError(String reason) {
		status(getString(R.string.cysato_auth_failed) + ": " + reason);
	}

	public void onServiceUnavailable() {
		status(R.string.cysato_unavailable);
	}

	public void onServiceDisabled() {
		status(R.string.cysato_disabled);
	}

	public void onUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void onPeerOnline(String peer, String name) {
		status(getString(R.string.cysato_peer_online, name));
	}

	public void onPeerOffline(String peer, String name) {
		status(getString(R.string.cysato_peer_offline, name));
	}

	public void onDownloadStart(String remoteId, CysatoRemoteConnection.CysatoTransferMonitor monitor) {
		status(R.string.cysato_receiving_file);
	}

	public void onUploadStart(String remoteId, CysatoRemoteConnection.CysatoTransferMonitor monitor) {
		status(R.string.cysato_sending_file);
	}

	public Context getContext() {
		return this;
	}

	public String getAppId() {
		return pf.getString("cysato_appid", "");
	}

	public String getPeer() {
		return null;
	}

	public String getPeerPermission() {
		return null;
	}

	public String getPlatform() {
		return "android";
	}

	public String getVersion() {
		return pf.getString("version", Constants.getVersion());
	}

	/**
	 * The driver's name as registered on this device, and the plates.
	 */
	public JSONObject getUserData() {
		JSONObject data = new JSONObject();
		try {
			JSONObject registration = new JSONObject(pf.getString("registration", "{}"));
			data.put("com.cysato.name", registration.optString("name"));
			data.put("plates", pf.getString("plates", registration.optString("plates")));
		} catch (Exception e) {
			// an unreadable registration leaves the name and plates out
		}
		return data;
	}
}
