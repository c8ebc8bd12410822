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
		// Writes a static flag shared by every instance, so the last constructed collector decides
		// whether both collect methods run at all.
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
			// On a device with the RIM UI API, nothing is collected and the AppState fields keep
			// their previous values, which are "" after AppState.init.
			if(DeviceInfoCollector.isRimDevice) {
				return;
			}
			// A failed lookup here abandons the remaining fallbacks, but the normalisation below
			// still runs, so any field left null becomes "".
			try {
				// ----------------------------------------------------------
				// NETWORK INFORMATION
				// ----------------------------------------------------------
				this.network.dateTime = System.getProperty("com.nokia.mid.networksignal");
				// The GSM cell ID and the LAC codes (where supported)
				this.network.category = System.getProperty("Cell-ID");
				// Each fallback is read only while the value is still null or blank, so the first
				// non-blank key wins and the key order sets the priority. The winning value is
				// stored untrimmed.
				if (this.network.category == null
						|| this.network.category.trim().equals("")) {
					this.network.category = System
							.getProperty("com.nokia.mid.cellid");
				}
				if (this.network.category == null
						|| this.network.category.trim().equals("")) {
					this.network.category = System
							.getProperty("com.sonyericsson.net.cellid");
				}
				if (this.network.category == null
						|| this.network.category.trim().equals("")) {
					this.network.category = System
							.getProperty("CellID");
				}
				if (this.network.category == null
						|| this.network.category.trim().equals("")) {
					this.network.category = System
							.getProperty("com.sonyericsson.java.cellid");
				}
				if (this.network.category == null
						|| this.network.category.trim().equals("")) {
					this.network.category = System
							.getProperty("cellid");
				}
				if (this.network.category == null
						|| this.network.category.trim().equals("")) {
					this.network.category = System
							.getProperty("phone.cellid");
				}
				
				// The LAC follows the same rule: the first non-blank value in key order wins.
				this.network.title = System.getProperty("com.nokia.mid.lac");
				if (this.network.title == null
						|| this.network.title.trim().equals("")) {
					this.network.title =
							System.getProperty("com.sonyericsson.java.lac");
				}
				if (this.network.title == null
						|| this.network.title.trim().equals("")) {
					this.network.title =
							System.getProperty("LAC");
				}
				if (this.network.title == null
						|| this.network.title.trim().equals("")) {
					this.network.title =
							System.getProperty("phone.lac");
				}
				if (this.network.title == null
						|| this.network.title.trim().equals("")) {
					this.network.title =
							System.getProperty("com.nokia.lac");
				}
				if (this.network.title == null
						|| this.network.title.trim().equals("")) {
					this.network.title =
							System.getProperty("com.nokia.LAC");
				}
				if (this.network.title == null
						|| this.network.title.trim().equals("")) {
					this.network.title =
							System.getProperty("LocAreaCode");
				}
				if (this.network.title == null
						|| this.network.title.trim().equals("")) {
					this.network.title =
							System.getProperty("lac");
				}
				
				// MNC & MCC
				String mncmcc = System.getProperty("com.nokia.mid.imsi");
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

				// For a trimmed value of length n, venue takes characters 0-2 (the country code)
				// and description the network code: characters 3-4 of a longer subscriber
				// identity, or the rest of a value of up to 6 characters. For example,
				// "404451234567890" gives "404" and "45". With n below 3, substring throws into
				// the catch below and neither is assigned.
				if (mncmcc != null && !mncmcc.trim().equals("")) {
					mncmcc = mncmcc.trim();
					this.network.venue = mncmcc.substring(0, 3);
					this.network.description = mncmcc.substring(3,
							mncmcc.length() > 6 ? 5 : mncmcc.length());
				} else {
					// These keys are consulted only when no combined value was found above.
					this.network.venue = System.getProperty("com.sonyericsson.java.cmcc");
					if (this.network.venue == null
							|| this.network.venue.trim().equals("")) {
						this.network.venue = System.getProperty("com.sonyericsson.java.mcc");
					}
					this.network.description = System
							.getProperty("com.nokia.mid.countrycode");
					if (this.network.description == null
							|| this.network.description.trim().equals("")) {
						this.network.description = System
								.getProperty("com.sonyericsson.java.mnc");
					}
					if (this.network.description == null
							|| this.network.description.trim().equals("")) {
						this.network.description = System
								.getProperty("com.sonyericsson.java.cmnc");
					}
				}
			} catch (Exception e) {
			}
			// Null or whitespace-only values become "", while non-blank values keep their spaces.
			// AppState.checkReady calls equals on four of these, so none may reach AppState as
			// null.
			if (this.network.dateTime == null
					|| this.network.dateTime.trim().equals("")) {
				this.network.dateTime = "";
			}
			if (this.network.category == null
					|| this.network.category.trim().equals("")) {
				this.network.category = "";
			}
			if (this.network.title == null
					|| this.network.title.trim().equals("")) {
				this.network.title = "";
			}
			if (this.network.description == null
					|| this.network.description.trim().equals("")) {
				this.network.description = "";
			}
			if (this.network.venue == null
					|| this.network.venue.trim().equals("")) {
				this.network.venue = "";
			}
			
			// The MessageInfo field names do not match their contents: dateTime holds the signal,
			// category the cell ID, title the LAC, and venue and description the two code parts.
			AppState.cellNetwork = this.network.dateTime;
			AppState.countryCode = this.network.description;
			AppState.carrierCode = this.network.venue;
			AppState.lac = this.network.title;
			AppState.cellId =  this.network.category;
		} catch (Exception e) {
		}
	}

	/**
	 * Gathers device-level information such as IMEI, platform, manufacturer,
	 * model, and extra device identifiers, writing them into application state.
	 */
	public final void collectDeviceInfo() {
		try {
			// Same early return as in collectNetworkInfo: the device fields in AppState are left
			// untouched.
			if(DeviceInfoCollector.isRimDevice) {
				return;
			}
			try {
				// ----------------------------------------------------------
				// DEVICE INFORMATION
				// ----------------------------------------------------------
				
				// IMEI
				this.device.imei = System.getProperty("com.nokia.mid.imei");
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
				this.device.manufacturer = System.getProperty("DEVICE_MANUFACTURER");
				this.device.model = System.getProperty("DEVICE_MODEL");
				// deviceExtra is always published as "".
				this.device.deviceExtra = "";
			} catch (Exception e) {
			}
			// An exception above skips the later lookups, and the null fields are turned into ""
			// here.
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
			
			AppState.imei = this.device.imei;
			AppState.platform = this.device.platform;
			AppState.manufacturer = this.device.manufacturer;
			AppState.model = this.device.model;
			AppState.deviceExtra = this.device.deviceExtra;
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Any failure during detection counts as "not a RIM device".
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
	 * Throwable is caught because loading a missing class can raise linkage errors as well as
	 * ClassNotFoundException.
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
