/*
 * Pairs a numeric question id with the text of that question.
 */
package com.bn.nook.model;

public class ChallengeResponseQuestion {
	public Integer id;
	public String question;
}
