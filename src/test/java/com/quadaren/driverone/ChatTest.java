package com.quadaren.driverone;

import static com.quadaren.driverone.AppTestSupport.app;
import static com.quadaren.driverone.AppTestSupport.idleMain;
import static com.quadaren.driverone.AppTestSupport.pf;
import static com.quadaren.driverone.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;

import com.quadaren.driverone.util.ChatUtility;
import com.quadaren.driverone.util.Constants;
import com.quadaren.driverone.util.Message;
import com.quadaren.driverone.util.ServerHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J11: the chat with the passenger of the current booking. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends DriverTestBase {

	@Test
	public void passengerLinesShowAndTheDriversAreSent() {
		String id = takeReserved(2);
		String url = Constants.SERVER + "stx/bookings/" + id + "/accept";
		// The accept uses the same URL-then-header list the app's poster takes, and a null reply
		// fails the test.
		assertNotNull(ServerHelper.poster(url, new ArrayList<>(List.of(url, "session_token:" + token)), app(), false));
		server.sendPassengerChat(id, "Estoy en la portería");
		// The screen is opened only after booking_id names the booking.
		pf().edit().putString("booking_id", id).commit();

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// The adapter is set only once the history has arrived, so a null adapter means it is
		// still loading.
		waitFor("history", () -> chat.getListView().getAdapter() != null);
		ListAdapter list = chat.getListView().getAdapter();
		Message first = (Message) list.getItem(0);
		assertEquals("Estoy en la portería", first.getMessage());
		assertFalse(first.isMine());

		EditText text = (EditText) chat.findViewById(R.id.text);
		text.setText("Espéreme, voy por la Calle 80");
		chat.sendMessage(null);
		// The line is listed at once, before the post completes, and the server's copy is awaited
		// below.
		assertEquals(2, list.getCount());
		assertTrue(((Message) list.getItem(1)).isMine());
		waitFor("line posted", () -> server.booking(id).chat.size() == 2);
		assertEquals("Espéreme, voy por la Calle 80", server.booking(id).chat.get(1).optString("message"));
		ChatActivity again = Robolectric.buildActivity(ChatActivity.class).setup().get();
		waitFor("history again", () -> again.getListView().getAdapter() != null && again.getListView().getAdapter().getCount() == 2);
		assertEquals("Espéreme, voy por la Calle 80", ((Message) again.getListView().getAdapter().getItem(1)).getMessage());

		// The request count is recorded so the test can show that a blank send makes no request;
		// three spaces count as blank.
		int requests = server.requests().size();
		text.setText("   ");
		chat.sendMessage(null);
		idleMain();
		assertEquals(2, list.getCount());
		assertEquals(requests, server.requests().size());
	}

	@Test
	public void lineSentWithoutHistoryShowsAndItsFailureIsToasted() {
		pf().edit().putString("booking_id", takeReserved(2)).commit();
		// Nothing listens on port 1, so both the history load and the post fail.
		Constants.SERVER = "http://127.0.0.1:1/api/v2/";
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		((EditText) chat.findViewById(R.id.text)).setText("Ya llegué");
		chat.sendMessage(null);
		// With no history loaded, the adapter holds only the line just sent.
		assertEquals(1, chat.getListView().getAdapter().getCount());
		// Any text in ChatUtility.messages is accepted, because the test doesn't fix which failure
		// text is shown.
		waitFor("not sent", () -> List.of(ChatUtility.messages).contains(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}
}
