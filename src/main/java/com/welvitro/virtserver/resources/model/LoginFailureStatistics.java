/*
 * Counts failed logins for one user name from one login source. An instance represents the first
 * failure: it starts at a count of one and records the time it was created. Equality and hashing
 * use only the user name and the source, so instances can serve as set elements or map keys per
 * user and source while the count and the first-failure time change.
 */
package com.welvitro.virtserver.resources.model;

import java.util.Date;
import java.util.Objects;

public class LoginFailureStatistics {
	private String userName;
	private VirtServerLoginSource source;
	private int numOfFailures;
	private Date firstFailure;

	/**
	 * Creating an instance is itself the first failure, so the count starts at 1 and not at 0.
	 */
	public LoginFailureStatistics(String userName, VirtServerLoginSource source) {
		this.userName = userName;
		this.source = source;
		numOfFailures = 1;
		firstFailure = new Date();
	}

	/**
	 * Only increments; the class itself enforces no upper bound or reset.
	 */
	public void logNewFailure() {
		numOfFailures += 1;
	}

	public int getNumOfFailures() {
		return numOfFailures;
	}

	public void setNumOfFailures(int numOfFailures) {
		this.numOfFailures = numOfFailures;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public VirtServerLoginSource getSource() {
		return source;
	}

	public void setSource(VirtServerLoginSource source) {
		this.source = source;
	}

	public Date getFirstFailure() {
		return firstFailure;
	}

	public void setFirstFailure(Date firstFailure) {
		this.firstFailure = firstFailure;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LoginFailureStatistics that = (LoginFailureStatistics) o;
		// The count and firstFailure are left out on purpose to match hashCode. Two records for
		// the same user and source are equal even when their counts differ.
		return userName.equals(that.userName) && source == that.source;
	}

	@Override
	public int hashCode() {
		return Objects.hash(userName, source);
	}
}
