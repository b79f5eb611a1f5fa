// Stand-in for the Facebook Audience Network SDK's Ad: the type that every callback receives for
// the ad it reports on. No ad is ever served by the stand-ins.
package com.facebook.ads;

public interface Ad {
}
