package org.valdedex.src;

/**
 * Device details gathered by DeviceInfoCollector.
 */
public final class DeviceInfo {
    public String imei = "";
    public String platform = "";
    public String manufacturer = "";
    public String model = "";
    public String deviceExtra = "";
}
