/*
 * Drives the account statement, Smart Plus purchase and Taxi Card statement screens against the
 * dispatch server set up by DriverTestBase. What each screen shows is compared with the server's
 * own record for the logged-in token. Helpers read text, row views, image resource ids and WebView
 * HTML so that assertions stay short. Network work finishes asynchronously, so each test uses
 * waitFor before reading lists or dialogs. send and buy walk the payment dialogs in order: choice,
 * then confirmation, then response.
 */
package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;


import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** J14 account statement, J15 Smart Plus, J17 Taxi Card statement, against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class StatementScreensTest extends DriverTestBase {


	/**
	 * The cast is unchecked, so the id must name a TextView in the activity.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh row view from the adapter, which also works for rows not on screen; a null
	 * convertView avoids reusing another row.
	 */
	static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	/**
	 * The drawable resource id the ImageView's drawable was created from, so icons can be compared
	 * with R.drawable ids.
	 */
	static int image(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The HTML the dialog's WebView last received through loadDataWithBaseURL.
	 */
	static String web(Dialog d, int id) {
		return shadowOf((WebView) d.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	/** The next dialog holding view id, shown after before. */
	static Dialog dialogWith(Dialog before, int id) {
		// Both conditions are needed: the latest dialog must be a new one and must also hold the
		// view, since other dialogs can show in between.
		waitFor("dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Formats the way the screens do, with US grouping and a leading dollar sign: 12000 gives
	 * "$12,000" and -500 gives "$-500".
	 */
	static String money(long v) {
		return String.format(Locale.US, "$%,d", v);
	}

	@Test
	public void statementShowsBalanceIconsSignsPagesAndBookingDetail() throws Exception {
		EdocuentaActivity a = Robolectric.buildActivity(EdocuentaActivity.class).setup().get();
		// Reversed, index 0 is the newest transaction, which matches the statement's row order.
		List<JSONObject> txs = new ArrayList<>(server.driver(token).transactions);
		Collections.reverse(txs);
		// The first page holds ten rows.
		waitFor("page 1", () -> a.list.size() == 10);
		assertEquals(money(server.driver(token).balance), text(a, R.id.textSaldoafavor));
		// The reserve amount only needs to be a positive formatted figure.
		assertTrue(text(a, R.id.textSaldoencanje).matches("\\$[1-9][0-9,]*"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnTaxicard).getVisibility());
		int vale = -1, card = -1, taxicard = -1;
		// Walking backwards from row 9 leaves each index at the lowest first-page row of its kind.
		// A booking with payment_method 2 is shown as Vale below, other bookings are card
		// payments, and type "2" without a booking is a Taxi Card transfer.
		for (int i = 9; i >= 0; i--) {
			JSONObject b = txs.get(i).optJSONObject("booking");
			if (b != null && b.getInt("payment_method") == 2)
				vale = i;
			else if (b != null)
				card = i;
			else if (txs.get(i).getString("type").equals("2"))
				taxicard = i;
		}
		assertEquals(R.drawable.icon_edovale, image(row(a.lview, vale), R.id.rowIcon));
		assertEquals(R.drawable.icon_edomas, image(row(a.lview, vale), R.id.rowType));
		assertEquals(R.drawable.icon_edotc, image(row(a.lview, card), R.id.rowIcon));
		View tc = row(a.lview, taxicard);
		assertEquals(R.drawable.icon_edotaxicard, image(tc, R.id.rowIcon));
		assertEquals(R.drawable.icon_edomenos, image(tc, R.id.rowType));
		// The row shows the negated amount, so a stored 5000 reads "$-5,000".
		assertEquals(money(-Long.parseLong(txs.get(taxicard).getString("amount"))), text(tc, R.id.rowValor));
		assertEquals(money(Long.parseLong(txs.get(taxicard).getString("driver_balance_after_transaction"))), text(tc, R.id.rowSaldo));
		// created_at is an ISO-8601 instant, shown to the minute in the default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date.from(Instant.parse(txs.get(taxicard).getString("created_at")))), text(tc, R.id.rowDate));

		// the last row scrolled into view loads page 2: the rest, ending with the welcome bonus
		a.lview.setSelection(9);
		waitFor("page 2", () -> a.list.size() == txs.size());
		// The request log proves page 2 was asked for with this driver's session token.
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET stx/account?page=2&session_token=" + token)));
		// The oldest transaction, last in the list, gets the default plus icon.
		assertEquals(R.drawable.icon_edodefaultmas, image(row(a.lview, txs.size() - 1), R.id.rowIcon));

		// only a booking row opens the detail
		a.lview.performItemClick(null, taxicard, 0);
		// A Taxi Card row carries no booking, so clicking it starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		a.lview.performItemClick(null, vale, 0);
		Intent in = shadowOf(a).getNextStartedActivity();
		ViewHistoryDetailActivity det = Robolectric.buildActivity(ViewHistoryDetailActivity.class, in).setup().get();
		JSONObject booking = txs.get(vale).getJSONObject("booking");
		assertEquals(booking.getString("address"), text(det, R.id.textDireccion));
		assertEquals("Vale", text(det, R.id.textPayment_method));
		assertEquals(money(booking.getLong("final_cost")), text(det, R.id.textFinal_cost));
	}

	/**
	 * Opens the transfer dialog. With a null amount, the default option sends the whole balance;
	 * otherwise the other-amount option is picked and the amount typed. Returns the response
	 * dialog.
	 */
	private Dialog send(EdocuentaActivity a, String amount) {
		a.findViewById(R.id.btnTaxicard).performClick();
		Dialog pay = ShadowDialog.getLatestDialog();
		if (amount != null) {
			((RadioGroup) pay.findViewById(R.id.payment_methodedocuenta)).check(R.id.otrovalor_option);
			((EditText) pay.findViewById(R.id.amount)).setText(amount);
		}
		pay.findViewById(R.id.btnOk).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirmation HTML must mention the amount to be sent: the shown balance when sending
		// all, else the typed text.
		assertTrue(web(confirm, R.id.webviewPayDialogConfirm).contains(amount == null ? text(a, R.id.textSaldoafavor) : ((TextView) pay.findViewById(R.id.amount)).getText().toString()));
		confirm.findViewById(R.id.btnOk).performClick();
		return dialogWith(confirm, R.id.webviewPayDialogResponse);
	}

	@Test
	public void taxiCardTransferRefusesZeroAndOverBalanceAndSendsAmountOrAll() throws Exception {
		EdocuentaActivity a = Robolectric.buildActivity(EdocuentaActivity.class).setup().get();
		waitFor("page 1", () -> a.list.size() > 0);
		long balance = server.driver(token).balance;
		// Zero, empty and one above the balance are each refused with the insufficient-funds
		// message.
		for (String refused : new String[] {"0", "", String.valueOf(balance + 1)})
			assertTrue(web(send(a, refused), R.id.webviewPayDialogResponse).contains("Fondos insuficientes"));
		// These refusals happen on the device: no transfer request reaches the server.
		assertFalse(server.requests().stream().anyMatch(r -> r.contains("to_taxicard")));

		assertTrue(web(send(a, "1000"), R.id.webviewPayDialogResponse).contains(money(1000)));
		// The server balance and the shown balance both drop by the amount; a balance of 50000,
		// say, becomes 49000 and shows "$49,000".
		assertEquals(balance - 1000, server.driver(token).balance);
		assertEquals(money(balance - 1000), text(a, R.id.textSaldoafavor));
		long taxicard = server.driver(token).taxicardBalance;
		send(a, null);
		assertEquals(0, server.driver(token).balance);
		// Sending everything moves the remaining balance onto the Taxi Card and leaves zero.
		assertEquals(taxicard + balance - 1000, server.driver(token).taxicardBalance);
		assertEquals("$0", text(a, R.id.textSaldoafavor));

		// no answer from the server: the driver is told
		AppTestSupport.useServer("http://127.0.0.1:1/api/v2/");
		a.findViewById(R.id.btnTaxicard).performClick();
		// The first OK confirms the choice dialog with its default whole-balance option, and the
		// second confirms the confirmation dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		waitFor("error", () -> a.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Presses the plan's buy button, confirms the payment dialog and returns the response dialog
	 * that follows it.
	 */
	private Dialog buy(View plan) {
		plan.findViewById(R.id.btnUpdate).performClick();
		Dialog pay = ShadowDialog.getLatestDialog();
		pay.findViewById(R.id.btnOk).performClick();
		return dialogWith(pay, R.id.webviewPayDialogResponse);
	}

	@Test
	public void smartPlusListsPlansRefusesADearOneAndBuysFromTheBalance() {
		StxPlus1Activity a = Robolectric.buildActivity(StxPlus1Activity.class).setup().get();
		LinearLayout plans = (LinearLayout) a.findViewById(R.id.plus_packages);
		// Three plans are expected, in the order the server lists them.
		waitFor("plans", () -> plans.getChildCount() == 3);
		assertEquals("Plan Semanal", text(plans.getChildAt(0), R.id.textView_servicetype));
		long balance = server.driver(token).balance;

		// the yearly plan costs more than the balance: the server's refusal, screen 1 stays
		Dialog refusal = buy(plans.getChildAt(2));
		assertTrue(web(refusal, R.id.webviewPayDialogResponse).contains("Saldo insuficiente"));
		refusal.findViewById(R.id.btnOk).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.plus_screen1).getVisibility());
		// A refused purchase leaves the balance untouched.
		assertEquals(balance, server.driver(token).balance);

		// the weekly plan (12,000 in dispatch-data.json) is paid and view 1 shows
		Dialog bought = buy(plans.getChildAt(0));
		assertEquals("plan-week", server.driver(token).plusPlanId);
		assertEquals(balance - 12000, server.driver(token).balance);
		bought.findViewById(R.id.btnOk).performClick();
		// Closing the success dialog replaces screen 1 with screen 3.
		assertEquals(View.VISIBLE, a.findViewById(R.id.plus_screen3).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.plus_screen1).getVisibility());
		assertEquals("Pagar $12,000 con mi saldo", text(a, R.id.btnUsandoSaldo));
	}

	@Test
	public void taxiCardStatementShowsBalanceSignedRowsAndDetail() throws Exception {
		ViewTransactionsActivity a = Robolectric.buildActivity(ViewTransactionsActivity.class).setup().get();
		waitFor("rows", () -> a.list.size() > 0);
		// The last entry is the newest purchase and the one before it a recharge; the list shows
		// newest first, so they are rows 0 and 1.
		List<JSONObject> items = server.driver(token).taxicard;
		JSONObject purchase = items.get(items.size() - 1), recharge = items.get(items.size() - 2);
		// The header balance uses a plain "$" with no grouping, unlike money.
		assertEquals("$" + server.driver(token).taxicardBalance, text(a, R.id.textView_servicetype));
		assertEquals(purchase.getString("transaction_date"), text(a, R.id.textView2));
		View first = row(a.lview, 0);
		assertEquals(purchase.getString("description"), text(first, R.id.transactionFirst));
		// Dates are cut to their first 16 characters: the date plus hours and minutes.
		assertEquals(purchase.getString("transaction_date").substring(0, 16), text(first, R.id.transactionSecond));
		// A negative purchase is shown as a minus sign before the positive money text, so -3000
		// reads "-$3,000".
		assertEquals("-" + money(-purchase.getLong("amount")), text(first, R.id.transactionThird));
		assertEquals(money(recharge.getLong("amount")), text(row(a.lview, 1), R.id.transactionThird));

		a.lview.performItemClick(null, 0, 0);
		Intent in = shadowOf(a).getNextStartedActivity();
		ViewTransactionsDetailActivity det = Robolectric.buildActivity(ViewTransactionsDetailActivity.class, in).setup().get();
		assertEquals(purchase.getString("description"), text(det, R.id.textDireccion));
		// The detail screen puts the sign after the dollar sign instead, so -3000 reads "$-3,000".
		assertEquals("$-" + money(-purchase.getLong("amount")).substring(1), text(det, R.id.textFinal_cost));
		assertEquals(purchase.getString("transaction_date").substring(0, 16), text(det, R.id.textCreated_at));
		assertEquals(purchase.getString("transaction_date").substring(0, 16), text(det, R.id.textPaid_to_driver_at));
	}
}
