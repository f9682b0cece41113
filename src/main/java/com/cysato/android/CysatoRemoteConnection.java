/*
 * Keeps a chat session with a relay service for an Android app. run() posts app and device details
 * to the relay's auth endpoint, opens a WebSocket to the gateway it returns, and on open sends an
 * init frame carrying the one-time auth block. Outgoing frames pass through the outbound queue,
 * which a background thread drains while the socket is available. Incoming JSON frames are sent by
 * processMessage to the Host callbacks, saved through DbAdapter, or parked in the pending list
 * while no Host is attached. Picture and audio messages are stored as pending rows and uploaded on
 * the single-thread executor once the server answers with a "queue" frame;
 * startTransition/endTransition detach and reattach the Host, and shutdown releases everything.
 */
package com.cysato.android;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;

import com.cysato.android.websocket.WebSocket;
import com.cysato.android.websocket.WebSocketEventHandler;
import com.cysato.android.websocket.WebSocketException;
import com.cysato.android.websocket.WebSocketMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runnable so that start() can hand the authentication step to the executor; the same executor
 * later runs uploads and downloads in submission order.
 */
public class CysatoRemoteConnection implements Runnable {
	private static final String TAG = "com.cysato.android.RemoteConnection";

	/**
	 * Read on every call from the system property cysato.relay, with a fallback, so it can be
	 * changed at runtime; callers append an endpoint and VERSION, giving for example base +
	 * "auth/2".
	 */
	private static String relayBaseUri() { return System.getProperty("cysato.relay", "https://relay.example/"); }

	/**
	 * The constructor appends VERSION to this to build the default gateway; the auth response can
	 * replace it with its own "gateway" value.
	 */
	private static final String CHAT_BASE_URI = "wss://relay.example/live/";
	private static final int VERSION = 2;
		
	//broadcastreceiver members and constants
	private BroadcastReceiver receiver;
	/**
	 * Broadcast actions sent by the static update helpers and received by the UpdateReceiver that
	 * setupReceiver registers; each becomes a userdata update frame.
	 */
	public static final String CYSATO_ACTION_UPDATE_NAME = "CysatoRemoteConnection.UPDATE_NAME";
	public static final String CYSATO_ACTION_UPDATE_EMAIL = "CysatoRemoteConnection.UPDATE_EMAIL";
	public static final String CYSATO_ACTION_UPDATE_CONTEXT = "CysatoRemoteConnection.UPDATE_CONTEXT";
	public static final String CYSATO_MESSAGES_RECEIVED = "CysatoRemoteConnection.MESSAGES_RECEIVED";

	/**
	 * Static, so the keep-alive check runs once per process rather than once per instance.
	 */
	private static boolean keepAliveDisableCheck = false;
	
	private DbAdapter mDbHelper;

	// websocket related members
	private WebSocket webSocket;
	/**
	 * available keeps the drain thread looping and is cleared in onClose; connected is set only
	 * when the server sends a "stat" frame with value "connected", not when the socket opens.
	 */
	private boolean available,connected;
	/**
	 * Serialized frames added by send_data from any thread and removed by the transmissions
	 * thread; this is the only route to webSocket.send.
	 */
	private ConcurrentLinkedQueue<String> outbound;

	//Cysato REST client for calling HTTP
	private URLClient client;

	/**
	 * Events and frames held back while no Host is attached or before the session is confirmed;
	 * flushPending replays them from index 0, oldest first.
	 */
	private Vector<Pending> pending;
	private Host parent;
	private ExecutorService exec;
	private String deviceId,authblock,appname;
	/**
	 * disabled blocks connect() and is set by server "boot"/"disabled" or an auth error of
	 * "disabled"; idled marks a close as intended so onClose reports nothing; peerRequested limits
	 * the peer request to one per instance.
	 */
	private boolean disabled,idled,connecting,transitioning,operatorOnline,peerRequested;
	private Context context;
	private final static String CLOSE = "CLOSE";
	private SimpleDateFormat sdf;
	/**
	 * Bounding box that createThumb fits thumbnails into, keeping the aspect ratio.
	 */
	static final int THUMBNAIL_HEIGHT	 = 96;
	static final int THUMBNAIL_WIDTH		 = 96;
	/**
	 * Checked once in the constructor and reported by isFileMessagingEnabled; no other method here
	 * reads it.
	 */
	private boolean canWriteExternal;
	
	/**
	 * Starts as the built-in gateway and is replaced when the auth response carries a "gateway"
	 * field; run() reads it only when it first creates webSocket.
	 */
	private URI gatewayURI;
	
	/**
	 * Requires a Host with a Context, opens the database (held open until shutdown or
	 * startTransition), loads or creates the device id and registers the update receiver. It does
	 * not connect: start() must be called to authenticate and open the socket.
	 */
	public CysatoRemoteConnection(Host parent) {
		if (parent == null) throw new NullPointerException("Host can not be null");
		if (parent.getContext() == null) throw new NullPointerException("Context can not be null");

		// we've got to do this pre Android 2.2
		if(!keepAliveDisableCheck){
			// workaround for broken keep-alive in 2.1 and lower
			keepAliveDisableCheck = true;
			// Build.VERSION.SDK is the API level as a string, so it is parsed before being
			// compared with FROYO.
			if (Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.FROYO)
				System.setProperty("http.keepAlive", "false");
		}
		//check if we can send and receive files
		PackageManager pm = parent.getContext().getPackageManager();
		// checkPermission on the app's own package tells whether external storage may be written.
		if(PackageManager.PERMISSION_DENIED == pm.checkPermission(
			  android.Manifest.permission.WRITE_EXTERNAL_STORAGE,parent.getContext().getPackageName())){
			canWriteExternal = false;
		} else {
			canWriteExternal = true;
		}

		this.parent			= parent;
		this.authblock		= null;
		this.disabled		= false;
		this.idled			= false;
		this.connecting 	= false;
		this.transitioning 	= false;
		this.operatorOnline = false;
		this.peerRequested  = false;
		
		// fetch the app name
		this.appname		= pm.getApplicationLabel(parent.getContext().getApplicationInfo()).toString();
		
		// The database is keyed by the app id, so each app id gets its own store of messages and
		// properties.
		mDbHelper 			= new DbAdapter(parent.getContext(), parent.getAppId());

		// open the database
		mDbHelper.open();

		// make sure that we have the appropriate device id
		loadDeviceId();

		// Initial capacity only; the Vector grows as events are deferred and is synchronized for
		// the socket, executor and receiver threads that add to it.
		pending = new Vector<Pending>(5);

		// set up our http request client object.
		StringBuilder ua = new StringBuilder(1024);
		// User agent such as "Android Cysato 1.0; OS Version: <kernel>(<incremental>);OS API
		// Level: <n>;Device: <device>; Model: <model> (<product>)"; PendingMessageCounter builds
		// the same string.
		ua.append("Android Cysato 1.0; ");
		ua.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(android.os.Build.VERSION.INCREMENTAL)
        .append(");");
    ua.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
		ua.append(";Device: ").append(android.os.Build.DEVICE);
		ua.append("; Model: ").append(android.os.Build.MODEL).append(" (").append(android.os.Build.PRODUCT).append(")");
		client 		= new URLClient(ua.toString());

		// set up our websocket.
		webSocket 					= null;
		connected			= false;
		available			= false;
		outbound			= new ConcurrentLinkedQueue<String>();
		// A single worker means run(), uploads and downloads never overlap; each waits for the one
		// before it.
		exec 				= Executors.newSingleThreadExecutor();
		// set up our date formatter
		sdf 				= new SimpleDateFormat("yyyyMMdd-HHmmss");
		// If the URI fails to parse, gatewayURI stays null and only a log line records it; a
		// "gateway" field in the auth response can still supply one.
		try {
			gatewayURI = new URI(CHAT_BASE_URI+VERSION);
		} catch (URISyntaxException use) {
			Log.v(TAG,CHAT_BASE_URI+VERSION+" is not a valid WebSocket URI");

		} catch (Exception ex) {
			Log.v(TAG, "Exception connecting to server [" + ex.getMessage() + "]", ex);
		}
		//create broadcast receiver
		setupReceiver();
	}
	
	//broadcastreceiver subclass 
	class UpdateReceiver extends BroadcastReceiver {
		/**
		 * Runs on the thread that delivers broadcasts and hands the intent to processIntent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			processIntent(intent);
		}
	}

	/**
	 * All three actions build the same update frame and differ only in the key; the value comes
	 * from EXTRA_SUBJECT, and an intent without that extra is ignored. When the session is not
	 * confirmed, the frame is stored as PENDING_TYPE_QUEUED and flushPending sends it after
	 * "connected".
	 */
	void processIntent(Intent it) {
		if (CYSATO_ACTION_UPDATE_EMAIL.equals(it.getAction())) {
			if (it.hasExtra(Intent.EXTRA_SUBJECT)) {
				try {
					// send the new email
					JSONObject msg = new JSONObject();
					msg.put("type", "update");
					msg.put("category", "userdata");
					msg.put("key", "com.cysato.email");
					msg.put("value", it.getStringExtra(Intent.EXTRA_SUBJECT));
					// Frames are queued in pending, not in outbound, until connected, because
					// startTransmissions clears outbound when the socket opens and would drop
					// them.
					if (connected) {
						send_data(msg.toString());
					} else {
						pending.add(new Pending(PENDING_TYPE_QUEUED,
								new Object[] { msg.toString() }));
					}
				} catch (JSONException jsoe) {
					Log.v(TAG, "Exception sending message ["
							+ jsoe.getMessage() + "]", jsoe);
				}
			}
		} else if (CYSATO_ACTION_UPDATE_NAME.equals(it.getAction())) {
			if (it.hasExtra(Intent.EXTRA_SUBJECT)) {
				try {
					// send the new name
					JSONObject msg = new JSONObject();
					msg.put("type", "update");
					msg.put("category", "userdata");
					msg.put("key", "com.cysato.name");
					msg.put("value", it.getStringExtra(Intent.EXTRA_SUBJECT));
					if (connected) {
						send_data(msg.toString());
					} else {
						pending.add(new Pending(PENDING_TYPE_QUEUED,
								new Object[] { msg.toString() }));
					}
				} catch (JSONException jsoe) {
					Log.v(TAG, "Exception sending message ["
							+ jsoe.getMessage() + "]", jsoe);
				}
			}
		} else if (CYSATO_ACTION_UPDATE_CONTEXT.equals(it.getAction())) {
			if (it.hasExtra(Intent.EXTRA_SUBJECT)) {
				try {
					// send the new context
					JSONObject msg = new JSONObject();
					msg.put("type", "update");
					msg.put("category", "userdata");
					msg.put("key", "com.cysato.context");
					msg.put("value", it.getStringExtra(Intent.EXTRA_SUBJECT));
					if (connected) {
						send_data(msg.toString());
					} else {
						pending.add(new Pending(PENDING_TYPE_QUEUED,
								new Object[] { msg.toString() }));
					}
				} catch (JSONException jsoe) {
					Log.v(TAG, "Exception sending message ["
							+ jsoe.getMessage() + "]", jsoe);
				}
			}
		}
	}
	
	
	/**
	 * True once run() has created the socket after a successful auth; it stays true after the
	 * socket closes.
	 */
	boolean ready() {
		return webSocket != null;
	}
	
	boolean connected() {
		return connected;
	}
	
	boolean connecting() {
		return connecting;
	}
	
	/**
	 * Recreates the executor if shutdown() stopped it, so start() can run the auth step again; the
	 * task runs asynchronously.
	 */
	void start() {
		if(exec.isShutdown())
			exec = Executors.newSingleThreadExecutor();
		exec.execute(this);
	}
  
	/**
	 * Does nothing when disabled, before run() created the socket, or once connected; a connect
	 * failure is only logged, and success shows up later as wshandler.onOpen.
	 */
	void connect() {
		if (!disabled && webSocket != null && !connected) {
			try{
			  webSocket.connect();
      }
      catch(WebSocketException wse) {
			  Log.v(TAG, "Exception connecting [" + wse.getMessage() + "]",wse);

		  }
		}
	}
	
	/**
	 * Queues the CLOSE marker behind any frames already waiting, so they are sent first and the
	 * drain thread then closes the socket.
	 */
	void disconnect() {
		if (webSocket != null && connected) {
      send_data(CLOSE);
		}
	}
	
	/**
	 * Sends only when the session is connected, stamping the sender with deviceId. Whether or not
	 * it sent, the message is saved, with queued set to QUEUED when it did not go out so that
	 * sendQueuedMessages retries it after the next connect. The result means the frame entered the
	 * outbound queue, not that the server received it.
	 */
	boolean sendMessage(ChatMessage m) {
		boolean ret = false;
		if (connected) {
			m.sender = deviceId;
			try {
				JSONObject msg = new JSONObject();
				msg.put("type", m.type);
				msg.put("body", m.body);
				if (m.to != null) {
					msg.put("to", m.to);
				}
        // A pending image or audio goes out as e.g.
        // {"type":"queue","body":<remoteId>,"as":"image"}; the server answers with a "queue" frame
        // whose "use" is that remote id, and processMessage then starts the upload.
        if ("image".equals(m.subtype) || "audio".equals(m.subtype)) {
          msg.put("as",m.subtype);
          if ("pending".equals(m.context)) {
            msg.put("type","queue");
          }
        }
        send_data(msg.toString());
				ret = true;
			} catch (JSONException jsoe) {
				Log.v(TAG, "Exception sending message [" + jsoe.getMessage()
						+ "]", jsoe);
			}
		}
		if(!ret)
			m.queued = ChatMessage.QUEUED;
		else
			m.queued = ChatMessage.NOT_QUEUED;
		if (mDbHelper != null) {
			mDbHelper.saveMessage(m);
		}
		return ret;
	}
 
  /**
   * onOpen starts the drain thread before processOpen queues the init frame, because
   * startTransmissions clears outbound; in the reverse order the init frame would be discarded.
   */
  private WebSocketEventHandler wshandler = new WebSocketEventHandler() {
    @Override
    public void onOpen()  {
      startTransmissions();
      processOpen();
    }

    @Override
    public void onMessage(WebSocketMessage message) {
      processMessage(message.getText());
    }

    @Override
    public void onClose() {
      // A close after "idle", or after shutdown, is not reported; any other close goes through
      // processClose while connected still shows whether the session had been confirmed. The flags
      // are reset afterwards so a later start() begins fresh.
      if(!idled)
        processClose(0, "unknown", true);
      idled = false;
      connecting = false;
      connected = false;
      available = false;
    }

    @Override
    public void onPing(WebSocketMessage message) {
      try {
        // WebSocket-level ping, answered by echoing its payload; this is separate from the JSON
        // {"type":"ping"} frame handled in processMessage.
        webSocket.sendPong(message.getMessage());
      } catch (com.cysato.android.websocket.WebSocketException wse) {
        Log.v(TAG, "Exception sending pong [" + wse.getMessage() + "]",wse);
      }
    }

    @Override
    public void onPong(WebSocketMessage message) {
      // noop
    }
  };

	/**
	 * Polls the queue every 100 ms when it is empty and exits once onClose clears available;
	 * whatever was still queued is then discarded.
	 */
	private Runnable transmissions = new Runnable() {
		public void run() {
			while(available) {
				String data = outbound.poll();
				if(data == null) {
					try {
						Thread.sleep(100);
					}
					catch(InterruptedException ie) {

					}
				}
				else {
					try {

            // The marker is matched by object identity, so only the CLOSE constant queued by
            // disconnect closes the socket; a frame that merely has the same text is sent as data.
            if (CLOSE == (data)) {
              webSocket.close();
            } else {
              webSocket.send(data);
            }
					}
					catch(com.cysato.android.websocket.WebSocketException wse) {
						Log.v(TAG, "Exception sending message [" + wse.getMessage() + "]",wse);

					}
				}
			}
			outbound.clear();
		}
	};

	/**
	 * Sends the auth block from run() in the init frame and then clears it, so each auth response
	 * is used for only one socket open.
	 */
	void processOpen() {
		try {
			JSONObject init = new JSONObject();
			init.put("type", "init");
			init.put("auth", authblock);
			// now we want to clear our authblock
			authblock = null;
			send_data(init.toString());
		} catch (JSONException jsoe) {
			Log.v(TAG, "Exception initializing connection [" + jsoe.getMessage()
					+ "]", jsoe);
		}
	}

	/**
	 * Parses one text frame and acts on its "type". Any exception drops the frame silently: a
	 * non-object frame fails the cast, and a missing "rid" or "sender" makes getString throw.
	 */
	void processMessage(String message) {
    try {
      JSONObject box = (JSONObject) new JSONTokener(message).nextValue();
      if (box.has("type")) {
        // JSON-level keepalive, answered with a {"type":"pong"} frame through the outbound queue.
        if ("ping".equals(box.get("type"))) {
          // ping/pong messages
          try {
            JSONObject msg = new JSONObject();
            msg.put("type", "pong");
            send_data(msg.toString());
          } catch (JSONException jsoe) {
            Log.v(TAG, "Exception sending message [" + jsoe.getMessage()
                + "]", jsoe);
          }
        } else if("queue".equals(box.get("type"))) {
          // All four fields are needed; otherwise the grant is ignored and the message stays
          // pending.
          if (box.has("auth") && box.has("date") && box.has("url") && box.has("use")) {
            String authheader = box.getString("auth");
            String dateheader = box.getString("date");
            String url = box.getString("url");
            String key = box.getString("use");
            ChatMessage msg = mDbHelper.loadMessageUsingRemoteID(key);
            if(msg != null)
              processQueuedMessage(msg,url,authheader,dateheader);
          }
        }else if ("msg".equals(box.get("type")) && box.has("from")
            && box.has("body")) {
          // handle standard msg
          ChatMessage m = new ChatMessage();
          m.type = "msg";
          if (box.has("as")) {
            m.subtype = box.getString("as");
          } else {
            m.subtype = "text";
          }
          m.body = box.getString("body");
          m.from = box.getString("from");
          // getString throws when "rid" is absent, which drops the whole frame through the outer
          // catch.
          m.remoteId = box.getString("rid");
          m.sender = box.getString("sender");
          m.created = null;

          // see when this message was sent
          if (box.has("stamp")) {
            Time t = new Time();
            if (t.parse3339(box.getString("stamp"))) {
              m.created = t.toMillis(true);
            }
          }
          // or see when this message was received locally
          if (m.created == null) {
            m.created = System.currentTimeMillis();
          }
          m.queued = ChatMessage.NOT_QUEUED;
          boolean saved = false;
          boolean wait = false;
          // Text messages are complete on arrival; image and audio stay "pending" until
          // downloadFile fetches the file.
          if ("text".equals(m.subtype)) {
            m.context = "delivered";
          } else if ("image".equals(m.subtype)) {
            m.context = "pending";
            // picture messages
            if (box.has("url") && box.has("size") && box.has("thumb") && box.has("thumbsize")) {
              m.setAttribute("url", box.getString("url"));
              m.setAttribute("size", box.getLong("size"));
              m.setAttribute("thumb", box.getString("thumb"));
              m.setAttribute("thumbsize", box.getLong("thumbsize"));
              // save message and download the thumbnail
              if(mDbHelper != null)
              mDbHelper.saveMessage(m);
              saved = true;
              wait = true;
              downloadThumb(m);
            }
          } else if ("audio".equals(m.subtype)) {
            m.context = "pending";
            // audio-only messages
            if (box.has("url") && box.has("size") && box.has("format") && box.has("duration")) {
              m.setAttribute("url", box.getString("url"));
              m.setAttribute("size", box.getLong("size"));
              m.setAttribute("format", box.getString("format"));
              // Drops leading "00" fields and any fraction: "00:01:05.37" splits into
              // "00","01","05.37" and becomes "01:05".
              String[] dur = box.getString("duration").split(":");
              StringBuilder val = new StringBuilder(10);
              for (int i=0 ; i < dur.length ; i++) {
                if (val.length() > 0 || !"00".equals(dur[i])) {
                  if (val.length() > 0) val.append(":");
                  // drop any fractional part
                  int j = dur[i].indexOf(".");
                  if (j != -1) {
                    val.append(dur[i].substring(0,j));
                  } else {
                    val.append(dur[i]);
                  }
                }
              }
              // A single field is left with fewer than 3 characters and gets an "00:" prefix:
              // "00:00:07" gives "07" and then "00:07".
              if (val.length() < 3) {
                val.insert(0,"00:");
              }
              m.setAttribute("duration", val.toString());
            }
          }
          // save the message if haven't already
          if (!saved && mDbHelper != null) {
            mDbHelper.saveMessage(m);
          }
          // process message
          if (parent != null) {
            if (!wait)
              parent.onMessage(m);
          } else {
            pending.add(new Pending(PENDING_TYPE_MESSAGE,
                new Object[] { m }));
          }
        } else if ("stat".equals(box.get("type")) && box.has("value")) {
          String value = box.getString("value");
          // connected is set before the resends below because sendMessage sends only when it is
          // true. The peer request goes out once per instance; then queued rows are resent,
          // pending rows are resent and deferred events flushed (inside sendPendingMessages), and
          // only then is the Host told.
          if ("connected".equals(value)) {
            connected = true;
            connecting = false;
            if (!peerRequested && parent != null) {
              peerRequested = true;
              String peerPermission = parent.getPeerPermission();
              String peer = parent.getPeer();
              if (peer != null && peerPermission != null) {
                try {
                  // send the request for a specific peer
                  JSONObject msg = new JSONObject();
                  msg.put("type", "peer");
                  msg.put("peer",peer);
                  msg.put("token",peerPermission);
                  send_data(msg.toString());
                } catch (JSONException jsoe) {
                  Log.v(TAG, "Exception sending message ["
                      + jsoe.getMessage() + "]", jsoe);
                }
              }
            }
            sendQueuedMessages();
            sendPendingMessages();

            if (parent != null) {
              parent.onConnect();
            } else {
              pending.add(new Pending(PENDING_TYPE_CONNECT));
            }
          } else if ("operatoronline".equals(value)) {
            operatorOnline = true;
            if (parent != null) {
              parent.onOperatorOnline();
            } else {
              pending.add(new Pending(PENDING_TYPE_OPERATOR_ONLINE));
            }
          } else if ("operatoroffline".equals(value)) {
            operatorOnline = false;
            if (parent != null) {
              parent.onOperatorOffline();
            } else {
              pending.add(new Pending(PENDING_TYPE_OPERATOR_OFFLINE));
            }
          } else if ("boot".equals(value)) {
            disabled = true;
            // we got booted.
          } else if ("done".equals(value)) {
            parent.onConnectionCompleted();
          } else if ("idle".equals(value)) {
            idled = true;
            webSocket.close();
          } else if ("unavailable".equals(value)) {
            if(parent != null)
            parent.onServiceUnavailable();
            // idled is left false here, so onClose also reports this close through processClose.
            webSocket.close();
          } else if ("disabled".equals(value)) {
            if(parent != null) 
            parent.onServiceDisabled();
            // Set before close so that no reconnect is attempted through connect().
            disabled = true;
            webSocket.close();
          } else if("visible".equals(value)) {
            if (parent != null) {
              if (box.has("peer") && box.has("name")) {
                parent.onPeerOnline(box.getString("peer"),box.getString("name"));
              }
            }
          } else if("invisible".equals(value)) {
            if (parent != null) {
              if (box.has("peer") && box.has("name")) {
                parent.onPeerOffline(box.getString("peer"),box.getString("name"));
              }
            }
          }
        } else if ("url".equals(box.get("type")) && box.has("from") && box.has("body")) {
          // handle url instruction
          ChatMessage m = new ChatMessage();
          m.type = "text";
          m.subtype = "url";
          m.body = box.getString("body");
          m.from = box.getString("from");
          m.remoteId = box.getString("rid");
          m.sender = box.getString("sender");
          m.created = null;

          // see when this message was sent
          if (box.has("stamp")) {
            Time t = new Time();
            if (t.parse3339(box.getString("stamp"))) {
              m.created = t.toMillis(true);
            }
          }
          // or see when this message was received locally
          if (m.created == null) {
            m.created = System.currentTimeMillis();
          }
          m.context = "delivered";
          m.queued = ChatMessage.NOT_QUEUED;
          if (parent != null) {
            if (mDbHelper != null) mDbHelper.saveMessage(m);
            parent.onMessage(m);
            parent.onUrl(m.body);

          } else {
            pending.add(new Pending(PENDING_TYPE_URL, new Object[] { m,
                m.body }));
          }
        }
      }
    } catch (Exception ex) {
      // malformed messages are ignored
    }
	}
 
	/**
	 * Called from onClose with code 0, reason "unknown" and remote true. If the server had
	 * confirmed the session this is a disconnect; if it closed before "connected" it counts as a
	 * failed reconnect. Without a Host the matching event is deferred.
	 */
	void processClose(int code, String reason, boolean remote) {
		if (parent != null) {
			// call the right callback.
			if (connected) {
				parent.onDisconnect(code, reason, remote);
			} else {
				parent.onReconnectFailed(code, reason, remote);
			}
		} else {
			if (connected) {
				pending.add(new Pending(PENDING_TYPE_DISCONNECT, new Object[] {
						code, reason, remote }));
			} else {
				pending.add(new Pending(PENDING_TYPE_RECONNECT_FAILED,
						new Object[] { code, reason, remote }));
			}
		}
		connected = false;
	}

	void processError(Exception ex) {
		Log.v(TAG, "Exception from websocket [" + ex.getMessage() + "]", ex);
	}

	/**
	 * Replays deferred entries in arrival order while a Host is attached; QUEUED entries go to the
	 * outbound queue, and unknown types are dropped. The blob casts rely on the constructors:
	 * DISCONNECT and RECONNECT_FAILED hold {Integer code, String reason, Boolean remote}, URL
	 * holds {message, url}.
	 */
	void flushPending() {
		if (parent != null && pending.size() > 0) {
			Pending p = pending.remove(0);
			do {
				switch (p.type) {
					case PENDING_TYPE_CONNECT:
						parent.onConnect();
						break;
					case PENDING_TYPE_AUTH_FAILED:
						parent.onAuthFailed((Exception) p.blob[0]);
						break;
					case PENDING_TYPE_OPERATOR_ONLINE:
						parent.onOperatorOnline();
						break;
					case PENDING_TYPE_OPERATOR_OFFLINE:
						parent.onOperatorOffline();
						break;
					case PENDING_TYPE_MESSAGE:
						parent.onMessage((ChatMessage) p.blob[0]);
						break;
					case PENDING_TYPE_URL:
						parent.onMessage((ChatMessage) p.blob[0]);
						parent.onUrl(p.blob[1].toString());
						break;
					case PENDING_TYPE_DISCONNECT:
						parent.onDisconnect((Integer) p.blob[0], p.blob[1]
								.toString(), (Boolean) p.blob[2]);
						break;
					case PENDING_TYPE_RECONNECT_FAILED:
						parent.onReconnectFailed((Integer) p.blob[0],
								p.blob[1].toString(), (Boolean) p.blob[2]);
						break;
					case PENDING_TYPE_QUEUED:
            send_data(p.blob[0].toString());
						break;
					default:
						break;
				}
				// Takes the next entry only after handling the current one, so entries added
				// during a callback are also replayed in this pass.
				p = pending.isEmpty() ? null : pending.remove(0);
			} while (p != null);
		}
	}

	/**
	 * Runs on the executor. When already connected it only flushes deferred events, which is how
	 * endTransition's caller gets them replayed. Otherwise it authenticates, stores the auth block
	 * and opens the socket; every outcome reaches the Host through a callback or a deferred entry.
	 */
	@Override
	public void run() {
		// by the time this is getting called we are connecting
		// and haven't established a session with Cysato.
		if (connected) {
			// we've had a call to this thread - most likely not through the
			// constructor.
			// so just flush what we have already, if there are any.
			flushPending();
		} else {
			if (disabled) {
				// this is disabled mode - bail now
				parent.onServiceDisabled();
			} else {
				this.connecting = true;
				try {
					// During a transition it waits 5 s so that endTransition can attach a Host; if
					// none is attached by then, nothing is requested.
					if (parent == null) {
						// we are not being called from the main thread - so we
						// can stall right now.
						try {
							Thread.sleep(5000);
						} catch (Exception e) {

						}
					}
					// Form body such as
					// "appid=A&deviceid=D&platform=P&version=V&userdata=<url-encoded JSON>",
					// posted to relayBaseUri() + "auth/2".
					if (parent != null) {
						StringBuilder sb = new StringBuilder(300);
						sb.append("appid=").append(
								URLEncoder.encode(parent.getAppId()));
						sb.append("&deviceid=").append(
								URLEncoder.encode(deviceId));
						sb.append("&platform=").append(
								URLEncoder.encode(parent.getPlatform()));
						sb.append("&version=").append(
								URLEncoder.encode(parent.getVersion()));
						sb.append("&userdata=")
								.append(URLEncoder.encode(parent.getUserData()
										.toString()));
						parent.getPeer();
						String res = client.executePost(relayBaseUri() + "auth/" + VERSION,
								sb.toString());
						// A null response means the post got no usable reply; it is reported as
						// onAuthFailed(null), i.e. offline.
						if (res != null) {
							// get the response and parse it.
							JSONObject detail = (JSONObject) new JSONTokener(
									res).nextValue();
							// Success path: the auth block is kept for processOpen, the gateway
							// may be replaced, the socket is created on the first success only and
							// reused after that, and connect() starts the WebSocket handshake.
							if (detail.has("auth")) {
								authblock = detail.getString("auth");
                if(detail.has("gateway")) {
                  try {
                    gatewayURI = new URI(detail.getString("gateway"));
                  }
                  catch(URISyntaxException use) {
                    Log.v(TAG,CHAT_BASE_URI+VERSION+" is not a valid WebSocket URI");

                  }
                }
								// create the web socket if needed
								if (webSocket == null) {
									webSocket = new WebSocket(gatewayURI);
                  webSocket.setEventHandler(wshandler);
								}
								connect();
							} else if (detail.has("err")) {
								if ("disabled".equals(detail.getString("err"))) {
									parent.onServiceDisabled();
									disabled = true;
								} else if ("connectionerror"
										.equals(detail.getString("err"))) {
									parent.onConnectionError();
								} else {
									parent.onServiceUnavailable();
								}
							}
						} else {
							parent.onAuthFailed(null);
							// we are offline
						}
					}
				} catch (Exception e) {
					Log.v(TAG,
							"Exception opening chat session:" + e.getMessage(),
							e);
					if (parent != null) {
						parent.onAuthFailed(e);
					} else {
						pending.add(new Pending(PENDING_TYPE_AUTH_FAILED,
								new Object[] { e }));
					}
				}
			}
		}
	}

	/**
	 * One deferred item: a PENDING_TYPE_* code plus the arguments flushPending needs to replay it;
	 * blob is null for argument-free events.
	 */
	class Pending {
		int type;
		Object[] blob;

		Pending(int type) {
			this(type, null);
		}

		Pending(int type, Object[] blob) {
			this.type = type;
			this.blob = blob;
		}
	}

	/**
	 * Codes read by the switch in flushPending; an unknown code is skipped there.
	 */
	private static final int PENDING_TYPE_CONNECT = 1;
	private static final int PENDING_TYPE_MESSAGE = 2;
	private static final int PENDING_TYPE_OPERATOR_ONLINE = 3;
	private static final int PENDING_TYPE_OPERATOR_OFFLINE = 4;
	private static final int PENDING_TYPE_URL = 5;
	private static final int PENDING_TYPE_DISCONNECT = 6;
	private static final int PENDING_TYPE_RECONNECT_FAILED = 7;
	private static final int PENDING_TYPE_AUTH_FAILED = 8;
	private static final int PENDING_TYPE_QUEUED = 9;


	/**
	 * Progress polling for transfers: CountingInputStream and CountingOutputStream implement it
	 * and are passed to onUploadStart and onDownloadStart.
	 */
	public static interface CysatoTransferMonitor {
		public long getTotalSize();
		public long getTransferredSize();
	}
	
	/**
	 * Callbacks and data the connection needs from its owner. Some callbacks run on the executor
	 * thread, e.g. onAuthFailed from run() and onMessage from the download tasks, so
	 * implementations cannot assume the main thread.
	 */
	public static interface Host {
		void onMessage(ChatMessage m);

		void onOperatorOnline();

		void onOperatorOffline();

		void onReconnectFailed(int code, String reason, boolean remote);

		void onAuthFailed(Exception e);

		void onUrl(String url);

		void onDisconnect(int code, String reason, boolean remote);

		void onConnect();

		void onConnectionCompleted();

		void onConnectionIdle();

		void onServiceUnavailable();

		void onServiceDisabled();

		void onConnectionError();

		void authError(String reason);

		void onPeerOnline(String peer, String name);

		void onPeerOffline(String peer, String name);

		Context getContext();

		String getAppId();

		String getPeer();

		String getPeerPermission();

		String getPlatform();

		String getVersion();

		JSONObject getUserData();
		
		void onDownloadStart(String remoteId, CysatoTransferMonitor monitor);
		
		void onUploadStart(String remoteId, CysatoTransferMonitor monitor);
    
    void onNewMessages();
	}

	/**
	 * Encodes a string into a netstring.
	 */
	public static String netstring_encode(String message) {
		// Length prefix, colon, text, comma: "hello" becomes "5:hello,". The length counts chars,
		// not encoded bytes.
		int length = message.length();
		StringBuilder sb = new StringBuilder(length + 6);
		sb.append(String.valueOf(length)).append(':').append(message).append(
				",");
		return sb.toString();
	}

	/**
	 * Decode a netstring.
	 */
	public static String netstring_decode(String original) {
		String s = null;
		if (original != null) {
			int i = original.indexOf(':');
			if (i != -1) {
				int len = original.length();
				try {
					// "5:hello," has length 8 and its colon at 1, so 8-1-2 = 5 matches the prefix
					// and the text between the colon and the final comma is returned; a mismatch
					// or a non-numeric prefix gives null.
					if (Integer.parseInt(original.substring(0, i)) == (len - i - 2)) {
						s = original.substring(i + 1, len - 1);
					}
				} catch (Exception e) {
					// bad message - throwing away
				}
			}
		}
		return s;
	}

	public boolean isOperatorOnline() {
		return operatorOnline;
	}

	public boolean isTransitioning() {
		return transitioning;
	}

	/**
	 * Detaches Host, receiver and database while the socket stays open. In the meantime events go
	 * to pending, and DB steps are skipped by the mDbHelper null checks; endTransition reverses
	 * this.
	 */
	public void startTransition() {
		transitioning = true;
		// tear down the receiver
		teardownReceiver();
		parent = null;
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		mDbHelper = null;
	}
	
	//called to set up the broadcast receiver
	private void setupReceiver(){
		// The context is kept so teardownReceiver unregisters with the same Context that
		// registered.
		context = this.parent.getContext();
		IntentFilter filter = new IntentFilter();
		filter.addAction(CYSATO_ACTION_UPDATE_NAME);
		filter.addAction(CYSATO_ACTION_UPDATE_EMAIL);
		filter.addAction(CYSATO_ACTION_UPDATE_CONTEXT);
		receiver = new UpdateReceiver();
		context.registerReceiver(receiver, filter);
		
	}
	
	/**
	 * Guarded by the receiver null check, so calling it twice, as shutdown after startTransition
	 * does, unregisters only once.
	 */
	private void teardownReceiver() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			context = null;
			receiver = null;
		}
	}
	
	/**
	 * Reattaches a Host, receiver and a fresh database. Deferred events are not replayed here;
	 * they are replayed by start() when already connected (run() calls flushPending) or after the
	 * next "connected" frame.
	 */
	public void endTransition(Host parent) {
		transitioning = false;
		if (parent == null) throw new NullPointerException("Host can not be null");
		if (parent.getContext() == null) throw new NullPointerException("Context can not be null");
		this.parent = parent;
		// set up the receiver
		setupReceiver();
		mDbHelper = new DbAdapter(this.parent.getContext(), parent.getAppId());
		mDbHelper.open();	
	}

	//main device ID method
	void loadDeviceId() {
		// check for an already existing device id - otherwise, generate a new
		// one.
		deviceId = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
		if (deviceId == null) {
			// A random UUID is created only on first use and saved at once, so later instances
			// reuse it.
			deviceId = UUID.randomUUID().toString();
			mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
		}
	}

	//shutdown: the socket is closed as an idle one is, so no disconnect is reported
	public void shutdown() {
		idled = true;
		if (webSocket != null) {
			webSocket.close();
		}
		teardownReceiver();
		// Already-submitted tasks may still run, but each first checks mDbHelper.isOpen() and does
		// nothing once the database below is closed.
		exec.shutdown();
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	// Helper functions e.g. cursor-based

	public Cursor loadPeerMessages(String peer) {
		return loadPeerMessages(peer, null);
	}

	/**
	 * A null order defaults to oldest first by _created.
	 */
	public Cursor loadPeerMessages(String peer, String order) {
		return mDbHelper.fetchPeerMessages(peer, order == null ? "_created ASC" : order);
	}

	public Cursor loadSupportMessages() {
		return loadSupportMessages(null);
	}

	public Cursor loadSupportMessages(String order) {
		return mDbHelper.fetchSupportMessages(order == null ? "_created ASC" : order);
	}

	void sendQueuedMessages() {
		// Skipped during a transition, when mDbHelper is null.
		if(mDbHelper != null && mDbHelper.isOpen()) {
            Cursor queuedMessages = mDbHelper.fetchQueuedMessages();
            if (queuedMessages != null) {
                if (queuedMessages.moveToFirst()) {
                    do {
                        ChatMessage m = DbAdapter.loadMessage(queuedMessages);
                        // sendMessage saves each row again, with queued cleared when the frame
                        // went out.
                        sendMessage(m);
                    } while (queuedMessages.moveToNext());
                }
                queuedMessages.close();
            }
        }
	}
	
	/**
	 * Only rows whose sender is this device are resent, so received files still waiting to
	 * download are not sent back. Deferred events are flushed afterwards, and only while the
	 * database is attached.
	 */
	void sendPendingMessages() {
		if(mDbHelper != null && mDbHelper.isOpen()){ 
            Cursor pendingMessages = mDbHelper.fetchPendingMessages();
            if (pendingMessages != null) {
                if (pendingMessages.moveToFirst()) {
                    do {
                        ChatMessage m = DbAdapter.loadMessage(pendingMessages);
                        if(deviceId.equals(m.sender))
                          sendMessage(m);
                    } while (pendingMessages.moveToNext());
                }
                pendingMessages.close();
            }
            flushPending();
        }
	}
	
	/**
	 * Builds a delivered text message addressed to the Host's peer when there is one; remote id
	 * "_" is used for messages this device sends. Needs an attached Host, since getPeer is called
	 * on it.
	 */
	public void sendTextMessage(String message) {
		ChatMessage m = new ChatMessage();
		m.type = "msg";
		m.subtype = "text";
		m.context = "delivered";
		m.body = message;
		m.from = "Me";
    m.remoteId = "_";
		m.created = System.currentTimeMillis();
		m.queued = ChatMessage.NOT_QUEUED;
		String peer = parent.getPeer();
		if (peer != null) {
			m.to = peer;
		}
		sendMessage(m);
	}

	/**
	 * Runs the lookup on its own thread; the listener gets either a count or a failure callback.
	 */
	public static void checkPendingMessages(Context c, String mobilekey, String deviceid, CysatoPendingMessageListener listener) {
		new PendingMessageCounter(c, mobilekey, deviceid, listener).start();
	}
	
	/**
	 * Broadcast to the app's own receiver through the action string; a null name is ignored.
	 */
	public static void updateName(Context context, String name) {
		if (name != null) {
			Intent it = new Intent();
			it.setAction(CYSATO_ACTION_UPDATE_NAME);
			it.putExtra(Intent.EXTRA_SUBJECT,name);
			context.sendBroadcast(it);
		}
	}
	
	public static void updateEmail(Context context, String email) {
		// Blank or whitespace-only emails are not sent, and the value is trimmed.
		if (email != null && !"".equals(email.trim())) {
			Intent it = new Intent();
			it.setAction(CYSATO_ACTION_UPDATE_EMAIL);
			it.putExtra(Intent.EXTRA_SUBJECT,email.trim());
			context.sendBroadcast(it);
		}
	}

	public static void updateContext(Context context, String applicationContext) {
		if (applicationContext != null) {
			Intent it = new Intent();
			it.setAction(CYSATO_ACTION_UPDATE_CONTEXT);
			it.putExtra(Intent.EXTRA_SUBJECT,applicationContext);
			context.sendBroadcast(it);
		}
	}

	// picture message helper stuff

	public void queuePictureMessage(Uri image) {
		queuePictureMessage(image, null, null);
	}

	/**
	 * With only a content uri the image is copied into app storage (saveImageFile also writes the
	 * thumbnail); with a file already saved only the thumbnail is made and the file is flagged for
	 * the media store after upload. Exceptions are swallowed, so the message is sent even if the
	 * copy failed; processQueuedMessage then falls back to the "uri" attribute.
	 */
	void queuePictureMessage(Uri image, File saved, File thumb) {
		ChatMessage m = new ChatMessage();
		m.context = "pending";
		m.from = "Me";
		m.remoteId = UUID.randomUUID().toString();
		m.created = System.currentTimeMillis();
		m.queued = ChatMessage.NOT_QUEUED;
		m.type = "msg";
		m.subtype = "image";
		// The body is the remote id, which the server returns as "use" in the upload grant.
		m.body = m.remoteId;
		m.attributes = new JSONObject();
		try {
			m.attributes.put("uri", image.toString());
			if(saved == null) {
        m.setAttribute("contenturi",image.toString());
				saved = saveImageFile(image);
			}
			else {
        m.attributes.put("savetomediastore","true");
				createThumb(saved, m);
			}
			m.attributes.put("file", saved.getAbsolutePath());
			// Same path createThumb writes: the image path plus ".thumb".
			m.attributes.put("thumbfile", saved.getAbsolutePath() + ".thumb");
		} catch (Exception ex) {
		}
		String peer = parent.getPeer();
		if (peer != null) {
			m.to = peer;
		}
		sendMessage(m);
		if (parent != null) {
			parent.onMessage(m);
		}
	}
	
	/**
	 * Runs after a successful upload. The original row becomes a queued, delivered "queue" item,
	 * and a new delivered message whose body is the uploaded url is sent. The new message shares
	 * the source's attributes object, so "origin" and "contenturi" also appear in the source in
	 * memory, though the source row was saved before they were added.
	 */
	public void deliverPictureMessage(ChatMessage source, String url, File saved) {
		//source is the Undelivered message, URL is the location of where we are uploading to, 
		//and File is the file to put into the media store if necessary
		
		//FIRST: mark the source as delivered
		long now = System.currentTimeMillis();
		try {

			source.queued = ChatMessage.QUEUED;
			source.context = "delivered";
			source.type = "queue";
			source.attributes.put("delivered", now);
		} catch (Exception ex) {
			// won't throw.
		}
		if (mDbHelper != null) mDbHelper.saveMessage(source);

		// NEXT: write out a delivered message
		ChatMessage m = new ChatMessage();
		m.context = "delivered";
		m.from = "Me";
		m.remoteId = "_";
		m.created = now;
		m.queued = ChatMessage.NOT_QUEUED;
		m.type = "msg";
		m.subtype = "image";
		m.body = url;
		m.attributes = source.attributes;
		try {
			m.attributes.put("origin", source.remoteId);
      if(m.attributes.has("savetomediastore")) {
        // Only files flagged in queuePictureMessage's captured-file path go to the media store; a
        // null Uri leaves contenturi unchanged.
        Uri u = saveToMediaStore(m, "Sent by "+this.appname+" using Cysato");
        if(u != null)
          m.setAttribute("contenturi",u.toString());
      }
		} catch (Exception ex) {
			// won't throw.
		}
		String peer = parent != null ? parent.getPeer() : source.to; // in a transition, the source's peer
		if (peer != null) {
			m.to = peer;
		}
		sendMessage(m);
		if (parent != null) {
			parent.onMessage(m);
		}

	}

	//we need to go out and create an image file to work with.
	File createImageFile(Uri u) throws IOException {
		//make sure we create the directory
		String packageName = this.parent.getContext().getPackageName();
		// Layout is <external storage>/<package>/cysato/Cysato Images; when a plain file already
		// has the package name, <package>.dir is used instead. mkdir results are not checked.
		File rootdir = new File(Environment.getExternalStorageDirectory(), packageName);
		if(!rootdir.exists()) {
			rootdir.mkdir();
		}
		else {
			if(!rootdir.isDirectory())
			{
				rootdir = new File(Environment.getExternalStorageDirectory(), packageName+".dir");
				rootdir.mkdir();
			}
		}
		File cysatoDir = new File(rootdir, "cysato");
		if (!cysatoDir.exists()) {
			cysatoDir.mkdir();
		}
		File imageDir = new File(cysatoDir,"Cysato Images");
		if(!imageDir.exists()) {
			imageDir.mkdir();
		}
		String timeStamp = sdf.format(new Date());
		File res = new File(imageDir, timeStamp + ".jpg");
		// On a name clash it tries "<stamp>.1.jpg", "<stamp>.2.jpg" and so on until a free name is
		// found, where the stamp has the form yyyyMMdd-HHmmss.
		for(int i=1; res.exists(); i++)
			res = new File(imageDir, timeStamp + "." + i + ".jpg");
		return res;
	}

	private File saveImageFile(Uri u) throws FileNotFoundException, IOException {
		File f = createImageFile(u);
		InputStream is = this.parent.getContext().getContentResolver().openInputStream(u);
		FileOutputStream fos = new FileOutputStream(f);
		// Copies in 8 KB chunks until read returns 0 or -1.
		byte[] bits = new byte[8192]; int read = -1;
		while((read = is.read(bits)) > 0) {
			fos.write(bits,0,read);
		}
		// close the streams
		is.close();
		fos.close();
		// create a thumbnail too
		createThumb(f, null);
		return f;
	}

  /**
   * Decodes twice: first only the bounds, to get the size and MIME type, then a subsampled bitmap
   * that is scaled to fit 96x96 and written as JPEG beside the source with ".thumb". IOExceptions
   * are logged, not rethrown.
   */
  private void createThumb(File source, ChatMessage msg) throws IOException {
  try {
      InputStream in  = new FileInputStream(source);
      // width and height of the source image needed for scaling
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(in, null, options);
      in.close(); in = null;
      // The MIME type is recorded on the message, and saveToMediaStore later uses it as "format".
      if (msg != null) {
        if (options.outMimeType != null) {
          msg.setAttribute("format",options.outMimeType);
        }
      }
      // width and height of the source image needed for scaling
      int inWidth  = options.outWidth;
      int inHeight = options.outHeight;
      // cycle into the source bitmap to decode and scale it
      in  = new FileInputStream(source);
      // Decode the properly sized bitmap
      BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
      //  Use inSampleSize incrementally until image approximates output
      scaleOptions.inSampleSize = Math.max(inWidth/THUMBNAIL_WIDTH, inHeight/THUMBNAIL_HEIGHT);
      Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, scaleOptions);
      in.close();
      // Now we have the source bitmap and the maximum inBitmap size
      // Transform it to be a rectangle of the maximum inBitmap size
      RectF inRect;
      RectF outRect;
      float[] values;
      Matrix matrix = new Matrix();
      inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
      outRect = new RectF(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
      // CENTER keeps the aspect ratio, so MSCALE_X equals MSCALE_Y; a 120x67 bitmap scales by
      // min(96/120, 96/67) = 0.8 to about 96x53.
      matrix.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
      values = new float[9];
      matrix.getValues(values);
      // resize bitmap
      Bitmap resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * values[Matrix.MSCALE_X]), (int) (roughBitmap.getHeight() * values[Matrix.MSCALE_Y]), true);
      FileOutputStream out = new FileOutputStream(new File(source.getAbsolutePath()+".thumb"));
      // JPEG at quality 80.
      resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
      out.close();
    } catch (IOException e) {
      Log.e("Image", e.getMessage(), e);
    }
  }

	/**
	 * Only pending image or audio messages are uploaded; anything else is ignored. The upload runs
	 * on the executor, so it waits behind earlier downloads and auth. On success the message is
	 * rewritten as delivered; on failure the row is left pending.
	 */
	public void processQueuedMessage(final ChatMessage source, final String url, final String authheader, final String dateheader) {
    //this is where we're going to put the thing through to the server
    try {
      if ("pending".equals(source.context) && 
          ("image".equals(source.subtype) || "audio".equals(source.subtype))){
        // set the data
        final HashMap<String, String> headers = new HashMap<String, String>(5);
        headers.put("Authorization", authheader);
        headers.put("Date", dateheader);
        headers.put("Content-Type", "application/octet-stream");
        exec.execute(new Runnable() {
          public void run() {
            // check that the database is still open and that we haven't been shutdown
            if(mDbHelper != null && mDbHelper.isOpen()) {
              // grab the file to upload
              File saved = null;
              try {
                // A stored file path is preferred; otherwise the content uri is copied to a new
                // local file first.
                if (source.attributes.has("file")) {
                  saved = new File(source.attributes.getString("file"));
                } else if (source.attributes.has("uri")) {
                  // copy the content uri to a local file
                  saved = saveImageFile(Uri.parse(source.attributes.getString("uri")));
                }
                if (saved != null) {
                  // The total is the file length, so the Host can show progress as
                  // transferred/total.
                  CountingInputStream cis = new CountingInputStream(new FileInputStream(saved), saved.length());
                  if (parent != null) {
                    parent.onUploadStart(source.remoteId, cis);
                  }
                  // When the put reports failure nothing is updated and the row stays "pending".
                  if (client.executePutOverSocket(url, headers, cis, saved.length())) {
                    if ("image".equals(source.subtype)) {
                      deliverPictureMessage(source, url, saved);
                    } else if ("audio".equals(source.subtype)) {
                      deliverAudioMessage(source, url, saved);
                    }
                  }
                }
              } catch (IOException ioe) {
                Log.v("CysatoRemoteConnection", "Exception uploading file ["+ioe.getMessage()+"]",ioe);
              } catch (JSONException jsoe) {
                Log.v("CysatoRemoteConnection", "Exception copying file ["+jsoe.getMessage()+"]",jsoe);
              }
            }
          }
        });
      }
    } catch (Exception ex ) {
      Log.v("CysatoRemoteConnection", "Exception processing file ["+ex.getMessage()+"]",ex);
    }
	}
	
	String getDeviceID() {
		return deviceId;
	}
	
	/**
	 * Skips unknown ids, already delivered messages, and those marked unavailable after a 404.
	 */
	void downloadFile(Long id) {
		ChatMessage source = mDbHelper.loadMessage(id);
		if (source != null && !"delivered".equals(source.context) && !source.attributes.has("unavailable")) {
			exec.execute(new downloadFile(source));
		}
	}

	/**
	 * Skips messages whose thumbnail has already been fetched or has returned 404.
	 */
	void downloadThumb(Long id) {
		ChatMessage source = mDbHelper.loadMessage(id);
		if(source != null && !source.attributes.has("thumbavailable") && !source.attributes.has("thumbunavailable")) {
			// this is in case the UI can't figure out when the thumb is ready.
			downloadThumb(source);
		}
	}
	
	void downloadThumb(ChatMessage source) {
		exec.execute(new downloadThumb(source));
	}

	/**
	 * Kept as a database property so the path outlives this instance; it needs an attached
	 * database.
	 */
	void setCapturePath(String path) {
		mDbHelper.saveProperty("capturefile",path);
	}

	String getCapturePath() {
		return mDbHelper.getProperty("capturefile");
	}

	void clearCapturePath() {
		mDbHelper.deleteProperty("capturefile");
	}

	/**
	 * Public API for figuring out if we can send and receive files (audio / pictures).
	 * Requires <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" />
	 */
	public boolean isFileMessagingEnabled() {
		// Reflects the permission as it was when the constructor ran.
		return canWriteExternal;
	}

	//audio message helper stuff

	public void queueAudioMessage(Uri audio, File saved) {
		ChatMessage m = new ChatMessage();
		m.context = "pending";
		m.from = "Me";
		m.remoteId = UUID.randomUUID().toString();
		m.created = System.currentTimeMillis();
		m.queued = ChatMessage.NOT_QUEUED;
		m.type = "msg";
		m.subtype = "audio";
		m.body = m.remoteId;
		m.attributes = new JSONObject();
		try {
			m.attributes.put("uri", audio.toString());
			m.attributes.put("file", saved.getAbsolutePath());
		} catch (Exception ex) {
			// won't throw.
		}
		String peer = parent.getPeer();
		if (peer != null) {
			m.to = peer;
		}
		sendMessage(m);
		if (parent != null) {
			parent.onMessage(m);
		}
	}
	
	/**
	 * Same as deliverPictureMessage except that no media store entry is made for audio.
	 */
	public void deliverAudioMessage(ChatMessage source, String url, File saved) {
		//source is the Undelivered message, URL is the location of where we are uploading to, 
		//and File is the file to put into the media store if necessary
		
		//FIRST: mark the source as delivered
		long now = System.currentTimeMillis();
		try {
			source.queued = ChatMessage.QUEUED;
			source.context = "delivered";
			source.type = "queue";
			source.attributes.put("delivered", now);
		} catch (Exception ex) {
			// won't throw.
		}
		if (mDbHelper != null) mDbHelper.saveMessage(source);
		
		// NEXT: write out a delivered message
		ChatMessage m = new ChatMessage();
		m.context = "delivered";
		m.from = "Me";
		m.remoteId = "_";
		m.created = now;
		m.queued = ChatMessage.NOT_QUEUED;
		m.type = "msg";
		m.subtype = "audio";
		m.body = url;
		m.attributes = source.attributes;
		try {
			m.attributes.put("origin", source.remoteId);
		} catch (Exception ex) {
			// won't throw.
		}
		String peer = parent != null ? parent.getPeer() : source.to; // in a transition, the source's peer
		if (peer != null) {
			m.to = peer;
		}
		sendMessage(m);
		if (parent != null) {
			parent.onMessage(m);
		}
	}

	//we need to go out and create an audio file to work with.
	File createAudioFile(Uri u) throws IOException {
		//make sure we create the directory
		String packageName = this.parent.getContext().getPackageName();
		// Same layout as createImageFile, with a "Cysato Audio" folder and ".3gpp" names.
		File rootdir = new File(Environment.getExternalStorageDirectory(), packageName);
		if(!rootdir.exists()) {
			rootdir.mkdir();
		}
		else {
			if(!rootdir.isDirectory())
			{
				rootdir = new File(Environment.getExternalStorageDirectory(), packageName+".dir");
				rootdir.mkdir();
			}
		}
		File cysatoDir = new File(rootdir, "cysato");
		if (!cysatoDir.exists()) {
			cysatoDir.mkdir();
		}
		File audioDir = new File(cysatoDir,"Cysato Audio");
		if(!audioDir.exists()) {
			audioDir.mkdir();
		}
		String timeStamp = sdf.format(new Date());
		File res = new File(audioDir, timeStamp + ".3gpp");
		for(int i=1; res.exists(); i++)
			res = new File(audioDir, timeStamp + "." + i + ".3gpp");
		return res;
	}

	/**
	 * Adds an Images row that points at the existing file through DATA, using the "format"
	 * attribute as MIME type. Any failure, for example a missing "file" or "format", returns null,
	 * and callers then leave contenturi unset.
	 */
	Uri saveToMediaStore(ChatMessage source, String description) {
		OutputStream os = null;
		try {
			File saved = new File(source.attributes.getString("file"));
			String filename = saved.getName();
			// we save the content into the media store
			ContentValues values = new ContentValues(10);
			values.put(MediaStore.Images.Media.TITLE, filename);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
			values.put(MediaStore.Images.Media.DESCRIPTION, description);
			values.put(MediaStore.Images.Media.DATE_TAKEN, source.created);
			values.put(MediaStore.Images.Media.MIME_TYPE, source.attributes.getString("format"));
			values.put(MediaStore.Images.Media.DATA, saved.getAbsolutePath());
			return this.parent.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) {

				}
			}
		}
		return null;
	}

	/**
	 * Fetches an image or audio file for a received message on the executor. It needs a "url" and
	 * a "size"; without them nothing happens. A new file path is chosen and saved to the row
	 * before the download, so a retry reuses it.
	 */
	class downloadFile implements Runnable {
		ChatMessage source;

		downloadFile(ChatMessage source) {
			this.source = source;
		}

		@Override
		public void run() {
			if(mDbHelper != null && mDbHelper.isOpen()) {
				Long length = null;
                try {
                    String url = null;

                    File saved = null;
                    if (source.attributes.has("file")) {
                        saved = new File(source.attributes.getString("file"));
                    } else {
                        saved = "audio".equals(source.subtype) ? createAudioFile(null) : createImageFile(null);
                        source.setAttribute("file", saved.getAbsolutePath());
                        // check that the database is still open
                        if (mDbHelper == null || !mDbHelper.isOpen()) {

                            // Stops before saving if shutdown or startTransition closed the
                            // database meanwhile.
                            return;
                        }
                        mDbHelper.saveMessage(source);
                    }
                    // the size may be missing
                    if (source.attributes.has("size")) {
                        length = source.attributes.getLong("size");
                    }
                    if (source.attributes.has("url")) {
                        url = source.attributes.getString("url");
                    }
                    if (url != null && saved != null && length != null) {
                        // The counting stream gives onDownloadStart its progress: bytes written so
                        // far out of "size".
                        CountingOutputStream cos = new CountingOutputStream(new FileOutputStream(saved), length);
                        if (parent != null) {
                            parent.onDownloadStart(source.remoteId, cos);
                        }
                        int code = 0;
                        if ("image".equals(source.subtype)) {
                            code = client.executeGet(url, cos, source.attributes);
                        } else {
                            code = client.executeGet(url, cos);
                        }
                        // check if it succeeded
                        if (code == 200) {
                            // mark the message delivered
                            source.context = "delivered";
                            // write out - and make sure the database is still open
                            if (mDbHelper != null && mDbHelper.isOpen()) {
                                Uri u = "image".equals(source.subtype) ? saveToMediaStore(source, "Received by " + appname + " using Cysato") : null;
                                if (u != null)
                                    source.setAttribute("contenturi", u.toString());
                                mDbHelper.saveMessage(source);
                                parent.onMessage(source);
                            }
                        } else if (code == 404) {
                            // mark the message as having an unavailable file - don't try to download again!
                            source.context = "delivered";
                            source.setAttribute("unavailable", "true");
                            // write out - and make sure the database is still open
                            if (mDbHelper != null && mDbHelper.isOpen()) {
                                mDbHelper.saveMessage(source);
                                parent.onMessage(source);
                            }
                        }
                    }
                } catch (IOException ioe) {
                  Log.v("CysatoRemoteConnection", "Exception downloading image ["+ioe.getMessage()+"]",ioe);

                } catch (JSONException jsoe) {
                  Log.v("CysatoRemoteConnection", "Exception downloading image ["+jsoe.getMessage()+"]",jsoe);
                }
			}
		}
	}

	/**
	 * Same pattern as downloadFile, for the thumbnail url in "thumb". A 200 records
	 * "thumbavailable" with the current time, a 404 records "thumbunavailable"; either way the
	 * Host is told, ending the wait set in processMessage.
	 */
	class downloadThumb implements Runnable {
		ChatMessage source;

		downloadThumb(ChatMessage source) {
			this.source = source;
		}

		@Override
		public void run() {
			if(mDbHelper != null && mDbHelper.isOpen()) {
				Long length = null;
                try {
                    String url = null;

                    File saved = null;
                    if (source.attributes.has("thumbfile")) {
                        saved = new File(source.attributes.getString("thumbfile"));
                    } else {
                        // With no stored path a new file in the images folder is used for the
                        // thumbnail.
                        saved = createImageFile(null);
                        source.setAttribute("thumbfile", saved.getAbsolutePath());
                        // check that the database is still open
                        if (mDbHelper == null || !mDbHelper.isOpen()) {return;}
                        mDbHelper.saveMessage(source);
                    }
                    // the size may be missing
                    if (source.attributes.has("thumbsize"))
                        length = source.attributes.getLong("thumbsize");
                    if (source.attributes.has("thumb"))
                        url = source.attributes.getString("thumb");
                    if (url != null && saved != null && length != null) {
                        // this time, we're grabbing the thumb
                        int code = client.executeGet(url, new FileOutputStream(saved));
                        // check if it succeeded
                        if (code == 200) {
                            // mark the thumbnail available
                            source.setAttribute("thumbavailable", String.valueOf(System.currentTimeMillis()));
                            // write out - and make sure the database is still open
                            if (mDbHelper != null && mDbHelper.isOpen()) {
                                mDbHelper.saveMessage(source);
                                // notify of the change...
                                parent.onMessage(source);
                            }
                        } else if (code == 404) {
                            // mark the message as having an unavailable file - don't try to download again!
                            source.setAttribute("thumbunavailable", "true");
                            // write out - and make sure the database is still open
                            if (mDbHelper != null && mDbHelper.isOpen()) {
                                mDbHelper.saveMessage(source);
                                // notify of the change...
                                parent.onMessage(source);
                            }
                        }
                    }
                } catch (IOException ioe) {
                  Log.v("CysatoRemoteConnection", "Exception downloading thumb ["+ioe.getMessage()+"]",ioe);
                } catch (JSONException jsoe) {
                  Log.v("CysatoRemoteConnection", "Exception downloading thumb ["+jsoe.getMessage()+"]",jsoe);
                }
			}
		}
	}

	/**
	 * Counts bytes as they are handed to the wrapped stream, so the Host can poll progress; the
	 * count grows before the write, so a failing write is still counted.
	 */
	class CountingOutputStream extends OutputStream implements CysatoTransferMonitor {
		private final OutputStream proxy;
		private long             count = 0;
		private long total;

		public CountingOutputStream(OutputStream out, Long total) {
			assert out != null;
			proxy = out;
			this.total = total;
		}

		/**
		 * Starts the count again at zero without touching the wrapped stream.
		 */
		public void reset() {
			count = 0;
		}
		
		@Override
		public long getTransferredSize() {
		      if (count < 0 || count > Long.MAX_VALUE) {
		          throw new IllegalStateException("out bytes exceeds Long.MAX_VALUE: " + count);
		      }
		      return count;		
		}

		public long getTotalSize() {
			return total;
		}
		
		@Override
		public void write(int b) throws IOException {
			count += 1;
			proxy.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			count += len;
			proxy.write(b, off, len);
		}

		@Override
		public void write(byte[] b) throws IOException {
			count += b.length;
			proxy.write(b);
		}

		@Override
		public void close() throws IOException {
			proxy.close();
		}

		@Override
		public void flush() throws IOException {
			proxy.flush();
		}
	}

	/**
	 * Counts bytes as they are read by the upload. read(byte[]) in FilterInputStream calls the
	 * three-argument read, so each byte is counted once; the -1 at end of stream adds nothing.
	 */
	class CountingInputStream extends FilterInputStream implements CysatoTransferMonitor {
		private long byteCount = 0;
		private long total;

		public CountingInputStream(final InputStream in, long total) {
			super(in);
			this.total = total;
		}

		public long getTransferredSize() {
			return this.byteCount;
		}

		public long getTotalSize() {
			return total;
		}

		@Override
		public int read() throws IOException {
			int tmp = super.read();
			byteCount += tmp >= 0 ? 1 : 0;
			return tmp;
		}

		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			int tmp = super.read(b, off, len);
			byteCount += tmp >= 0 ? tmp : 0;
			return tmp;
		}
	}
	
	/**
	 * Never blocks; frames leave only while the drain thread runs, and frames added before
	 * startTransmissions are cleared by it.
	 */
	private void send_data(String message) {
		outbound.add(message);
	}

	/**
	 * Starts one new drain thread per socket open; the previous one ends when onClose clears
	 * available.
	 */
	void startTransmissions() {
		// add background thread
		available = true;
		outbound.clear();
		new Thread(transmissions).start();
	}


	//for sending and receiving Cysato status
	static class PendingMessageCounter extends Thread {
		CysatoPendingMessageListener listener;
		Context c;
		String mobilekey;
		String deviceid;

		PendingMessageCounter(Context c, String mobilekey, String deviceid, CysatoPendingMessageListener listener) {
			this.listener = listener;
			this.c = c;
			this.mobilekey = mobilekey;
			this.deviceid = deviceid;
		}

		/**
		 * Opens its own database, so it works without a connection instance. It uses the given
		 * device id, or the stored one, or creates and saves a new one under the same key as
		 * loadDeviceId, then posts to the "pending/" endpoint. Exactly one listener callback
		 * results: the count, or pendingMessageLookupFailed when there is no response, no "count"
		 * or any exception.
		 */
		public void run() {
			boolean success = false;
			DbAdapter mDbHelper = null;
			try {
				mDbHelper = new DbAdapter(c, mobilekey);
				// fetching the device id and app version
				mDbHelper.open();
				StringBuilder ua = new StringBuilder(1024);
				ua.append("Android Cysato 1.0; ");
				ua.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(android.os.Build.VERSION.INCREMENTAL)
        .append(");");
      ua.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
				ua.append(";Device: ").append(android.os.Build.DEVICE);
				ua.append("; Model: ").append(android.os.Build.MODEL).append(" (").append(android.os.Build.PRODUCT).append(")");
				URLClient client = new URLClient(ua.toString());
				// now make the request
				StringBuilder sb = new StringBuilder(300);
				sb.append("appid=").append(URLEncoder.encode(mobilekey));
				// check if we have a deviceid cached
				String did = deviceid;
				if(did == null) {
					did = mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
					if(did == null) {
						did = UUID.randomUUID().toString();
						// save it
						mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", did);
					}
				}
				sb.append("&deviceid=").append(URLEncoder.encode(did));
				// get the response
				String res = client.executePost(relayBaseUri()+"pending/"+VERSION, sb.toString());
				if (res != null) {
					JSONObject detail = (JSONObject) new JSONTokener(res).nextValue();
					if (detail.has("count")) {
						success = true;
						if (listener != null) {
							listener.pendingMessageCount(detail.getInt("count"));
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "Exception checking pending messages ["+ex.getMessage()+"]", ex);
			} finally {
				if (mDbHelper != null) {
					try {
						mDbHelper.close();
					} catch (Exception ex) {
						// won't throw
					}
				}
			}
			if(!success) {
				if(listener != null) {
					listener.pendingMessageLookupFailed();
				}
			}
			// make sure we clean up this so it can be garbage collected
			c = null;
			listener = null;
		}
	}
	
	// ssl methods
	class SSLRelay extends Thread {
		private String host;
		private int port;
		private int localport;
		private boolean shutdown;
		private boolean started;
		private SSLSocket destination;
		private ServerSocket locals;
		private Socket origin;
		private Thread inboundThread;
		
		public SSLRelay(String host, int port) throws IOException {
			this(host,port,0);
		}
		
		/**
		 * Binds a local server socket with a backlog of 1; port 0 picks a free port, which
		 * getLocalPort then reports. The TLS connection to host:port is opened here, so the
		 * constructor can block or throw IOException.
		 */
		public SSLRelay(String host, int port, int localport) throws IOException {
			super();
			this.host = host;
			this.port = port;
			this.localport = localport;
			shutdown = false;
			started = false;
			destination = null;
			locals = null;
			origin = null;
			// listen for a single connection
			this.locals = new ServerSocket(localport,1);
			// if we indicated that we would use a 0 port.
			this.localport = this.locals.getLocalPort();
			setName("SSLRelay-"+System.currentTimeMillis());
			destination = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port);
			
		}
		
		public String getHost() { 
			return host;
		}

		public int getPort() { 
			return port;
		}

		public int getLocalPort() { 
			return localport;
		}

		/**
		 * Each field is nulled before its socket is closed, so the forwarding loops, which test
		 * for null, stop on their next check.
		 */
		void shutdown() {
			// kill this, please.
			shutdown = true;
			if(destination != null) {
				SSLSocket d = destination;
				destination = null;
				try {
					d.close();
				} catch(IOException ise) {}
			}
			if(origin != null) {
				Socket d = origin;
				origin = null;
				try {
					d.close();
				} catch(IOException ise) {}
			}
			if(locals != null) {
				ServerSocket l = locals;
				locals = null;
				try {
					l.close();
				} catch(IOException ise) {}
			}
		}
		
		/**
		 * Copies bytes from the TLS side to the local client until end of stream, shutdown, or a
		 * closed destination.
		 */
		void serviceInbound() throws IOException {
			Log.v(TAG,System.currentTimeMillis()+":<--- Starting inbound service thread...");
			byte[] bits = new byte[4096];
			while(!shutdown && destination != null) {
				int inbound = destination.getInputStream().read(bits);
				if(inbound == -1)
					break;
				if(inbound > 0) {
					if(origin != null) {
						Log.v(TAG,System.currentTimeMillis()+":<---Receiving ["+inbound+"] bytes.");
						origin.getOutputStream().write(bits,0,inbound);
					}
				}
			}
		}
		
		/**
		 * Sets the flags before the thread starts, so run() sees shutdown false.
		 */
		public void start() {
			shutdown = false;
			started = true;
			super.start();
		}

		/**
		 * Accepts one local client, starts a second thread for the reverse direction, then
		 * forwards client bytes to the TLS side. When the loop ends, finally closes all three
		 * sockets.
		 */
		public void run() {
			try {
				origin = this.locals.accept();
				Log.v(TAG,System.currentTimeMillis()+":<--- Received connection: processing");
				// set up a separate thread to handle data coming from the destination
				inboundThread = new Thread(new Runnable() {
					public void run() {
						try {
							SSLRelay.this.serviceInbound();
						}
						catch(Exception ioe) {
							Log.v(TAG,"Exception in SSLRelay: "+ioe.getMessage(),ioe);
						}
					}
				});
				inboundThread.start();
				// now handle the buffers coming from inside
				// !worry: close of the socket might cause weird behavior
				byte[] bits = new byte[4096];
				InputStream ois = origin.getInputStream();
				while(!shutdown && origin != null) {
					// available() is polled, with a 50 ms sleep when nothing is waiting, so the
					// loop can check the shutdown flag between reads rather than blocking in read.
					int outbound = ois.available();
					// process data incoming from origin and pass along to destination
					// !worry: what happens when we close the connection?
					if(outbound > 0) {
						// this only needs to happen when there is data available
						outbound = ois.read(bits);
						Log.v(TAG,System.currentTimeMillis()+":--->Sending ["+outbound+"] bytes.");
						if(outbound > 0 && !shutdown && destination != null) {
							destination.getOutputStream().write(bits, 0, outbound);
						}
					}
					else {
						try {
							Thread.sleep(50);
						}
						catch(Exception e) {

						}
					}
				}
			}
			catch(Exception e) {
				Log.v(TAG,"Exception in SSLRelay: "+e.getMessage(),e);
			}
			finally {
				if(origin != null) {
          try {
            origin.close();
          }
          catch(Exception e) {

          }
        }
        if(destination != null) {
          try {
            destination.close();
          }
          catch(Exception e) {

          }
        }
        if(locals != null) {
          try {
            locals.close();
          }
          catch(Exception e) {

          }
        }
			}
			Log.v(TAG,System.currentTimeMillis()+":---- Connection shutdown ----");
			locals = null;
			origin = null;
			destination = null;
			inboundThread = null;
		} 
	}
}
