package de.cm.osm2po.service;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Base64;
import de.cm.osm2po.misc.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Smtp {

	private OutputStream out;
	private SmtpResponse in;
	private final Log log;
	private final String from;
	private final String host;
	private final int port;
	private final boolean ssltls;
	private final String userpass;
	private boolean sending;

	public Smtp(Log log, String from, String host, int port, boolean ssltls, String user, String pass) {

		if (null == log) {
			log = Log.empty();
		}

		this.sending = false;
		this.log = log;
		this.from = from;
		this.host = host;
		this.port = port;
		this.ssltls = ssltls;

		String userpass = '\u0000' + user + '\u0000' + pass;
		this.userpass = Base64.encodeMime(userpass.getBytes());

	}

	public boolean isSending() {
		return sending;
	}

	public synchronized boolean send(String subject, String message, String to, String[] bccs, String contentType) {

		if (null == contentType) {
			contentType = "text/plain; charset=\"utf-8\"";
		}

		sending = true;
		boolean sent = false;

		try {

			Socket smtpSocket = null;
			if (ssltls) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, null);
				SSLSocketFactory sf = sslContext.getSocketFactory();
				smtpSocket = sf.createSocket(host, port);
				// the certificate must name the host
				SSLParameters sslParams = ((SSLSocket) smtpSocket).getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) smtpSocket).setSSLParameters(sslParams);
			} else {
				smtpSocket = new Socket(host, port);
			}

			out = smtpSocket.getOutputStream();
			in = new SmtpResponse(log, smtpSocket.getInputStream());
			in.start();

			// await 220
			if ("220".equals(in.waitFor("220"))) {

				// identify ourself
				sendAndWait("EHLO localhost", "250");

				// authorization
				if ("235".equals(sendAndWait("AUTH PLAIN " + userpass, "235", "535"))) {

					// send mail
					sendAndWait("MAIL From: " + from, "250");
					sendAndWait("RCPT To: " + to, "250");

					if (null != bccs) {
						for (String bcc:bccs) {
							sendAndWait("RCPT To: " + bcc, "250");
						}
					}

					// generate header
					sendAndWait("DATA", "354");
					sendAndWait("X-Mailer:osm2po.de");
					sendAndWait("Content-Type: " + contentType);
					sendAndWait("From: " + from);
					sendAndWait("To: " + to);
					sendAndWait("Subject:" + subject);

					// send body
					sendAndWait("");

					sendAndWait(message);
					sendAndWait("");

					sent = "250".equals(sendAndWait(".", "250", "500"));
				}
			}
			sendAndWait("QUIT", "221");
			in.interrupt();
			in.join();

			List<String> protocol = in.flush();

			for (String s:protocol) {
				if (s.startsWith("5")) {
					log.warn(s);
				} else {
					log.debug(s);
				}
			}

			smtpSocket.close();

		} catch (InterruptedException ie) {
			log.warn(Smtp.class.getSimpleName() + " interrupted");
		} catch (Throwable t) {
			log.error(t);
		}

		sending = false;
		return sent;
	}

	private String sendAndWait(String smtpMessage, String... prefix) throws Exception {
		out.write(smtpMessage.getBytes(Utils.UTF8));
		out.write("\r\n".getBytes());
		return in.waitFor(prefix);
	}

	private static class SmtpResponse extends Thread {

		private Log log;
		private BufferedReader br;
		private Deque<String> protocol;
		private int nAnswered; // lines that answered a command already

		private SmtpResponse(Log log, InputStream is) {
			this.log = log;
			this.br = new BufferedReader(new InputStreamReader(is));
			this.protocol = new LinkedBlockingDeque<>();
		}

		@Override
		public void run() {
			try {
				String s;
				while ((s = br.readLine()) != null) {
					protocol.add(s);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}

		private String waitFor(String... prefix) throws Exception {
			return waitFor(3000, prefix);
		}

		private String waitFor(long maxWait, String... prefix) throws Exception {
			if (null != prefix && prefix.length > 0) {
				while (maxWait > 0) {
					if (protocol.size() > nAnswered) {
						for (String p: prefix) {
							if (protocol.peekLast().startsWith(p)) {
								nAnswered = protocol.size();
								return p;
							}
						}
					}
					Thread.sleep(10);
					maxWait -= 10;
				}
			}
			return null;
		}

		public List<String> flush() throws Exception {
			List<String> list = new ArrayList<>();
			list.addAll(protocol);
			protocol.clear();
			return list;
		}
	}
}
