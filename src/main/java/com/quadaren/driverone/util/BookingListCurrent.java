/*
 * Holds the shared, observable list of bookings reached through this class's getInstance. List
 * calls are delegated to an inner ArrayList, and mutating calls mark the Observable changed and
 * notify registered observers so views can redraw. Extra helpers report whether any booking is
 * still unchecked, return the first such one, or look one up by id, and this variant's id lookup
 * passes over null entries.
 */
package com.quadaren.driverone.util;

import com.quadaren.driverone.model.Booking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

public class BookingListCurrent extends Observable implements List<Booking> {

	private ArrayList<Booking> bookings;
	private static BookingListCurrent instance;
	
	public BookingListCurrent(){
		bookings = new ArrayList<Booking>();
	}

	/**
	 * Lazily builds the single shared list. Synchronizing keeps two simultaneous first calls from
	 * creating two lists. Callers using the public constructor get a separate list that
	 * getInstance never returns.
	 */
	public static synchronized BookingListCurrent getInstance() {
		if (instance==null){
			instance = new BookingListCurrent();
		}
		return instance;
	}

	/**
	 * Lets callers notify observers after changing a Booking's own fields, which the list cannot
	 * detect by itself.
	 */
	public void update(){
		setChanged();
		notifyObservers();
	}

	/**
	 * Returns false for an empty list or when every booking reports isChecked true.
	 */
	public boolean anyNewBookings(){
		for (int i=0;i<bookings.size();i++){
			Booking booking = bookings.get(i);
			if(!booking.isChecked()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the earliest unchecked booking in list order. For example, with [A checked, B
	 * unchecked, C unchecked] it returns B. Returns null if none qualify.
	 */
	public Booking getFirstNew(){
		for (int i=0;i<bookings.size();i++){
			Booking booking = bookings.get(i);
			if(!booking.isChecked()){
				return booking;
			}
		}
		return null;
	}

	public Booking getBookingById(String booking_id){
		for (int i=0;i<bookings.size();i++){
			Booking booking = bookings.get(i);
			// Null entries are passed over here, so a list holding nulls can still be searched. A
			// non-null booking must still have a non-null id, since getId().equals is called on
			// it.
			if(booking != null){
				if(booking.getId().equals(booking_id)){
					return booking;
				}
			}
			
		}
		return null;
	}

	@Override
	public boolean add(Booking object) {
		boolean result = bookings.add(object);
		// Observable only delivers a notification while its changed flag is set, so the
		// unconditional notifyObservers call reaches observers only after a successful add.
		if (result) setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public void add(int location, Booking object) {
		bookings.add(location, object);
		setChanged();
		notifyObservers();
	}

	@Override
	public boolean addAll(Collection<? extends Booking> collection) {
		boolean result = bookings.addAll(collection);
		if (result) setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public boolean addAll(int location, Collection<? extends Booking> collection) {
		boolean result = bookings.addAll(location, collection);
		if (result) setChanged();
		notifyObservers();
		return result;
	}

	/**
	 * Always marks the list changed and notifies, even if it held nothing.
	 */
	public void clear(){
		bookings.clear();
		setChanged();
		notifyObservers();
	}

	@Override
	public boolean contains(Object object) {
		return bookings.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return bookings.containsAll(collection);
	}

	@Override
	public Booking get(int location) {
		return bookings.get(location);
	}

	@Override
	public int indexOf(Object object) {
		return bookings.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return bookings.isEmpty();
	}

	@Override
	public Iterator<Booking> iterator() {
		return bookings.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return bookings.lastIndexOf(object);
	}

	@Override
	public ListIterator<Booking> listIterator() {
		return bookings.listIterator();
	}

	@Override
	public ListIterator<Booking> listIterator(int location) {
		return bookings.listIterator(location);
	}

	@Override
	public Booking remove(int location) {
		Booking object = bookings.remove(location);
		setChanged();
		return object;
	}

	@Override
	public boolean remove(Object object) {
		boolean result = bookings.remove(object);
		if (result) setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean result = bookings.removeAll(collection);
		if (result) setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		boolean result = bookings.retainAll(collection);
		if (result) setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public Booking set(int location, Booking object) {
		// Marks a change and notifies even when the new booking is the same object as the old one.
		Booking result = bookings.set(location, object);
		setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public int size() {
		return bookings.size();
	}

	@Override
	public List<Booking> subList(int start, int end) {
		return bookings.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return bookings.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return bookings.toArray(array);
	}

}
