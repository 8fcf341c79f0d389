// Replacement for Processing's serial library (processing.serial.Serial), which Maven Central
// does not serve: only the members that the sketch calls, the port work handed on to jssc.
package processing.serial;

import java.lang.reflect.Method;
import java.util.ArrayDeque;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;
import processing.core.PApplet;

public class Serial implements SerialPortEventListener {
	PApplet parent;
	Method serialEvent;			// serialEvent(Serial) du sketch
	SerialPort port;
	ArrayDeque<Integer> octets = new ArrayDeque<Integer>();
	int bufferSize = 1;

	public static String[] list() {
		return SerialPortList.getPortNames();
	}

	public Serial(PApplet parent, String portName, int baudRate) {
		this.parent = parent;
		try {
			serialEvent = parent.getClass().getMethod("serialEvent", Serial.class);
			port = new SerialPort(portName);
			port.openPort();
			port.setParams(baudRate, 8, 1, 0);
			port.addEventListener(this, SerialPort.MASK_RXCHAR);
		} catch (NoSuchMethodException | SerialPortException e) {
			throw new RuntimeException(e);
		}
	}

	public void buffer(int n) {
		bufferSize = n;
	}

	public synchronized int available() {
		return octets.size();
	}

	public synchronized int read() {
		Integer octet = octets.poll();
		return octet == null ? -1 : octet;
	}

	public synchronized void clear() {
		octets.clear();
	}

	// Appelé par jssc à l'arrivée d'octets : un serialEvent du sketch par octet reçu
	public void serialEvent(SerialPortEvent event) {
		try {
			byte[] recus = port.readBytes();
			for (int i = 0; recus != null && i < recus.length; i++) {
				synchronized (this) {
					octets.add(recus[i] & 0xFF);
				}
				if (available() >= bufferSize) {
					try {
						serialEvent.invoke(parent, this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}
}
