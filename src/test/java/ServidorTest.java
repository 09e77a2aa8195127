/*
 * Exercises a file server over localhost port 7777 with a line-based text protocol, encoded in
 * ISO-8859-1 so every byte maps to one char and back. The server is started once for the class,
 * with its root folder taken from the first line of rootdir.txt. DIR, GET and PUT requests are
 * checked from the client side. Each test creates its own files under the root and deletes them in
 * finally, so tests don't depend on each other.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServidorTest {
	private static File raiz;

	@BeforeClass
	public static void arrancar() throws Exception {
		raiz = new File(Files.readAllLines(Paths.get("rootdir.txt"), ISO_8859_1).get(0));
		// The tests go on after this call, so main must return while the server keeps serving;
		// conectar waits for it to listen.
		Servidor.main(new String[0]);
	}

	// the server listens once its thread is up: retries the connection until then
	private static Socket conectar() throws Exception {
		// Gives up after 51 refused attempts 200 ms apart, about ten seconds in all.
		for (int intento = 0;; intento++) {
			try {
				Socket s = new Socket("localhost", 7777);
				// A server that stalls makes the read fail after ten seconds instead of blocking
				// the test forever.
				s.setSoTimeout(10000);
				return s;
			} catch (ConnectException e) {
				if (intento == 50)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	// sends the text and returns all the server sends until it closes the connection
	private static String pedir(String texto) throws Exception {
		try (Socket s = conectar()) {
			s.getOutputStream().write(texto.getBytes(ISO_8859_1));
			// Reads until the server closes, so each request gets its own connection.
			return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
		}
	}

	// PUT as a client does it: size, waits for READY, then the bytes
	private static void subir(String nombre, byte[] datos) throws Exception {
		try (Socket s = conectar()) {
			BufferedReader entrada = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
			OutputStream salida = s.getOutputStream();
			// The size line tells the server how many raw bytes follow READY.
			salida.write(("PUT " + nombre + "\n" + datos.length + "\n").getBytes(ISO_8859_1));
			assertEquals("READY", entrada.readLine());
			salida.write(datos);
			assertEquals(-1, entrada.read()); // the server closes once it is done
		}
	}

	private static String numeroDirs() throws Exception {
		return new String(Files.readAllBytes(Paths.get("numerodirs.txt")), ISO_8859_1);
	}

	@Test
	public void dirListaLosFicherosDeLaRaizYCuentaCadaListado() throws Exception {
		File fichero = new File(raiz, "listado.txt");
		File carpeta = new File(raiz, "subcarpeta");
		Files.write(fichero.toPath(), new byte[] { 1 });
		carpeta.mkdir();
		try {
			// waits for the server, which writes numerodirs.txt before it listens;
			// a connection with no request leaves it serving
			conectar().close();
			// Read after the wait, so the count is the value before this test's DIR.
			int antes = Integer.parseInt(numeroDirs());
			List<String> lineas = Arrays.asList(pedir("DIR\n").split("\n"));
			assertTrue(lineas.contains("listado.txt"));
			// Folders in the root must not be listed, only files.
			assertFalse(lineas.contains("subcarpeta"));
			assertEquals("#FIN#", lineas.get(lineas.size() - 1));
			assertEquals(String.valueOf(antes + 1), numeroDirs());
		} finally {
			fichero.delete();
			carpeta.delete();
		}
	}

	@Test
	public void getEnviaLosFicherosDeLaRaizYNingunOtro() throws Exception {
		File fichero = new File(raiz, "bajada.bin");
		// A zero, a newline and 0xff check that binary content is not cut or changed by text
		// handling.
		byte[] contenido = { 'a', 0, 'b', '\n', (byte) 0xff };
		Files.write(fichero.toPath(), contenido);
		try {
			// The 5 is the byte length of contenido, sent before the raw bytes.
			assertEquals("OK\n5\n" + new String(contenido, ISO_8859_1), pedir("GET bajada.bin\n\n"));
			assertEquals("ERROR\n", pedir("GET noexiste.txt\n"));
			// A name that climbs out of the root is refused like a missing file.
			assertEquals("ERROR\n", pedir("GET ../rootdir.txt\n"));
			assertEquals("ERROR\n", pedir("GET\n"));
		} finally {
			fichero.delete();
		}
	}

	@Test
	public void putGuardaLaCopiaEnLaRaizYNadaFuera() throws Exception {
		File copia = new File(raiz, "copiaEnServidor_subida.bin");
		File carpeta = new File(raiz, "copiaEnServidor_d");
		byte[] contenido = { 'h', 0, 'l', '\n', (byte) 0xff };
		carpeta.mkdir();
		try {
			subir("subida.bin", contenido);
			assertArrayEquals(contenido, Files.readAllBytes(copia.toPath()));
			// The folder made above lets the d/ part of the path exist on disk.
			subir("d/../../fuera.txt", new byte[0]);
			assertFalse(new File("fuera.txt").exists());
			// Even a PUT with no name is answered with READY.
			assertEquals("READY\n", pedir("PUT\n0\n"));
		} finally {
			copia.delete();
			carpeta.delete();
			new File("fuera.txt").delete();
			// Removes the copiaEnServidor_ file that the nameless PUT above may leave behind.
			new File(raiz, "copiaEnServidor_").delete();
		}
	}
}
