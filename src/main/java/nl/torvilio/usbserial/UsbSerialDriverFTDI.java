/*
 * Drives an FTDI USB-to-serial adapter through Android's USB host API. The constructor finds a
 * vendor-specific interface and its bulk IN and OUT endpoints. open() claims that interface and
 * applies default line settings through setParameters, which sends the divisor from
 * convertBaudrate and a data-format word as vendor control transfers. readAsync and writeAsync
 * each queue one UsbRequest on the open connection and block until a request completes, so both
 * need a successful open() first.
 */
package nl.torvilio.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * USB Serial driver for FTDI FT series
 */
public class UsbSerialDriverFTDI implements UsbSerialDriver
{
	private static final int USB_ENDPOINT_OUT = 0;
	public static final int DEFAULT_READ_BUFFER_SIZE = 16 * 1024;
	public static final int DEFAULT_WRITE_BUFFER_SIZE = 16 * 1024;
	
	private static final int FTDI_DEVICE_OUT_REQTYPE = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
	
	private static final int SIO_SET_BAUD_RATE_REQUEST = 3;
	private static final int SIO_SET_DATA_REQUEST = 4;
	
	private static final int USB_RECIP_DEVICE = 0x00;
	
	private enum DeviceType
	{
		TYPE_BM, TYPE_AM, TYPE_2232C, TYPE_R, TYPE_2232H, TYPE_4232H
	}
	/**
	 * Sets the divisor limits and the index layout in convertBaudrate; nothing in this class
	 * reassigns it, so the TYPE_R rules always apply.
	 */
	private DeviceType mType = DeviceType.TYPE_R;
	
	private final UsbManager manager;
	private final UsbDevice device;
	private final UsbInterface dataInterface;
	private final UsbEndpoint readEndPoint;
	private final UsbEndpoint writeEndPoint;
	private UsbDeviceConnection connection;
	
	protected byte[] readBuffer;
	protected byte[] writeBuffer;
	
	protected final Object readBufferLock = new Object();
	protected final Object writeBufferLock = new Object();
	
	public UsbSerialDriverFTDI(UsbManager manager, UsbDevice device)
	{
		this.manager = manager;
		this.device = device;
		
		readBuffer = new byte[DEFAULT_READ_BUFFER_SIZE];
		writeBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];

		// find the vendor specific usb interface on the device
		UsbInterface iface = null;
		// Only the first interface whose class is 0xFF is kept; if there is none, dataInterface
		// and both endpoints stay null.
		for(int i=0;i<device.getInterfaceCount();i++)
		{
			UsbInterface candidate = device.getInterface(i);
			if(candidate.getInterfaceClass() == 0xFF)
			{
				iface = candidate;
				break;
			}
		}
		dataInterface = iface;
		
		// find end point address
		UsbEndpoint readEndPoint = null;
		UsbEndpoint writeEndPoint = null;
		if(dataInterface != null){
			int endpoints = dataInterface.getEndpointCount();
			// Non-bulk endpoints are skipped, and when several bulk endpoints share a direction
			// the last one found wins.
			for(int i=0; i<endpoints; i++){
				if(dataInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){
					if(dataInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
						readEndPoint = dataInterface.getEndpoint(i);
					else
						writeEndPoint = dataInterface.getEndpoint(i);
				}
			}
		}
		this.readEndPoint = readEndPoint;
		this.writeEndPoint = writeEndPoint;
	}
	
	protected void finalize() throws Throwable{
		close();
		super.finalize();
	}
	
	
	/**
	 * Tries the truncated quotient and the next divisor up, clamps each to the type's limits, and
	 * keeps the one nearest the requested rate. For 115200 on TYPE_R: 24000000 / 115200 = 208; 208
	 * estimates 115385 (diff 185) and 209 estimates 114833 (diff 367), so 208 wins. It encodes as
	 * (208 >> 3) | (divfrac[0] << 14) = 26, and the result is {115385, 0, 26}: actual rate, index,
	 * value. A baudrate of zero throws ArithmeticException at the first division.
	 */
	private long[] convertBaudrate(int baudrate) {

	    /* divisor shifted 3 bits to the left */
	    long divisor = 24000000 / baudrate;
	    int[] divfrac = new int[] {0, 3, 2, 4, 1, 5, 6, 7};
	    long best_divisor = 0;
	    long best_baud = 0;
	    long best_baud_diff = 0;
	    
	    for(int i = 0; i < 2; i++){
	        long try_divisor = divisor + i;
	        long baud_estimate;
	        long baud_diff;

	        /* Check for out of range */
	        if (try_divisor <= 8) {
	            /* Round up to minimum supported divisor */
	            try_divisor = 8;
	        } else if (mType != DeviceType.TYPE_AM && try_divisor < 12) {
	            /* BM doesn't support divisors 9 through 11 inclusive */
	            try_divisor = 12;
	        } else if (mType == DeviceType.TYPE_AM && try_divisor < 16) {
	            /* AM doesn't support divisors 9 through 15 inclusive */
	            try_divisor = 16;
	        } else if (mType != DeviceType.TYPE_AM && try_divisor > 0x1FFFF) {
	            /* Round down to maximum supported divisor value (not for AM) */
	            try_divisor = 0x1FFFF;
	        }
	        /* Get estimated baud rate (to nearest integer) */
	        baud_estimate = (24000000 + (try_divisor / 2)) / try_divisor;
	        /* Get absolute difference from required baud rate */
	        if (baud_estimate < baudrate) {
	            baud_diff = baudrate - baud_estimate;
	        } else {
	            baud_diff = baud_estimate - baudrate;
	        }
	        // The first candidate is always taken so the best values start defined; the second
	        // replaces it only when strictly closer, so a tie keeps the lower divisor.
	        if ((i == 0) || (baud_diff < best_baud_diff)) {
	            /* Closest to required baud rate so far */
	            best_divisor = try_divisor;
	            best_baud = baud_estimate;
	            best_baud_diff = baud_diff;
	            if (baud_diff == 0) {
	                /* Spot on! */
	                break;
	            }
	        }
	    }
	    /* Encode the best divisor value */
	    long encoded_divisor = (best_divisor >> 3) | (divfrac[(int) (best_divisor & 0x7)] << 14);
	    /* Deal with special cases */
	    if (encoded_divisor == 1) {
	        encoded_divisor = 0;    /* 3000000 baud */
	    } else if (encoded_divisor == 0x4001) {
	    	encoded_divisor = 1;    /* 2000000 baud (BM only) */
	    }
	    /* Split into "value" and "index" values */
	    long value = encoded_divisor & 0xFFFF;
	    long index;
	    if (mType == DeviceType.TYPE_2232C || mType == DeviceType.TYPE_2232H
	            || mType == DeviceType.TYPE_4232H) {
	        // For the multi-channel types, bits 16 to 23 of the encoded divisor move into the
	        // index's high byte and its low byte stays 0; other types use everything from bit 16
	        // up as the index.
	        index = (encoded_divisor >> 8) & 0xffff;
	        index &= 0xFF00;
	        index |= 0;
	    } else {
	        index = (encoded_divisor >> 16) & 0xffff;
	    }
	    /* Return the nearest baud rate */
	    return new long[]{best_baud, index, value};
	}
	
	/**
	 * Sends value and index as a SET_BAUD_RATE vendor request with no data stage, and returns the
	 * rate the divisor really gives; setParameters ignores that result.
	 */
	private int setBaudRate(int baudrate) {
		long[] vals = convertBaudrate(baudrate);
		long actualBaudrate = vals[0];
		long index = vals[1];
		long value = vals[2];
		connection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_BAUD_RATE_REQUEST,
				(int)value, (int)index, null, 0, 0);
		return (int)actualBaudrate;
	}
	
	/**
	 * The baud rate is sent before parity and stop bits are checked, so an unknown value throws
	 * only after the new rate is already on the device. Example: 8 data bits, PARITY_EVEN and
	 * STOPBITS_2 give 8 | 0x200 | 0x1000 = 0x1208 as the SET_DATA value.
	 */
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
	{
		setBaudRate(baudRate);
		
		// data bits in the low byte, parity in bits 8-10, stop bits in bits 11-12
		int config = dataBits;
		switch (parity) {
		case PARITY_NONE:
			config |= (0x00 << 8);
			break;
		case PARITY_ODD:
			config |= (0x01 << 8);
			break;
		case PARITY_EVEN:
			config |= (0x02 << 8);
			break;
		case PARITY_MARK:
			config |= (0x03 << 8);
			break;
		case PARITY_SPACE:
			config |= (0x04 << 8);
			break;
		default:
			throw new IllegalArgumentException("Unknown parity value: " + parity);
		}

		switch (stopBits) {
		case STOPBITS_1:
			config |= 0;
			break;
		case STOPBITS_2:
			config |= (0x02 << 11);
			break;
		// STOPBITS_1_5 maps to field code 1 and STOPBITS_2 to code 2, so the argument is not the
		// raw field value.
		case STOPBITS_1_5:
			config |= (0x01 << 11);
			break;
		default:
			throw new IllegalArgumentException("Unknown stopBits value: " + stopBits);
		}
		
		connection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_DATA_REQUEST,
				config, 0, null, 0, 0);
		
	}

	@Override
	public boolean open() throws IOException
	{		
		// Returns false and leaves connection null when the device cannot be opened or the
		// interface cannot be claimed; the claim is forced, which detaches any kernel driver from
		// it.
		connection = manager.openDevice(device);
		if(connection != null)
		{
			if(!connection.claimInterface(dataInterface, true)){
				connection.close();
				connection = null;
			}else{
				// Passes 115200 baud, 8 data bits, and 1 and 0 as stopBits and parity; those must
				// equal the interface's STOPBITS_ and PARITY_ constants, or setParameters throws
				// out of open().
				setParameters(115200, 8, 1, 0);
			}
		}
		
		return (connection != null);
	}

	@Override
	public boolean close() throws IOException
	{
		if(connection != null)
		{
			connection.releaseInterface(dataInterface);
			connection.close();
			connection = null;
		}
		return true;
	}

	@Override
	public int read(byte[] buffer, int timeoutMillis) throws IOException
	{
		return 0;
	}

	@Override
	public int readAsync(byte[] buffer)
	{
		// Requests at most 64 bytes in one bulk IN transfer and blocks in requestWait until some
		// request on the connection completes; if that is not this request, 0 is returned.
		final UsbRequest usbRequest = new UsbRequest();
    	usbRequest.initialize(connection, readEndPoint);
    	
    	ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
    	if(usbRequest.queue(byteBuffer, 64))
    	{
    		if (connection.requestWait() == usbRequest)
    		{
    			usbRequest.close();
    			// The packet starts with two modem status bytes, which are not serial data.
    			int length = Math.max(byteBuffer.position() - 2, 0);
    			System.arraycopy(buffer, 2, buffer, 0, length);
    			return length;
    		}
    	}
    	return 0;
	}

	@Override
	public int write(byte[] buffer, int timeoutMillis) throws IOException
	{
		return 0;
	}

	@Override
	public int writeAsync(byte[] buffer)
	{
		final UsbRequest usbRequest = new UsbRequest();
    	usbRequest.initialize(connection, writeEndPoint);
    	
    	ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
    	// The whole array goes out as one bulk transfer, and the count returned is the buffer
    	// position after completion.
    	if(usbRequest.queue(byteBuffer, buffer.length))
    	{
    		if (connection.requestWait() == usbRequest)
    		{
    			usbRequest.close();
    			return byteBuffer.position();
    		}
    	}
    	return 0;
	}

	/**
	 * Accepts only one exact vendor and product ID pair, and rejects null.
	 */
	public static boolean supports(UsbDevice device)
	{		
		if(device != null)
		{
			int vid = device.getVendorId();
			int pid = device.getProductId();
			if(vid == 0x0403 && pid == 0x6001)
				return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isDriverFor(UsbDevice d)
	{
		// Comparing the device name as well tells apart two attached adapters that share the same
		// IDs.
		return (device.getVendorId() == d.getVendorId() && device.getProductId() == d.getProductId() && device.getDeviceName().equals(d.getDeviceName()));
	}
}
