/*
 * Reads device and cell-network identifiers from JVM system properties and copies them into
 * AppState. For each value it tries a fixed chain of property names, keeping the first one that is
 * not null or blank. It then turns a missing value into "" before the copy, so the AppState fields
 * it writes end up non-null. The constructor detects the BlackBerry UI API. When that API is
 * present, both collect methods return without touching AppState.
 */
package org.valdedex.src;

/**
 * Utility that collects device and network metadata from system
 * properties and packages it into application state.
 */
public final class DeviceInfoCollector {

	/**
	 * True when the BlackBerry UI API is present; collection is skipped then.
	 */
	public static boolean isRimDevice = false;
	
	/**
	 * Cell network information container.
	 */
	public MessageInfo network;

	/**
	 * Device information container.
	 */
	public DeviceInfo device;

	/**
	 * Constructor.
	 */
	public DeviceInfoCollector() {
		// Static, so each new collector overwrites the result for all instances.
		isRimDevice = DeviceInfoCollector.detectRimApi();
		this.network = new MessageInfo();
		this.device = new DeviceInfo();
	}

	/**
	 * Reads the network signal, cell ID, LAC, MCC and MNC from system
	 * properties and stores them in application state.
	 */
	public final void collectNetworkInfo() {

		try {
			// On a BlackBerry the method exits here, and the AppState cell fields keep their
			// previous values, "" right after init.
			if(DeviceInfoCollector.isRimDevice) {
				return;
			}
			// An exception inside this block stops the remaining lookups. The normalisation below
			// still runs on whatever was found before the throw.
			try {
				// ----------------------------------------------------------
				// NETWORK INFORMATION
				// ----------------------------------------------------------
				this.network.networkType = System.getProperty("com.nokia.mid.networksignal");
				// The GSM cell ID and the LAC codes (where supported)
				this.network.cellId = System.getProperty("Cell-ID");
				// Each step reads the next property only if every earlier one was null or blank.
				// Reordering the chain changes which value wins on devices that define several of
				// them.
				if (this.network.cellId == null
						|| this.network.cellId.trim().equals("")) {
					this.network.cellId = System
							.getProperty("com.nokia.mid.cellid");
				}
				if (this.network.cellId == null
						|| this.network.cellId.trim().equals("")) {
					this.network.cellId = System
							.getProperty("com.sonyericsson.net.cellid");
				}
				if (this.network.cellId == null
						|| this.network.cellId.trim().equals("")) {
					this.network.cellId = System
							.getProperty("CellID");
				}
				if (this.network.cellId == null
						|| this.network.cellId.trim().equals("")) {
					this.network.cellId = System
							.getProperty("com.sonyericsson.java.cellid");
				}
				if (this.network.cellId == null
						|| this.network.cellId.trim().equals("")) {
					this.network.cellId = System
							.getProperty("cellid");
				}
				if (this.network.cellId == null
						|| this.network.cellId.trim().equals("")) {
					this.network.cellId = System
							.getProperty("phone.cellid");
				}
				
				// Same fallback pattern as the cell ID, tried in this order until one value is not
				// blank.
				this.network.lac = System.getProperty("com.nokia.mid.lac");
				if (this.network.lac == null
						|| this.network.lac.trim().equals("")) {
					this.network.lac =
							System.getProperty("com.sonyericsson.java.lac");
				}
				if (this.network.lac == null
						|| this.network.lac.trim().equals("")) {
					this.network.lac =
							System.getProperty("LAC");
				}
				if (this.network.lac == null
						|| this.network.lac.trim().equals("")) {
					this.network.lac =
							System.getProperty("phone.lac");
				}
				if (this.network.lac == null
						|| this.network.lac.trim().equals("")) {
					this.network.lac =
							System.getProperty("com.nokia.lac");
				}
				if (this.network.lac == null
						|| this.network.lac.trim().equals("")) {
					this.network.lac =
							System.getProperty("com.nokia.LAC");
				}
				if (this.network.lac == null
						|| this.network.lac.trim().equals("")) {
					this.network.lac =
							System.getProperty("LocAreaCode");
				}
				if (this.network.lac == null
						|| this.network.lac.trim().equals("")) {
					this.network.lac =
							System.getProperty("lac");
				}
				
				// MNC & MCC
				String mncmcc = System.getProperty("com.nokia.mid.imsi");
				// Same fallback chain, this time for a single string that is then split into the
				// two network codes.
				if (mncmcc == null || mncmcc.trim().equals("")) {
					mncmcc = System.getProperty("IMSI");
				}
				if (mncmcc == null || mncmcc.trim().equals("")) {
					mncmcc = System.getProperty("imsi");
				}
				if (mncmcc == null || mncmcc.trim().equals("")) {
					mncmcc = System.getProperty("phone.imsi");
				}
				if (mncmcc == null || mncmcc.trim().equals("")) {
					mncmcc = System.getProperty("com.nokia.IMSI");
				}
				if (mncmcc == null || mncmcc.trim().equals("")) {
					mncmcc = System.getProperty("com.nokia.imsi");
				}
				if (mncmcc == null || mncmcc.trim().equals("")) {
					mncmcc = System.getProperty("com.nokia.mid.mnc");
				}
				if (mncmcc == null || mncmcc.trim().equals("")) {
					mncmcc = System.getProperty("com.nokia.mid.networkID");
				}
				if (mncmcc == null || mncmcc.trim().equals("")) {
					mncmcc = System.getProperty("device_id_imsi");
				}
				if (mncmcc == null || mncmcc.trim().equals("")) {
					mncmcc = System.getProperty("com.nokia.mid.networkid");
				}

				// For a trimmed value of length n, countryCode takes characters 0-2 and
				// networkCode the network code: characters 3-4 of a longer subscriber
				// identity, or the rest of a value of up to 6 characters. For example,
				// "404451234567890" gives "404" and "45". With n below 3, substring throws into
				// the catch below and neither is assigned.
				if (mncmcc != null && !mncmcc.trim().equals("")) {
					// Only this combined value is trimmed. Cell ID, LAC and the fallback codes are
					// stored with any surrounding whitespace they carry.
					mncmcc = mncmcc.trim();
					this.network.countryCode = mncmcc.substring(0, 3);
					// A trimmed value of exactly 3 characters gives an empty network code, which
					// the step below keeps as "".
					this.network.networkCode = mncmcc.substring(3,
							mncmcc.length() > 6 ? 5 : mncmcc.length());
				} else {
					// The country code and the network code have their own property chains here,
					// so one can be found while the other stays missing.
					this.network.countryCode = System.getProperty("com.sonyericsson.java.cmcc");
					if (this.network.countryCode == null
							|| this.network.countryCode.trim().equals("")) {
						this.network.countryCode = System.getProperty("com.sonyericsson.java.mcc");
					}
					this.network.networkCode = System
							.getProperty("com.nokia.mid.countrycode");
					if (this.network.networkCode == null
							|| this.network.networkCode.trim().equals("")) {
						this.network.networkCode = System
								.getProperty("com.sonyericsson.java.mnc");
					}
					if (this.network.networkCode == null
							|| this.network.networkCode.trim().equals("")) {
						this.network.networkCode = System
								.getProperty("com.sonyericsson.java.cmnc");
					}
				}
			} catch (Exception e) {
			}
			// A null or blank value becomes "", so the AppState fields written below never receive
			// null from this method.
			if (this.network.networkType == null
					|| this.network.networkType.trim().equals("")) {
				this.network.networkType = "";
			}
			if (this.network.cellId == null
					|| this.network.cellId.trim().equals("")) {
				this.network.cellId = "";
			}
			if (this.network.lac == null
					|| this.network.lac.trim().equals("")) {
				this.network.lac = "";
			}
			if (this.network.networkCode == null
					|| this.network.networkCode.trim().equals("")) {
				this.network.networkCode = "";
			}
			if (this.network.countryCode == null
					|| this.network.countryCode.trim().equals("")) {
				this.network.countryCode = "";
			}
			
			// Reached when nothing in the collection throws past the inner catch. This is the only
			// place this method writes AppState.
			AppState.cellNetwork = this.network.networkType;
			AppState.carrierCode = this.network.networkCode;
			AppState.countryCode = this.network.countryCode;
			AppState.lac = this.network.lac;
			AppState.cellId =  this.network.cellId;
		} catch (Exception e) {
		}
	}

	/**
	 * Gathers device-level information such as IMEI, platform, manufacturer,
	 * model, and extra device identifiers, writing them into application state.
	 */
	public final void collectDeviceInfo() {
		// Same structure as collectNetworkInfo: it returns early on BlackBerry, falls through
		// property chains, normalises to "", then copies into AppState.
		try {
			if(DeviceInfoCollector.isRimDevice) {
				return;
			}
			try {
				// ----------------------------------------------------------
				// DEVICE INFORMATION
				// ----------------------------------------------------------
				
				// IMEI
				this.device.imei = System.getProperty("com.nokia.mid.imei");
				// The IMEI is tried under thirteen property names in order, and the first
				// non-blank one is kept.
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("phone.imei");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("com.nokia.IMEI");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("com.nokia.imei");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("IMEI");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("imei");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("com.imei");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("com.siemens.imei");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("com.siemens.IMEI");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("com.sonyericsson.imei");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("com.motorola.IMEI");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("com.samsung.imei");
				}
				if (this.device.imei == null || this.device.imei.trim().equals("")) {
					this.device.imei = System.getProperty("device.imei");
				}
				// Platform
				this.device.platform = System.getProperty("microedition.platform");
				// Manufacturer and model each come from a single property, with no fallback.
				this.device.manufacturer = System.getProperty("DEVICE_MANUFACTURER");
				this.device.model = System.getProperty("DEVICE_MODEL");
				// Always empty, so the AppState field ends up as "".
				this.device.deviceExtra = "";
			} catch (Exception e) {
			}
			// A missing value is stored as "", never null, so AppState readers can call string
			// methods on it.
			if (this.device.imei == null || this.device.imei.trim().equals("")) {
				this.device.imei = "";
			}
			if (this.device.platform == null
					|| this.device.platform.trim().equals("")) {
				this.device.platform = "";
			}
			if (this.device.manufacturer == null || this.device.manufacturer.trim().equals("")) {
				this.device.manufacturer = "";
			}
			if (this.device.model == null
					|| this.device.model.trim().equals("")) {
				this.device.model = "";
			}
			if (this.device.deviceExtra == null || this.device.deviceExtra.trim().equals("")) {
				this.device.deviceExtra = "";
			}
			
			// These assignments run only when nothing in the collection throws past the inner
			// catch.
			AppState.imei = this.device.imei;
			AppState.platform = this.device.platform;
			AppState.manufacturer = this.device.manufacturer;
			AppState.model = this.device.model;
			AppState.deviceExtra = this.device.deviceExtra;
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * classExists catches every Throwable itself, so this returns its answer. The fallback false
	 * is reached only if the unboxing throws.
	 */
	private static boolean detectRimApi(){
    	try {
			return DeviceInfoCollector.classExists("net.rim.device.api.ui.UiApplication")
							.booleanValue();
		} catch (Exception e) {
		}
    	return false;
    }

	/**
	 * Class.forName fails with an exception or an error such as NoClassDefFoundError when the
	 * class is absent. Any Throwable maps to false.
	 */
	private static Boolean classExists(final String className) {
		try {
			Class.forName(className);
			return new Boolean(true);
		} catch (final Throwable exception) {
			return new Boolean(false);
		}
	}

}
