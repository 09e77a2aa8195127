import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class Worker extends Thread {
	private Socket cliente;
	private DataInputStream EntradaBytes;
	private BufferedOutputStream SalidaBytes;
	private BufferedReader EntradaTexto;
	private PrintWriter SalidaTexto;
	private ServerSocket serv;
	private Integer dirs;

	public Worker() {
		try {
			// dirs keeps the total of directory listings served
			dirs = new Integer(0);
			start();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void run() {
		boolean finalizar = false;

		try {
			// creates a txt that has the total of directory listings
			OutputStreamWriter escritor = new OutputStreamWriter(new FileOutputStream("numerodirs.txt"), "ISO8859-1"); // defines
																														// the
																														// caracter
																														// format

			// writes the initial counter value
			escritor.write(dirs.toString());
			escritor.close();

			// FTP Port being set
			serv = new ServerSocket(7777);
			System.out.println("Servidor FTP creado en el puerto " + serv.getLocalPort());

			while (true) {
				// waits for client connection
				cliente = serv.accept();

				// in and out stream with the client
				EntradaBytes = new DataInputStream(cliente.getInputStream());
				SalidaBytes = new BufferedOutputStream(cliente.getOutputStream());
				EntradaTexto = new BufferedReader(new InputStreamReader(cliente.getInputStream()));
				SalidaTexto = new PrintWriter(cliente.getOutputStream(), true);

				// Petition received (none when the client closes first)
				String peticion = EntradaTexto.readLine();
				if (peticion == null)
					peticion = "";

				if (peticion.equals("DIR")) {
					ListarFTP();
				} else if (peticion.indexOf("PUT") == 0) {
					String nombrefichero = peticion.substring(Math.min(4, peticion.length()), peticion.length());
					RecibirFichero(nombrefichero);
				} else if (peticion.indexOf("GET") == 0) {
					String nombrefichero = peticion.substring(Math.min(4, peticion.length()), peticion.length());
					EnviarFichero(dirRaiz() + File.separator + nombrefichero);
				}
				cliente.close();
				finalizar = true;
			}
		} catch (Exception e) {
			System.out.println(e);
			finalizar = true;
		}
		System.out.println("Fin de peticion");
	}

	private String dirRaiz() {
		// gets the root of the txt and then use it to access to the files.
		String nombre = "";
		try {
			// gets the file
			LineNumberReader lector = new LineNumberReader(
					new InputStreamReader(new FileInputStream("rootdir.txt"), "ISO8859-1"));

			nombre = lector.readLine(); // uses the first line of text

			// closes the reader
			lector.close();
		} catch (Exception e) {
			System.out.println("Excepcion en dirRaiz: " + e);
		}
		return nombre;
	}

	private boolean dentroDeRaiz(File fich) {
		// checks that the file lies inside the root directory
		try {
			File base = new File(dirRaiz() + File.separator + ".").getAbsoluteFile().getParentFile().getCanonicalFile();
			for (File f = fich.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
				if (f.equals(base))
					return true;
			}
		} catch (Exception e) {
			System.out.println("Excepcion en dentroDeRaiz: " + e);
		}
		return false;
	}

	private void ListarFTP() {
		// list directory for the root directory dir:
		File nomdir = new File(dirRaiz());
		File[] listafich = nomdir.listFiles();

		try {
			dirs++;// increase the total of directory listings
			OutputStreamWriter escritor = new OutputStreamWriter(new FileOutputStream("numerodirs.txt"), "ISO8859-1");
			escritor.write(dirs.toString());
			escritor.close();

			// sends to the client the names of the files
			for (int i = 0; i < listafich.length; i++) {
				if (listafich[i].isFile())
					SalidaTexto.println(listafich[i].getName());
			}
			SalidaTexto.println("#FIN#");
			SalidaTexto.flush();
		} catch (Exception e) {
			System.out.println("Excepcion en ListarFTP: " + e);
		}
	}

	private void EnviarFichero(String nombre) {
		// sends the specified file
		File fich = new File(nombre);
		try {
			if (fich.isFile() && dentroDeRaiz(fich)) {
				SalidaTexto.println("OK");
				long tamano = fich.length();
				SalidaTexto.println(tamano);
				SalidaTexto.flush();

				EntradaTexto.readLine(); // waits for the client's answer
				EnviarBytes(fich, tamano);
			} else {
				SalidaTexto.println("ERROR");
			}
		} catch (Exception e) {
			System.out.println("Excepcion en Enviar Fichero " + e);
		}
	}

	private void EnviarBytes(File fich, long size) {
		// sends the values as bytes
		try {
			BufferedInputStream fichbis = new BufferedInputStream(new FileInputStream(fich));
			DataInputStream fichdis = new DataInputStream(fichbis);
			byte[] buffer = new byte[(int) (fich.length())];
			fichdis.readFully(buffer);
			fichbis.close();
			SalidaBytes.write(buffer);
			SalidaBytes.flush();
		} catch (Exception e) {
			System.out.println("Excepcion en EnviarBytes " + e);
		}
	}

	private void RecibirFichero(String nombre) {
		// reads the file size
		try {
			long tamano = Integer.parseInt(EntradaTexto.readLine());

			// tells the client the server is ready to receive the data
			SalidaTexto.println("READY");
			SalidaTexto.flush();
			RecibirBytes(nombre, tamano);
		} catch (Exception e) {
			System.out.println("Excepcion en RecibirFichero " + e);
		}
	}

	private void RecibirBytes(String nomfich, long size) {
		nomfich = dirRaiz() + File.separator + "copiaEnServidor_" + nomfich;
		BufferedOutputStream fichbos = null;
		try {
			if (!dentroDeRaiz(new File(nomfich)))
				throw new IOException("Ruta fuera del directorio raiz: " + nomfich);
			// reads the bytes and add them to the new file
			fichbos = new BufferedOutputStream(new FileOutputStream(nomfich));
			for (long i = 0; i < size; i++) {
				int dato = EntradaBytes.readByte();
				fichbos.write(dato);
			}
			fichbos.close();
		} catch (Exception e) {
			System.out.println("Excepcion en RecibirBytes " + e);
			if (fichbos != null) {
				// an upload cut short leaves no partial copy
				try {
					fichbos.close();
				} catch (Exception ex) {
				}
				new File(nomfich).delete();
			}
		}
	}
}
