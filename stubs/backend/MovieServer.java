/*
 * Stand-in for Suggest Movie's backend (the real server can't be had): a small HTTP server on the address that
 * movies.suggestmovie.C.BASE_URL names, answering every request from movies.json beside it.
 *   /suggest      the movies that pass every filter, a page at a time
 *   /search       the movies whose title holds the term
 *   /movieLists   the most voted movies, the newest movies, documentaries or TV series
 *   /topLists     charts made from the data: one a decade, one a genre
 *   /chartObject  a chart's movies, best rated first
 * The app posts its params as form fields; query strings are read too. Run it on its own with
 *   mvn -q compile exec:java -Dexec.mainClass=backend.MovieServer -Dexec.classpathScope=compile
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import movies.suggestmovie.C;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieServer {
	static final int PAGE_SIZE = 10;
	static final int LIST_SIZE = 20;
	private static final Map<String, Integer> TYPES = new HashMap<String, Integer>();
	static {
		TYPES.put("Movie", 1);
		TYPES.put("TVSeries", 2);
		TYPES.put("Documentary", 4);
	}
	private static HttpServer server;

	private final List<JSONObject> movies = new ArrayList<JSONObject>();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Movie server listening on " + C.BASE_URL);
	}

	/** Starts the server once; a server already listening on that address is taken as this one. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		URI uri = URI.create(C.BASE_URL);
		MovieServer movieServer = new MovieServer();
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
		} catch (BindException e) {
			return;
		}
		for (final String path : new String[] { "/suggest", "/search", "/movieLists", "/topLists", "/chartObject" })
			server.createContext(path, movieServer.handler(path));
		server.start();
	}

	MovieServer() throws IOException {
		try (InputStream in = MovieServer.class.getResourceAsStream("movies.json")) {
			JSONArray data = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
			for (int i = 0; i < data.length(); i++)
				movies.add(data.getJSONObject(i));
		} catch (JSONException e) {
			throw new IOException("movies.json is not valid", e);
		}
	}

	private HttpHandler handler(final String path) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				int code = 200;
				String body;
				try {
					body = answer(path, params(exchange)).toString();
				} catch (NotFound e) {
					code = 404;
					body = e.getMessage();
				} catch (RuntimeException | JSONException e) {
					code = 400;
					body = String.valueOf(e.getMessage());
				}
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type",
						code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(code, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		};
	}

	Object answer(String path, Map<String, String> p) throws JSONException {
		switch (path) {
		case "/suggest":
			return page(suggest(p), p);
		case "/search":
			final String term = p.getOrDefault("term", "").trim().toLowerCase();
			return page(select(m -> m.optString("title").toLowerCase().contains(term)), p);
		case "/movieLists":
			return list(movieList(p.getOrDefault("type", "")));
		case "/topLists":
			JSONArray charts = new JSONArray();
			for (Chart chart : charts())
				charts.put(chart.json);
			return charts;
		default:
			String title = p.getOrDefault("title", "");
			for (Chart chart : charts())
				if (chart.json.getString("title").equals(title)) {
					List<JSONObject> found = select(chart.filter);
					found.sort(by("averageRating").reversed());
					return list(found);
				}
			throw new NotFound("no chart named " + title);
		}
	}

	private List<JSONObject> suggest(Map<String, String> p) {
		final Set<Integer> types = new HashSet<Integer>();
		for (String name : split(p.get("type")))
			if (TYPES.containsKey(name))
				types.add(TYPES.get(name));
		final int minYear = Integer.parseInt(p.get("minyear").trim());
		final int maxYear = Integer.parseInt(p.get("maxyear").trim());
		final String genre = p.getOrDefault("genre", "").trim();
		final String minScore = p.getOrDefault("minscore", "").trim();
		final double score = minScore.isEmpty() ? Double.NEGATIVE_INFINITY : Double.parseDouble(minScore);
		final String minVotes = p.getOrDefault("minVotes", "").trim();
		final long votes = minVotes.isEmpty() ? 0 : Long.parseLong(minVotes);
		final Set<String> languages = split(p.get("language"));
		if (languages.isEmpty())
			languages.add("en");
		final Set<String> seen = split(p.get("seenIds"));

		return select(m -> types.contains(m.optInt("type")) && m.optInt("year") >= minYear
				&& m.optInt("year") <= maxYear && (genre.isEmpty() || genres(m).contains(genre))
				&& m.optDouble("averageRating") >= score && m.optLong("numOfVotes") >= votes
				&& languages.contains(m.optString("language")) && !seen.contains(m.optString("imdbId")));
	}

	private List<JSONObject> movieList(String type) {
		List<JSONObject> found;
		if (type.equals("popular_movies")) {
			found = select(m -> true);
			found.sort(by("numOfVotes").reversed());
		} else {
			final int code = type.equals("new_movies") ? 1 : type.equals("new_documentary") ? 4
					: type.equals("new_tv") ? 2 : -1;
			if (code < 0)
				throw new IllegalArgumentException("unknown list type " + type);
			found = select(m -> m.optInt("type") == code);
			found.sort(by("year").thenComparing(by("dateAdded")).reversed());
		}
		return found.subList(0, Math.min(LIST_SIZE, found.size()));
	}

	/** One chart a decade (category time) and one a genre (category genre), as the data holds them. */
	private List<Chart> charts() throws JSONException {
		Set<Integer> decades = new TreeSet<Integer>();
		Set<String> genres = new TreeSet<String>();
		for (JSONObject m : movies) {
			decades.add(m.optInt("year") / 10 * 10);
			genres.addAll(genres(m));
		}
		List<Chart> charts = new ArrayList<Chart>();
		for (final int decade : decades)
			charts.add(new Chart(charts.size() + 1, "Best of the " + decade + "s", "time",
					"The best rated titles from " + decade + " to " + (decade + 9),
					m -> m.optInt("year") / 10 * 10 == decade));
		for (final String genre : genres)
			charts.add(new Chart(charts.size() + 1, "Best " + genre, "genre", "The best rated " + genre + " titles",
					m -> genres(m).contains(genre)));
		return charts;
	}

	private JSONObject page(List<JSONObject> found, Map<String, String> p) throws JSONException {
		int offset = Math.max(1, Integer.parseInt(p.getOrDefault("offset", "1").trim()));
		int from = Math.min((offset - 1) * PAGE_SIZE, found.size());
		int to = Math.min(from + PAGE_SIZE, found.size());
		return list(found.subList(from, to)).put("hasNextPage", to < found.size());
	}

	private static JSONObject list(List<JSONObject> found) throws JSONException {
		return new JSONObject().put("size", found.size()).put("movies", new JSONArray(found));
	}

	private List<JSONObject> select(Predicate<JSONObject> filter) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject m : movies)
			if (filter.test(m))
				found.add(m);
		return found;
	}

	private static Comparator<JSONObject> by(final String key) {
		return Comparator.comparingDouble(m -> m.optDouble(key));
	}

	private static Set<String> genres(JSONObject m) {
		Set<String> genres = new HashSet<String>();
		JSONArray array = m.optJSONArray("genres");
		for (int i = 0; array != null && i < array.length(); i++)
			genres.add(array.optString(i));
		return genres;
	}

	private static Set<String> split(String list) {
		Set<String> items = new HashSet<String>();
		if (list != null)
			for (String item : list.split(","))
				if (!item.trim().isEmpty())
					items.add(item.trim());
		return items;
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		for (String form : Arrays.asList(query == null ? "" : query, body))
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static class Chart {
		final JSONObject json;
		final Predicate<JSONObject> filter;

		Chart(int id, String title, String category, String descrption, Predicate<JSONObject> filter)
				throws JSONException {
			this.json = new JSONObject().put("id", id).put("title", title).put("category", category)
					.put("descrption", descrption);
			this.filter = filter;
		}
	}

	private static class NotFound extends RuntimeException {
		NotFound(String message) {
			super(message);
		}
	}
}
