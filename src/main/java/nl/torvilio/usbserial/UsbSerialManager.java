/*
 * Finds one USB serial device by vendor and product ID, asks the user for permission, then builds
 * and opens a CDC or FTDI driver and reports the outcome through DriverListener. Each constructor
 * starts a driver request and registers a receiver. That receiver starts a new request when a
 * matching device is attached while none is tracked, and closes the driver when its device is
 * detached. The device field works as a busy flag: it is set when a request starts and cleared on
 * denial, open failure or detach.
 */
package nl.torvilio.usbserial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;

public class UsbSerialManager {

	public interface DriverListener {
		abstract void onDriverError(UsbSerialDriver driver, String error);
		abstract void onDriverOpen(UsbSerialDriver driver);
		abstract void onDriverClose(UsbSerialDriver driver);
		abstract void onDriverPermissionDenied();
	}

	private static final String TAG = "nl.valvovo.usbserial.UsbSerialManager";
	/**
	 * This is both the PendingIntent action and the receiver's filter in requestPermission, so the
	 * two stay matched.
	 */
	private static final String ACTION_USB_PERMISSION = "nl.torvilio.UsbSerialManager.USB_PERMISSION";

	private final UsbManager usbManager;
	private final Context context;
	private UsbDevice device;
	private final int vendorId;
	private final int productId;
	private UsbSerialDriver driver;
	private final DriverListener listener;
	private final BroadcastReceiver userEventReceiver;
	
	public UsbSerialManager(Context context, UsbManager usbManager, UsbDevice device, DriverListener listener){
		Log.v(TAG, "UsbSerialManager()");
		
		this.context = context;
		this.usbManager = usbManager;
		
		this.vendorId = device.getVendorId();
		this.productId = device.getProductId();
		this.listener = listener;

		requestDriver(device);
		userEventReceiver = registerReceiver();
	}

	/**
	 * A matching device from an ATTACHED intent is preferred. Otherwise the attached devices are
	 * scanned, and if none match, onDriverError is called with a null driver.
	 */
	public UsbSerialManager(Context context, UsbManager usbManager, int vendorId, int productId, Intent intent, DriverListener listener){
		this.context = context;
		this.usbManager = usbManager;
		
		this.vendorId = vendorId;
		this.productId = productId;
		this.listener = listener;

		UsbDevice d = getDevice(intent);
		if(!supportsDevice(d))
			d = null;
		if(d == null)
			d = findDevice(this.usbManager, this.vendorId, this.productId);
		if(d != null)
			requestDriver(d);
		else
			listener.onDriverError(null, "No device found!");
		
		userEventReceiver = registerReceiver();
	}

	private BroadcastReceiver registerReceiver(){
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
				{
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// The device == null check ignores further matching devices while one is
					// pending or open.
					if(supportsDevice(dev) && device == null)
						requestDriver(dev);
				}
				else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
				{
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if(dev != null && driver != null && driver.isDriverFor(dev))
					{
						// The listener is told before the driver is closed; clearing driver and
						// device lets the next attach reconnect.
						listener.onDriverClose(driver);
						try {
							driver.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						driver = null;
						device = null;
					}
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(receiver, filter);

		return receiver;
	}
	
	public void unregisterReceiver(){
		context.unregisterReceiver(userEventReceiver);
	}
	
	public void close() throws IOException {
		unregisterReceiver();
		if (driver != null) {
			driver.close();
		}
	}

	@Override
	protected void finalize() throws Throwable{
		close();
		super.finalize();
	}
	
	public boolean supportsDevice(UsbDevice d){
		return d != null && d.getVendorId() == vendorId && d.getProductId() == productId; 
	}

	public static UsbDevice getDevice(Intent i){
		if(i != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction()))
			return i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		return null;
	}

	public static UsbDevice findDevice(UsbManager usbManager, int vendorId, int productId){
		UsbDevice device = null;
		// When several devices share the IDs, the last in the map's iteration order is returned;
		// null means none matched.
		for (UsbDevice d : usbManager.getDeviceList().values()) {
			if(d.getVendorId() == vendorId && d.getProductId() == productId)
				device = d;
		}
		return device;
	}


	public interface IPermissionListener{
		public void onPermissionDenied(UsbDevice d);
		public void onPermissionGranted(UsbDevice d);
	}
	
	/**
	 * If permission is already held, onPermissionGranted runs synchronously before this returns.
	 * Otherwise a one-shot receiver waits for the permission broadcast. It unregisters itself only
	 * when the broadcast names the same device, because broadcasts for other devices share the
	 * action.
	 */
	public static void requestPermission(final Context context, UsbManager usbManager, final UsbDevice device, final IPermissionListener listener){
		
		if(usbManager.hasPermission(device)){ 
			//if has already permission
			listener.onPermissionGranted(device);
		}else{ 
			//if don't have permission, request permission
			BroadcastReceiver usbReceiver = new BroadcastReceiver(){
				public void onReceive(Context c, Intent intent){
					String action = intent.getAction();
					if(ACTION_USB_PERMISSION.equals(action))
					{
						UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if(device.getDeviceName().equals(d.getDeviceName()))
						{
							c.unregisterReceiver(this);
							if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
								listener.onPermissionGranted(device);
							else
								listener.onPermissionDenied(device);
						}
					}
				}
			};
			context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
			usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
		}
	}
	
	/**
	 * The device is recorded before permission is asked, so the attach receiver does not start a
	 * second request in the meantime.
	 */
	public void requestDriver(UsbDevice device){
		this.device = device;
		requestPermission(this.context, this.usbManager, this.device, new IPermissionListener() {
			@Override
			public void onPermissionGranted(UsbDevice usbDevice) {
				// pick a driver that supports the device
				if(UsbSerialDriverCDC.supports(UsbSerialManager.this.device)){
					driver = new UsbSerialDriverCDC(usbManager, UsbSerialManager.this.device);
				}else if(UsbSerialDriverFTDI.supports(UsbSerialManager.this.device)){
					driver = new UsbSerialDriverFTDI(usbManager, UsbSerialManager.this.device);
				}else{
					driver = null;
				}

				if(driver != null)
				{
					try {
						if(driver.open())
						{
							listener.onDriverOpen(driver);
						}
						else
						{
							// Clearing both fields lets a later attach event retry. An IOException
							// from open only prints a stack trace, and no listener is called.
							listener.onDriverError(driver, "UsbSerialDriver.open() failed!");
							driver = null;
							UsbSerialManager.this.device = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onPermissionDenied(UsbDevice usbDevice) {
				listener.onDriverPermissionDenied();
				UsbSerialManager.this.device = null;
			}
		});
	}
}
