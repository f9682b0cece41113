/*
 * Shows the driver's pop-ups: server info messages, timed ride offers, a waiting notice after a
 * ride is requested, and a "not assigned" notice, all as static dialogs on the given activity.
 * Dismissing one dialog chains to the next pending item, always checking MessageList before
 * BookingListOnDemmand, so messages take priority over offers. All methods share one static
 * CountDownTimer and the static dialog fields. Each show method replaces the timer with its own,
 * so stopTimer and the accept button cancel whichever timer was started last. isBusy reads the
 * same fields.
 */
package com.quadaren.driverone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadaren.driverone.model.Booking;
import com.quadaren.driverone.model.InfoMessage;
import com.quadaren.driverone.util.BookingListOnDemmand;
import com.quadaren.driverone.util.MessageList;

public class MyAH {

	private static final String TAG = "MyAH";
	/**
	 * Last offer text built by showTimerDialog; the accept button reuses it in its yes/no
	 * question.
	 */
	static String text;
	/**
	 * Non-null while an offer is open. showTimerDialog returns early while it is set, so only one
	 * offer is shown at a time.
	 */
	static Dialog offerDialog;
	/**
	 * Shared by all show methods and reassigned by each one; only the most recent timer can be
	 * cancelled through this field.
	 */
	static CountDownTimer timer;
	private static Dialog confirmationDialog;
	private static Dialog unassignedDialog;
	private static AlertDialog alertDialog4;

	/**
	 * Takes the message at messageIndex, speaks its title, and shows it with a body read from the
	 * "stx.driver" preferences rather than from the message. Both buttons remove the message,
	 * clear notification 0, then open the next pending message or, failing that, the next booking
	 * offer.
	 */
	public static void showAlertDialog(final Context context,final int messageIndex) {
		final InfoMessage infoMessage = MessageList.getInstance().get(messageIndex);
		Log.i(TAG, "sh a.getTitle()="+infoMessage.getTitle());
		MainActivity.speakMessage(context, infoMessage.getTitle(), 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		SharedPreferences pf = context.getSharedPreferences("stx.driver", Context.MODE_PRIVATE);
		String alert_body_html = pf.getString("alert_body_html", "");
		pf.getString("alert_body_action", "");
		final String alert_body_url = pf.getString("alert_body_url", "");
		WebView msgHTML = new WebView(context);
		msgHTML.getSettings().setJavaScriptEnabled(true);
		msgHTML.loadDataWithBaseURL("", alert_body_html, "text/html", "UTF-8",
				"");
		builder.setView(msgHTML);

		Log.i("LocationUtils","sh alert_body_url="+alert_body_url);
		// The open button exists only when the stored URL is longer than 5 characters; a
		// 5-character URL shows only the close button.
		if (alert_body_url.length()>5){
			Log.i("LocationUtils","sh alert_body_url > 5");
			builder.setPositiveButton("ABRIR",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface alertDialog,
								int which) {
							final String message_url = infoMessage.getUrl();
							final String message_action = infoMessage.getAction();
							// Removed before chaining, so getFirstNew cannot hand back this same
							// message.
							MessageList.getInstance().remove(infoMessage);
							if (alertDialog != null) {
								alertDialog.dismiss();
							}
							NotificationManager notificationManager = (NotificationManager) context
									.getSystemService(Activity.NOTIFICATION_SERVICE);
							notificationManager.cancel(0);
							try {
								MainActivity m = (MainActivity) context;
								if (MessageList.getInstance().anyNewMessages()) {
									showAlertDialog(context, MessageList
											.getInstance().getFirstNew());
								} else if (BookingListOnDemmand.getInstance()
										.anyNewBookings() && m!=null ) {
									showTimerDialog(
											(MainActivity) context,
											BookingListOnDemmand.getInstance()
													.getFirstNew(), true);

								}
								// Runs after the next dialog is opened, and passes the message's
								// own action and URL, not the preference URL.
								m.responseInfomessage(message_action, message_url);
							} catch (ClassCastException e) {
								if (MessageList.getInstance().anyNewMessages()) {
									showAlertDialog(context, MessageList
											.getInstance().getFirstNew());
								}
							}
						}
					});
		}else{
			Log.i("LocationUtils","sh ELSE alert_body_url > 5");
		}
		builder.setNegativeButton("CERRAR",
				new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface alertDialog,
							int which) {
						MessageList.getInstance().remove(infoMessage);
						if (alertDialog != null) {
							alertDialog.dismiss();
						}
						NotificationManager notificationManager = (NotificationManager) context
								.getSystemService(Activity.NOTIFICATION_SERVICE);
						notificationManager.cancel(0);
						try {
							MainActivity m = (MainActivity) context;
							if (MessageList.getInstance().anyNewMessages()) {
								showAlertDialog(context, MessageList
										.getInstance().getFirstNew());
							} else if (BookingListOnDemmand.getInstance()
									.anyNewBookings() && m!=null) {
								showTimerDialog((MainActivity) context,
										BookingListOnDemmand.getInstance()
												.getFirstNew(), true);

							}
						} catch (ClassCastException e) {
							if (MessageList.getInstance().anyNewMessages()) {
								showAlertDialog(context, MessageList
										.getInstance().getFirstNew());
							}
						}

					}
				});
		final AlertDialog shown = builder.show();

		// After 6 s this drops the message from the list but leaves the dialog open. It starts
		// only when GCMIntentService.getStatus() is 1.
		timer = new CountDownTimer(6000, 1000) {
			public void onTick(long arg0) {

			}

			public void onFinish() {
				MessageList.getInstance().remove(infoMessage);
			}
		};
		if(GCMIntentService.getStatus()==1){
			timer.start();	
		}
		
		// Cancelling the dialog, for example with back, stops the timer but does not remove the
		// message from the list.
		shown.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface alertDialog) {
				timer.cancel();
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
			}
		});

	}

	/**
	 * Shows one booking offer for 10 s with accept and ignore buttons. The booking's own timer is
	 * stopped while the offer is shown. Ignore, "No" and the timeout restart it; "Yes" and cancel
	 * do not. persistent enables speech and lets the timeout chain to the next offer.
	 */
	public static void showTimerDialog(final MainActivity context,
			final Booking booking, final boolean persistent) {
		Log.i(TAG, "sh showTimerDialog");
		if (offerDialog != null) {
			return;
		}
		// Stopped only after the early-return check, so a second call while an offer is open
		// leaves its booking untouched.
		booking.stopTimer();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.carrera,
				(ViewGroup) context.findViewById(R.id.carrerar));

		offerDialog = new Dialog(context);

		offerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		offerDialog.setContentView(layout);
		offerDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		TextView addressText = (TextView) layout.findViewById(R.id.text1);
		LinearLayout title1 = (LinearLayout) layout.findViewById(R.id.title1);
		TextView titleText = (TextView) layout.findViewById(R.id.titleText);
		ImageView imageViewPlus = (ImageView) layout.findViewById(R.id.imageViewPlus);
		// The same three-way split on the smartplus flags also picks the speech mode and the
		// button backgrounds below.
		if (booking.isSmartplus() && booking.isSmartplus_permited()) {
			title1.setBackgroundColor(Color.parseColor("#41B549"));
			imageViewPlus.setImageResource(R.drawable.popup_logo_plus);
			titleText.setText("");
		}else if (booking.isSmartplus() && !booking.isSmartplus_permited()) {
			title1.setBackgroundColor(Color.parseColor("#ED1C24"));
			imageViewPlus.setImageResource(R.drawable.popup_logo_plus);
			titleText.setText("Actualízate ya");
		}else{
			title1.setBackgroundColor(Color.parseColor("#B2B1B1"));
			imageViewPlus.setVisibility(View.GONE);
		}
		// A neighborhood of exactly " " is left out; address "A" and neighborhood "B" give "A en
		// B".
		String message = booking.getAddress()
				+ (booking.getNeighborhood().equals(" ") ? ""
						: " en " + booking.getNeighborhood());				

		ImageView imageView_paymenttype=(ImageView)layout.findViewById(R.id.imageViewPaymenttype);
		TextView textView_paymenttype=(TextView)layout.findViewById(R.id.textViewPaymenttype);
		if(booking.getPayment()==Booking.VOUCHER)
		{
			// This suffix becomes part of text, so it is also spoken and shown in the accept
			// question.
			message += " con vale";
			imageView_paymenttype.setImageResource(R.drawable.vale);
			textView_paymenttype.setText("Vale");
		}
		else if(booking.getPayment()==Booking.CARD)
		{
			imageView_paymenttype.setImageResource(R.drawable.tarjeta);
			textView_paymenttype.setText("Tarjeta de crédito");
		}
		else
		{
			layout.findViewById(R.id.layout_paymenttype).setVisibility(View.GONE);
		}
		
		ImageView imageView_servicetype=(ImageView)layout.findViewById(R.id.imageViewServicetype);
		TextView textView_servicetype=(TextView)layout.findViewById(R.id.textViewServicetype);
		System.out.println("booking.getService_type():"+booking.getService_type());
		if(booking.getService_type()==2)
		{
			imageView_servicetype.setImageResource(R.drawable.perosna);
			textView_servicetype.setText("Pasajero");
		}
		else if (booking.getService_type() == 1)
		{
			imageView_servicetype.setImageResource(R.drawable.mensajeria);
			textView_servicetype.setText("Mensajeria");
		}
		else
		{
			layout.findViewById(R.id.layout_servicetype).setVisibility(View.GONE);
		}
		
		if(booking.isPer_hours())
		{
			layout.findViewById(R.id.hours).setVisibility(View.VISIBLE);
		}
		if(booking.isDisability())
		{
			layout.findViewById(R.id.disability).setVisibility(View.VISIBLE);
		}
		
		addressText.setText(message);
		text = message;
		// Speech failures are caught and ignored, so they never stop the dialog from being shown.
		if(persistent)
			try {
				if (booking.isSmartplus() && booking.isSmartplus_permited()) {
					MainActivity.speakMessage(context, text, 2);
				}else if (booking.isSmartplus() && !booking.isSmartplus_permited()) {
					MainActivity.speakMessage(context, text, 3);
				}else{
					MainActivity.speakMessage(context,text,0);
				}
			} catch (Exception le) {

			}

		Button acceptButton = (Button) layout.findViewById(R.id.btnm5);
		Button ignoreButton = (Button) layout.findViewById(R.id.btnm10);
		if (booking.isSmartplus() && booking.isSmartplus_permited()) {
			acceptButton.setBackgroundResource(R.drawable.green2_button);
			ignoreButton.setBackgroundResource(R.drawable.green2_button);
		}else if (booking.isSmartplus() && !booking.isSmartplus_permited()) {
			acceptButton.setBackgroundResource(R.drawable.grey_button);
			ignoreButton.setBackgroundResource(R.drawable.grey_button);
		}else{
			acceptButton.setBackgroundResource(R.drawable.blue_button);
			ignoreButton.setBackgroundResource(R.drawable.blue_button);
		}
		if (booking.getTip() > 0) {
			layout.findViewById(R.id.tip).setVisibility(View.VISIBLE);
			((TextView) layout.findViewById(R.id.tip))
					.setText(context.getResources().getString(R.string.tip)
							+ " $" + booking.getTip());
		} else
			layout.findViewById(R.id.tip).setVisibility(View.GONE);
		// For voucher bookings with a tip, this replaces the text set just above, adding the card
		// string and the voucher icon.
		if (booking.getTip() > 0
				&& booking.getPayment() == Booking.VOUCHER) {
			layout.findViewById(R.id.tip).setVisibility(View.VISIBLE);
			((TextView) layout.findViewById(R.id.tip))
					.setText(context.getResources().getString(R.string.tip)
							+ " $" + booking.getTip() + " "+context.getResources().getString(R.string.card));
			((TextView) layout.findViewById(R.id.tip))
				.setCompoundDrawablesWithIntrinsicBounds( context.getResources().getDrawable(R.drawable.tip_voucher), null, null, null);
		}

		
		acceptButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				// A smartplus booking without permission can't be accepted: the button only speaks
				// a notice, and the offer and its timeout keep running.
				if(booking.isSmartplus() && !booking.isSmartplus_permited()){
					MainActivity.speakMessage(context, "Debe ser Smart Taxista Plus para poder reservar esta carrera", 0);
				}else{					
					// Stops the 10 s timeout so it cannot close the offer while the yes/no
					// question is open.
					timer.cancel();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("¿Quieres tomar servicio en:  " + text + "?");
					builder.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
		
								public void onClick(DialogInterface dialog,
										int which) {
									// offerDialog is cleared before the request is sent, so isBusy
									// reports false and a new offer can open right away.
									if (offerDialog != null) {
										offerDialog.dismiss();
										offerDialog = null;
									}
		
									context.sendBookingRequest(booking);
									booking.setChecked(true);
									NotificationManager notificationManager = (NotificationManager) context
											.getSystemService(Activity.NOTIFICATION_SERVICE);
									notificationManager.cancel(0);
								}
							});
		
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
		
								public void onClick(DialogInterface dialog,
										int which) {
		
									// "No" closes the offer too, but the booking is not marked
									// checked, so it may be offered again once its timer runs.
									if (offerDialog != null) {
										offerDialog.dismiss();
									}
									offerDialog = null;
									booking.startTimer();
		
								}
							});
					Dialog dialog = builder.create();
					dialog.show();
				}
			}

		});

		ignoreButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				// The timeout timer keeps running; when it finishes, offerDialog is null and its
				// onFinish does nothing.
				booking.startTimer();
				booking.setChecked(true);
				if (offerDialog != null) {
					offerDialog.dismiss();
				}
				offerDialog = null;

			}
		});
		// After 10 s with no choice, the offer closes, the booking is marked checked and its timer
		// restarted, then the next pending item is shown.
		timer = new CountDownTimer(10000, 1000) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				System.out.println("onFinish");

				// Skipped when a button or cancel has already cleared offerDialog, which stops
				// that path from chaining a second time.
				if (offerDialog != null) {

					if (offerDialog.isShowing()) {
						offerDialog.dismiss();
						offerDialog = null;
					}
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Activity.NOTIFICATION_SERVICE);
					notificationManager.cancel(0);

					System.out.println("onFinishNew:" + BookingListOnDemmand.getInstance().anyNewBookings());
					booking.setChecked(true);
					booking.startTimer();
					System.out.println("onFinish:"
							+ BookingListOnDemmand.getInstance().size());
					System.out.println("onFinishNew:"
							+ BookingListOnDemmand.getInstance().anyNewBookings());
					if (MessageList.getInstance().anyNewMessages()) {
						showAlertDialog(context, MessageList.getInstance()
								.getFirstNew());
					} else if (BookingListOnDemmand.getInstance()
							.anyNewBookings()
							&& persistent) {
						showTimerDialog(context, BookingListOnDemmand
								.getInstance().getFirstNew(),true);
					}

				}
			}
		};
		timer.start();
		
		// Cancel clears the offer but neither marks the booking checked nor restarts its timer.
		offerDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				timer.cancel();
				offerDialog.dismiss();
				offerDialog = null;
			}
		});
		
		offerDialog.show();

	}

	/**
	 * Shows a waiting dialog with no buttons and no timer. Only dismissConfirmation,
	 * receiveConfirmation or stopTimer close it. A null booking leaves the layout's default text.
	 */
	public static void showConfirmationDialog(Booking booking,
			Activity activity) {

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.confirmation,
				(ViewGroup) activity.findViewById(R.id.confirmationn));

		confirmationDialog = new Dialog(activity);
		confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		confirmationDialog.setContentView(layout);

		TextView tv = (TextView) layout.findViewById(R.id.text22);
		if (booking != null)
			tv.setText(booking.getAddress());
		confirmationDialog.show();

	}

	public static void dismissConfirmation(MainActivity context) {
		if (confirmationDialog != null) {
			confirmationDialog.dismiss();
			confirmationDialog = null;
		}
	}

	/**
	 * Replaces the waiting dialog with a notice that the ride is no longer available. The dismiss
	 * button or a 10 s timeout removes the booking from the list and shows the next pending
	 * message or offer.
	 */
	public static void receiveConfirmation(final MainActivity context,
			final Booking booking) {
		Log.i(TAG, "sh receiveConfirmation booking="+booking);
		if (confirmationDialog != null) {
			confirmationDialog.dismiss();
			confirmationDialog = null;
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.endline,
				(ViewGroup) context.findViewById(R.id.endlinen));

		unassignedDialog = new Dialog(context);

		unassignedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		unassignedDialog.setContentView(layout);

		TextView ti = (TextView) layout.findViewById(R.id.title3);
		TextView tv = (TextView) layout.findViewById(R.id.text3);
		Button b = (Button) layout.findViewById(R.id.butdism3);
		b.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				if (unassignedDialog != null) {
					unassignedDialog.dismiss();
					unassignedDialog = null;
				}
				// The booking is removed before chaining, so getFirstNew cannot offer it again.
				if(booking!=null)
					BookingListOnDemmand.getInstance().remove(booking);
				if (MessageList.getInstance().anyNewMessages()) {
					showAlertDialog(context, MessageList.getInstance()
							.getFirstNew());
				} else if (BookingListOnDemmand.getInstance().anyNewBookings()) {
					showTimerDialog(context, BookingListOnDemmand.getInstance()
							.getFirstNew(), true);

				}

			}
		});
		ti.setText("Carrera No Asignada");
		tv.setText("El servicio ya no está disponible");
		layout.setBackgroundColor(Color.parseColor("#DDDD00"));

		timer=new CountDownTimer(10000, 1000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (unassignedDialog != null) {
					unassignedDialog.dismiss();
					unassignedDialog = null;
				}
				if(booking!=null)
					BookingListOnDemmand.getInstance().remove(booking);
				if (MessageList.getInstance().anyNewMessages()) {
					showAlertDialog(context, MessageList.getInstance()
							.getFirstNew());
				} else if (BookingListOnDemmand.getInstance().anyNewBookings()) {
					showTimerDialog(context, BookingListOnDemmand.getInstance()
							.getFirstNew(), true);
				}
			}
		}.start();
		
		unassignedDialog.show();

	}

	/**
	 * True while any tracked dialog is on screen. The dialogs from showAlertDialog are kept only
	 * in a local variable, so they never count here.
	 */
	public static boolean isBusy() {

		return ((offerDialog != null && offerDialog.isShowing())
				|| (confirmationDialog != null && confirmationDialog.isShowing())
				|| (unassignedDialog != null && unassignedDialog.isShowing()) || (alertDialog4 != null && alertDialog4
					.isShowing()));
	}

	/**
	 * Cancels the current shared timer and dismisses whichever tracked dialogs are showing. A
	 * dialog that exists but is not showing keeps its field set; for offerDialog, that still
	 * blocks showTimerDialog.
	 */
	public static void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer=null;
		}
		if (offerDialog != null && offerDialog.isShowing()) {
			offerDialog.dismiss();
			offerDialog=null;
		}
		if (confirmationDialog != null && confirmationDialog.isShowing()) {
			confirmationDialog.dismiss();
			confirmationDialog=null;
		}
		if (unassignedDialog != null && unassignedDialog.isShowing()) {
			unassignedDialog.dismiss();
			unassignedDialog=null;
		}
		if (alertDialog4 != null && alertDialog4.isShowing()) {
			alertDialog4.dismiss();
			alertDialog4=null;
		}

	}
	
	
}
