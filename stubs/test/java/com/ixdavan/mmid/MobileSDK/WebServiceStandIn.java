// Stand-in for the Ixdavan metadata web service: an in-process HTTP server on 127.0.0.1 (a free
// port). POST /webapi/xml/1.0/ answers the QUERIES the SDK's post handlers send (REGISTER,
// ALBUM_FINGERPRINT, ALBUM_SEARCH, ALBUM_FETCH) with RESPONSES XML, matched against a catalog
// file; GET /content/{review,biography,artistimage}/<album id> serves the extended content whose
// URLs it hands out. Catalog:
//   <CATALOG>
//     <ALBUM ID="" ARTIST="" TITLE="" DATE="" GENRE="" COVER="img" REVIEW="text" BIOGRAPHY="text" ARTIST_IMAGE="img">
//       <TRACK ID="" NUM="1" TITLE="" FILE="music/a.wav"/>
//     </ALBUM>
//   </CATALOG>
// Paths are relative to the catalog's folder; COVER, REVIEW, BIOGRAPHY, ARTIST_IMAGE are optional.
// A track's fingerprint is ShadowDECODERJNI.fingerprintHexOf(its file), as the native stand-in makes it.
package com.ixdavan.mmid.MobileSDK;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebServiceStandIn
{
	private static final String PATH = "/webapi/xml/1.0/";
	private static final String CONTENT = "/content/";
	private static final Pattern CLIENT_ID = Pattern.compile("\\d+-[0-9a-fA-F]+");
	static final String BAD_CLIENT = "Missing or bad CLIENT information.";

	private final HttpServer server;
	private final ExecutorService executor;
	private final List<Album> albums;
	/** user id -> client id it was issued to */
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();

	private static class Album
	{
		String id, artist, title, date, genre, review, biography;
		File cover, artistImage;
		List<Track> tracks = new ArrayList<Track>();
	}

	private static class Track
	{
		String id, num, title, fingerprint;
	}

	private WebServiceStandIn(List<Album> albums) throws IOException
	{
		this.albums = albums;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static WebServiceStandIn start(File catalogXml) throws IOException
	{
		return new WebServiceStandIn(readCatalog(catalogXml));
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** Makes the SDK of this config talk plain http to this server. */
	public void pointAt(GNConfig config)
	{
		config.setProperty("webservices.httpsEnabled", "0");
		config.setProtectedProperty("webservices.hostname", "127.0.0.1:" + getPort());
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	// ------------------------------------------------------------------------
	// catalog
	// ------------------------------------------------------------------------

	private static List<Album> readCatalog(File catalogXml) throws IOException
	{
		File base = catalogXml.getAbsoluteFile().getParentFile();
		Element root = parse(Files.readAllBytes(catalogXml.toPath()));
		if (root == null) throw new IOException("catalog can't be parsed: " + catalogXml);
		List<Album> result = new ArrayList<Album>();
		for (Element a : children(root, "ALBUM"))
		{
			Album album = new Album();
			album.id = a.getAttribute("ID");
			album.artist = a.getAttribute("ARTIST");
			album.title = a.getAttribute("TITLE");
			album.date = a.getAttribute("DATE");
			album.genre = a.getAttribute("GENRE");
			album.review = a.getAttribute("REVIEW");
			album.biography = a.getAttribute("BIOGRAPHY");
			album.cover = file(base, a.getAttribute("COVER"));
			album.artistImage = file(base, a.getAttribute("ARTIST_IMAGE"));
			for (Element t : children(a, "TRACK"))
			{
				Track track = new Track();
				track.id = t.getAttribute("ID");
				track.num = t.getAttribute("NUM");
				track.title = t.getAttribute("TITLE");
				File f = file(base, t.getAttribute("FILE"));
				track.fingerprint = f == null ? null : ShadowDECODERJNI.fingerprintHexOf(f);
				album.tracks.add(track);
			}
			result.add(album);
		}
		return result;
	}

	private static File file(File base, String path)
	{
		if (path == null || path.isEmpty()) return null;
		File f = new File(path);
		return f.isAbsolute() ? f : new File(base, path);
	}

	// ------------------------------------------------------------------------
	// HTTP
	// ------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("POST") && path.equals(PATH))
			{
				byte[] body = readAll(ex.getRequestBody());
				send(ex, 200, "text/xml; charset=UTF-8", answer(body).getBytes(StandardCharsets.UTF_8));
			}
			else if (ex.getRequestMethod().equals("GET") && path.startsWith(CONTENT))
			{
				serveContent(ex, path.substring(CONTENT.length()));
			}
			else
			{
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		}
		catch (RuntimeException e)
		{
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			ex.close();
		}
	}

	private void serveContent(HttpExchange ex, String rest) throws IOException
	{
		int slash = rest.indexOf('/');
		Album album = slash < 0 ? null : albumById(URLDecoder.decode(rest.substring(slash + 1), "UTF-8"));
		String kind = slash < 0 ? "" : rest.substring(0, slash);
		if (album != null && kind.equals("review") && notEmpty(album.review))
		{
			send(ex, 200, "text/plain; charset=UTF-8", album.review.getBytes(StandardCharsets.UTF_8));
		}
		else if (album != null && kind.equals("biography") && notEmpty(album.biography))
		{
			send(ex, 200, "text/plain; charset=UTF-8", album.biography.getBytes(StandardCharsets.UTF_8));
		}
		else if (album != null && kind.equals("artistimage") && album.artistImage != null && album.artistImage.isFile())
		{
			send(ex, 200, mimeType(album.artistImage), Files.readAllBytes(album.artistImage.toPath()));
		}
		else
		{
			send(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		return in.readAllBytes();
	}

	// ------------------------------------------------------------------------
	// queries
	// ------------------------------------------------------------------------

	private String answer(byte[] body)
	{
		Element queries = parse(body);
		if (queries == null || !queries.getNodeName().equals("QUERIES")) return error("Invalid XML.");
		List<Element> query = children(queries, "QUERY");
		if (query.size() != 1) return error("Expected one QUERY.");
		Element q = query.get(0);
		String cmd = q.getAttribute("CMD");
		if (cmd.equals("REGISTER")) return register(text(q, "CLIENT"));

		List<Element> auth = children(queries, "AUTH");
		String client = auth.size() == 1 ? text(auth.get(0), "CLIENT") : null;
		String user = auth.size() == 1 ? text(auth.get(0), "USER") : null;
		if (user == null || client == null || !client.equals(users.get(user))) return error("Invalid user.");

		if (cmd.equals("ALBUM_FINGERPRINT")) return albumFingerprint(q);
		if (cmd.equals("ALBUM_SEARCH")) return albumSearch(q);
		if (cmd.equals("ALBUM_FETCH")) return albumFetch(q);
		return error("Unsupported query " + cmd + ".");
	}

	private String register(String client)
	{
		if (client == null || !CLIENT_ID.matcher(client.trim()).matches()) return error(BAD_CLIENT);
		String user = (Math.abs(UUID.randomUUID().getMostSignificantBits()) % 100000000L) + "-"
				+ UUID.randomUUID().toString().replace("-", "").toUpperCase();
		users.put(user, client.trim());
		return ok("<USER>" + user + "</USER>");
	}

	private String albumFingerprint(Element q)
	{
		List<Element> fp = children(q, "FINGERPRINT");
		String data = fp.size() == 1 ? text(fp.get(0), "DATA") : null;
		if (data != null)
		{
			for (Album album : albums)
			{
				for (Track track : album.tracks)
				{
					if (track.fingerprint != null && track.fingerprint.equalsIgnoreCase(data.trim()))
					{
						boolean cover = "DATA".equals(option(q, "COVER_FORMAT"));
						return ok(albumXML(album, Arrays.asList(track), cover, q));
					}
				}
			}
		}
		return noMatch();
	}

	private String albumSearch(Element q)
	{
		String artist = null, title = null, trackTitle = null;
		for (Element t : children(q, "TEXT"))
		{
			String type = t.getAttribute("TYPE");
			String value = t.getTextContent().trim();
			if (value.isEmpty()) continue;
			if (type.equals("ARTIST")) artist = value;
			else if (type.equals("ALBUM_TITLE")) title = value;
			else if (type.equals("TRACK_TITLE")) trackTitle = value;
		}
		if (artist == null && title == null && trackTitle == null) return noMatch();
		boolean cover = "DATA".equals(option(q, "COVER_FORMAT"));
		StringBuilder sb = new StringBuilder();
		for (Album album : albums)
		{
			if (artist != null && !artist.equalsIgnoreCase(album.artist.trim())) continue;
			if (title != null && !title.equalsIgnoreCase(album.title.trim())) continue;
			List<Track> tracks = new ArrayList<Track>();
			for (Track track : album.tracks)
			{
				if (trackTitle == null || trackTitle.equalsIgnoreCase(track.title.trim())) tracks.add(track);
			}
			if (!tracks.isEmpty()) sb.append(albumXML(album, tracks, cover, q));
		}
		return sb.length() == 0 ? noMatch() : ok(sb.toString());
	}

	private String albumFetch(Element q)
	{
		Album album = albumById(text(q, "GN_ID"));
		if (album == null) return noMatch();
		boolean cover = "YES".equals(option(q, "RETURN_COVER"));
		return ok(albumXML(album, album.tracks, cover, q));
	}

	private Album albumById(String id)
	{
		if (id == null) return null;
		for (Album album : albums)
		{
			if (album.id.equals(id.trim())) return album;
		}
		return null;
	}

	// ------------------------------------------------------------------------
	// responses
	// ------------------------------------------------------------------------

	private String albumXML(Album album, List<Track> tracks, boolean cover, Element q)
	{
		StringBuilder sb = new StringBuilder("<ALBUM>\n");
		sb.append(el("GN_ID", album.id)).append(el("ARTIST", album.artist)).append(el("TITLE", album.title));
		if (notEmpty(album.date)) sb.append(el("DATE", album.date));
		if (notEmpty(album.genre))
		{
			sb.append("<GENRE ID=\"").append(Math.abs(album.genre.toLowerCase().hashCode()) % 100000).append("\">")
					.append(esc(album.genre)).append("</GENRE>\n");
		}
		sb.append(el("TRACK_COUNT", String.valueOf(album.tracks.size())));

		List<String> extended = Arrays.asList(String.valueOf(option(q, "SELECT_EXTENDED")).split(","));
		String base = "http://127.0.0.1:" + getPort() + CONTENT;
		String id = urlEncode(album.id);
		if (extended.contains("REVIEW") && notEmpty(album.review))
			sb.append("<URL TYPE=\"REVIEW\">").append(esc(base + "review/" + id)).append("</URL>\n");
		if (extended.contains("ARTIST_BIOGRAPHY") && notEmpty(album.biography))
			sb.append("<URL TYPE=\"ARTIST_BIOGRAPHY\">").append(esc(base + "biography/" + id)).append("</URL>\n");
		if (extended.contains("ARTIST_IMAGE") && album.artistImage != null && album.artistImage.isFile())
			sb.append("<URL TYPE=\"ARTIST_IMAGE\">").append(esc(base + "artistimage/" + id)).append("</URL>\n");

		if (cover && album.cover != null && album.cover.isFile())
		{
			String size = String.valueOf(option(q, "COVER_SIZE")).split(",")[0].trim();
			if (size.isEmpty() || size.equals("null")) size = "MEDIUM";
			sb.append("<DATA TYPE=\"COVERART\" SIZE=\"").append(esc(size)).append("\" MIME_TYPE=\"")
					.append(mimeType(album.cover)).append("\" ENCODING=\"BASE64\">")
					.append(Base64.getEncoder().encodeToString(readFile(album.cover))).append("</DATA>\n");
		}
		for (Track track : tracks)
		{
			sb.append("<TRACK>\n").append(el("TRACK_NUM", track.num)).append(el("GN_ID", track.id))
					.append(el("TITLE", track.title)).append("</TRACK>\n");
		}
		return sb.append("</ALBUM>\n").toString();
	}

	private static String ok(String content)
	{
		return "<RESPONSES>\n<RESPONSE STATUS=\"OK\">\n" + content + "</RESPONSE>\n</RESPONSES>\n";
	}

	private static String noMatch()
	{
		return "<RESPONSES>\n<RESPONSE STATUS=\"NO_MATCH\"/>\n</RESPONSES>\n";
	}

	/** The SDK reads an error's MESSAGE under RESPONSES. */
	private static String error(String message)
	{
		return "<RESPONSES>\n<MESSAGE>" + esc(message) + "</MESSAGE>\n<RESPONSE STATUS=\"ERROR\"/>\n</RESPONSES>\n";
	}

	private static String el(String name, String value)
	{
		return "<" + name + ">" + esc(value == null ? "" : value) + "</" + name + ">\n";
	}

	// ------------------------------------------------------------------------
	// helpers
	// ------------------------------------------------------------------------

	private static Element parse(byte[] xml)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private static List<Element> children(Node parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name)) list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static String text(Element parent, String name)
	{
		List<Element> list = children(parent, name);
		return list.size() == 1 ? list.get(0).getTextContent().trim() : null;
	}

	/** The VALUE of the query's OPTION with that PARAMETER, or null. */
	private static String option(Element q, String parameter)
	{
		for (Element o : children(q, "OPTION"))
		{
			if (parameter.equals(text(o, "PARAMETER"))) return text(o, "VALUE");
		}
		return null;
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean notEmpty(String s)
	{
		return s != null && !s.isEmpty();
	}

	private static String urlEncode(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] readFile(File f)
	{
		try
		{
			return Files.readAllBytes(f.toPath());
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private static String mimeType(File f)
	{
		String name = f.getName().toLowerCase();
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
		if (name.endsWith(".gif")) return "image/gif";
		return "application/octet-stream";
	}
}
