/*
 * Holds one booking for the driver app. It is filled either from the full server JSON or from a
 * compact invitation with short keys, and the rest of the app uses plain accessors on it. Both
 * constructors read most keys in their own try blocks, so a missing key leaves that field at its
 * default. Both end by building a 45-second CountDownTimer whose finish removes this booking from
 * the BookingListOnDemmand singleton. The timer is not started on creation. Pickup time is kept
 * both as a Date for the countdown helpers and as display text.
 */
package com.quadaren.driverone.model;

import android.os.CountDownTimer;
import android.util.Log;

import com.quadaren.driverone.util.BookingListOnDemmand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Booking implements Cloneable {

	private static String TAG = "Booking";

	public static final int CASH = 1;
	public static final int VOUCHER = 2;
	public static final int CARD = 3;

	/**
	 * Starts as an empty list. The full-JSON constructor replaces it only after every destination
	 * parses, and the short constructor swaps in a new empty list.
	 */
	public ArrayList<Address> destination_addresses = new ArrayList<Address>();
	
	private String address;
	private String neighborhood;
	/**
	 * Stays empty when the full JSON has no phone key. The short constructor always sets it to
	 * empty.
	 */
	private String phone = "";
	private int tip;
	private int payment;
	private boolean trunk;
	private boolean disability;
	private boolean chat;
	private String lat;
	private String lon;
	private String id;
	private int newdialogs;
	private boolean smartplus;
	private boolean smartplus_permited;
	private String creator_service_comment;
	private Date date_pickup;
	private String text_date_pickup;
	private boolean checked;
	private String code;
	private String passenger;
	private String voucher_enterprise_logo = "";
	private boolean card_value;

	private int status;
	/**
	 * Index into destination_addresses, starting at 0. Neither constructor changes it, only the
	 * setter does.
	 */
	private int current_destination = 0;
	private CountDownTimer timer;
	private int service_type;
	private boolean per_hours;
	private int hours = 0;
	/**
	 * Stays 1 when the full JSON has no pax key. The short constructor never sets it.
	 */
	private int pax = 1;
	private boolean autocost = false;

    public Booking() {
    }

	/**
	 * Parses the full server JSON. Each optional key sits in its own try block and keeps the field
	 * default when the key is missing or has the wrong type. The required keys are noted below.
	 */
	public Booking(JSONObject obj) {
		try {

			  
			// _id is required. When it is absent, getString throws JSONException, which jumps to
			// the outer catch and leaves every later field at its default. The timer below is
			// still built.
			this.id = obj.getString("_id");

			try {
				this.neighborhood = obj.getString("nbh");
			} catch (Exception e) {
			}
			try {
				this.payment = obj.getInt("payment_method");
			} catch (Exception e) {
			}
			try {
				this.phone = obj.getString("phone");
			} catch (Exception e) {
			}			
			
			try {
				this.per_hours = obj.getBoolean("per_hours");
			} catch (Exception e) {
			}
			try {
				this.trunk = obj.getBoolean("trunk");
			} catch (Exception e) {
			}
			try {
				this.voucher_enterprise_logo = obj.getString("voucher_enterprise_logo");
			} catch (Exception e) {
			}
			try {
				// On Android, getString turns a numeric tip into text, so both 5 and "5" give 5. A
				// value such as "5.5" makes parseInt throw, and tip stays 0.
				this.tip = Integer.parseInt( obj.getString("tip") );
			} catch (Exception e) {
			}
			
			try {
				this.address = obj.getString("address");
			} catch (Exception e) {
			}

			
			// Any failure in this block is caught at its end. A missing desired_pickup_time, or a
			// value the pattern cannot parse, leaves both date_pickup and text_date_pickup null,
			// because the later lines then throw before the text is set.
			try {
			
			//date_pickup
			String desired_pickup_time = obj.getString("desired_pickup_time");
			// The value is parsed in the device's default time zone. parse reads from the start of
			// the text and ignores anything after the seconds field.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			SimpleDateFormat post_formater=null;
			
			try {
				date_pickup = sdf.parse(desired_pickup_time);
				post_formater = new SimpleDateFormat("dd-MM-yyyy (HH:mm)");

			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			Date currentDate = new Date(System.currentTimeMillis());
			long diff = date_pickup.getTime() - currentDate.getTime();

			long diffDays = diff / (24 * 60 * 60 * 1000);

			// Display form is day-month-year followed by the 24-hour time in brackets.
			text_date_pickup = post_formater.format(date_pickup).toUpperCase();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				this.chat = obj.getBoolean("chat");
			} catch (Exception e) {
			}

			try {
				this.pax = obj.getInt("pax");
			} catch (Exception e) {
			}

			try {
				this.code = obj.getString("security_code");
			} catch (Exception e) {
			}
			try {
				this.lat = obj.getString("lat");
			} catch (Exception e) {
			}
			try {
				this.lon = obj.getString("lon");
			} catch (Exception e) {
			}
			try {
				this.passenger = obj.getString("name");
			} catch (Exception e) {
			}
			
			

			ArrayList<Address> array_destination_addresses = new ArrayList<Address>();
			// getJSONArray throws when _destination_addresses is absent or not an array. Control
			// then goes to the outer catch, so creator_service_comment and service_type are never
			// read. Each destination needs _id, ask_for, address, lat and lon, or the whole list
			// is dropped and the field keeps its initial empty list.
			JSONArray destination_addresses = obj.getJSONArray("_destination_addresses");
			for (int i = 0; i < destination_addresses.length(); i++) {
				
				JSONObject destination_address = destination_addresses.getJSONObject(i);
				
				String temp_dest_id = destination_address.getString("_id");
				String temp_dest_ask_for = destination_address.getString("ask_for");			
				String temp_dest_address = destination_address.getString("address");		
				
				double temp_dest_lat = destination_address.getDouble("lat");		
				
				double temp_dest_lon = destination_address.getDouble("lon");		
				
				Address address_dest = new Address(temp_dest_id, temp_dest_address, temp_dest_ask_for, temp_dest_lat, temp_dest_lon);
				array_destination_addresses.add(address_dest);
				
			}
			
			this.destination_addresses = array_destination_addresses;
			
			try {
				this.creator_service_comment = obj.getString("creator_service_comment");
			} catch (Exception e) {
			}
			
			
			try {
				this.service_type = obj.getInt("service_type");
			} catch (Exception e) {
			}
			
			

		} catch (JSONException e) {
            e.printStackTrace();
        }
		
		try {
			// The timer runs 45,000 ms with a 30,000 ms tick interval. onTick is empty, so only
			// onFinish matters, 45 seconds after start. It is built in its own try, so a failure
			// here keeps the fields already parsed.
			timer = new CountDownTimer(45000, 30000) {

				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					BookingListOnDemmand.getInstance().remove(Booking.this);
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a booking from the compact invitation keys. i and a are required. If either is
	 * missing, the JSONException skips every optional key after them.
	 */
	public Booking(JSONObject invitation, boolean is_short_json) {

		Log.i(TAG, "sh invitation=" + invitation);
		try {
			this.id = invitation.getString("i");
			this.address = invitation.getString("a");
			this.phone = "";

			// This path reads no destinations, so the list stays empty.
			destination_addresses = new ArrayList<Address>();
			
			try {
				this.smartplus = invitation.getBoolean("+");
			} catch (Exception e) {
			}
			
			try {
				this.smartplus_permited = invitation.getBoolean("+p");
			} catch (Exception e) {
			}
			
			try {
				this.newdialogs = invitation.getInt("s");
			} catch (Exception e) {
			}
			
			try {
				// Unlike the other optional keys here, a missing b is logged with a stack trace.
				this.neighborhood = invitation.getString("b");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				this.service_type = invitation.getInt("s");
			} catch (Exception e) {
			}
			
			
			

			try {
				this.tip = invitation.getInt("t");
			} catch (Exception e) {
			}
			
						
			try {
				this.payment = invitation.getInt("p");
			} catch (Exception e) {
			}
			
			try {
				this.per_hours = invitation.getBoolean("h");
			} catch (Exception e) {
			}
			
			try {
				this.trunk = invitation.getBoolean("tr");
			} catch (Exception e) {
			}
			try {
				this.disability = invitation.getBoolean("d");
			} catch (Exception e) {
			}
			

		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			timer = new CountDownTimer(45000, 30000) {

				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
                    BookingListOnDemmand.getInstance().remove(Booking.this);
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Integer division truncates toward zero. A pickup 150,000 ms ahead gives 2, and one 90,000 ms
	 * in the past gives -1. A null date_pickup throws inside the try and returns 0.
	 */
	public long getMinutesUntilPickup(){
		long diffMinutes = 0;
		try {
			Date currentDate = new Date(System.currentTimeMillis());
			long diff = this.date_pickup.getTime() - currentDate.getTime();
	
			diffMinutes = diff / 1000 / 60;
			
		} catch (Exception e) {
		}
		return diffMinutes;
	}
	
	/**
	 * A pickup 5,400,000 ms ahead gives 5,400 s, then 90 min, then 1 hour. A null date_pickup
	 * yields 0.
	 */
	public long getHoursUntilPickup(){
		long diffHours = 0;
		try {
			Date currentDate = new Date(System.currentTimeMillis());
			long diff = this.date_pickup.getTime() - currentDate.getTime();
	
			diffHours = diff / 1000 / 60 / 60;
			
		} catch (Exception e) {
		}
		return diffHours;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isSmartplus() {
		return smartplus;
	}

	public void setSmartplus(boolean smartplus) {
		this.smartplus = smartplus;
	}

	public boolean isAutocost() {
		return autocost;
	}

	public void setAutocost(boolean autocost) {
		this.autocost = autocost;
	}

	public boolean isSmartplus_permited() {
		return smartplus_permited;
	}

	public void setSmartplus_permited(boolean smartplus_permited) {
		this.smartplus_permited = smartplus_permited;
	}

	public String getCreator_service_comment() {
		return creator_service_comment;
	}

	public void setCreator_service_comment(String creator_service_comment) {
		this.creator_service_comment = creator_service_comment;
	}

	public String getVoucher_enterprise_logo() {
		return voucher_enterprise_logo;
	}

	public void setVoucher_enterprise_logo(String voucher_enterprise_logo) {
		this.voucher_enterprise_logo = voucher_enterprise_logo;
	}

	public Date getDate_pickup() {
		return date_pickup;
	}

	public void setDate_pickup(Date date_pickup) {
		this.date_pickup = date_pickup;
	}

	public String getText_date_pickup() {
		return text_date_pickup;
	}

	public void setText_date_pickup(String text_date_pickup) {
		this.text_date_pickup = text_date_pickup;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPassenger() {
		return passenger;
	}

	public void setPassenger(String passenger) {
		this.passenger = passenger;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isCard_value() {
		return card_value;
	}

	public void setCard_value(boolean card_value) {
		this.card_value = card_value;
	}

	/**
	 * Cancelling stops a running countdown, so onFinish will not remove this booking.
	 */
	public void stopTimer() {
		timer.cancel();
	}

	/**
	 * Call this after construction or after newStartTimer, since neither of them starts the timer.
	 */
	public void startTimer() {
		timer.start();
	}

	/**
	 * Swaps in a fresh 45-second timer without starting it and without cancelling the old one.
	 * Call stopTimer first, or a running previous timer can still remove this booking.
	 */
	public void newStartTimer() {
		try {
			timer = new CountDownTimer(45000, 30000) {

				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
                        BookingListOnDemmand.getInstance().remove( Booking.this);
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isChat() {
		return chat;
	}

	public void setChat(boolean chat) {
		this.chat = chat;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	@Override
	public String toString() {
		// With address "Av 1" and neighborhood "Centro" this returns "Av 1 en Centro". With a null
		// neighborhood or one single space, it returns just the address.
		if (neighborhood == null || neighborhood.equals(" "))
			return address;
		else
			return address + " en " + neighborhood;
	}

	public int getTip() {
		return tip;
	}

	public void setTip(int tip) {
		this.tip = tip;
	}

	public int getPayment() {
		return payment;
	}

	public void setPayment(int payment) {
		this.payment = payment;
	}

	public boolean isTrunk() {
		return trunk;
	}

	public void setTrunk(boolean trunk) {
		this.trunk = trunk;
	}

	public boolean isDisability() {
		return disability;
	}

	public void setDisability(boolean disability) {
		this.disability = disability;
	}

	public int getService_type() {
		return service_type;
	}

	public void setService_type(int service_type) {
		this.service_type = service_type;
	}

	public ArrayList<Address> getDestination_addresses() {
		return destination_addresses;
	}

	public void setDestination_addresses(ArrayList<Address> destination_addresses) {
		this.destination_addresses = destination_addresses;
	}

	public CountDownTimer getTimer() {
		return timer;
	}

	public void setTimer(CountDownTimer timer) {
		this.timer = timer;
	}

	public boolean isPer_hours() {
		return per_hours;
	}

	public void setPer_hours(boolean per_hours) {
		this.per_hours = per_hours;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public int getPax() {
		return pax;
	}

	public void setPax(int pax) {
		this.pax = pax;
	}

	public int getNewdialogs() {
		return newdialogs;
	}

	public void setNewdialogs(int newdialogs) {
		this.newdialogs = newdialogs;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields only, so the clone shares the destination list, the timer and
		// the pickup Date with this booking.
		return super.clone();
	}

	public int getCurrent_destination() {
		return current_destination;
	}

	public void setCurrent_destination(int current_destination) {
		this.current_destination = current_destination;
	}



	
	
}
