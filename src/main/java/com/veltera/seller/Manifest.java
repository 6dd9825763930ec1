/*
 * Holds the JPush message permission name as a string constant.
 */
package com.veltera.seller;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.veltera.seller.permission.JPUSH_MESSAGE";
	}
}
