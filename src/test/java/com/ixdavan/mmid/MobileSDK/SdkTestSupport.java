/*
 * Resets GNConfig's private static fields by reflection, calling setAccessible first because they
 * are private, so the next GNConfig.init and first web call behave as in a freshly loaded SDK.
 */
package com.ixdavan.mmid.MobileSDK;

import java.lang.reflect.Field;

/**
 * Each Robolectric test has a new Application, but GNConfig's singleton and the SDK's static
 * registration flags live on in the class loader: reset() puts them back to their start values.
 */
public final class SdkTestSupport
{
	private SdkTestSupport()
	{
	}

	public static void reset()
	{
		set("defaultConfig", null);
		set("registerNeeded", true);
		set("registerResultPending", false);
		set("foundCachedUserId", false);
		set("registerInvalidClientIdFailure", false);
	}

	private static void set(String name, Object value)
	{
		try
		{
			Field f = GNConfig.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		}
		catch (ReflectiveOperationException ex)
		{
			// If GNConfig lacks a field of that name, the test fails with the name instead of
			// skipping it.
			throw new IllegalStateException("GNConfig." + name, ex);
		}
	}
}
