// Stand-in for the Facebook SDK 3.x: a user profile.
package com.facebook.model;

public interface GraphUser {
	Object getProperty(String name);
}
