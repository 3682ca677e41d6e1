// Stand-in for the SDK's native library "stream_core" (FPXJNI's natives): a Robolectric shadow
// supplying the one native that reachable code calls, nativeInitialize. Named in
// src/test/resources/robolectric.properties (shadows=).
package com.ixdavan.mmid.MobileSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ixdavan.mmid.MobileSDK.FPXJNI")
public class ShadowFPXJNI
{
	@Implementation
	public int nativeInitialize()
	{
		return 0;
	}
}
