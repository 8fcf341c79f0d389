/*
 * Runs the logging sketch against seven fake serial ports: one process replays a GPS NMEA file on
 * /dev/ttyUSB0 and the same instrument file on /dev/ttyUSB1 to /dev/ttyUSB6. A single sketch
 * instance is shared by every test, and the tests run in name order. Later tests therefore depend
 * on earlier ones: the time set in c, the mark removed in d, and the command count checked in e.
 * Clicks are posted to Processing's event queue, and each one waits for frames to advance.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.event.MouseEvent;

// Le sketch tel que le programme le lance (sous Xvfb), sur les sept ports virtuels de stubs/serial-devices
// (un GPS, six instruments) : un seul sketch par JVM, ses tâches prises dans l'ordre.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiSerialDataLoggerTest {
	static Process appareils;
	static File cmdLog = new File("cmd.log");
	/**
	 * Set on the sketch thread and read by the test thread, so it must be volatile.
	 */
	static volatile boolean fini = false;
	static MultiSerialDataLogger_AvionicsDuino sketch = new MultiSerialDataLogger_AvionicsDuino() {
		// Records the sketch's exit so that tests can check for it.
		public void exitActual() {
			fini = true;
		}
	};

	@BeforeClass
	public static void demarrer() throws Exception {
		// Cleared first so that tests c and e count only the commands written during this run.
		cmdLog.delete();
		String instrument = "src/test/resources/instrument.txt";
		appareils = new ProcessBuilder("stubs/serial-devices", "src/test/resources/gps.nmea", instrument, instrument,
				instrument, instrument, instrument, instrument).inheritIO().start();
		// Waits for the first and last of the seven devices to exist.
		attendre(() -> new File("/dev/ttyUSB0").exists() && new File("/dev/ttyUSB6").exists());
		// Ends with a slash because fichier appends the file name directly.
		sketch.chemin = Files.createTempDirectory("enreg").toString() + "/";
		PApplet.runSketch(new String[] {"MultiSerialDataLogger_AvionicsDuino"}, sketch);
		// A drawn frame shows that setup has finished.
		attendre(() -> sketch.frameCount > 0);
	}

	@AfterClass
	public static void arreter() {
		appareils.destroy();
	}

	static void attendre(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart, so about 10 s before the final assert fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	// Un clic (relâchement) passe par la file d'événements de Processing : mouseReleased tourne
	// sur le fil du sketch, et il est traité deux images plus tard (ou le sketch a fini).
	static void cliquer(float x, float y) throws InterruptedException {
		// Processing ne prend la position de la souris que d'un déplacement, pas d'un relâchement
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, (int) x, (int) y, 0, 0));
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, (int) x, (int) y, PApplet.LEFT, 1));
		int image = sketch.frameCount;
		// A click is done once two frames have passed, or the sketch has exited.
		attendre(() -> sketch.frameCount > image + 1 || fini);
	}

	static int numero(String port) {
		return Arrays.asList(sketch.portsDispos).indexOf(port);
	}

	static void cliquerNom(String port) throws InterruptedException {
		// Port names are listed in rows spaced incl apart from yl, so index 1 is clicked at yl - 5
		// + incl.
		cliquer(sketch.xl + 5, sketch.yl - 5 + sketch.incl * numero(port));
	}

	static File fichier(String port) {
		// Each port's index maps to a letter, so /dev/ttyUSB1 at index 1 gives port_B.txt.
		return new File(sketch.chemin + sketch.horodatFile + "port_" + (char) ('A' + numero(port)) + ".txt");
	}

	@Test
	public void a_demarrageOuvreLesPortsEtCreeLeursFichiers() {
		assertTrue(sketch.nbPortsDispos > 6);
		for (String port : sketch.portsDispos) {
			assertNotNull(port, sketch.myPorts[numero(port)]);
			assertTrue(fichier(port).exists());
		}
	}

	@Test
	public void b_enregistrerAvantReglageHeureNeDemarrePas() throws Exception {
		// Clicks the record button before any time is set.
		cliquer(sketch.xbss + 10, sketch.ybss + 10);
		assertFalse("l'heure était déjà réglée au clic", sketch.timeSet);
		assertFalse(sketch.recording);
	}

	@Test
	public void c_gpsTrouveEtHeureRegleeSurLeGgaAvecFixA00() throws Exception {
		attendre(() -> sketch.timeSet && cmdLog.exists());
		assertEquals("/dev/ttyUSB0", sketch.portsDispos[sketch.numPortGps]);
		// Exactly one command line, taken from the GGA time 12:35:19.
		assertEquals(Arrays.asList("/c Time 12:35:19"), Files.readAllLines(cmdLog.toPath()));
	}

	@Test
	public void d_clicSurUnNomMarqueLePortPuisLeDemarque() throws Exception {
		cliquerNom("/dev/ttyUSB1");
		assertTrue(sketch.myPorts[numero("/dev/ttyUSB1")].toRecord);
		cliquerNom("/dev/ttyUSB1");
		assertFalse(sketch.myPorts[numero("/dev/ttyUSB1")].toRecord);
	}

	@Test
	public void e_reglageHeureRefuseUneHeureMalFormee() throws Exception {
		// The time has no seconds, so no command is written and the count stays at the one line
		// from test c.
		sketch.execute.reglageHeure("12:35");
		assertEquals(1, Files.readAllLines(cmdLog.toPath()).size());
	}

	@Test
	public void f_enregistrementPuisStop() throws Exception {
		// Marks the port again, since test d left it unmarked.
		cliquerNom("/dev/ttyUSB1");
		cliquer(sketch.xbss + 10, sketch.ybss + 10);
		assertTrue(sketch.recording);
		Thread.sleep(1000);
		cliquer(sketch.xbss + 10, sketch.ybss + 10);
		assertTrue(fini);
		for (String port : sketch.portsDispos) {
			// After the stop, only the marked port's file remains.
			assertEquals(port, port.equals("/dev/ttyUSB1"), fichier(port).exists());
		}
		// octet pour octet : le ° de l'instrument est l'octet 0xB0
		String enregistre = new String(Files.readAllBytes(fichier("/dev/ttyUSB1").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(enregistre, enregistre.contains("OAT;21\u00b0C\r\nEMS;2410;87;4.2;12.8\r\n"));
	}
}
