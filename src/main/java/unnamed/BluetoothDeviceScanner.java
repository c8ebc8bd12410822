/*
 * Runs a blocking Bluetooth device inquiry and returns each found device as a name and address
 * pair. discoverDevices starts the inquiry with this object as the listener, then polls every 20
 * ms until inquiryCompleted, which the Bluetooth stack calls, replaces the -1 status. While the
 * inquiry runs, deviceDiscovered collects the remote devices that discoverDevices later turns into
 * the result array. inquiryStatus is volatile so that the polling thread sees the callback's
 * write.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

class BluetoothDeviceScanner implements DiscoveryListener
{
    private DiscoveryAgent agent;
    private Vector devices = new Vector();
    private Vector services = new Vector();
    /**
     * -1 means the inquiry is still running; any other value is the completion code passed to
     * inquiryCompleted.
     */
    private volatile int inquiryStatus = -1;

    // Returns one {name, address} pair per discovered device.
    public final String[][] discoverDevices()
        throws IOException
    {
        agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        agent.startInquiry(10390323, this);
        while(inquiryStatus == -1)
        {
            try
            {
                Thread.sleep(20L);
            }
            catch(InterruptedException e)
            {
                // An interrupt abandons the wait and returns null rather than a partial list.
                return null;
            }
        }
        // Any completion code other than 0 is reported as an IOException that carries the code.
        if(inquiryStatus != 0)
            throw new IOException("Search for Bluetooth devices failed (code " + inquiryStatus + ").");
        Enumeration elements = devices.elements();
        String result[][] = new String[devices.size()][2];
        int count = 0;
        while(elements.hasMoreElements()) 
        {
            RemoteDevice device;
            // Passing false lets the stack use a cached friendly name instead of querying the
            // remote device.
            String name = (device = (RemoteDevice)elements.nextElement()).getFriendlyName(false);
            String address = device.getBluetoothAddress();
            // A device that reports no friendly name is listed under its address, so both columns
            // of a row are never null.
            if(name == null)
                name = address;
            result[count] = new String[] {
                name, address
            };
            count++;
        }
        return result;
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
    {
        devices.addElement(device);
    }

    public void servicesDiscovered(int transactionId, ServiceRecord records[])
    {
        for(int i = 0; i < records.length; i++)
        {
            ServiceRecord record = records[i];
            services.addElement(record);
        }

    }

    public void serviceSearchCompleted(int transactionId, int response)
    {
    }

    public void inquiryCompleted(int discType)
    {
        inquiryStatus = discType;
    }
}
