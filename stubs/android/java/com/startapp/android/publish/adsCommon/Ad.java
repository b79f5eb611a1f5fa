// Stand-in for the StartApp SDK's Ad: the base of StartAppAd and the type every callback
// receives. No ad is ever served by the stand-ins.
package com.startapp.android.publish.adsCommon;

public abstract class Ad {
}
