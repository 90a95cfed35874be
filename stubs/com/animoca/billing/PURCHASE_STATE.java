// Stand-in for the Animoca in-app billing library (com.animoca.billing): purchase states.
package com.animoca.billing;

public enum PURCHASE_STATE {
	PURCHASED, CANCELED
}
