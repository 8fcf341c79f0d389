import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;

// Le sketch tel que le programme le lance (sous Xvfb), sur les ports virtuels de stubs/serial-devices :
// un seul sketch par JVM, ses tâches prises dans l'ordre.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiSerialDataLoggerTest {
	static Process appareils;
	static MultiSerialDataLogger_AvionicsDuino sketch = new MultiSerialDataLogger_AvionicsDuino();

	@BeforeClass
	public static void demarrer() throws Exception {
		appareils = new ProcessBuilder("stubs/serial-devices", "src/test/resources/gps.nmea",
				"src/test/resources/instrument.txt").inheritIO().start();
		attendre(() -> new File("/dev/ttyUSB0").exists() && new File("/dev/ttyUSB1").exists());
		sketch.chemin = Files.createTempDirectory("enreg").toString() + "/";
		PApplet.runSketch(new String[] {"MultiSerialDataLogger_AvionicsDuino"}, sketch);
		attendre(() -> sketch.frameCount > 0);
	}

	@AfterClass
	public static void arreter() {
		appareils.destroy();
	}

	static void attendre(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static File fichier(String port) {
		int n = Arrays.asList(sketch.portsDispos).indexOf(port);
		return new File(sketch.chemin + sketch.horodatFile + "port_" + (char) ('A' + n) + ".txt");
	}

	@Test
	public void a_demarrageOuvreLesPortsEtCreeLeursFichiers() {
		List<String> ports = Arrays.asList(sketch.portsDispos);
		for (String port : new String[] {"/dev/ttyUSB0", "/dev/ttyUSB1"}) {
			assertNotNull(port, sketch.myPorts[ports.indexOf(port)]);
			assertTrue(fichier(port).exists());
		}
	}
}
