package com.kochava.datapoints;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.AnyThread;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.Size;
import android.support.annotation.WorkerThread;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.InputDevice;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.instantapps.InstantApps;
import com.kochava.internal.JsonUtils;
import com.kochava.internal.collectors.DeviceLocationListener;
import com.kochava.internal.collectors.GooglePlayLocationListener;
import com.kochava.internal.collectors.InstallReferrerFetcher;
import com.kochava.internal.collectors.InstallReferrerListener;
import com.kochava.internal.logging.Logger2;
import com.kochava.logger.LogLevel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static accessor class for Kochava static data points.<br><br>
 *
 * In the event that the device is missing required data, for example,
 * some calls require location permissions, the call will throw an exception.<br><br>
 *
 * {@link DataPoints} is a Singleton with several static accessors.
 */
@Keep
@SuppressWarnings({"JavaDoc", "WeakerAccess", "SameReturnValue", "unused"})
public abstract class DataPoints
{
	@NonNull
	private static final Object LOCK = new Object();

	@Nullable
	private static DataPoints instance = null;

	@AnyThread
	DataPoints()
	{
	}

	/**
	 * Gets the current active Google Ad Id.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The Google Ad Id retrieved from the device.
	 *
	 * @throws IOException                              If an error occurred connecting
	 *                                                  to the service provider.
	 * @throws GooglePlayServicesNotAvailableException  No Google Play.
	 * @throws GooglePlayServicesRepairableException    Needs repair.
	 */
	@NonNull
	@WorkerThread
	@Contract(pure = true)
	public static String getAndroidAdvertisingId(@NonNull final Context context) throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException
	{
		final AdvertisingIdClient.Info advertisingIdInfo;
		advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		if( null == advertisingIdInfo )
		{
			// A null info object is reported as an IOException, so callers see a single failure
			// type.
			throw new IOException("Unknown Error");
		}
		return advertisingIdInfo.getId();
	}

	/**
	 * Gets the android id of the device.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The android id from the device.
	 */
	@SuppressLint("HardwareIds")
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getAndroidId(@NonNull final Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), "android_id");
	}

	/**
	 * Gets the application version name.<br><br>
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The application version name.
	 *
	 * @throws PackageManager.NameNotFoundException When dependent package info cannot be retrieved.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getAppShortString(@NonNull final Context context) throws PackageManager.NameNotFoundException
	{
		final PackageInfo packageInfo;
		packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return packageInfo.versionName;
	}

	/**
	 * Gets the application version code.<br><br>
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The application version code.
	 *
	 * @throws PackageManager.NameNotFoundException When dependent package info cannot be retrieved.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getAppVersion(@NonNull final Context context) throws PackageManager.NameNotFoundException
	{
		final PackageInfo packageInfo;
		packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		//noinspection deprecation
		return Integer.toString(packageInfo.versionCode);
	}

	/**
	 * Gets the system architecture string.
	 *
	 * @return The system architecture string.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getArchitecture()
	{
		final String arch = System.getProperty("os.arch");
		if( null == arch )
		{
			// A missing os.arch property throws instead of returning null.
			throw new UnsupportedOperationException("Unsupported");
		}
		return arch;
	}

	/**
	 * Gets the device battery level.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The battery level. Clamped to 0 to 100.
	 */
	@AnyThread
	@Contract(pure = true)
	public static int getBatteryLevel(@NonNull final Context context)
	{
		final Intent intent;
		intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		final int battery; // Unknowns report as zero as they are treated as unavailable.
		// A missing intent or extra gives 0. The -1 default is raised to 0 by the clamp.
		battery = null != intent && intent.hasExtra(BatteryManager.EXTRA_LEVEL) ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
		return JsonUtils.clamp(battery, 0, 100);
	}

	/**
	 * Gets the device battery status.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The battery status.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getBatteryStatus(@NonNull final Context context)
	{
		final Intent intent;
		intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Any status outside the four handled ones, or a missing extra, reports "unknown".
		if( null != intent && intent.hasExtra(BatteryManager.EXTRA_STATUS) )
		{
			switch( intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) )
			{
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				{
					return "discharging";
				}
				case BatteryManager.BATTERY_STATUS_CHARGING:
				{
					return "charging";
				}
				case BatteryManager.BATTERY_STATUS_FULL:
				{
					return "full";
				}
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				{
					return "not_charging";
				}
				default:
				{
					break;
				}
			}
		}
		return "unknown";
	}

	/**
	 * Gets the bluetooth device name.<br><br>
	 *
	 * Permissions required:
	 * <ul>
	 * <li>android.permission.BLUETOOTH</li>
	 * </ul>
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The bluetooth device name, or null if unavailable.
	 */
	@AnyThread
	@Nullable
	@RequiresPermission(Manifest.permission.BLUETOOTH)
	@Contract(pure = true)
	public static String getBluetoothName(@NonNull final Context context)
	{
		String bluetoothName = null;
		if( JsonUtils.checkPackagePermission(context, Manifest.permission.BLUETOOTH) )
		{
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if( null != bluetoothAdapter && bluetoothAdapter.isEnabled() )
			{
				bluetoothName = bluetoothAdapter.getName();
			}
		}
		return bluetoothName;
	}

	/**
	 * Gets the network mac id the device is connected to.<br><br>
	 *
	 * Permissions required:
	 * <ul>
	 * <li>android.permission.ACCESS_WIFI_STATE</li>
	 * </ul>
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The network mac id the device is connected to.
	 */
	@AnyThread
	@NonNull
	@RequiresPermission(Manifest.permission.ACCESS_WIFI_STATE)
	@Contract(pure = true)
	public static String getBssid(@NonNull final Context context)
	{
		if( !JsonUtils.checkPackagePermission(context, Manifest.permission.ACCESS_WIFI_STATE) )
		{
			// Without the install permission this throws instead of returning a placeholder.
			throw new UnsupportedOperationException("Missing Permission");
		}
		String bssid = null;
		//noinspection ConstantConditions
		@SuppressLint("WifiManagerPotentialLeak") final WifiManager wifiManager;
		wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if( null != wifiManager )
		{
			bssid = wifiManager.getConnectionInfo().getBSSID();
		}
		//noinspection ConstantConditions
		if( null == bssid )
		{
			// A null BSSID, or a missing WifiManager, is reported as unsupported.
			throw new UnsupportedOperationException("Unsupported");
		}
		return bssid;
	}

	/**
	 * Gets the device capabilities, if available.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The capabilities of the device, if available, or null.
	 */
	@Nullable
	@WorkerThread
	@Contract(pure = true)
	public static JSONArray getCapabilities(@NonNull final Context context)
	{
		JSONArray capabilities = new JSONArray();
		final PackageManager packageManager = context.getPackageManager();
		if( null != packageManager )
		{
			final FeatureInfo[] features;
			features = packageManager.getSystemAvailableFeatures();
			if( null != features )
			{
				for( final FeatureInfo feature : features )
				{
					// The back and front camera features both map to one "Camera" label, and both
					// RAM features are reported separately.
					if( PackageManager.FEATURE_CAMERA.equals(feature.name) || PackageManager.FEATURE_CAMERA_FRONT.equals(feature.name) )
					{
						JsonUtils.addToArray("Camera", capabilities, false);
					}
					else if( PackageManager.FEATURE_FINGERPRINT.equals(feature.name) )
					{
						JsonUtils.addToArray("Fingerprint", capabilities, false);
					}
					else if( PackageManager.FEATURE_TELEVISION.equals(feature.name) || PackageManager.FEATURE_LEANBACK.equals(feature.name) )
					{
						JsonUtils.addToArray("Leanback", capabilities, false);
					}
					else if( PackageManager.FEATURE_VR_MODE.equals(feature.name) )
					{
						JsonUtils.addToArray("VR", capabilities, false);
					}
					else if( PackageManager.FEATURE_WATCH.equals(feature.name) )
					{
						JsonUtils.addToArray("Watch", capabilities, false);
					}
					else if( PackageManager.FEATURE_PC.equals(feature.name) )
					{
						JsonUtils.addToArray("PC", capabilities, false);
					}
					else if( PackageManager.FEATURE_AUTOMOTIVE.equals(feature.name) )
					{
						JsonUtils.addToArray("Automotive", capabilities, false);
					}
					else if( PackageManager.FEATURE_GAMEPAD.equals(feature.name) )
					{
						JsonUtils.addToArray("Gamepad", capabilities, false);
					}
					else if( PackageManager.FEATURE_TOUCHSCREEN.equals(feature.name) )
					{
						JsonUtils.addToArray("Touchscreen", capabilities, false);
					}
					else if( PackageManager.FEATURE_TELEPHONY.equals(feature.name) )
					{
						JsonUtils.addToArray("Telephony", capabilities, false);
					}
					else if( PackageManager.FEATURE_RAM_LOW.equals(feature.name) )
					{
						JsonUtils.addToArray("RAM Low", capabilities, false);
					}
					else if( PackageManager.FEATURE_RAM_NORMAL.equals(feature.name) )
					{
						JsonUtils.addToArray("RAM Normal", capabilities, false);
					}
				}
				// Null is returned instead of an empty array, both when no listed feature is
				// present and when the feature list is unavailable.
				if( 0 == capabilities.length() )
				{
					capabilities = null;
				}
			}
			else
			{
				capabilities = null;
			}
		}
		else
		{
			capabilities = null;
		}
		return capabilities;
	}

	/**
	 * Gets the current carrier name.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The current carrier name.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getCarrierName(@NonNull final Context context)
	{
		final TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = null;
		if( null != telephonyManager )
		{
			carrierName = telephonyManager.getNetworkOperatorName();
		}
		if( null == carrierName )
		{
			// A missing TelephonyManager or a null name throws. An empty name is returned as it
			// is.
			throw new UnsupportedOperationException("Unsupported");
		}
		return carrierName;
	}

	/**
	 * Where available, returns a list of all peripherals connected to the device.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The list of connected peripheral devices.
	 */
	@Nullable
	@WorkerThread
	@Contract(pure = true)
	public static JSONArray getConnectedDevices(@NonNull final Context context)
	{
		// The Bluetooth lists are gathered only with the BLUETOOTH install permission. Input and
		// wearable devices are always tried. Null is returned instead of an empty array.
		JSONArray connectedDevices = new JSONArray();
		if( JsonUtils.checkPackagePermission(context, Manifest.permission.BLUETOOTH) )
		{
			JsonUtils.appendAll(connectedDevices, getConnectedDevicesBluetoothPaired());
			JsonUtils.appendAll(connectedDevices, getConnectedDevicesBle(context));
		}
		JsonUtils.appendAll(connectedDevices, getConnectedDevicesInput(context));
		JsonUtils.appendAll(connectedDevices, getConnectedDevicesNode(context));
		if( 0 == connectedDevices.length() )
		{
			connectedDevices = null;
		}
		return connectedDevices;
	}

	/**
	 * Where available, returns a list of all BLE peripherals connected to the device.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The list of connected BLE peripheral devices.
	 */
	@NonNull
	@RequiresPermission(Manifest.permission.BLUETOOTH)
	@WorkerThread
	public static JSONArray getConnectedDevicesBle(@NonNull final Context context)
	{
		final JSONArray bleArray = new JSONArray();
		try
		{
			if( Build.VERSION.SDK_INT >= 18 )
			{
				final BluetoothManager bluetoothManager;
				bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
				if( null != bluetoothManager )
				{
					final List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
					// Devices connected on both GATT roles appear in both lists. The name check
					// below keeps one entry per name.
					bluetoothDevices.addAll(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT));
					bluetoothDevices.addAll(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER));
					for( final BluetoothDevice bluetoothDevice : bluetoothDevices )
					{
						final String bluetoothName = "BT-LE: " + bluetoothDevice.getName();
						// Names carry a type prefix, so the same device can appear once per
						// category across the merged lists.
						if( !JsonUtils.containsIgnoreCase(bleArray, bluetoothName) )
						{
							bleArray.put(bluetoothName);
						}
					}
				}
			}
		}
		catch( final Throwable t )
		{
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getConnectedDevicesBle", t);
		}
		return bleArray;
	}

	/**
	 * Where available, returns a list of all connected paired bluetooth peripherals.
	 *
	 * @return The list of peripheral devices paired to the device.
	 */
	@NonNull
	@RequiresPermission(Manifest.permission.BLUETOOTH)
	@WorkerThread
	public static JSONArray getConnectedDevicesBluetoothPaired()
	{
		final JSONArray bluetoothArray = new JSONArray();
		try
		{
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if( null != bluetoothAdapter && bluetoothAdapter.isEnabled() )
			{
				final Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
				if( null != bondedDevices )
				{
					for( final BluetoothDevice bluetoothDevice : bondedDevices )
					{
						final String bluetoothName = "BT-PAIRED: " + bluetoothDevice.getName();
						if( !JsonUtils.containsIgnoreCase(bluetoothArray, bluetoothName) )
						{
							bluetoothArray.put(bluetoothName);
						}
					}
				}
				if( Build.VERSION.SDK_INT >= 18 )
				{
					// Each profile entry is added at most once, only while that profile reports
					// STATE_CONNECTED.
					if( BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) && !JsonUtils.containsIgnoreCase(bluetoothArray, "BT-PROFILE: HEADSET") )
					{
						bluetoothArray.put("BT-PROFILE: HEADSET");
					}
					if( BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) && !JsonUtils.containsIgnoreCase(bluetoothArray, "BT-PROFILE: A2DP") )
					{
						bluetoothArray.put("BT-PROFILE: A2DP");
					}
					if( BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) && !JsonUtils.containsIgnoreCase(bluetoothArray, "BT-PROFILE: HEALTH") )
					{
						bluetoothArray.put("BT-PROFILE: HEALTH");
					}
					if( Build.VERSION.SDK_INT >= 18 )
					{
						if( BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT) && !JsonUtils.containsIgnoreCase(bluetoothArray, "BT-PROFILE: GATT") )
						{
							bluetoothArray.put("BT-PROFILE: GATT");
						}
						if( BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT_SERVER) && !JsonUtils.containsIgnoreCase(bluetoothArray, "BT-PROFILE: GATT_SERVER") )
						{
							bluetoothArray.put("BT-PROFILE: GATT_SERVER");
						}
					}
					if( Build.VERSION.SDK_INT >= 23 )
					{
						// The SAP profile is queried only on API 23 and above.
						if( BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.SAP) && !JsonUtils.containsIgnoreCase(bluetoothArray, "BT-PROFILE: SAP") )
						{
							bluetoothArray.put("BT-PROFILE: SAP");
						}
					}
				}
			}
		}
		catch( final Throwable t )
		{
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getConnectedDevicesBluetoothPaired", t);
		}
		return bluetoothArray;
	}

	/**
	 * Where available, returns a list of all connected input devices.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The list of connected input devices.
	 */
	@NonNull
	@WorkerThread
	public static JSONArray getConnectedDevicesInput(@NonNull final Context context)
	{
		final JSONArray inputArray = new JSONArray();
		try
		{
			if( Build.VERSION.SDK_INT >= 16 )
			{
				final InputManager inputManager;
				inputManager = (InputManager)context.getSystemService(Context.INPUT_SERVICE);
				if( null != inputManager )
				{
					for( final int deviceId : inputManager.getInputDeviceIds() )
					{
						final InputDevice inputDevice = inputManager.getInputDevice(deviceId);
						// Virtual devices are skipped. A device with several source bits gets one
						// entry per matching type.
						if( !inputDevice.isVirtual() )
						{
							final int sources = inputDevice.getSources();
							if( (sources & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS )
							{
								final String deviceName = "Stylus: " + inputDevice.getName();
								if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
								{
									inputArray.put(deviceName);
								}
							}
							if( (sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD )
							{
								final String deviceName = "D-pad: " + inputDevice.getName();
								if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
								{
									inputArray.put(deviceName);
								}
							}
							if( (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD )
							{
								final String deviceName = "GamePad: " + inputDevice.getName();
								if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
								{
									inputArray.put(deviceName);
								}
							}
							if( (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK )
							{
								final String deviceName = "Joystick: " + inputDevice.getName();
								if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
								{
									inputArray.put(deviceName);
								}
							}
							// Only alphabetic keyboards count, so numeric key sources such as
							// remotes are not listed as keyboards.
							if( (sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD && InputDevice.KEYBOARD_TYPE_ALPHABETIC == inputDevice.getKeyboardType() )
							{
								final String deviceName = "Keyboard: " + inputDevice.getName();
								if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
								{
									inputArray.put(deviceName);
								}
							}
							if( (sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE )
							{
								final String deviceName = "Mouse: " + inputDevice.getName();
								if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
								{
									inputArray.put(deviceName);
								}
							}
							if( (sources & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD )
							{
								final String deviceName = "TouchPad: " + inputDevice.getName();
								if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
								{
									inputArray.put(deviceName);
								}
							}
							if( (sources & InputDevice.SOURCE_TRACKBALL) == InputDevice.SOURCE_TRACKBALL )
							{
								final String deviceName = "Trackball: " + inputDevice.getName();
								if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
								{
									inputArray.put(deviceName);
								}
							}
							// This prefix has no colon, unlike the other labels, so it does not
							// match strings in the "Type: name" form.
							if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (sources & InputDevice.SOURCE_BLUETOOTH_STYLUS) == InputDevice.SOURCE_BLUETOOTH_STYLUS )
							{
								final String deviceName = "Bluetooth Stylus " + inputDevice.getName();
								if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
								{
									inputArray.put(deviceName);
								}
							}
							if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
							{
								if( (sources & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE )
								{
									final String deviceName = "Mouse Relative: " + inputDevice.getName();
									if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
									{
										inputArray.put(deviceName);
									}
								}
								if( (sources & InputDevice.SOURCE_ROTARY_ENCODER) == InputDevice.SOURCE_ROTARY_ENCODER )
								{
									final String deviceName = "Rotary Encoder: " + inputDevice.getName();
									if( !JsonUtils.containsIgnoreCase(inputArray, deviceName) )
									{
										inputArray.put(deviceName);
									}
								}
							}
						}
					}
				}
			}
		}
		catch( final Throwable t )
		{
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getConnectedDevicesInput", t);
		}
		return inputArray;
	}

	/**
	 * Where available, returns a list of all node peripherals connected to the device.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The list of connected node peripheral devices.
	 */
	@NonNull
	@WorkerThread
	public static JSONArray getConnectedDevicesNode(@NonNull final Context context)
	{
		final JSONArray nodeArray = new JSONArray();
		try
		{
			final GoogleApiClient googleApiClient;
			googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
			// Connecting is capped at 2 seconds, and fetching nodes at another 2. The client is
			// disconnected only when the connect succeeds.
			final ConnectionResult result = googleApiClient.blockingConnect(2, TimeUnit.SECONDS);
			if( result.isSuccess() )
			{
				final PendingResult<NodeApi.GetConnectedNodesResult> pendingResult;
				pendingResult = Wearable.NodeApi.getConnectedNodes(googleApiClient);
				final NodeApi.GetConnectedNodesResult nodesResult = pendingResult.await(2, TimeUnit.SECONDS);
				final List<Node> nodes = nodesResult.getNodes();
				if( !nodes.isEmpty() )
				{
					for( final Node node : nodes )
					{
						// Only nearby nodes are listed. Names are not de-duplicated here, unlike
						// the other device lists.
						if( node.isNearby() )
						{
							nodeArray.put("Wearable: " + node.getDisplayName());
						}
					}
				}
				googleApiClient.disconnect();
			}
		}
		catch( final Throwable t )
		{
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getConnectedDevicesNode", t);
		}
		return nodeArray;
	}

	/**
	 * Gets the android device model and brand.
	 *
	 * @return The android device model and brand.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getDevice()
	{
		final String model = Build.MODEL;
		final String brand = Build.BRAND;
		// The result is model, then brand, joined by a dash.
		return model + "-" + brand;
	}

	/**
	 * Gets the number of CPU cores.
	 *
	 * @return The number of CPU cores. Clamped to 1 at minimum.
	 */
	@AnyThread
	@Contract(pure = true)
	public static int getDeviceCores()
	{
		// The value is clamped so callers always get at least 1.
		return JsonUtils.clamp(Runtime.getRuntime().availableProcessors(), 1, Integer.MAX_VALUE);
	}

	/**
	 * Gets whether the user has requested that advertising tracking be limited.
	 * Note: This checks Fire first and falls back to Google.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return True if app tracking should be limited.
	 */
	@WorkerThread
	@Contract(pure = true)
	public static boolean getDeviceLimitTracking(@NonNull final Context context)
	{
		boolean limited;
		try
		{
			// The Secure setting is tried first. Only its UnsupportedOperationException leads to
			// the Google Play lookup, which may itself throw the same exception.
			limited = getFireDeviceLimitTracking(context);
		}
		catch( final UnsupportedOperationException ignored )
		{
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getDeviceLimitTracking", ignored);
			limited = getGoogleDeviceLimitTracking(context);
		}
		return limited;
	}

	/**
	 * Gets a string enum of the device orientation,
	 * either landscape or portrait.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The device orientation.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getDeviceOrientation(@NonNull final Context context)
	{
		// Any orientation other than landscape, including undefined, reports as portrait.
		return Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation ? "landscape" : "portrait";
	}

	/**
	 * Gets the device display size.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The device display size.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static Point getDisplaySize(@NonNull final Context context)
	{
		Point size = null;
		final WindowManager windowManager;
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if( null != windowManager )
		{
			final Display display = windowManager.getDefaultDisplay();
			if( null != display )
			{
				size = new Point();
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
				{
					// From API 17 the real size is used, which includes system decoration areas.
					// Older builds report the app-usable size.
					display.getRealSize(size);
				}
				else
				{
					display.getSize(size);
				}
			}
		}
		if( null == size )
		{
			// Reached only when the window service or its default display is missing.
			throw new UnsupportedOperationException("Unsupported");
		}
		return size;
	}

	/**
	 * Gets a list of all emails found on the device.
	 * Requires GET_ACCOUNTS.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return A list of all emails found on the device.
	 */
	@AnyThread
	@NonNull
	@RequiresPermission(Manifest.permission.GET_ACCOUNTS)
	@Contract(pure = true)
	public static JSONArray getEmails(@NonNull final Context context)
	{
		final JSONArray emailArray = new JSONArray();
		if( !JsonUtils.hasPermission(context, Manifest.permission.GET_ACCOUNTS) )
		{
			// A missing permission yields an empty array rather than an exception.
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getIds", "Missing Permission: " + Manifest.permission.GET_ACCOUNTS);
		}
		else
		{
			try
			{
				// AccountManager is reached through reflection, so any lookup failure is caught
				// below and yields an empty array.
				final Class<?> accountManagerClass = Class.forName("android.accounts.AccountManager");
				final Class<?> accountClass = Class.forName("android.accounts.Account");
				final Field nameField = accountClass.getField("name");
				final Method get = accountManagerClass.getMethod("get", Context.class);
				final Object accountManager = get.invoke(null, context);
				final Method getAccounts = accountManager.getClass().getMethod("getAccounts");
				final Object[] accounts = (Object[])getAccounts.invoke(accountManager);
				for( final Object account : accounts )
				{
					final String name = (String)nameField.get(account);
					// Only account names that match the email pattern are kept. Other account
					// names are dropped.
					final Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(name);
					if( matcher.matches() )
					{
						JsonUtils.addToArray(name, emailArray, false);
					}
				}
			}
			catch( final Throwable t )
			{
				Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getIds", t);
			}
		}
		return emailArray;
	}

	/**
	 * Gets the facebook attribution id for this device.<br><br>
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The facebook attribution id for this device.
	 */
	@WorkerThread
	@NonNull
	@Contract(pure = true)
	public static String getFbAttributionId(@NonNull final Context context)
	{
		String fbAttributionId = null;
		@SuppressWarnings("deprecation") final Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
		@SuppressWarnings("SpellCheckingInspection") final String[] projection = {"aid"};
		final Cursor cursor;
		cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if( null != cursor )
		{
			// Only the first row is read. The cursor is closed whether or not a value was found.
			if( cursor.moveToFirst() )
			{
				@SuppressWarnings("SpellCheckingInspection") final int column = cursor.getColumnIndex("aid");
				if( -1 != column )
				{
					fbAttributionId = cursor.getString(column);
				}
			}
			cursor.close();
		}
		if( null == fbAttributionId )
		{
			// A missing provider, an empty cursor or a missing column all end up here.
			throw new UnsupportedOperationException("Unsupported");
		}
		return fbAttributionId;
	}

	/**
	 * Gets the current Fire Advertising Id.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The advertising id retrieved from the device.
	 *
	 * @throws Settings.SettingNotFoundException If the id can't be fetched, or it's null.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getFireAdvertisingId(@NonNull final Context context) throws Settings.SettingNotFoundException
	{
		final String id;
		id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
		if( null == id )
		{
			throw new Settings.SettingNotFoundException("Unsupported");
		}
		return id;
	}

	/**
	 * Gets whether the user has requested that advertising tracking be limited.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return True if app tracking should be limited.
	 */
	@AnyThread
	@Contract(pure = true)
	public static boolean getFireDeviceLimitTracking(@NonNull final Context context)
	{
		// The initial true value is never returned as it stands. Either the setting overwrites it,
		// or the method throws.
		boolean limited = true;
		int limitAdTrackingSetting = -1;
		try
		{
			limitAdTrackingSetting = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", -1);
		}
		catch( final Throwable t )
		{
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getFireDeviceLimitTracking", t);
		}
		// A negative value means the setting is absent. Throwing here lets getDeviceLimitTracking
		// fall back to the Google Play check.
		if( 0 <= limitAdTrackingSetting )
		{
			// Any non-zero value counts as limited.
			limited = 0 != limitAdTrackingSetting;
		}
		else
		{
			throw new UnsupportedOperationException("Unsupported");
		}
		return limited;
	}

	/**
	 * Gets whether the user has requested that advertising tracking be limited.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return True if app tracking should be limited.
	 */
	@WorkerThread
	@Contract(pure = true)
	public static boolean getGoogleDeviceLimitTracking(@NonNull final Context context)
	{
		try
		{
			final AdvertisingIdClient.Info clientInfo;
			clientInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if( null != clientInfo )
			{
				return clientInfo.isLimitAdTrackingEnabled();
			}
		}
		catch( final Throwable t )
		{
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getGoogleDeviceLimitTracking", t);
		}
		// Reached when the client throws or returns null. Callers must treat this as an unknown
		// tracking state.
		throw new UnsupportedOperationException("Unsupported");
	}

	/**
	 * Starts fetching the install referrer.
	 *
	 * @param context                            An instance of the current context.
	 * @param installReferrerFetchRetryCount     The number of times to retry fetching the install referrer.
	 * @param installReferrerFetchRetryIntervalS The number of seconds between install referrer retries.
	 * @param installReferrerFetchTimeoutS       The timeout for each install referrer attempt in seconds.
	 * @param installReferrerListener            A listener for returning install referrer data points to the service.
	 */
	public static void getInstallReferrer(@NonNull final Context context,
	                                      @Size(min = 1) final int installReferrerFetchRetryCount,
	                                      @Size(min = 1) final int installReferrerFetchRetryIntervalS,
	                                      @Size(min = 0) final double installReferrerFetchTimeoutS,
	                                      @NonNull final InstallReferrerListener installReferrerListener)
	{
		// The fetcher is only constructed here. Results reach the caller through the listener.
		new InstallReferrerFetcher(context, installReferrerFetchRetryCount, (int) installReferrerFetchTimeoutS, installReferrerFetchRetryIntervalS, installReferrerListener);
	}

	/**
	 * Gets the date the application was installed in unix time in seconds.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The date the application was installed in unix time in seconds.
	 *
	 * @throws PackageManager.NameNotFoundException When dependent package info cannot be retrieved.
	 */
	@AnyThread
	@Contract(pure = true)
	public static long getInstalledDate(@NonNull final Context context) throws PackageManager.NameNotFoundException
	{
		final PackageInfo packageInfo;
		packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// firstInstallTime is in milliseconds. For example, 1500000000123 becomes 1500000000.
		return packageInfo.firstInstallTime / 1000L;
	}

	/**
	 * Gets the package name that installed the application, or null if unavailable.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The package name that installed the application, or null if unavailable.
	 */
	@AnyThread
	@Nullable
	@Contract(pure = true)
	public static String getInstallerPackage(@NonNull final Context context)
	{
		return context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}

	/**
	 * Gets an instance of the static accessor class for Kochava static data points.
	 *
	 * @return A singleton instance of {@link DataPoints}.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static DataPoints getInstance()
	{
		// The instance is created lazily under LOCK, so concurrent first calls share one
		// DataPointsImpl.
		synchronized( LOCK )
		{
			if( null == instance )
			{
				instance = new DataPointsImpl();
			}
			return instance;
		}
	}

	/**
	 * Gets whether the app is running as an Instant App.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return True if the app is running as an Instant App.
	 */
	@AnyThread
	@Contract(pure = true)
	public static boolean getInstantApp(@NonNull final Context context)
	{
		// This call depends on the instant apps library being present at runtime.
		return InstantApps.isInstantApp(context);
	}

	/**
	 * Returns true if the device is believed to be an unmodified production
	 * device from the manufacturer.
	 *
	 * @return True if the device is believed to be an unmodified production device from the manufacturer.
	 */
	@WorkerThread
	@Contract(pure = true)
	public static boolean getIsGenuine()
	{
		{
			final String tags = Build.TAGS;
			// Test keys in the build tags mark the device as not genuine before any file checks
			// run.
			if( null != tags && tags.contains("test-keys") )
			{
				// Test keys indicate a build not signed with release keys.
				return false;
			}
		}
		final String[] paths = {
			"/system/app/Superuser.apk",
			"/sbin/su",
			"/system/bin/su",
			"/system/xbin/su",
			"/data/local/xbin/su",
			"/data/local/bin/su",
			"/system/sd/xbin/su",
			"/system/bin/failsafe/su",
			"/data/local/su",
			"/su/bin/su"
		};
		for( final String path : paths )
		{
			// The presence of any one of these files is enough to return false.
			if( new File(path).exists() )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the Locale string of the current user.
	 *
	 * @return The Locale string of the current user.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getLocale()
	{
		// The result is language and country joined by a dash, for example "en-US". The country
		// part may be empty.
		return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
	}

	/**
	 * Gets the location of the device, or null if unknown.
	 *
	 * Permissions required:
	 * <ul>
	 * <li>android.permission.ACCESS_FINE_LOCATION<br> - OR -</li>
	 * <li>android.permission.ACCESS_COARSE_LOCATION</li>
	 * </ul>
	 *
	 * @param context       A {@link Context} object.
	 * @param accuracyM     The desired location accuracy radius in meters.
	 * @param timeoutS      The duration that we wait for a new location to be retrieved.
	 * @param acceptableAgeS The acceptable age of the last location retrieved.
	 * @param locationMode  {@link LocationMode} to use for fetching location data.
	 *
	 * @return {@link JSONObject} containing the location collected from the device. If null, location data is unavailable.
	 */
	@Nullable
	@WorkerThread
	public static JSONObject getLocation(@NonNull final Context context, @IntRange(from = 10, to = 10000) final int accuracyM, @IntRange(from = 3, to = 60) final int timeoutS, @IntRange(from = 15, to = 604800) final int acceptableAgeS, @NonNull final LocationMode locationMode)
	{
		// A null return means either that no location permission is held or that no source
		// produced a result.
		Logger2.getInstance().log(LogLevel.TRACE, "DataPoints.getLocation");
		JSONObject json = null;
		if( !JsonUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) && !JsonUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) )
		{
			Logger2.getInstance().log(LogLevel.INFO, "DataPoints.getLocation", "Missing Permission: " + Manifest.permission.ACCESS_FINE_LOCATION + " " + Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		else
		{
			// The status stays -1 in DEVICE mode or when the availability check throws. -1 never
			// equals SUCCESS, so the Google Play path is skipped in those cases.
			int googlePlayServicesStatus = -1;
			if( LocationMode.AUTO == locationMode || LocationMode.GOOGLE_PLAY == locationMode )
			{
				try
				{
					googlePlayServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
				}
				catch( final Throwable ignored )
				{
					Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getLocation", "Missing Google Play Services");
				}
			}
			if( ConnectionResult.SUCCESS == googlePlayServicesStatus )
			{
				json = getLocationWithGooglePlay(context, accuracyM, timeoutS, acceptableAgeS);
			}
			// The device providers are used only when the Google Play path returned null or was
			// skipped. A non-null result, even an empty one, is kept as it is.
			if( null == json && (LocationMode.AUTO == locationMode || LocationMode.DEVICE == locationMode) )
			{
				json = getLocationWithDevice(context, accuracyM, timeoutS, acceptableAgeS);
			}
		}
		return json;
	}

	/**
	 * Gets the location of the device using the device location services.
	 *
	 * @param context       A {@link Context} object.
	 * @param accuracyM     The desired location accuracy radius in meters.
	 * @param timeoutS      The duration that we wait for a new location to be retrieved.
	 * @param acceptableAgeS The acceptable age of the last location retrieved.
	 *
	 * @return {@link JSONObject} containing the location collected from the device.
	 */
	@NonNull
	@WorkerThread
	private static JSONObject getLocationWithDevice(@NonNull final Context context, @IntRange(from = 10, to = 10000) final int accuracyM, @IntRange(from = 3, to = 60) final int timeoutS, @IntRange(from = 15, to = 604800) final int acceptableAgeS)
	{
		Logger2.getInstance().log(LogLevel.TRACE, "DataPoints.getLocationWithDevice");
		final DeviceLocationListener locationListener = new DeviceLocationListener(LocationMode.DEVICE);
		final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if( null == locationManager )
		{
			return locationListener.getLocation();
		}
		// GPS is consulted only when the caller asks for better than 50 m and fine permission is
		// held. Coarse-only callers never read the GPS provider.
		if( accuracyM < 50 && JsonUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) )
		{
			DeviceLocationListener.populate(locationListener.lastLocation, locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER), locationListener.mode);
		}
		// The network provider is read only when GPS gave nothing and the accuracy asked for is
		// below 10000 m. At the 10000 m upper bound it is skipped.
		if( 0 == locationListener.lastLocation.length() && accuracyM < 10000 )
		{
			DeviceLocationListener.populate(locationListener.lastLocation, locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER), locationListener.mode);
		}
		// The passive provider is the last resort for a cached fix, whatever the accuracy asked
		// for.
		if( 0 == locationListener.lastLocation.length() )
		{
			DeviceLocationListener.populate(locationListener.lastLocation, locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER), locationListener.mode);
		}
		// A cached fix that meets both the accuracy and the age limits is returned at once, with
		// no live request and no wait.
		if( JsonUtils.withinCriteria(locationListener.lastLocation, accuracyM, acceptableAgeS) )
		{
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getLocationWithDevice", "Returning Last Known");
			return locationListener.lastLocation;
		}
		try
		{
			final Criteria criteria = new Criteria();
			// The criteria tiers follow the same thresholds as the cached lookups above. Below 50
			// m with fine permission asks for fine accuracy at high power. Below 10000 m asks for
			// coarse accuracy at medium power. Anything else asks for coarse accuracy at low
			// power, with cost not allowed.
			if( accuracyM < 50 && JsonUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) )
			{
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setPowerRequirement(Criteria.POWER_HIGH);
				criteria.setCostAllowed(true);
			}
			else if( accuracyM < 10000 )
			{
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
				criteria.setCostAllowed(true);
			}
			else
			{
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
			}
			criteria.setAltitudeRequired(true);
			criteria.setBearingRequired(true);
			criteria.setSpeedRequired(true);
			// A null looper is passed here, so delivery depends on the calling thread. Any failure
			// is only logged, and the wait below still runs.
			locationManager.requestSingleUpdate(criteria, locationListener, null);
		}
		catch( final Exception e )
		{
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getLocationWithDevice", e);
		}
		// This blocks for up to timeoutS seconds whether or not the request was accepted. Updates
		// are removed afterwards so the listener does not outlive this call.
		locationListener.waitForLocation(timeoutS);
		locationManager.removeUpdates(locationListener);
		return locationListener.getLocation();
	}

	/**
	 * Gets the location of the device using Google Play services.
	 *
	 * @param context       A {@link Context} object.
	 * @param accuracyM     The desired location accuracy radius in meters.
	 * @param timeoutS      The duration that we wait for a new location to be retrieved.
	 * @param acceptableAgeS The acceptable age of the last location retrieved.
	 *
	 * @return {@link JSONObject} containing the location collected from the GooglePlay services. If null, location data is unavailable.
	 */
	@Nullable
	@WorkerThread
	private static JSONObject getLocationWithGooglePlay(@NonNull final Context context, @IntRange(from = 10, to = 10000) final int accuracyM, @IntRange(from = 3, to = 60) final int timeoutS, @IntRange(from = 15, to = 604800) final int acceptableAgeS)
	{
		Logger2.getInstance().log(LogLevel.TRACE, "DataPoints.getLocationWithGooglePlay");
		GoogleApiClient googleApiClient = null;
		try
		{
			googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
		}
		catch( final Throwable t )
		{
			Logger2.getInstance().log(LogLevel.TRACE, "DataPoints.getLocationWithGooglePlay", t);
		}
		if( null == googleApiClient )
		{
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getLocationWithGooglePlay", "Failed to connect to Google Play Services");
		}
		else
		{
			// The connect is capped at 2 seconds, so on a worker thread this adds at most that
			// much before the location wait.
			final ConnectionResult result = googleApiClient.blockingConnect(2, TimeUnit.SECONDS);
			if( result.isSuccess() )
			{
				final GooglePlayLocationListener locationListener = new GooglePlayLocationListener();
				// The last known fused location is tried first. If it is fresh enough, no update
				// is requested.
				DeviceLocationListener.populate(locationListener.lastLocation, LocationServices.FusedLocationApi.getLastLocation(googleApiClient), locationListener.mode);
				if( JsonUtils.withinCriteria(locationListener.lastLocation, accuracyM, acceptableAgeS) )
				{
					// The client is disconnected on every path that returns after a successful
					// connect.
					googleApiClient.disconnect();
					Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getLocationWithGooglePlay", "Returning Last Known");
					return locationListener.lastLocation;
				}
				try
				{
					// Exactly one update is requested, and the listener is removed after the wait
					// in any case.
					final LocationRequest locationRequest = new LocationRequest().setNumUpdates(1);
					// The priority tiers map accuracy to power use. For example, 30 m gives high
					// accuracy, 500 m gives balanced, 5000 m gives low power, and 10000 m gives no
					// power, which only reuses fixes obtained by other apps.
					if( accuracyM < 50 )
					{
						locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					}
					else if( accuracyM < 1000 )
					{
						locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					}
					else if( accuracyM < 10000 )
					{
						locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
					}
					else
					{
						locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
					}
					final PendingResult<Status> statusPendingResult;
					statusPendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
					// The status callback is bounded by the same timeout as the wait below.
					statusPendingResult.setResultCallback(locationListener, timeoutS, TimeUnit.SECONDS);
				}
				catch( final Exception e )
				{
					Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getLocationWithGooglePlay", e);
				}
				locationListener.waitForLocation(timeoutS);
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
				googleApiClient.disconnect();
				return locationListener.getLocation();
			}
			Logger2.getInstance().log(LogLevel.DEBUG, "DataPoints.getLocationWithGooglePlay", result.getErrorMessage());
		}
		// Null is returned when the client could not be built or could not connect, which lets
		// getLocation try the device providers in AUTO mode.
		return null;
	}

	/**
	 * Gets the device manufacturer.
	 *
	 * @return The device manufacturer.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getManufacturer()
	{
		return Build.MANUFACTURER;
	}

	/**
	 * Gets the network connection type.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The network connection type.
	 */
	@AnyThread
	@NonNull
	@RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
	@Contract(pure = true)
	public static String getNetworkConnectionType(@NonNull final Context context)
	{
		if( !JsonUtils.checkPackagePermission(context, Manifest.permission.ACCESS_NETWORK_STATE) )
		{
			throw new UnsupportedOperationException("Missing Permission");
		}
		final ConnectivityManager connectivityManager;
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( null != connectivityManager )
		{
			final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// Having no active network and having one that is not connected both report "none".
			if( null == networkInfo || !networkInfo.isConnected() )
			{
				return "none";
			}
			// Every mobile subtype reports as cellular and ethernet reports as wired. Any other
			// connected type falls to the default below.
			switch( networkInfo.getType() )
			{
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				{
					return "cellular";
				}
				case ConnectivityManager.TYPE_ETHERNET:
				{
					return "wired";
				}
				default:
				{
					// Any other connected type is reported as wifi.
					return "wifi";
				}
			}
		}
		return "none";
	}

	/**
	 * Gets whether notifications are enabled for the application.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return True if app receives notifications.
	 */
	@AnyThread
	@Contract(pure = true)
	public static boolean getNotificationsEnabled(@NonNull final Context context)
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
		{
			final NotificationManager notificationManager;
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if( null != notificationManager )
			{
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
				{
					final List<NotificationChannel> channels = notificationManager.getNotificationChannels();
					boolean allBlocked = true;
					for( final NotificationChannel channel : channels )
					{
						// This stays true only if every channel is blocked. An empty channel list
						// does not count as all blocked, so the system-wide flag decides in that
						// case.
						allBlocked = allBlocked && NotificationManager.IMPORTANCE_NONE == channel.getImportance();
					}
					if( allBlocked && !channels.isEmpty() )
					{
						return false;
					}
				}
				return notificationManager.areNotificationsEnabled();
			}
		}
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			// Unable to tell if disabled at the moment.
		}
		// Before API N there is no way to query this, so notifications are assumed enabled.
		return true;
	}

	/**
	 * Gets the operating system version for the device.
	 *
	 * @return The operating system version for the device.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getOsVersion()
	{
		return "Android " + Build.VERSION.RELEASE;
	}

	/**
	 * Gets the application package name.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The application package name.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getPackageName(@NonNull final Context context)
	{
		return context.getPackageName();
	}

	/**
	 * Gets the product name of the device.
	 *
	 * @return The product name of the device.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getProductName()
	{
		return Build.PRODUCT;
	}

	/**
	 * Gets the device screen brightness.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The device screen brightness. Clamped to 0d to 1d.
	 */
	@AnyThread
	@Contract(pure = true)
	public static double getScreenBrightness(@NonNull final Context context)
	{
		int brightness = 0;
		try
		{
			brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		}
		catch( final Settings.SettingNotFoundException ignored )
		{
		}
		// The raw brightness is on a 0 to 255 scale and is rounded to four decimals. For example,
		// 128 / 255 = 0.50196, which becomes 0.502. A missing setting is reported as 0.
		final double screenBrightness = Math.round(brightness / 255.0d * 10000.0d) / 10000.0d;
		return JsonUtils.clamp(screenBrightness, 0d, 1d);
	}

	/**
	 * Gets the device screen DPI.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The device screen DPI.
	 */
	@AnyThread
	@Contract(pure = true)
	public static int getScreenDpi(@NonNull final Context context)
	{
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Gets the device screen size.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The diagonal device screen size in inches.
	 */
	@AnyThread
	@Contract(pure = true)
	public static double getScreenSize(@NonNull final Context context)
	{
		double screenSize = 0;
		final DisplayMetrics displayMetrics;
		displayMetrics = context.getResources().getDisplayMetrics();
		if( null != displayMetrics )
		{
			// The diagonal in inches comes from pixels divided by dpi on each axis. For example,
			// 1080/403.4 ≈ 2.68 and 1920/403.4 ≈ 4.76, so sqrt(2.68² + 4.76²) ≈ 5.46, which is
			// reported as 5.5.
			screenSize = Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2) + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2));
		}
		// The result is rounded to one decimal. If there are no metrics, 0 is returned.
		return Math.round(screenSize * 10d) / 10d;
	}

	/**
	 * Gets the signal level of the registered cell, scaled to 0 to 100.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The signal level scaled to 0 to 100, or null before API 17.
	 */
	@AnyThread
	@Nullable
	@Contract(pure = true)
	public static Integer getSignalBars(@NonNull final Context context)
	{
		if( !JsonUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) && !JsonUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) )
		{
			throw new UnsupportedOperationException("Missing Permission");
		}
		// The permission check runs first, so a missing permission throws even on builds below 17,
		// where null is returned otherwise.
		if( Build.VERSION.SDK_INT < 17 )
		{
			return null;
		}
		// -1 marks that no registered cell of a known type was found. In that case the method
		// throws instead of returning a value.
		int signalLevel = -1;
		final TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if( null != telephonyManager )
		{
			final List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
			if( null != cellInfos )
			{
				for( final CellInfo cellInfo : cellInfos )
				{
					// Only the serving cell counts. The first registered cell of a handled type
					// decides the result, and the loop stops there.
					if( !cellInfo.isRegistered() )
					{
						continue;
					}
					if( cellInfo instanceof CellInfoGsm )
					{
						signalLevel = ((CellInfoGsm)cellInfo).getCellSignalStrength().getLevel();
						break;
					}
					else if( cellInfo instanceof CellInfoCdma )
					{
						signalLevel = ((CellInfoCdma)cellInfo).getCellSignalStrength().getLevel();
						break;
					}
					else if( cellInfo instanceof CellInfoLte )
					{
						signalLevel = ((CellInfoLte)cellInfo).getCellSignalStrength().getLevel();
						break;
					}
					else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
					{
						if( cellInfo instanceof CellInfoWcdma )
						{
							signalLevel = ((CellInfoWcdma)cellInfo).getCellSignalStrength().getLevel();
							break;
						}
					}
				}
			}
			else
			{
				throw new UnsupportedOperationException("Unsupported");
			}
		}
		if( -1 == signalLevel )
		{
			throw new UnsupportedOperationException("Unsupported");
		}
		// Signal levels run from 0 to 4, so multiplying by 25 gives 0 to 100. For example, level 3
		// gives 75.
		return JsonUtils.clamp(signalLevel * 25, 0, 100);
	}

	/**
	 * Gets the network SSID the device is connected to.<br><br>
	 *
	 * Permissions required:
	 * <ul>
	 * <li>android.permission.ACCESS_WIFI_STATE</li>
	 * </ul>
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The name of the network the device is connected to as provided by the OS.
	 */
	@AnyThread
	@NonNull
	@RequiresPermission(Manifest.permission.ACCESS_WIFI_STATE)
	@Contract(pure = true)
	public static String getSsid(@NonNull final Context context)
	{
		if( !JsonUtils.checkPackagePermission(context, Manifest.permission.ACCESS_WIFI_STATE) )
		{
			throw new UnsupportedOperationException("Missing Permission");
		}
		String ssid = null;
		@SuppressLint("WifiManagerPotentialLeak") final WifiManager wifiManager;
		wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if( null != wifiManager )
		{
			// The SSID is returned exactly as the OS reports it.
			ssid = wifiManager.getConnectionInfo().getSSID();
		}
		if( null == ssid )
		{
			throw new UnsupportedOperationException("Unsupported");
		}
		return ssid;
	}

	/**
	 * Gets the timezone identification string.
	 *
	 * @return The timezone identification string.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getTimezone()
	{
		return TimeZone.getDefault().getID();
	}

	/**
	 * Gets the current ui mode of the device, e.g. Watch
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The current ui mode of the device, e.g. Watch.
	 */
	@AnyThread
	@NonNull
	@Contract(pure = true)
	public static String getUiMode(@NonNull final Context context)
	{
		final UiModeManager uiModeManager;
		uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		if( null != uiModeManager )
		{
			switch( uiModeManager.getCurrentModeType() )
			{
				case Configuration.UI_MODE_TYPE_NORMAL:
				{
					return "Normal";
				}
				case Configuration.UI_MODE_TYPE_DESK:
				{
					return "Desk";
				}
				case Configuration.UI_MODE_TYPE_CAR:
				{
					return "Car";
				}
				case Configuration.UI_MODE_TYPE_TELEVISION:
				{
					return "Television";
				}
				case Configuration.UI_MODE_TYPE_APPLIANCE:
				{
					return "Appliance";
				}
				case Configuration.UI_MODE_TYPE_WATCH:
				{
					return "Watch";
				}
				case Configuration.UI_MODE_TYPE_VR_HEADSET:
				{
					return "VR_Headset";
				}
				// Undefined and any unknown mode type fall through to "Undefined".
				case Configuration.UI_MODE_TYPE_UNDEFINED:
				default:
				{
					break;
				}
			}
		}
		return "Undefined";
	}

	/**
	 * Gets the device default music volume.
	 *
	 * @param context A {@link Context} object.
	 *
	 * @return The device default music volume. Clamped to 0d to 1d.
	 */
	@AnyThread
	@Contract(pure = true)
	public static double getVolume(@NonNull final Context context)
	{
		double volume = 0;
		final AudioManager audioManager;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if( null != audioManager )
		{
			// Volume is the current music stream index divided by its maximum. For example, 7 of
			// 15 gives 0.46667, which is rounded to 0.4667.
			volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 1d / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		volume = Math.round(volume * 10000d) / 10000d;
		return JsonUtils.clamp(volume, 0d, 1d);
	}

	/**
	 * Unconfigures and releases the singleton instance.
	 */
	private static void unConfigure()
	{
		// The next getInstance call builds a fresh DataPointsImpl after this runs.
		synchronized( LOCK )
		{
			if( null != instance )
			{
				instance.unConfigureImpl();
			}
			instance = null;
		}
	}

	/**
	 * Adds an override json object.<br><br>
	 *
	 * See {@link #getInstance()}
	 *
	 * @param key       A unique key string.
	 * @param jsonValue A string representing a JSONObject.
	 */
	public abstract void addOverride(@NonNull final String key, @NonNull final String jsonValue);

	/**
	 * Adds an override json object.<br><br>
	 *
	 * See {@link #getInstance()}.
	 *
	 * @param override A json object to merge into data point overrides.
	 */
	public abstract void addOverride(@NonNull final JSONObject override);

	/**
	 * Gets the install referrer for the app.
	 *
	 * @return The {@link InstallReferrer} for the app.
	 */
	@AnyThread
	@NonNull
	public abstract InstallReferrer getInstallReferrer();

	/**
	 * Gets the install referrer for the app.
	 *
	 * @return The install referrer for the app.
	 */
	@AnyThread
	@NonNull
	public abstract String getLegacyInstallReferrer();

	/**
	 * Removes the specified override.<br><br>
	 *
	 * See {@link #getInstance()}
	 *
	 * @param key A unique key string for the override to remove.
	 */
	public abstract void removeOverride(@NonNull final String key);

	/**
	 * Sets the deep link listener.<br><br>
	 *
	 * See {@link #getInstance()}
	 *
	 * @param activity     A valid instance of the activity.
	 * @param timeoutMs    The timeout for the deep link listener.
	 * @param deepLinkListener The deep link listener.
	 */
	public abstract void setDeepLinkListener(@NonNull final Activity activity, final long timeoutMs, @NonNull final DeepLinkListener deepLinkListener);

	/**
	 * Sets the deep link listener with default settings.<br><br>
	 *
	 * See {@link #getInstance()}
	 *
	 * @param activity     A valid instance of the activity.
	 * @param deepLinkListener The deep link listener.
	 */
	public abstract void setDeepLinkListener(@NonNull final Activity activity, @NonNull final DeepLinkListener deepLinkListener);

	/**
	 * Optional. If set will override the email data returned.<br><br>
	 *
	 * See {@link #getInstance()}
	 *
	 * @param emailOverride A list of 0 or more email addresses.
	 */
	@AnyThread
	public abstract void setEmailOverride(@Nullable final List<String> emailOverride);

	/**
	 * Sets the location to be used in lieu of any value retrieved from the device.
	 *
	 * @param location A Location instance which can be already determined and provided to the service.
	 */
	@AnyThread
	public abstract void setLocationOverride(@Nullable final Location location);

	/**
	 * Removes all static elements of the implementation.
	 */
	protected abstract void unConfigureImpl();
}
