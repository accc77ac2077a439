/*
 * Drives a USB CDC device as a serial port through Android's USB host API. The constructor locates
 * the communications and data interfaces and their interrupt, bulk-in and bulk-out endpoints. open
 * then claims both interfaces and sets the line to 115200 baud, 8 data bits, 1 stop bit and no
 * parity with class control requests. After open, the blocking reads and writes use bulk
 * transfers, while the async variants queue a UsbRequest and wait for it; every transfer method
 * needs an open connection. close releases the interfaces and can be called repeatedly.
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

public class UsbSerialDriverCDC implements UsbSerialDriver {

  /**
   * Class request codes that setParameters and initCdcAcm send through controlTransfer.
   */
  private static final int SET_LINE_CODING = 0x20;
  private static final int SET_CONTROL_LINE_STATE = 0x22;
  
  public static final int DEFAULT_READ_BUFFER_SIZE = 16 * 1024;
  /**
   * Size of the chunk buffer that write copies into; it also caps the bytes per bulk transfer.
   */
  public static final int DEFAULT_WRITE_BUFFER_SIZE = 16 * 1024;

  private final UsbManager manager;
  private final UsbDevice device;
  private UsbDeviceConnection connection;
  
  private final UsbInterface controlInterface;
  private final UsbInterface dataInterface;
  private final UsbEndpoint intEndPoint;
  private final UsbEndpoint writeEndPoint;
  private final UsbEndpoint readEndPoint;
  
  protected byte[] readBuffer;
  /**
   * Held around each blocking read, so concurrent readers take turns on the bulk-in endpoint.
   */
  protected final Object readBufferLock = new Object();

  protected byte[] writeBuffer;
  /**
   * Guards writeBuffer, which write reuses for every chunk after the first.
   */
  protected final Object writeBufferLock = new Object();  
  
  public UsbSerialDriverCDC(UsbManager manager, UsbDevice device) {
    super();
    this.manager = manager;
    this.device = device;
    readBuffer = new byte[DEFAULT_READ_BUFFER_SIZE];
    writeBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];
    
    // find the control and data interfaces

    UsbInterface controlInterface = null;
    UsbInterface dataInterface = null;
    
    // Scans all interfaces without stopping, so when several share a class the last one wins.
    // Either field stays null when the device has no such interface.
    int interfaceCount = this.device.getInterfaceCount();
    for (int i = 0; i < interfaceCount; i++) {
      UsbInterface anInterface = this.device.getInterface(i);
      switch(anInterface.getInterfaceClass()) {
        case UsbConstants.USB_CLASS_COMM:
          controlInterface = anInterface;
          break;
        case UsbConstants.USB_CLASS_CDC_DATA:
          dataInterface = this.device.getInterface(i);
          break;
      }
    }
    
    this.controlInterface = controlInterface;
    this.dataInterface = dataInterface;
    
    // Takes the first interrupt endpoint of the control interface; only requestWaitForInterrupt
    // uses it.
    UsbEndpoint intEndPoint = null;
    if (this.controlInterface != null) {
      int iNrEP = this.controlInterface.getEndpointCount();
      for(int i=0; i<iNrEP; i++) {
        if (this.controlInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT ) {
          intEndPoint = this.controlInterface.getEndpoint(i);
          break;
        }
      }
    }

    UsbEndpoint readEndPoint = null;
    UsbEndpoint writeEndPoint = null;
    if (this.dataInterface != null) {
      int iNrEP = this.dataInterface.getEndpointCount();
      // Bulk endpoints are split by direction: IN endpoints become the read endpoint and all
      // others the write endpoint, with later ones replacing earlier ones.
      for(int i=0; i<iNrEP; i++) {
        int aType = this.dataInterface.getEndpoint(i).getType();
        switch(aType) {
          case UsbConstants.USB_ENDPOINT_XFER_BULK:
            if (this.dataInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
              readEndPoint = this.dataInterface.getEndpoint(i);
            } else {
              writeEndPoint = this.dataInterface.getEndpoint(i); 
            }
          break;
        }
      }
    }
    
    this.intEndPoint = intEndPoint;
    this.writeEndPoint = writeEndPoint;
    this.readEndPoint = readEndPoint;

  }
  
  /**
   * Releases the connection if the object is collected while still open; close does nothing when
   * already closed.
   */
  @Override
  protected void finalize() throws Throwable {
    close();
    super.finalize();
  }
  
  /**
   * Sends the control line state request with value 0x03 on interface 0, then the default line
   * coding. open calls it after claiming the control interface.
   */
  private void initCdcAcm(int baudRate) {
    // A class request aimed at an interface recipient, in the host-to-device direction.
    final int usbRequestType = UsbConstants.USB_TYPE_CLASS | 0x01;
    connection.controlTransfer(usbRequestType, SET_CONTROL_LINE_STATE, 0x03, 0, null, 0, 0);
    setParameters(baudRate, UsbSerialDriver.DATABITS_8, UsbSerialDriver.STOPBITS_1, UsbSerialDriver.PARITY_NONE);
  }

  /**
   * Maps the interface's STOPBITS and PARITY constants to the wire codes and sends the 7-byte line
   * coding. Unknown values throw IllegalArgumentException before anything is sent, while dataBits
   * is passed through unchecked. Requires an open connection.
   */
  public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
    int stopBitsByte;
    switch (stopBits) {
      case STOPBITS_1:
        stopBitsByte = 0;
        break;
      case STOPBITS_1_5:
        stopBitsByte = 1;
        break;
      case STOPBITS_2:
        stopBitsByte = 2;
        break;
      default:
        throw new IllegalArgumentException("Bad value for stopBits: " + stopBits);
      }

      int parityBitsByte;
      switch (parity) {
      case PARITY_NONE:
          parityBitsByte = 0;
          break;
      case PARITY_ODD:
          parityBitsByte = 1;
          break;
      case PARITY_EVEN:
          parityBitsByte = 2;
          break;
      case PARITY_MARK:
          parityBitsByte = 3;
          break;
      case PARITY_SPACE:
          parityBitsByte = 4;
          break;
      default:
          throw new IllegalArgumentException("Bad value for parity: " + parity);
      }    

    // The baud rate fills the first four bytes little-endian. 115200 is 0x0001C200, sent as 00 C2
    // 01 00, followed by the stop-bit, parity and data-bit codes.
    byte[] msg = {
            (byte) (baudRate & 0xff),
            (byte) ((baudRate >> 8) & 0xff),
            (byte) ((baudRate >> 16) & 0xff),
            (byte) ((baudRate >> 24) & 0xff),
            (byte) stopBitsByte,
            (byte) parityBitsByte,
            (byte) dataBits
    };
    
    final int usbRequestType = UsbConstants.USB_TYPE_CLASS | 0x01;
    // A timeout of 0 lets the transfer wait without limit, and its return value is ignored.
    connection.controlTransfer(usbRequestType, SET_LINE_CODING, 0, 0,
            msg, msg.length, 0);
    
  }


  @Override
  public boolean open() throws IOException {
    // openDevice returns null on failure, in which case open returns false.
    connection = manager.openDevice(device);
    if (connection != null) {
      // Claiming with force true detaches any kernel driver bound to the interface. The line is
      // configured before the data interface is claimed. If that second claim fails, the control
      // interface is released and the connection dropped, so a false result leaves nothing
      // claimed.
      if (connection.claimInterface(controlInterface, true)) {
        initCdcAcm(115200);
        if (!connection.claimInterface(dataInterface, true)) {
          connection.releaseInterface(controlInterface);
          connection.close();
          connection = null; 
        }
      } else {
        connection.close();
        connection = null;
      }
    }
    
    return (connection != null);
  }

  @Override
  public boolean close() throws IOException {
    // With no connection open this only returns true, so repeated calls do nothing.
    if (connection != null) {
      connection.releaseInterface(controlInterface);
      connection.releaseInterface(dataInterface);
      connection.close();
      connection = null;
    }
    return true;
  }

  @Override
  public int read(byte[] buffer, int timeoutMillis) throws IOException {
  
    synchronized (readBufferLock) {
      // Negative results, which come from an error or a timeout, become 0, so callers see the same
      // value for no data and for failure.
      int readAmt = connection.bulkTransfer(readEndPoint, buffer, buffer.length, timeoutMillis);       
      if (readAmt < 0) {
        return 0;
      }
      return readAmt;
    }

  }

  @Override
  public int readAsync(byte[] buffer) {

    // Queues one request for at most 128 bytes into buffer and blocks in requestWait until some
    // request on the connection completes. If that request is not this one, the result is 0 and
    // req stays open. On success, the ByteBuffer position gives the number of bytes received.
    UsbRequest req = new UsbRequest();
    req.initialize(connection, readEndPoint);

    ByteBuffer bb = ByteBuffer.wrap(buffer);
    boolean ok=req.queue(bb, 128);

    if (ok) {
      ok = (connection.requestWait() == req);
      if (ok) {
        req.close();
      }
    }
    
    if (ok) {
      return bb.position();
    } else {
      return 0;
    }
    
  }

  @Override
  public int write(byte[] buffer, int timeoutMillis) throws IOException {
    // Sends buffer in chunks of at most writeBuffer.length bytes until the whole array is
    // accepted. The first chunk goes straight from the caller's array. Because bulkTransfer always
    // starts at index 0, later chunks are first copied into writeBuffer. For 40000 bytes with
    // complete transfers, 16384 bytes go from buffer, then 16384 and 7232 through the copy, and
    // 40000 is returned. An empty array returns 0 with no transfer.
    int offset = 0;
    while (offset < buffer.length) {
      int writeLength;
      int amtWritten;

      synchronized (writeBufferLock) {
        byte[] writeBuffer;
        writeLength = Math.min(buffer.length-offset, this.writeBuffer.length);
        if (offset == 0) {
          writeBuffer = buffer;
        } else {
          // bulkTransfer does not support offsets, make a copy.
          System.arraycopy(buffer, offset, this.writeBuffer, 0, writeLength);
          writeBuffer = this.writeBuffer;
        }
        amtWritten = connection.bulkTransfer(writeEndPoint, writeBuffer, writeLength, timeoutMillis);
      }
      // A zero or negative result stops the write with an IOException naming the failed offset;
      // the count already sent is not returned.
      if (amtWritten <= 0) {
        throw new IOException("Error writing " + writeLength
                              + " bytes at offset " + offset + " length=" + buffer.length);
      }
      
      offset += amtWritten;
    }
    return offset;
  }

  @Override
  public int writeAsync(byte[] buffer) {
    
    UsbRequest req = new UsbRequest();
    req.initialize(connection, writeEndPoint);

    ByteBuffer bb = ByteBuffer.wrap(buffer);
    // Unlike readAsync, the request length is the whole buffer. The same requestWait rule applies:
    // another request completing first yields 0.
    boolean ok=req.queue(bb, buffer.length); 

    if (ok) {
      ok = (connection.requestWait() == req);
      if (ok) {
        req.close();
      }
    }    

    if (ok) {
      return bb.position();
    } else {
      return 0;
    }
    
  }  
  
  /**
   * Recognizes two fixed vendor and product id pairs; only the first also requires the
   * communications device class. A null device returns false.
   */
  public static boolean supports(UsbDevice device) {
    if (device != null) {
      int iClass = device.getDeviceClass();
      int iVendor = device.getVendorId();
      int iProduct = device.getProductId();
      if ((iVendor==0x04D8) && (iProduct==0x000A) && (iClass == UsbConstants.USB_CLASS_COMM)) {
        return true;
      }    
      if ((iVendor==0x2341) && (iProduct==0x8037)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isDriverFor(UsbDevice device) {
    // Also compares the device name, so a unit with identical ids at a different bus path is not
    // matched.
    return this.device.getVendorId()==device.getVendorId()
            && this.device.getProductId()==device.getProductId()
            && this.device.getDeviceName().equals(device.getDeviceName()); 
  }

  /**
   * Waits for one transfer of up to 64 bytes on the interrupt endpoint and returns its length, or
   * 0. The received bytes are discarded.
   */
  public int requestWaitForInterrupt() {
    UsbRequest req = new UsbRequest();
    req.initialize(connection, intEndPoint);
    byte buffer[] = new byte[64];
    ByteBuffer bb = ByteBuffer.wrap(buffer);
    boolean ok=req.queue(bb, buffer.length);
    if (ok && connection.requestWait() == req) {
      req.close();
      return bb.position();
    } else {
      return 0;
    }
  }
  
}
