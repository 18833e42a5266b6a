/*
 * Stops two running instances from sharing one database. start builds a signature from the
 * database's resolved host address, port and schema, reads the host and port stored in the system
 * record, and connects there. If the reply equals the signature, the start is refused. Otherwise
 * it listens on a free port, stores that host and port, and a daemon thread answers each
 * connection with the signature. The static server field makes start act once, until stop clears
 * it.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.connection.ConnectionContext;
import com.lansadex.content.rdbms.dao.SystemDAO;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RdbmsServer implements Runnable {
	public static synchronized void start(RdbmsContext context)
			throws DataException {
		// Later calls after a successful start return without probing again.
		if (server != null) {
			return;
		}
		try {
			initializeDatabaseSignature(context);

			ServerSettings settings = selectServerSettings();

			// probe the registered server; if it answers with our signature,
			// the database is already in use by another running instance
			try {
				String host = settings.host;
				int port = settings.port;

				// An empty host or a port of zero or less means no instance is registered, so the
				// probe is skipped.
				if (host != null && host.length() > 0 && port > 0) {
					if (log.isDebugEnabled()) {
						log.debug(new StringBuffer().append("host = ").append(
								host).append(", port= ").append(port)
								.toString());
					}

					Socket socket = new Socket(InetAddress.getByName(host),
							port);
					// A 20 ms read timeout stops a silent listener from blocking startup; the
					// timeout ends up in the catch below that ignores it.
					socket.setSoTimeout(20);

					InputStream is = socket.getInputStream();

					byte[] buffer = new byte[256];
					int nBytes = is.read(buffer);

					socket.close();

					// Only an exact match counts; a listener there that sends anything else is not
					// taken as an instance using this database.
					if (nBytes > 0 && (new String(buffer, 0, nBytes))
							.equals(database)) {
						throw new DataException("DataDatabaseAlreadyRunning",
								null);
					}
				}
			} catch (DataException e) {
				// Rethrown so that the refusal gets past the catch-all, which swallows probe
				// failures such as a refused connection or an unknown host.
				throw e;
			} catch (Throwable t) {
				// ignore
			}

			server = new RdbmsServer();
			// Port 0 asks for any free port; the real port is stored in the database for other
			// instances to probe, before the start goes on, so this write to PCSSYSTEM's row never
			// lands inside a later transaction on the row (the file stores' signing).
			server.serverSocket = new ServerSocket(0);
			updateServerSettings(new ServerSettings(InetAddress.getLocalHost()
					.getHostName(), server.serverSocket.getLocalPort()));

			Thread thread = new Thread(server, "Rdbms Server");
			thread.setDaemon(true);
			thread.start();
		} catch (DataException e) {
			throw e;
		} catch (Throwable t) {
			if (log.isDebugEnabled()) {
				log.debug("", t);
			}
		}
	}

	private static void initializeDatabaseSignature(RdbmsContext context)
			throws Exception {
		ConnectionContext connectionContext = context.getConnectionContext();
		// Resolving the host to its address makes different names for one server give the same
		// signature; the schema is trimmed and lower-cased for the same reason.
		String host = InetAddress.getByName(
				connectionContext.getConnectionHost()).getHostAddress();

		String port = connectionContext.getConnectionPort();

		String schema = connectionContext.getConnectionDatabase().trim()
				.toLowerCase();

		// Example: port 1521 and schema " Sales " give
		// com.lansadex.content.rdbms.database.<address>.1521.sales.
		database = new StringBuffer().append(
				"com.lansadex.content.rdbms.database.").append(host)
				.append(".").append(port).append(".").append(schema)
				.toString();
	}

	public static synchronized void stop() {
		if (server != null) {
			// The accept loop sees this flag only after its next accepted connection, which it
			// closes without answering.
			server.stopped = true;
			server = null;
		}
	}

	public void run() {
		try {
			while (true) {
				Socket socket = null;

				try {
					if (this.stopped) {
						return;
					}

					socket = serverSocket.accept();

					// Checked again because accept can block across a call to stop.
					if (this.stopped) {
						return;
					}

					try {
						OutputStream os = socket.getOutputStream();

						try {
							// The signature is written without reading any request, and the
							// finally closes the socket.
							os.write(database.getBytes("UTF-8"));
						} catch (UnsupportedEncodingException e) {
							log.error("UTF-8 should be supported.", e);
							os.write(database.getBytes());
						}

						os.flush();
					} catch (Throwable t) {
						if (log.isDebugEnabled()) {
							log.debug("", t);
						}
					}
				} catch (SecurityException e) {
					if (log.isDebugEnabled()) {
						log.debug("", e);
					}
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (Throwable t) {
							// ignore
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any other failure ends the loop, and the finally closes the listening socket.
			log.error("", t);
		} finally {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (Throwable t) {
					// ignore
				}
			}
		}
	}

	private static ServerSettings selectServerSettings() throws DataException {
		return (ServerSettings) new ContentOperation() {
			protected Object execute(Object parameter) throws Exception {
				SystemDAO systemDAO = SystemDAO.get(this.pm);

				return new ServerSettings(systemDAO.getServerHost(),
						systemDAO.getServerPort());
			}
		}.run(null);
	}

	private static void updateServerSettings(final ServerSettings settings)
			throws DataException {
		new ContentOperation() {
			protected Object execute(Object parameter) throws Exception {
				SystemDAO systemDAO = SystemDAO.get(this.pm);

				systemDAO.load();
				systemDAO.setServerHost(settings.host);
				systemDAO.setServerPort(settings.port);

				return null;
			}
		}.run(null);
	}

	private RdbmsServer() {
	}

	private volatile boolean stopped = false;

	private ServerSocket serverSocket = null;

	private static final Log log = LogFactory.getLog(RdbmsServer.class);

	private static final boolean enabled = true;

	private static String database = null;

	private static RdbmsServer server = null;

	/**
	 * Host and port as read from or written to the system record.
	 */
	private static class ServerSettings {
		public ServerSettings(String host, int port) {
			this.host = host;
			this.port = port;
		}

		public String host;
		public int port;
	}
}
