import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

// Ce programme enregistre sur PC en temps réel les données reçues sur les ports série.
// Il détecte le port COM sur lequel le GPS/GNSS est connecté et enregistre les données brutes reçues
// dans des fichiers "horodatés" créés à l'ouverture du programme.

public class MultiSerialDataLogger_AvionicsDuino extends PApplet {

class ExeCommande 			// Pour lancer une ligne de commande DOS
{
  public void reglageHeure(String commande) 
	{
	 // N'accepte qu'une heure au format HH:MM:SS avant de la passer à cmd.exe
	 if (commande == null || !commande.matches("\\d{2}:\\d{2}:\\d{2}"))
		{
		 return;
		}
     Runtime runtime = Runtime.getRuntime();
     try
		{ 
		 // Windows "time" command sets the system clock; waitFor blocks until cmd.exe returns.
		 Process process = runtime.exec("cmd.exe /c Time "+ commande);
	     process.waitFor();
		}
	 catch(IOException  | InterruptedException e)
		{
		}
	}
}

ExeCommande execute = new ExeCommande();


class PortCom extends Serial
{
  boolean toRecord;
  PortCom(PApplet parent, String portName, int baudRate, boolean trcd)
	 {
      super(parent, portName, baudRate);
      toRecord = trcd;
     }
}

PortCom[] myPorts;
PrintWriter [] output;
String [] portsDispos;
int nbPortsDispos = 0;

float xbss = 300;
float ybss = 0;
float wbss = 200;
float hbss = 30;
float xl = 20;
float yl = 40;
float wl = 60;
float incl = 20;
float xcp = 360;
float ycp = 182;
float wcp = 60;
float hcp = 15;

boolean recording = false;
String chemin = "D:\\Dropbox\\LATTEPANDA\\DataLogging\\";
String nomFile = "port_";
String extension = ".txt";
String horodatFile = "";
boolean timeSet = false;
int numPortGps = -1;
boolean gpsFound = false;
String trameNMEA = "";
String identTrameNMEA = "";
int angleRot = 0;

PImage sablier;
PImage enregistre;
PImage gps;

DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");	// Déclaration classe Calendar + format
Calendar calendar = Calendar.getInstance();

  public void setup() 
	{
	 stroke (0);
	 background(255);
	 fill(200);
	 rect(xbss, ybss, wbss, hbss);
	 textSize(25);
	 fill(0);
	 text ("ENREGISTRER", xbss+25, ybss+25);
	 textSize(15);
	 text("Aperçu du flux du port ", 120, 195);
	 line(0, 200, width, 200);
	 sablier = loadImage("sablier.png");
	 enregistre = loadImage("enregistre.png");
	 gps = loadImage("gps.png");
	 portsDispos = Serial.list();
	 nbPortsDispos = portsDispos.length;
	 myPorts = new PortCom[nbPortsDispos];		// un PortCom et un fichier par port du PC
	 output = new PrintWriter[nbPortsDispos];
	 text("Ce PC dispose de "+nbPortsDispos+" ports série :",xl-10,yl-20);
	 
	 // Fields are not zero-padded, so names do not sort by time.
	 horodatFile = year()+"_"+month()+"_"+day()+"_"+hour()+"_"+minute()+"_"+second()+"_";
	 int n;
	 for (n = 0; n < nbPortsDispos; n++) 
		{
		 fill(0);
		 text(Serial.list()[n],xl+5,yl+incl*n);
		 noFill();
		 rect(xl,yl-15+incl*n,wl,incl);
		// Instanciation des objets ressources (PortCom et printWriter dédiés à l'enregistrement par liste statique)
		 myPorts[n] = new PortCom(this, Serial.list()[n], 115200, false);
		 // A buffer of 1 raises serialEvent for every incoming byte.
		 myPorts[n].buffer(1);
		 // Port index becomes a letter, 0 gives 'A', e.g. "..._port_A.txt"; a file is created for
		 // every port at start-up. ISO-8859-1 writes each char 0-255 back as the byte read.
		 output[n] = new PrintWriter(new OutputStreamWriter(createOutput(chemin+horodatFile+nomFile+parseChar(65+n)+extension), StandardCharsets.ISO_8859_1));
		} // fin boucle initialisation des ports et de leurs fichiers d'enreg
		
	text("Cliquez sur ceux que vous souhaitez ouvrir et enregistrer", xl-10,yl+incl*n);
	frameRate(30);
	
	// --- Vidage des buffers des ports ---
	for (int i = 0; i < nbPortsDispos; i++)				
		{
		 // Drops bytes that arrived before the user started anything.
		 myPorts[i].clear();							
		}
		
	// The icon turns about the translated point.
	imageMode(CENTER);
	}
	
  public void draw()
	{
	 // ===== Affichage de l'état selon la détection d'un port GPS/GNSS =====
	 if ((numPortGps > -1) && !(timeSet))
		{
		 fill (170);
		 rect(0, 470, 600, 30);
		 fill (50);
		 textSize(13);
		 text("GPS/GNSS sur le port "+Serial.list()[numPortGps]+", FIX et réglage de l'heure en cours. Veuillez patienter...", 5, 490);
		 fill(200);
		 rect(xbss, ybss, wbss, hbss);
	     textSize(25);
	     fill(180);
	     text ("ENREGISTRER", xbss+25, ybss+25);
		 iconeRotative(sablier, 6);
		}
		
	 if (numPortGps == -1)
		{
		 fill (170);
		 rect(0, 470, 600, 30);
		 fill (50);
		 textSize(13);
		 text("Aucun GPS/GNSS détecté, veuillez fermer l'application et en connecter un.", 5, 490);
		 fill(200);
		 rect(xbss, ybss, wbss, hbss);
	     textSize(25);
	     fill(180);
	     text ("ENREGISTRER", xbss+25, ybss+25);
		 iconeRotative(gps, 6);
		}
		
	 if ((numPortGps > -1) && timeSet)
		{ // Enregistrement en cours
		 if (recording)
			{
			 fill(0);
			 rect(xbss, ybss, wbss, hbss);
			 textSize(25);
			 fill(255);
			 text ("     STOP", xbss+25, ybss+25);
		
			 fill (170);
			 rect(0, 470, 600, 30);
			 fill (50);
			 textSize(13);
			 text("Enregistrement en cours.", 5, 490);
			 iconeRotative(enregistre, 6);
			}
		 else // 	Attente d'action de l'utilisateur
			{
			 fill(200);
			 rect(xbss, ybss, wbss, hbss);
		 	 textSize(25);
			 fill(0);
		 	 text ("ENREGISTRER", xbss+25, ybss+25);
		 	 fill (170);
			 rect(0, 470, 600, 30);
			 fill (50);
			 textSize(13);
			 text("L'heure du système est réglée sur le GPS/GNSS. Les enregistrements peuvent commencer.", 5, 490);
			 iconeRotative(enregistre, 0);
			}
		} 
	 
	}
	
	
  public void mouseReleased() {			// Bouton d'enregistrement et menu de sélection des ports à enregistrer
	 if ((mouseX > xbss) && (mouseX < xbss+wbss) && (mouseY > ybss) && (mouseY < ybss+hbss) )
		{
		 if (recording)		// Les fichiers ont été créés dès le lancement
			{
			 for (int n = 0; n < nbPortsDispos; n++)
				{
				 output[n].flush();
				 // Each writer is closed before its file is deleted, so that the deletion is not
				 // blocked by the open writer.
				 output[n].close();
				 if (!(myPorts[n].toRecord )) 
					{ // Suppression des fichiers non utilisés
					 File f=new File(chemin+horodatFile+nomFile+parseChar(65+n)+extension);
					 if(f.exists()){f.delete();}
					}
				}
			 // Stop ends the program; another session needs a restart and gives new file names.
			 exit ();
			}
		 else 
			{
			 if (timeSet)
				{
				 recording = true;
				 // --- Vidage des buffers des ports ---
				 for (int n = 0; n < nbPortsDispos; n++)				
				  {
				   // Recorded files then start from fresh data, not from the backlog.
				   myPorts[n].clear();							
				  }
				}
			}
		}
		
	 if ((mouseX > xl) && (mouseX < xl+wl) && (mouseY > yl-15) && (mouseY < yl-15+incl*nbPortsDispos))
		{
		 // Row from the click height, e.g. mouseY 70 gives (70-25)/20 = 2.25, so row 2; the bounds
		 // test above keeps n within the listed ports.
		 int n = parseInt((mouseY - (yl-15)) / incl);
		 fill(0);
		 if (!(myPorts[n].toRecord)){
			myPorts[n].toRecord = true;
			fill(0);
			rect(xl,yl-15+incl*n,wl,incl);
			fill(255);
			textSize(15);
			text(Serial.list()[n],xl+5,yl+incl*n);
			
			// --- Lecture et affichage d'un aperçu du flux dans la fenêtre ---
			int max = 150;
			String previsual = "";
			// Takes at most 151 bytes already waiting, and they are consumed, so they never reach
			// the file.
			for (int i = 0; (( myPorts[n].available() > 0) && ( i <= max)); i++)
			   { previsual = previsual + parseChar(myPorts[n].read());		}
			   
			fill(255);
			rect (0,200, width, 270);
			fill(0);
			textSize(12);
			text(previsual,10,215);
			fill(255);
			rect(xcp, ycp, wcp, hcp);
			textSize(15);
			fill(0);
			text(Serial.list()[n], xcp+5, ycp+13);
			}
		 else {
			myPorts[n].toRecord = false;
			fill(255);
			rect(xl,yl-15+incl*n,wl,incl);
			fill(0);
			textSize(15);
			text(Serial.list()[n],xl+5,yl+incl*n);
			}
		}
		}
		
 // ====== Evènement d'arrivée d'un octet sur un des ports  ======= 
  public void serialEvent (Serial quelPort)
  { 
   int numeroPort = -1;									// Variables declarees localement /!\
   int octetEntrant = -1;
   for (int n = 0; n < myPorts.length; n++){
   if (quelPort == myPorts [n] ) {numeroPort = n; break;}	// localiser emetteur sur myPorts[n]
   }
   if (recording && timeSet) 
	 {
	  // Bytes are read from every port while recording but written only for selected ones.
	  octetEntrant = quelPort.read();
	  if(myPorts[numeroPort].toRecord) 
		{
		 output[numeroPort].print(parseChar(octetEntrant));
		 if (octetEntrant == 10){
			calendar.setTimeInMillis(System.currentTimeMillis());
		 	}
		}
	 }
   if (!timeSet)
	 {
	  octetEntrant = quelPort.read();
	  // '$' opens every NMEA sentence; the first port to send one becomes the GPS port for the
	  // whole run.
	  if (parseChar(octetEntrant) == '$')
		{
		 if (numPortGps == -1) 
			{
			 numPortGps = numeroPort;
			 println("GPS trouvé sur le port "+ Serial.list()[numPortGps]);
			}
		 trameNMEA = "";
		 println (trameNMEA, "début trame");
		}
     if (numeroPort == numPortGps)
		{
		 trameNMEA = trameNMEA + parseChar(octetEntrant);
		 println(trameNMEA);
		 // Tests only at a line feed, once the sentence is complete; indexes 3 to 5 of
		 // "$GPGGA,..." hold "GGA", whatever the two-letter talker prefix.
		 if ((octetEntrant == 10) && (trameNMEA.substring(3,6).equals("GGA")))
			{ // La trame GGA est reçue, on traite
			 println("------------------------------------------------------------------------");	
			 String[] champ = split (trameNMEA, ",");
			 println (champ[6]);
			 // Field 6 of GGA is the fix quality; "0" means no fix, so the sentence is dropped and
			 // the next one is awaited.
			 if (champ[6].equals("0"))
				{ // Le FIX a foiré, on efface la trame et on réessaye
				 trameNMEA ="";
				}
			 else // Le FIX c'est bon on va voir si on peut avoir l'heure !
				{
				 println("==============================",trameNMEA.substring(14,16));
				 // Time field starts at index 7 as hhmmss.ss, so 14-15 are the hundredths; for
				 // "$GPGGA,123519.00,..." they are "00", and the clock is set only on an exact
				 // second.
				 if ((trameNMEA.substring (14,16)).equals("00")) 
					{ // On vient de recevoir l'heure en [ms] -> elle devient celle du PC !
					 // Set before the clock command so that later bytes go to the recording branch
					 // instead of this parser.
					 timeSet = true;				// Cette trame l'a actualisée donc maintenant tout est OK !
					 // Same example gives HH "12", MM "35", SS "19", UTC time, passed on in the PC's local
					 // time as "time" takes it: "12:35:19" in UTC, "13:35:19" in Paris in winter.
					 String HH = trameNMEA.substring(7,9);
					 String MM = trameNMEA.substring(9,11);
					 String SS = trameNMEA.substring(11,13);
					 Calendar heureUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					 heureUTC.set(Calendar.HOUR_OF_DAY, parseInt(HH));
					 heureUTC.set(Calendar.MINUTE, parseInt(MM));
					 heureUTC.set(Calendar.SECOND, parseInt(SS));
					 execute.reglageHeure(new SimpleDateFormat("HH:mm:ss").format(heureUTC.getTime()));
					}
				else 
					{ // L'heure [ms] n'est pas à 00, il faut recommencer le cycle	
					 trameNMEA ="";
					}
				}
			}	
		}
	 }
  }
// -------------------------------------------------------------------------------------
  public void iconeRotative( PImage icone, int incRot)
    { // fonction d'animation de l'icône qui s'affiche en bas à droite de l'interface
     noStroke();	
	 fill(255);
	 // White disc erases the previous frame's icon before drawing the rotated one.
	 ellipse(550, 430, 63, 63);
	 pushMatrix();
	 translate(550, 430); 
	 rotate (radians(angleRot)); 
	 image (icone, 0, 0);
	 popMatrix();
	 angleRot += incRot;
	 // At 6 degrees per frame and 30 frames per second, one turn takes two seconds.
	 if (angleRot >= 360){ angleRot = 0; }	// limitation de la variation trigo à 360°
	 stroke(0);
	}

  public void dispose()
	{ // Fenêtre fermée sans STOP : les fichiers sont fermés, les octets encore en tampon y sont écrits
	 for (int n = 0; n < nbPortsDispos; n++) { output[n].close(); }
	 super.dispose();
	}

  public void settings()
	{
	 size(600, 500);
	}

  public static void main(String[] passedArgs)
	{
	 String[] appletArgs = {"MultiSerialDataLogger_AvionicsDuino"};
	 if (passedArgs != null)
		{
		 PApplet.main(concat(appletArgs, passedArgs));
		}
	 else
		{
		 PApplet.main(appletArgs);
		}
	}

}
