package nl.torvilio.usbserial;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * The constant values are driver-neutral codes. STOPBITS_1_5 is 3 and does not mean 1.5. Each
 * driver maps these codes to its own wire values.
 */
public interface UsbSerialDriver {

  public static final int PARITY_NONE = 0;
  public static final int PARITY_ODD = 1;
  public static final int PARITY_EVEN = 2;
  public static final int PARITY_MARK = 3;
  public static final int PARITY_SPACE = 4;  
  
  public static final int STOPBITS_1 = 1;
  public static final int STOPBITS_2 = 2;
  public static final int STOPBITS_1_5 = 3;  

  public static final int DATABITS_5 = 5;
  public static final int DATABITS_6 = 6;
  public static final int DATABITS_7 = 7;
  public static final int DATABITS_8 = 8; 
  
  public boolean open() throws IOException;
  public boolean close() throws IOException;
  /**
   * Read from device (blocking)
   * 
   * @param buffer
   * @return bytes read
   * @throws IOException
   */
  public int read(final byte[] buffer, final int timeoutMillis) throws IOException;
  /**
   * Read from device using a USB request
   * 
   * @param buffer
   * @return buffer position after the request completed, or 0 on failure
   */
  public int readAsync(final byte[] buffer);
  /**
   * Write to device (blocking)
   * 
   * @param buffer
   * @param timeoutMillis
   * @return bytes written
   * @throws IOException
   */
  public int write(final byte[] buffer, final int timeoutMillis) throws IOException;
  /**
   * Write to device using a USB request
   * 
   * @param buffer
   * @return buffer position after the request completed, or 0 on failure
   */
  public int writeAsync(final byte[] buffer);  
  
  /**
   * Tells whether this driver instance owns the given device. Used to match attach and detach
   * events to an already open driver.
   */
  public boolean isDriverFor(android.hardware.usb.UsbDevice usbDevice);

}
