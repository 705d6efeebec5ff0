// Stand-in for the Samsung AdHub SDK: the banner view type (never filled).
package com.sec.android.ad;

public class AdHubView {
}
