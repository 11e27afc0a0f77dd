/*
 * Runs either a password check or a book upload against the publish URL from the settings, inside
 * run(), and reports progress and results to registered listeners as UpdateEvents. Callers set the
 * book and the mode, then start run(); run() does nothing while no book is set. check() asks for a
 * password, hashes it with MD5 and sends a check command. publish() exports the book to a file,
 * streams it with upload headers and then reads the server's line-based reply. The running flag is
 * cleared by cancelPublish() or at the end of run(), and that stops the reply loops and the upload
 * copy. Static helpers also rebuild an SEF zip in place with a fresh published date and RDF check
 * sum.
 */
package sb.biz.publish;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.log4j.Logger;

import sb.biz.UserManager;
import sb.exim.ExportException;
import sb.exim.SEFWriter;
import sb.model.BookFont;
import sb.model.Selnovik;
import sb.task.ExportBooksTask;
import sb.util.CheckSumCalculator;
import sb.util.SelnovikConstants;
import sb.util.Streams;
import sb.util.bundle.LocaleBundle;
import sb.util.logger.ProxyConfigurator;
import sb.util.updates.UpdateEvent;
import sb.util.updates.UpdateEvent.EventType;
import sb.util.updates.UpdateListener;
import sb.widget.WidgetManager;

public class OnlinePublisher implements Runnable, PublishingConstants {
	/**
	 * Check makes run() verify the password only; Publish exports and uploads the book.
	 */
	public static enum Mode {Check, Publish};
	private final static Logger LOGGER = Logger.getLogger(OnlinePublisher.class);
	/**
	 * 1024 * 1024 * 10 = 10,485,760 bytes, passed as the chunk size for chunked streaming, so the
	 * request body is sent in chunks rather than buffered whole.
	 */
	private final static int TRANSFER_CHUNK = 1024 * 1024 * 10;
	public static final String THREAD_NAME = "OnlinePublisher";
	/**
	 * Inserted before the end of the RDF description when no published date tag exists; {0}
	 * receives the formatted current date.
	 */
	private static final String PATTERN_PUBLISH_DATE =	"\t<sb:publishedDate>{0}</sb:publishedDate>\n";
	private static final String PUBLISHED_DATE_START = "<sb:publishedDate>";
	private static final String PUBLISHED_DATE_END = "</sb:publishedDate>";
	private static final String DESCRIPTION_END = "</rdf:Description>";
	
	private static final String MD5 = "MD5";
	private static final String BR = "<br>";
	/**
	 * Shared MD5 instance created once in the static block; it stays null if the algorithm lookup
	 * fails, and getMD5 resets it before each use.
	 */
	private static MessageDigest DIGEST = null;
	static {
		try {
			DIGEST = MessageDigest.getInstance(MD5);
		} catch (NoSuchAlgorithmException e) {
			Logger.getLogger(OnlinePublisher.class).error("", e);
		}
	}
	
	/**
	 * Mode check password, publish shell
	 */
	protected Mode mode = Mode.Check;
	
	/**
	 * The book to check or publish; run() returns at once while this is null.
	 */
	protected Selnovik book;
	/**
	 * URL-encoded MD5 of the entered password, set by requestPassword and sent as a request
	 * header; check() resets it to empty first.
	 */
	protected String password;
	/**
	 * True only while run() executes; cancelPublish() clears it, which ends the reply loops and
	 * stops the upload copy at the next buffer.
	 */
	protected boolean running;
	/**
	 * Used as the connect timeout for every request and as the read timeout for uploads, in
	 * milliseconds as URLConnection expects.
	 */
	protected int timeout;
	
	protected List<UpdateListener> listeners = new LinkedList<UpdateListener>();
	/**
	 * Owner of the password dialog.
	 */
	protected Component parent;
	
	public OnlinePublisher(Component parent, int timeout) {
		this.parent = parent;
		this.timeout = timeout;
	}
	
	/**
	 * Runs the password check or the publishing, depending on the mode.
	 */
	public void run() {
		if(book == null) return;
		// Set before any work so isRunning() and the loops see the task as active; the finally
		// block clears it even when the work throws.
		running = true;
		try {
			if(mode.equals(Mode.Check))
				check();
			else if(mode.equals(Mode.Publish))
				publish();
		} catch(Exception e) {
			LOGGER.error("", e);
		} finally {
			running = false;
		}
	}
	
	/**
	 * Opens a new connection to the url.publish setting for each request, with output enabled for
	 * a request body, caches off and chunked streaming; the read timeout is left to the caller, as
	 * uploadSef sets it.
	 */
	protected HttpURLConnection getConnection() throws IOException {
		LOGGER.info("connecting to " + SelnovikConstants.SETTINGS.getString("url.publish"));
		ProxyConfigurator.configure();
        URL address = new URL(SelnovikConstants.SETTINGS.getString("url.publish"));
		HttpURLConnection connection = (HttpURLConnection)address.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setChunkedStreamingMode(TRANSFER_CHUNK);
		connection.setConnectTimeout(timeout);
		return connection;
	}
	
	/**
	 * The server's response code for a failed request, or the failure's message when there is no
	 * connection or no response.
	 */
	private static Object getFailureDetail(HttpURLConnection connection, IOException e) {
		// With a connection, the HTTP status code is returned as an Integer; without one, or if
		// reading the code fails too, the exception's message is returned, so listeners may get
		// either type.
		if(connection != null) {
			try {
				return connection.getResponseCode();
			}
			catch(IOException ex) {
			}
		}
		return e.getMessage();
	}

	/**
	 * Sends all parameters as request headers, so it must run before getOutputStream starts the
	 * request. The parent id comes from the parent book's code, else from the proof-of value; with
	 * neither, no parent header is sent. With a file, its length, octet-stream type and name are
	 * added.
	 */
	protected void fillRequestParams(URLConnection connection, String command, File file) {
		connection.setRequestProperty(COMMAND, command);
		connection.setRequestProperty(LOGIN, UserManager.getActiveUser().getEmail());
		connection.setRequestProperty(PASSWORD, password);
		connection.setRequestProperty(BOOK_ID, book.getBookCode());
		connection.setRequestProperty(SEF_TITLE, book.getBookMetadata().getTitle());
		connection.setRequestProperty(USED_FONTS, getUsedFonts(book));
		if(book.getBookMetadata().getParentBookMetadata() != null) {
			final String parentId = book.getBookMetadata().getParentBookMetadata().getBookCode();
			connection.setRequestProperty(PARENT_ID, parentId);
		}
		else if(book.getBookMetadata().getProofOf() != null) {
			connection.setRequestProperty(PARENT_ID, book.getBookMetadata().getProofOf());
		}
		if(file != null) {
		  connection.setRequestProperty(CONTENT_LENGTH, Long.toString(file.length()));
		  connection.setRequestProperty(CONTENT_TYPE, MIMETYPE_OCTET);
		  connection.setRequestProperty(SEF_NAME, file.getName());
		}
	}
	
	/**
	 * Ask password and verify it with the server.
	 */
	private void check() throws IOException {
		// Reset so a cancelled dialog leaves no earlier password behind.
		password = "";
		// requestPassword returns true on cancel and has already fired CANCELED, so nothing else
		// is done.
		if(requestPassword()) return;
		fireEvent(EventType.START, LocaleBundle.getText("sb.biz.publish.OnlinePublisher.Verifying"));
		HttpURLConnection connection = getConnection();
		fillRequestParams(connection, CHECK, null);
		try {
			OutputStream writer = connection.getOutputStream();
			// A one-byte body is written so the request with its headers is sent; the reply is
			// only read after the stream is closed.
			writer.write(0);
			writer.flush();
			writer.close();
			BufferedReader reader = getInput(connection);
			String line = reader.readLine();
			// A line starting with the confirmed token fires CONFIRM, a line equal to the error
			// token hands the rest of the reply to handleError, and other lines are ignored; a
			// cancel stops the loop early.
			while(line != null  &&  running) {
				if(line.startsWith(RESULT_CONFIRMED))
					fireEvent(EventType.CONFIRM, null);
				else if(line.equals(RESULT_ERROR))
					handleError(reader);
				line = reader.readLine();
			}
		}
		catch(UnknownHostException e) {
			// Unresolvable hosts, timeouts and refused connections are all reported as NO_SERVER
			// with a readable message; other I/O failures send the status code or message from
			// getFailureDetail.
			String message = MessageFormat.format(
				LocaleBundle.getText("sb.util.updates.UpdateSoftwareThread.HostUnreacheble"), e.getMessage());
			fireEvent(EventType.NO_SERVER, message);
			LOGGER.warn(message);
			return;
		}
		catch(SocketTimeoutException e) {
			String message = LocaleBundle.getText("sb.biz.publish.OnlinePublisher.NoServer");
			message += ": " + e.getMessage();
			fireEvent(EventType.NO_SERVER, message);
			LOGGER.warn(message);
			return;
		}
		catch(ConnectException e) {
			fireEvent(EventType.NO_SERVER, e.getMessage());
			LOGGER.warn(e.getMessage());
			return;
		}
		catch(IOException e) {
			fireEvent(EventType.NO_SERVER, getFailureDetail(connection, e));
			LOGGER.error("", e);
			return;
		}
		catch(Exception e) {
			// Any other failure is reported as ERROR with the exception's message.
			fireEvent(EventType.ERROR, e.getMessage());
			LOGGER.error("", e);
			return;
		}
		finally {
			if(connection != null)
				connection.disconnect();
		}
	}
	
	/**
	 * Export the book to SEF and upload it to the App Server
	 * 
	 * @throws IOException
	 */
	protected void publish() throws IOException {
		HttpURLConnection connection = null;
		File targetFile = null;
		try {
			LOGGER.info("connecting to " + SelnovikConstants.SETTINGS.getString("url.publish"));
			fireEvent(EventType.START, LocaleBundle.getText("sb.biz.publish.OnlinePublisher.Exporting"));
			// The published date is set on the metadata before exporting, so the exported file
			// contains it.
			book.getBookMetadata().setPublishedDate(new Date(System.currentTimeMillis()));
			book.setClean();
			// The exported file is deleted in the finally block whether or not the upload
			// succeeds.
			targetFile = ExportBooksTask.export(book);
			fireEvent(EventType.STATUS, LocaleBundle.getText("sb.biz.publish.OnlinePublisher.Publishing"));
			// Listeners receive the exported File itself as the event message before the upload
			// starts.
			fireEvent(EventType.FILE, targetFile);
			connection = getConnection();
			uploadSef(connection, targetFile);
			BufferedReader reader = getInput(connection);
			String line = reader.readLine();
			while(line != null  &&  running) {
				// After the error token, the next line is fired as the ERROR message, and the
				// inner loop reads and logs every remaining line, so the outer loop ends as well.
				// The completed token fires COMPLETED with true.
				if(line.equals(RESULT_ERROR)) {
					String message = reader.readLine();
					fireEvent(EventType.ERROR, message);
					StringBuffer buff = new StringBuffer(message).append('\n');
					line = reader.readLine();
					while(line != null) {
						buff.append(line).append('\n');
						line = reader.readLine();
					}
					LOGGER.error(buff.toString());
				}
				else if(line.equals(RESULT_COMPLETED)) {
					fireEvent(EventType.COMPLETED, true);
				}
				line = reader.readLine();
			}
		}
		catch(ExportException e) {
			// Export failures reach listeners as a localized ERROR and are logged only at debug
			// level.
			fireEvent(EventType.ERROR, LocaleBundle.getText("sb.biz.publish.OnlinePublisher.FailedExport"));
			Logger.getLogger(OnlinePublisher.class).debug("", e);
			return;
		}
		catch(UnknownHostException e) {
			String message = MessageFormat.format(
				LocaleBundle.getText("sb.util.updates.UpdateSoftwareThread.HostUnreacheble"), e.getMessage());
			fireEvent(EventType.NO_SERVER, message);
			LOGGER.warn(message);
			return;
		}
		catch(SocketTimeoutException e) {
			String message = LocaleBundle.getText("sb.biz.publish.OnlinePublisher.NoServer");
			message += ": " + e.getMessage();
			fireEvent(EventType.NO_SERVER, message);
			LOGGER.warn(message);
			return;
		}
		catch(ConnectException e) {
			fireEvent(EventType.NO_SERVER, e.getMessage());
			LOGGER.warn(e.getMessage());
			return;
		}
		catch(IOException e) {
			// the connection is still null if the export or the connection setup failed
			fireEvent(EventType.NO_SERVER, getFailureDetail(connection, e));
			LOGGER.error("", e);
			return;
		}
		catch(Exception e) {
			fireEvent(EventType.ERROR, e.getMessage());
			LOGGER.error("", e);
			return;
		}
		finally {
			if(connection != null) {
				connection.disconnect();
			}
			if(targetFile != null) {
				// The result of the delete is not checked.
				targetFile.delete();
			}
		}
	}
	
	/**
	 * Upload the SEF to the App Server.
	 * 
	 * @param connection
	 * @param targetFile  The SEF file to upload. 
	 */
	protected void uploadSef(URLConnection connection, File targetFile) {
		// Exceptions here are logged and not rethrown, so publish() still goes on to read the
		// reply afterwards.
		InputStream fileInput = null;
		try {
			fillRequestParams(connection, UPLOAD, targetFile);
			OutputStream serverOutput = connection.getOutputStream();
			// Set after the body stream is opened and before publish() reads the reply.
			connection.setReadTimeout(timeout);
			//Copy the contents of the file to the output stream
			fileInput = new FileInputStream(targetFile);
			byte[] buffer = new byte[8192];
			int len;
			// running is tested after each read, so a cancel stops the copy at a buffer boundary;
			// for example a 20,000-byte file goes out as 8192, 8192 and 3616 bytes, with one
			// TRANSFER event carrying each count.
			while ((len = fileInput.read(buffer)) != -1 &&  running) {
				serverOutput.write(buffer,0,len);
				fireEvent(EventType.TRANSFER, len);
			}
			//Tell the server if the upload was canceled
			if(running) {
        LOGGER.info("Published " + book + " for " + UserManager.getActiveUser());
			}
			else {
				// On cancel the marker bytes are appended after the partial data, so the body ends
				// with them.
				serverOutput.write(CANCEL_FLAG, 0, CANCEL_FLAG.length);
      }
			serverOutput.flush();
			serverOutput.close();
		}
		catch(Exception ex) {
			LOGGER.error("", ex);
		}
		finally {
			if(fileInput != null) {
				try {
					// Closed separately from the server stream; a failure here is logged only at
					// debug level.
					fileInput.close();
				}
				catch(IOException ex) {
					LOGGER.debug("", ex);
				}
			}			
		}
	}
	
	/**
	 * Ask the user for the password and compute its MD5 checksum.
	 * 
	 * @return true if the user canceled the dialog
	 * @throws UnsupportedEncodingException
	 */
	protected boolean requestPassword() throws UnsupportedEncodingException {
		JPasswordField passwordField = new JPasswordField();
		Container pnlMessage = new JPanel(new GridLayout(2, 1, 5, 5));
		pnlMessage.add(WidgetManager.getTextLabel("com.selnovik.key.KeysUpdater.password"));
		pnlMessage.add(passwordField);
		String title = LocaleBundle.getText("lbl.PublishDialog.Title");
		// Modal OK/Cancel dialog over parent, holding a label above the password field.
		int result = JOptionPane.showConfirmDialog(parent, pnlMessage, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Closing the window counts as Cancel; CANCELED fires with false here, while cancelPublish
		// fires it with true.
		if(result == JOptionPane.CANCEL_OPTION  ||  result == JOptionPane.CLOSED_OPTION) {
			fireEvent(EventType.CANCELED, Boolean.FALSE);
			return true;
		}
		final byte[] md5 = getMD5(passwordField.getPassword());
		// ISO-8859-1 maps each of the 16 digest bytes to one char from 0 to 255 without loss;
		// URL-encoding as UTF-8 then makes it fit a header, e.g. byte 0xE9 becomes char U+00E9 and
		// then "%C3%A9".
		password = new String(md5, "ISO-8859-1");
		password = URLEncoder.encode(password, "UTF-8");
		return false;
	}
	
	protected void handleError(BufferedReader reader) throws IOException {
		// The line after the error token is the message. If it contains MISSING_FONTS, the
		// remaining lines are joined with <br> into argument {0} of a localized text, e.g. lines
		// "A" and "B" give "A<br>B<br>"; otherwise all lines are logged and the raw message is
		// fired. Either way the reader is drained and ERROR fires once.
		String message = reader.readLine();
		if(message.contains(MISSING_FONTS)) {
			StringBuffer buff = new StringBuffer();
			String line = reader.readLine();
			while(line != null) {
				buff.append(line).append(BR);
				line = reader.readLine();
			}
			message = LocaleBundle.getText("sb.biz.publish.OnlinePublisher.MissingFonts");
			message = MessageFormat.format(message, buff.toString());
		}
		else {
			StringBuffer buff = new StringBuffer(message).append('\n');
			String line = reader.readLine();
			while(line != null) {
				buff.append(line).append('\n');
				line = reader.readLine();
			}
			LOGGER.error(buff.toString());
		}
		fireEvent(EventType.ERROR, message);
	}
	
	private static String getUsedFonts(Selnovik book) {
		// Each font name is followed by ';', e.g. "Arial;Times;"; a book without fonts gives an
		// empty string.
		StringBuffer buffer = new StringBuffer();
		for(BookFont font : book.getBookFonts()) {
			buffer.append(font.getFontName()).append(';');
		}
		return buffer.toString();
	}
	
	protected static BufferedReader getInput(URLConnection connection) throws IOException {
		// The reply is decoded as ISO-8859-1, one char per byte.
		return new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
	}
	
  public void cancelPublish() {
    // Only clears the flag; the working thread stops at its next loop check, while CANCELED fires
    // on the calling thread.
    running = false;
    fireEvent(EventType.CANCELED, Boolean.TRUE);
  }

	public void setBook(Selnovik book) {
    this.book = book;
  }
	
	public void setMode(Mode mode) {
    this.mode = mode;
  }
	
	public void addListener(UpdateListener listener) {
		// A listener already present by equals is not added twice.
		if(listeners.contains(listener) == false) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(UpdateListener listener) {
		listeners.remove(listener);
	}
	
	public void clearListeners() {
		listeners.clear();
	}
	
	protected void fireEvent(EventType type, Object message) {
		final UpdateEvent event = new UpdateEvent(this, type, message);
		// Listeners are called in the order added, on the thread that fires the event.
		for(int i = 0;  i < listeners.size();  i++) {
			listeners.get(i).updated(event);
		}
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Returns the description for the HTTP response value
	 * 
	 * @param code
	 * @return the description for the HTTP response value
	 */
	public static String getHTTPResponse(int code) {
		String message;
		switch(code) {
			  case 200: message = "OK"; break;
			  case 201: message = "Created"; break;
			  case 202: message = "Accepted"; break;
			  case 203: message = "Non-Authoritative Information"; break;
			  case 204: message = "No Content"; break;
			  case 205: message = "Reset Content"; break;
			  case 206: message = "Partial Content"; break;
			  case 300: message = "Multiple Choices"; break;
			  case 301: message = "Moved Permanently"; break;
			  case 302: message = "Temporary Redirect"; break;
			  case 303: message = "See Other"; break;
			  case 304: message = "Not Modified"; break;
			  case 305: message = "Use Proxy"; break;
			  case 400: message = "Bad Request"; break;
			  case 401: message = "Unauthorized"; break;
			  case 402: message = "Payment Required"; break;
			  case 403: message = "Forbidden"; break;
			  case 404: message = "Not Found"; break;
			  case 405: message = "Method Not Allowed"; break;
			  case 406: message = "Not Acceptable"; break;
			  case 407: message = "Proxy Authentication Required"; break;
			  case 408: message = "Request Time-Out"; break;
			  case 409: message = "Conflict"; break;
			  case 410: message = "Gone"; break;
			  case 411: message = "Length Required"; break;
			  case 412: message = "Precondition Failed"; break;
			  case 413: message = "Request Entity Too Large"; break;
			  case 414: message = "Request-URI Too Large"; break;
			  case 415: message = "Unsupported Media Type"; break;
			  case 500: message = "Internal Server Error"; break;
			  case 501: message = "Not Implemented"; break;
			  case 502: message = "Bad Gateway"; break;
			  case 503: message = "Service Unavailable"; break;
			  case 504: message = "Gateway Timeout"; break;
			  case 505: message = "HTTP Version Not Supported"; break;
			  // Any code not listed, such as 100 or 307, gives "Unknown".
			  default: message = "Unknown";
		  } 
			return message;
	}
	
	/**
	 * Explode sef file and recreate it with a publishedDate tag in the rdf file.
	 * 
	 * @param path		the sef file
	 * @throws IOException
	 */
	public static void publish(File path) throws IOException {
		// The rebuilt zip is written beside the original with a .tmp suffix, e.g. book.sef.tmp,
		// and swapped in only after both zip files are closed.
		File newPath = new File(path + ".tmp");
		ZipOutputStream output = null;
		ZipFile zf = null;
		try {
			output = new ZipOutputStream(new FileOutputStream(newPath));
			output.setLevel(Deflater.BEST_SPEED);
			zf = new ZipFile(path);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while(entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				InputStream in = zf.getInputStream(entry);
				// RDF entries go through handleRDF, which also writes the new check sum entry;
				// other entries are copied with their original ZipEntry.
				if(entry.getName().endsWith(".rdf")) {
					handleRDF(entry, in, output);
				}
				else if(entry.getName().endsWith(".chs")) {
					// old check sums are dropped, handleRDF writes new ones
				}
				else {
					output.putNextEntry(entry);
					Streams.copy(in, output);
				}
			}
		}
		finally {
			if(output != null) {
				output.close();
			}
			if(zf != null) {
				zf.close();
			}
		}
		// The original is deleted first and the temp file renamed onto it; if either step fails,
		// the temp file is removed and an ExportException is thrown.
		if(path.delete() && newPath.renameTo(path)) {
			// go on
		}
		else {
			if(newPath.exists()) {
				newPath.delete();
			}
			throw new ExportException("Unable to rename " + newPath + " to " + path);
		}
	}
	
	/**
	 * Writes the RDF entry with an updated publish date, together with its check sum entry.
	 * 
	 * @param rdfEntry
	 * @param in
	 * @param output
	 * @throws IOException
	 */
	private static void handleRDF(ZipEntry rdfEntry, InputStream in, ZipOutputStream output) throws IOException {
		// The whole entry is read into memory; appending the byte stream decodes it with the
		// platform default charset, and getBytes() below encodes back with the same charset.
		OutputStream bout = new ByteArrayOutputStream();
		Streams.copy(in, bout);
		StringBuffer buffer = new StringBuffer();
		buffer.append(bout);
		// insert publish date
		insertPublishDate(buffer);
		// save check sum
		final String metaDataValue = buffer.toString();
		// The check sum entry is written before the RDF entry and is computed from the updated
		// text.
		handleCheckSum(rdfEntry, output, metaDataValue);
		// write rdf file
		InputStream input = new ByteArrayInputStream(metaDataValue.getBytes());
		// STORED entries need the size, compressed size and CRC set before putNextEntry; here the
		// size comes from CheckSumCalculator.calculate and the CRC from its crc32 field after that
		// pass, and reset() rewinds the byte stream to its start for the copy.
		long size = CheckSumCalculator.calculate(input);
		input.reset();
		rdfEntry.setMethod(ZipOutputStream.STORED);
		rdfEntry.setCrc(CheckSumCalculator.crc32.getValue());
		rdfEntry.setSize(size);
		rdfEntry.setCompressedSize(size);
		rdfEntry.setTime(System.currentTimeMillis());
		output.putNextEntry(rdfEntry);
		Streams.copy(input, output);
	}
	
	/**
	 * Sets the publish date in the RDF to now, inserting the tag if it is missing.
	 * 
	 * @param buffer	the RDF content
	 */
	private static void insertPublishDate(StringBuffer buffer) {
		// Without a date tag, the pattern line is inserted just before the first description end
		// tag; otherwise only the text between the first start and end tags is replaced, e.g.
		// "<sb:publishedDate>old</sb:publishedDate>" keeps its tags around the new date.
		int index = buffer.indexOf(PUBLISHED_DATE_START);
		if(index == -1) {
			int start = buffer.indexOf(DESCRIPTION_END);
			final String pubDate = MessageFormat.format(PATTERN_PUBLISH_DATE, SelnovikConstants.ISO8601TZ.format(new java.util.Date()));
			buffer.insert(start, pubDate);
		}
		else {
			int start = index + PUBLISHED_DATE_START.length();
			int end = buffer.indexOf(PUBLISHED_DATE_END);
			final String pubDate = SelnovikConstants.ISO8601TZ.format(new java.util.Date());
			buffer.replace(start, end, pubDate);
		}
	}
	
	/**
	 * Save check sum of the RDF.
	 * 
	 * @param rdfEntry		the RDF file entry
	 * @param output		rdf output
	 * @param value			value to compute check sum for
	 * @throws IOException
	 */
	private static void handleCheckSum(ZipEntry rdfEntry, ZipOutputStream output, String value) throws IOException {
		String checkSumName = rdfEntry.getName();
		// "meta/book.rdf" becomes "meta/book.chs"; the entry is left open and is closed by the
		// next putNextEntry in handleRDF.
		checkSumName = checkSumName.substring(0, checkSumName.length() - ".rdf".length());
		checkSumName += ".chs";
		ZipEntry checkSumEntry = new ZipEntry(checkSumName);
		output.putNextEntry(checkSumEntry);
		output.write(SEFWriter.getMD5(value).getBytes());
	}
	
	/**
	 * Returns the MD5 checksum
	 * @param  pwd	the password
	 * @return the MD5 checksum as a 16 element byte array 
	 */
	public static byte[] getMD5(char[] pwd) {
		try {
			DIGEST.reset();
			// The UTF-8 bytes of the password are hashed into 16 bytes; null is returned only if
			// UTF-8 is unsupported.
			DIGEST.update(new String(pwd).getBytes("UTF-8"));
			return DIGEST.digest();
		} catch (UnsupportedEncodingException e) {
			Logger.getLogger(OnlinePublisher.class).error("", e);
			return null;
		}
	}
}
