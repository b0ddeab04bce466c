// Stand-in for the old AdMob SDK's ad request (an ad service that isn't rebuilt here).
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest
{
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	private final Set<String> m_oTestDevices = new HashSet<String>();

	public AdRequest addTestDevice(String sDeviceId)
	{
		m_oTestDevices.add(sDeviceId);
		return this;
	}

	boolean isTestRequest()
	{
		return !m_oTestDevices.isEmpty();
	}
}
