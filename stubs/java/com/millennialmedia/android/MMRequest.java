// Stand-in for the Millennial Media SDK: an ad request carries nothing.
package com.millennialmedia.android;

public class MMRequest {
}
