// Stand-in for the Play install referrer library's InstallReferrerStateListener: told how
// connecting to the app store's referrer service went.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener
{
	void onInstallReferrerSetupFinished(int responseCode);

	void onInstallReferrerServiceDisconnected();
}
