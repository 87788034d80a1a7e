package com.zalmetix.decatur;

public interface Notifiable
{
	/**
	 * code picks the event, and the meaning of p1 to p3 depends on it.
	 */
	void onNotification(int code, int p1, int p2, int p3);
}
