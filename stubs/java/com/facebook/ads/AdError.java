/* Stand-in for the Facebook Audience Network SDK, which no registry serves: the members the app calls; it loads nothing. */
package com.facebook.ads;

public class AdError {
}
