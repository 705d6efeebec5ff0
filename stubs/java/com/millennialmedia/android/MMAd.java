// Stand-in for the Millennial Media SDK: the ad passed to request callbacks.
package com.millennialmedia.android;

public interface MMAd {
}
