// Stand-in for Google Play services' NodeApi: this host has no Play services, so no wearable
// is ever connected and the result has a failed Status.
package com.google.android.gms.wearable;

import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public final class NodeApi
{
	NodeApi()
	{
	}

	@NonNull
	public PendingResult<GetConnectedNodesResult> getConnectedNodes(@NonNull final GoogleApiClient client)
	{
		// Always empty with SERVICE_MISSING; Play services lists the connected nodes.
		return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult()
		{
			@NonNull
			@Override
			public List<Node> getNodes()
			{
				return Collections.emptyList();
			}

			@NonNull
			@Override
			public Status getStatus()
			{
				return new Status(ConnectionResult.SERVICE_MISSING);
			}
		});
	}

	public interface GetConnectedNodesResult extends Result
	{
		@NonNull
		List<Node> getNodes();
	}
}
