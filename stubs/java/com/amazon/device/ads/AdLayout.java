// Stand-in for the Amazon Mobile Ads SDK: the banner layout type (never filled).
package com.amazon.device.ads;

public class AdLayout {
}
