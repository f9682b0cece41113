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
	static String text;
	static Dialog alertDialog1;
	static CountDownTimer timer;
	private static Dialog alertDialog2;
	private static Dialog alertDialog3;
	private static AlertDialog alertDialog4;

	public static void showAlertDialog(final Context context,final int messageIndex) {
		final InfoMessage infoMessage = MessageList.getInstance().get(messageIndex);
		Log.i(TAG, "sh a.getTitle()="+infoMessage.getTitle());
		MainActivity.speakMessage(context, infoMessage.getTitle(), 1);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		SharedPreferences pf = context.getSharedPreferences("stx.driver", 0);
		String alert_body_html = pf.getString("alert_body_html", "");
		pf.getString("alert_body_action", "");
		final String alert_body_url = pf.getString("alert_body_url", "");
		WebView msgHTML = new WebView(context);
		msgHTML.getSettings().setJavaScriptEnabled(true);
		msgHTML.loadDataWithBaseURL("", alert_body_html, "text/html", "UTF-8",
				"");
		alertDialog.setView(msgHTML);

		Log.i("LocationUtils","sh alert_body_url="+alert_body_url);
		if (alert_body_url.length()>5){
			Log.i("LocationUtils","sh alert_body_url > 5");
			alertDialog.setPositiveButton("ABRIR",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface alertDialog,
								int which) {
							final String message_url = infoMessage.getUrl();
							final String message_action = infoMessage.getAction();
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
		alertDialog.setNegativeButton("CERRAR",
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
		final AlertDialog shown = alertDialog.show();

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

	public static void showTimerDialog(final MainActivity context,
			final Booking booking2, final boolean persistent) {
		Log.i(TAG, "sh showTimerDialog");
		if (alertDialog1 != null) {
			return;
		}
		booking2.stopTimer();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.carrera,
				(ViewGroup) context.findViewById(R.id.carrerar));

		alertDialog1 = new Dialog(context);

		alertDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);

		alertDialog1.setContentView(layout);
		alertDialog1.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		TextView t = (TextView) layout.findViewById(R.id.text1);
		LinearLayout title1 = (LinearLayout) layout.findViewById(R.id.title1);
		TextView titleText = (TextView) layout.findViewById(R.id.titleText);
		ImageView imageViewPlus = (ImageView) layout.findViewById(R.id.imageViewPlus);
		if (booking2.isSmartplus() && booking2.isSmartplus_permited()) {
			title1.setBackgroundColor(Color.parseColor("#41B549"));
			imageViewPlus.setImageResource(R.drawable.popup_logo_plus);
			titleText.setText("");
		}else if (booking2.isSmartplus() && !booking2.isSmartplus_permited()) {
			title1.setBackgroundColor(Color.parseColor("#ED1C24"));
			imageViewPlus.setImageResource(R.drawable.popup_logo_plus);
			titleText.setText("Actualízate ya");
		}else{
			title1.setBackgroundColor(Color.parseColor("#B2B1B1"));
			imageViewPlus.setVisibility(View.GONE);
		}
		String message = booking2.getAddress()
				+ (booking2.getNeighborhood().equals(" ") ? ""
						: " en " + booking2.getNeighborhood());				

		ImageView imageView_paymenttype=(ImageView)layout.findViewById(R.id.imageViewPaymenttype);
		TextView textView_paymenttype=(TextView)layout.findViewById(R.id.textViewPaymenttype);
		if(booking2.getPayment()==2)
		{
			message += " con vale";
			imageView_paymenttype.setImageResource(R.drawable.vale);
			textView_paymenttype.setText("Vale");
		}
		else if(booking2.getPayment()==3)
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
		System.out.println("booking.getService_type():"+booking2.getService_type());
		if(booking2.getService_type()==2)
		{
			imageView_servicetype.setImageResource(R.drawable.perosna);
			textView_servicetype.setText("Pasajero");
		}
		else if (booking2.getService_type() == 1)
		{
			imageView_servicetype.setImageResource(R.drawable.mensajeria);
			textView_servicetype.setText("Mensajeria");
		}
		else
		{
			layout.findViewById(R.id.layout_servicetype).setVisibility(View.GONE);
		}
		
		if(booking2.isPer_hours())
		{
			layout.findViewById(R.id.hours).setVisibility(View.VISIBLE);
		}
		if(booking2.isDisability())
		{
			layout.findViewById(R.id.disability).setVisibility(View.VISIBLE);
		}
		
		t.setText(message);
		text = message;
		if(persistent)
			try {
				if (booking2.isSmartplus() && booking2.isSmartplus_permited()) {
					MainActivity.speakMessage(context, text, 2);
				}else if (booking2.isSmartplus() && !booking2.isSmartplus_permited()) {
					MainActivity.speakMessage(context, text, 3);
				}else{
					MainActivity.speakMessage(context,text,0);
				}
			} catch (Exception le) {

			}

		Button b1 = (Button) layout.findViewById(R.id.btnm5);
		Button b3 = (Button) layout.findViewById(R.id.btnm10);
		if (booking2.isSmartplus() && booking2.isSmartplus_permited()) {
			b1.setBackgroundResource(R.drawable.green2_button);
			b3.setBackgroundResource(R.drawable.green2_button);
		}else if (booking2.isSmartplus() && !booking2.isSmartplus_permited()) {
			b1.setBackgroundResource(R.drawable.grey_button);
			b3.setBackgroundResource(R.drawable.grey_button);
		}else{
			b1.setBackgroundResource(R.drawable.blue_button);
			b3.setBackgroundResource(R.drawable.blue_button);
		}
		if (booking2.getTip() > 0) {
			layout.findViewById(R.id.tip).setVisibility(View.VISIBLE);
			((TextView) layout.findViewById(R.id.tip))
					.setText(context.getResources().getString(R.string.tip)
							+ " $" + booking2.getTip());
		} else
			layout.findViewById(R.id.tip).setVisibility(View.GONE);
		if (booking2.getTip() > 0
				&& booking2.getPayment() == 2) {
			layout.findViewById(R.id.tip).setVisibility(View.VISIBLE);
			((TextView) layout.findViewById(R.id.tip))
					.setText(context.getResources().getString(R.string.tip)
							+ " $" + booking2.getTip() + " "+context.getResources().getString(R.string.card));
			((TextView) layout.findViewById(R.id.tip))
				.setCompoundDrawablesWithIntrinsicBounds( context.getResources().getDrawable(R.drawable.tip_voucher), null, null, null);
		}

		
		b1.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				if(booking2.isSmartplus() && !booking2.isSmartplus_permited()){
					MainActivity.speakMessage(context, "Debe ser Smart Taxista Plus para poder reservar esta carrera", 0);
				}else{					
					timer.cancel();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("¿Quieres tomar servicio en:  " + text + "?");
					builder.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
		
								public void onClick(DialogInterface dialog,
										int which) {
									if (alertDialog1 != null) {
										alertDialog1.dismiss();
										alertDialog1 = null;
									}
		
									context.sendBookingRequest(booking2);
									booking2.setChecked(true);
									NotificationManager notificationManager = (NotificationManager) context
											.getSystemService(Activity.NOTIFICATION_SERVICE);
									notificationManager.cancel(0);
								}
							});
		
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
		
								public void onClick(DialogInterface dialog,
										int which) {
		
									if (alertDialog1 != null) {
										alertDialog1.dismiss();
									}
									alertDialog1 = null;
									booking2.startTimer();
		
								}
							});
					Dialog dialog = builder.create();
					dialog.show();
				}
			}

		});

		b3.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				booking2.startTimer();
				booking2.setChecked(true);
				if (alertDialog1 != null) {
					alertDialog1.dismiss();
				}
				alertDialog1 = null;

			}
		});
		timer = new CountDownTimer(10000, 1000) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				System.out.println("onFinish");

				if (alertDialog1 != null) {

					if (alertDialog1.isShowing()) {
						alertDialog1.dismiss();
						alertDialog1 = null;
					}
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Activity.NOTIFICATION_SERVICE);
					notificationManager.cancel(0);

					System.out.println("onFinishNew:" + BookingListOnDemmand.getInstance().anyNewBookings());
					booking2.setChecked(true);
					booking2.startTimer();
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
		
		alertDialog1.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				timer.cancel();
				alertDialog1.dismiss();
				alertDialog1 = null;
			}
		});
		
		alertDialog1.show();

	}

	public static void showConfirmationDialog(Booking booking2,
			Activity context2) {

		LayoutInflater inflater = (LayoutInflater) context2
				.getSystemService(context2.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.confirmation,
				(ViewGroup) context2.findViewById(R.id.confirmationn));

		alertDialog2 = new Dialog(context2);
		alertDialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);

		alertDialog2.setContentView(layout);

		TextView tv = (TextView) layout.findViewById(R.id.text22);
		if (booking2 != null)
			tv.setText(booking2.getAddress());
		alertDialog2.show();

	}

	public static void dismissConfirmation(MainActivity context) {
		if (alertDialog2 != null) {
			alertDialog2.dismiss();
			alertDialog2 = null;
		}
	}

	public static void receiveConfirmation(final MainActivity context,
			final Booking booking2) {
		Log.i(TAG, "sh receiveConfirmation booking="+booking2);
		if (alertDialog2 != null) {
			alertDialog2.dismiss();
			alertDialog2 = null;
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.endline,
				(ViewGroup) context.findViewById(R.id.endlinen));

		alertDialog3 = new Dialog(context);

		alertDialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);

		alertDialog3.setContentView(layout);

		TextView ti = (TextView) layout.findViewById(R.id.title3);
		TextView tv = (TextView) layout.findViewById(R.id.text3);
		Button b = (Button) layout.findViewById(R.id.butdism3);
		b.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				if (alertDialog3 != null) {
					alertDialog3.dismiss();
					alertDialog3 = null;
				}
				if(booking2!=null)
					BookingListOnDemmand.getInstance().remove(booking2);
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
				if (alertDialog3 != null) {
					alertDialog3.dismiss();
					alertDialog3 = null;
				}
				if(booking2!=null)
					BookingListOnDemmand.getInstance().remove(booking2);
				if (MessageList.getInstance().anyNewMessages()) {
					showAlertDialog(context, MessageList.getInstance()
							.getFirstNew());
				} else if (BookingListOnDemmand.getInstance().anyNewBookings()) {
					showTimerDialog(context, BookingListOnDemmand.getInstance()
							.getFirstNew(), true);
				}
			}
		}.start();
		
		alertDialog3.show();

	}

	public static boolean isBusy() {

		return ((alertDialog1 != null && alertDialog1.isShowing())
				|| (alertDialog2 != null && alertDialog2.isShowing())
				|| (alertDialog3 != null && alertDialog3.isShowing()) || (alertDialog4 != null && alertDialog4
					.isShowing()));
	}

	public static void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer=null;
		}
		if (alertDialog1 != null && alertDialog1.isShowing()) {
			alertDialog1.dismiss();
			alertDialog1=null;
		}
		if (alertDialog2 != null && alertDialog2.isShowing()) {
			alertDialog2.dismiss();
			alertDialog2=null;
		}
		if (alertDialog3 != null && alertDialog3.isShowing()) {
			alertDialog3.dismiss();
			alertDialog3=null;
		}
		if (alertDialog4 != null && alertDialog4.isShowing()) {
			alertDialog4.dismiss();
			alertDialog4=null;
		}

	}
	
	
}
