package com.kochava.internal.controller;

import android.support.annotation.NonNull;

import com.kochava.internal.JsonUtils;
import com.kochava.tracker.IdentityLink;

/**
 * Queues an identity link through the send queue, so it is retried like any event.
 */
final class IdentityTask extends EventTask
{
	IdentityTask( @NonNull final ControllerState state,
				  @NonNull final IdentityLink identityLink )
	{
		// When the link's text is not a JSON object, toJsonObject gives null and EventTask sends
		// empty data.
		super( state, ActionType.IDENTITY_LINK, JsonUtils.toJsonObject( identityLink.toString() ) );
	}
}
