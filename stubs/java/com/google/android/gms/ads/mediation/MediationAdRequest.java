// Stand-in for the AdMob SDK: the mediation request handed to custom events.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
