/*
 * One security question, made of a numeric id and the question text shown.
 */
package com.bn.nook.model;

public class SecurityQuestion {
	public Integer id;
	public String question;
}
