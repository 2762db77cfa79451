/*
 * Holds one user's account, usage-period and subscription details as public mutable fields that
 * callers fill in directly; for example, loginWithFacebook sets only userId, username and
 * authToken. Each numeric field starts at -1 and each string at "", so a field the caller never
 * filled keeps that marker value.
 */
package com.lorrebex.auth;

public final class AccountInfo {
	public long userId = -1;
	public String email = "";
	public String username = "";
	public long createdAt = -1;
	public String authToken = "";
	public long periodLimit = -1;
	public long periodUsage = -1;
	public long periodStart = -1;
	public long periodEnd = -1;
	public long subscriptionEnd = -1;
	public int accountLevel = -1;
	public String accountDescription = "";
	
	@Override
	public final String toString() {
		// Builds space-separated key=value pairs with the string values in double quotes. Some
		// labels differ from the field names (accountCreatedOn, auth_token). For example, an
		// unfilled account prints as email="" id=-1 username="" and so on.
		final StringBuilder sb = new StringBuilder("email=").append('"').append(email).append('"')
				.append(' ').append("id=").append(userId)
				.append(' ').append("username=").append('"').append(username).append('"')
				.append(' ').append("accountCreatedOn=").append(createdAt)
				.append(' ').append("accountLevel=").append(accountLevel)
				.append(' ').append("accountDescription=").append('"').append(accountDescription).append('"')
				.append(' ').append("periodLimit=").append(periodLimit)
				.append(' ').append("periodUsage=").append(periodUsage)
				.append(' ').append("periodStart=").append(periodStart)
				.append(' ').append("periodEnd=").append(periodEnd)
				.append(' ').append("subscriptionEnd=").append(subscriptionEnd)
				.append(' ').append("auth_token=").append(authToken);
		return sb.toString();
	}
}
