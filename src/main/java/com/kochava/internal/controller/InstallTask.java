/*
 * Gathers the install payload and sends it once per install. gather calls each data point getter
 * in turn, adds the referrers and merges the overrides last. runTask stops early once
 * initial_ever_sent is set, and on a first launch waits a bounded time for the install referrer.
 * It stores the gathered data as initial_data, the baseline UpdateTask diffs against, and sets the
 * flag only after a successful send.
 */
package com.kochava.internal.controller;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.kochava.datapoints.DataPoints;
import com.kochava.datapoints.InstallReferrer;
import com.kochava.internal.JsonUtils;
import com.kochava.internal.collectors.DataPointState;
import com.kochava.internal.logging.Logger2;
import com.kochava.logger.LogLevel;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Gathers the install data and sends the install, once.
 */
final class InstallTask extends ControllerTask
{
	/**
	 * How long a first launch waits for the install referrer before sending without it.
	 */
	private static final long REFERRER_WAIT_S = 10;

	/**
	 * One data point getter; one that throws is left out.
	 */
	private interface DataPoint
	{
		Object get() throws Exception;
	}

	InstallTask( @NonNull final ControllerState state )
	{
		super( state );
	}

	/**
	 * @return The device data points, the install and legacy referrers, with the data-point
	 * overrides merged on top.
	 */
	@WorkerThread
	@NonNull
	static JSONObject gather( @NonNull final ControllerState state )
	{
		final Context context = state.context;

		// LinkedHashMap keeps insertion order, so the getters run, and any skips are logged, in
		// the order listed.
		final Map<String, DataPoint> points = new LinkedHashMap<>();
		points.put( "android_id", () -> DataPoints.getAndroidId( context ) );
		points.put( "adid", () -> DataPoints.getAndroidAdvertisingId( context ) );
		points.put( "app_version", () -> DataPoints.getAppVersion( context ) );
		points.put( "architecture", DataPoints::getArchitecture );
		points.put( "device", DataPoints::getDevice );
		points.put( "device_cores", DataPoints::getDeviceCores );
		points.put( "locale", DataPoints::getLocale );
		points.put( "manufacturer", DataPoints::getManufacturer );
		points.put( "os_version", DataPoints::getOsVersion );
		points.put( "package", () -> DataPoints.getPackageName( context ) );
		points.put( "product_name", DataPoints::getProductName );
		points.put( "timezone", DataPoints::getTimezone );
		points.put( "screen_dpi", () -> DataPoints.getScreenDpi( context ) );
		points.put( "screen_inches", () -> DataPoints.getScreenSize( context ) );
		points.put( "network_conn_type", () -> DataPoints.getNetworkConnectionType( context ) );
		points.put( "installed_date", () -> DataPoints.getInstalledDate( context ) );
		points.put( "installer_package", () -> DataPoints.getInstallerPackage( context ) );
		points.put( "instant_app", () -> DataPoints.getInstantApp( context ) );
		points.put( "device_orientation", () -> DataPoints.getDeviceOrientation( context ) );
		points.put( "battery_level", () -> DataPoints.getBatteryLevel( context ) );
		points.put( "ui_mode", () -> DataPoints.getUiMode( context ) );

		final JSONObject data = new JSONObject();
		for ( final Map.Entry<String, DataPoint> point : points.entrySet() )
		{
			try
			{
				// Each getter runs inside its own try, so one that throws leaves out only its own
				// key. The advertising ID without Play services is one such getter.
				JsonUtils.putJsonValue( point.getKey(), point.getValue().get(), data, false );
			}
			catch ( final Throwable t )
			{
				Logger2.getInstance().log( LogLevel.DEBUG, "InstallTask.gather", "Skip: " + point.getKey(), t );
			}
		}

		final DataPointState dataPoints = state.provider.getDataPoints();
		final InstallReferrer installReferrer = dataPoints.getInstallReferrer();
		if ( installReferrer != null )
		{
			// The install referrer's text is parsed back into an object. It is added only when one
			// exists.
			JsonUtils.putJsonValue( "install_referrer", JsonUtils.toJsonObject( installReferrer.toString() ), data, false );
		}
		JsonUtils.putJsonValue( "legacy_referrer", dataPoints.getLegacyReferrer(), data, false );
		// Overrides are merged last, so an override key such as device replaces the gathered
		// value.
		JsonUtils.mergeJson( data, dataPoints.getOverrideJson() );

		return data;
	}

	@Override
	final boolean runTask() throws InterruptedException
	{
		if ( JsonUtils.toBooleanOr( state.stateStore.get( "initial_ever_sent" ), false ) )
		{
			return true;
		}

		// On first launch the install referrer is given a bounded time to arrive.
		if ( state.provider.getState().isFirstLaunch() )
		{
			// The result of await is ignored, so after ten seconds the install goes out without
			// the referrer. An interrupt propagates to ControllerTask.run, which logs it and
			// leaves the stage not done.
			state.provider.getDataPoints().installReferrerLatch.await( REFERRER_WAIT_S, TimeUnit.SECONDS );
		}

		final JSONObject data = gather( state );
		// Stored before the send. If the send fails, the next pass gathers and stores it again.
		state.stateStore.put( "initial_data", data );

		if ( state.send( ActionType.INSTALL, data ) == null )
		{
			return false;
		}

		// Set only after a successful send. Until then every pass gathers and sends again.
		state.stateStore.put( "initial_ever_sent", true );
		return true;
	}
}
