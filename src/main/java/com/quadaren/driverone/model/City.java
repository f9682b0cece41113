/*
 * Holds one city's settings: a name, an id, a list of name/value pairs and a document string come
 * in through the constructor, while the app id and the two policy URLs start as null and are
 * filled only through their setters. The class does no parsing or checking of its own.
 */
package com.quadaren.driverone.model;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class City {
	
	private String name;
	private String id;
	private String cysato_appid;
	/**
	 * This is the very list passed in, not a copy, so later changes the caller makes to that list
	 * show through getDocumentation.
	 */
	private ArrayList<BasicNameValuePair> documentation;
	private String document;
	private String privacy_policy_url;
	private String terms_and_conditions_url;

	public City (String name, String id, ArrayList<BasicNameValuePair> documentation, String document){
		this.name = name;
		this.id = id;
		this.documentation = documentation;
		this.document = document;
	}

	public String getPrivacy_policy_url() {
		return privacy_policy_url;
	}

	public void setPrivacy_policy_url(String privacy_policy_url) {
		this.privacy_policy_url = privacy_policy_url;
	}

	public String getTerms_and_conditions_url() {
		return terms_and_conditions_url;
	}

	public void setTerms_and_conditions_url(String terms_and_conditions_url) {
		this.terms_and_conditions_url = terms_and_conditions_url;
	}

	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCysato_appid() {
		return cysato_appid;
	}

	public void setCysato_appid(String cysato_appid) {
		this.cysato_appid = cysato_appid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<BasicNameValuePair> getDocumentation() {
		return documentation;
	}

	public void setDocumentation(ArrayList<BasicNameValuePair> documentation) {
		this.documentation = documentation;
	}

}
