/*
 * Stand-in for the web services that the book and image resolvers call: Google Books, Open Library
 * (search and covers), Goodreads (search.xml and book/isbn), ISBNdb, the Product Advertising API
 * on the Amazon .com and .es hosts, and Google Custom Search for images. None of them can be
 * reached from here, so this server answers their queries from the small catalogue beside it
 * (books.tsv), each in that service's own format, filtering by title, author or ISBN, paging as
 * that service pages, and serving the covers its answers link to as plain solid-colour PNGs.
 *
 * It listens on 127.0.0.1, ports 80 and 443, and tells the services apart by the Host header. The
 * JVM reaches it through settings, not code: jdk.net.hosts.file (hosts, beside this file) maps the
 * services' host names to 127.0.0.1, and the https certificate (stubs.p12) is also the trust store.
 */
package bookservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BookServices implements HttpHandler {

    static final int COVER_WIDTH = 120, COVER_HEIGHT = 180;
    static final int[] COVER_COLOURS = {0xC62828, 0x1565C0, 0x2E7D32, 0xF9A825, 0x6A1B9A, 0x00838F,
            0xEF6C00, 0x4E342E, 0x37474F, 0xAD1457, 0x283593, 0x558B2F};

    /** One book of the catalogue; n, from 1, names its covers and ids. */
    static class Book {
        int n;
        String title, isbn, description;
        List<String> authors;

        String authorText() {
            return String.join(", ", authors);
        }

        String text() {
            return title + " " + authorText() + " " + isbn;
        }
    }

    private final List<Book> catalogue = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    /** Brings the services up, with the certificate named by javax.net.ssl.trustStore. */
    public static BookServices start() throws Exception {
        BookServices services = new BookServices();
        File store = new File(System.getProperty("javax.net.ssl.trustStore"));
        services.load(new File(store.getParentFile(), "books.tsv"));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        services.executor = Executors.newFixedThreadPool(4);
        services.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        services.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        services.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : Arrays.asList(services.http, services.https)) {
            server.createContext("/", services);
            server.setExecutor(services.executor);
            server.start();
        }
        return services;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    private void load(File tsv) throws IOException {
        for (String line : Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length < 4) continue;
            Book book = new Book();
            book.n = catalogue.size() + 1;
            book.title = fields[0];
            book.authors = Arrays.asList(fields[1].split(",\\s*"));
            book.isbn = fields[2];
            book.description = fields[3];
            catalogue.add(book);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Map<String, String> query = parseQuery(rawQuery);
            // No branch checks an API key or request signature, whereas Google Custom Search,
            // Goodreads, ISBNdb and the Product Advertising API each refuse requests without one.
            switch (host) {
                case "www.googleapis.com":
                    reply(exchange, 200, "application/json", path.startsWith("/books/") ? googleBooks(query) : customSearch(query));
                    break;
                case "openlibrary.org":
                    // Every openlibrary.org path gets search results here, while Open Library
                    // answers book searches at /search.json.
                    reply(exchange, 200, "application/json", openLibrary(query));
                    break;
                case "www.goodreads.com":
                    if (path.startsWith("/book/isbn/")) {
                        Book book = byIsbn(path.substring("/book/isbn/".length()));
                        reply(exchange, book != null ? 200 : 404, "application/xml", goodreadsBook(book));
                    } else {
                        reply(exchange, 200, "application/xml", goodreadsSearch(query));
                    }
                    break;
                case "isbndb.com":
                    reply(exchange, 200, "application/json", isbndb(query));
                    break;
                case "webservices.amazon.com":
                case "webservices.amazon.es":
                    reply(exchange, 200, "application/xml", amazon(host.substring(host.lastIndexOf('.') + 1), query));
                    break;
                case "books.google.com":
                case "covers.openlibrary.org":
                case "images.gr-assets.com":
                case "images-na.ssl-images-amazon.com":
                    Book book = byToken(path + (query.containsKey("id") ? query.get("id") : ""));
                    if (book == null) {
                        // An unknown cover is a 404 here; Open Library's cover service instead
                        // answers a blank image unless the link asks for default=false.
                        reply(exchange, 404, "text/plain", "Not Found");
                    } else {
                        // The body is always PNG, even for links ending in .jpg, which the real
                        // image hosts serve as JPEG.
                        reply(exchange, 200, "image/png", cover(book));
                    }
                    break;
                default:
                    reply(exchange, 404, "text/plain", "Not Found");
            }
        } finally {
            exchange.close();
        }
    }

    // region Services

    /** q holds intitle:, inauthor: and isbn: terms; paged by startIndex (from 0) and maxResults. */
    private String googleBooks(Map<String, String> query) {
        Map<String, String> terms = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(intitle|inauthor|isbn):(.*?)(?=\\s+(?:intitle|inauthor|isbn):|$)")
                .matcher(query.getOrDefault("q", ""));
        while (m.find()) {
            terms.put(m.group(1), m.group(2));
        }
        List<Book> found = find(terms.get("intitle"), terms.get("inauthor"), terms.get("isbn"), null);
        // maxResults has no upper bound here, while Google Books accepts only 0 to 40; the answer
        // also lacks the totalItems count that Google Books sends.
        List<Book> page = page(found, number(query, "startIndex", 0), number(query, "maxResults", 10));
        StringBuilder json = new StringBuilder("{");
        if (!page.isEmpty()) {
            json.append("\"items\":[");
            for (Book book : page) {
                String link = "http://books.google.com/books?id=gb" + book.n;
                json.append(book == page.get(0) ? "" : ",")
                        .append("{\"volumeInfo\":{\"title\":").append(quote(book.title))
                        .append(",\"authors\":").append(quote(book.authors))
                        .append(",\"description\":").append(quote(book.description))
                        .append(",\"imageLinks\":{\"thumbnail\":").append(quote("http://books.google.com/books/content?id=gb"
                                + book.n + "&printsec=frontcover&img=1&zoom=1")).append("}")
                        .append(",\"previewLink\":").append(quote(link + "&printsec=frontcover"))
                        .append(",\"infoLink\":").append(quote(link)).append("}}");
            }
            json.append("]");
        }
        return json.append("}").toString();
    }

    /** Images of the covers whose book matches every word of q; paged by start (from 1) and num. */
    private String customSearch(Map<String, String> query) {
        List<Book> found = find(null, null, null, query.get("q"));
        // num is not capped here, while Custom Search allows at most 10 results a request.
        List<Book> page = page(found, number(query, "start", 1) - 1, number(query, "num", 10));
        StringBuilder json = new StringBuilder("{");
        if (!page.isEmpty()) {
            json.append("\"items\":[");
            for (Book book : page) {
                json.append(book == page.get(0) ? "" : ",")
                        .append("{\"link\":").append(quote("http://covers.openlibrary.org/b/isbn/" + book.isbn + "-L.jpg"))
                        .append(",\"image\":{\"width\":").append(COVER_WIDTH)
                        .append(",\"height\":").append(COVER_HEIGHT).append("}}");
            }
            json.append("]");
        }
        return json.append("}").toString();
    }

    /** title, author and isbn parameters; paged by offset (from 0) and limit. */
    private String openLibrary(Map<String, String> query) {
        List<Book> found = find(query.get("title"), query.get("author"), query.get("isbn"), null);
        // The answer lacks the numFound and start fields that Open Library's search sends beside
        // docs.
        StringBuilder json = new StringBuilder("{\"docs\":[");
        List<Book> page = page(found, number(query, "offset", 0), number(query, "limit", 100));
        for (Book book : page) {
            json.append(book == page.get(0) ? "" : ",")
                    .append("{\"key\":\"/works/OL").append(book.n).append("W\"")
                    .append(",\"title\":").append(quote(book.title))
                    .append(",\"author_name\":").append(quote(book.authors))
                    .append(",\"cover_edition_key\":\"OL").append(book.n).append("M\"}");
        }
        return json.append("]}").toString();
    }

    /** q matched against title, author and ISBN; paged by page (from 1) and per_page. */
    private String goodreadsSearch(Map<String, String> query) {
        List<Book> found = find(null, null, null, query.get("q"));
        int perPage = number(query, "per_page", 20);
        int from = (number(query, "page", 1) - 1) * perPage;
        List<Book> page = page(found, from, perPage);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GoodreadsResponse>")
                .append("<search><results-start>").append(from + 1).append("</results-start>")
                .append("<total-results>").append(found.size()).append("</total-results><results>");
        for (Book book : page) {
            xml.append("<work><best_book type=\"Book\"><id type=\"integer\">").append(book.n).append("</id>")
                    .append("<title>").append(escape(book.title)).append("</title>")
                    .append("<author><name>")
                    .append(escape(book.authors.get(0))).append("</name></author>")
                    .append("<image_url>https://images.gr-assets.com/books/").append(book.n).append(".jpg</image_url>")
                    .append("</best_book></work>");
        }
        return xml.append("</results></search></GoodreadsResponse>").toString();
    }

    private String goodreadsBook(Book book) {
        if (book == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error>Page not found</error>";
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GoodreadsResponse><book>")
                .append("<title>").append(escape(book.title)).append("</title>")
                .append("<image_url>https://images.gr-assets.com/books/").append(book.n).append(".jpg</image_url>")
                .append("<description>").append(escape(book.description)).append("</description>")
                .append("<url>https://www.goodreads.com/book/show/").append(book.n).append("</url><authors>");
        for (String author : book.authors) {
            xml.append("<author><name>").append(escape(author)).append("</name></author>");
        }
        return xml.append("</authors></book></GoodreadsResponse>").toString();
    }

    /** q matched against title, author and ISBN; ten a page, paged by p (from 1). */
    private String isbndb(Map<String, String> query) {
        List<Book> found = find(null, null, null, query.get("q"));
        List<Book> page = page(found, (number(query, "p", 1) - 1) * 10, 10);
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (Book book : page) {
            json.append(book == page.get(0) ? "" : ",")
                    .append("{\"book_id\":").append(quote(slug(book.title)))
                    .append(",\"title\":").append(quote(book.title))
                    .append(",\"summary\":").append(quote(book.description))
                    .append(",\"author_data\":[");
            for (String author : book.authors) {
                json.append(author.equals(book.authors.get(0)) ? "" : ",")
                        .append("{\"name\":").append(quote(author)).append("}");
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    /** ItemSearch in Books by Title, Author and Keywords; ten a page, paged by ItemPage (from 1). */
    private String amazon(String domain, Map<String, String> query) {
        List<Book> found = find(query.get("Title"), query.get("Author"), null, query.get("Keywords"));
        // ItemPage is unbounded here, while ItemSearch accepts at most page 10; the reply also has
        // no TotalResults or TotalPages, which ItemSearch includes.
        List<Book> page = page(found, (number(query, "ItemPage", 1) - 1) * 10, 10);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<ItemSearchResponse xmlns=\"http://webservices.amazon.com/AWSECommerceService/2011-08-01\">")
                .append("<Items>");
        for (Book book : page) {
            xml.append("<Item><DetailPageURL>https://www.amazon.").append(domain).append("/dp/B0000000").append(book.n).append("</DetailPageURL>")
                    .append("<MediumImage><URL>https://images-na.ssl-images-amazon.com/images/I/").append(book.n)
                    .append(".jpg</URL></MediumImage><ItemAttributes>");
            for (String author : book.authors) {
                xml.append("<Author>").append(escape(author)).append("</Author>");
            }
            xml.append("<Title>").append(escape(book.title)).append("</Title></ItemAttributes>")
                    .append("<EditorialReviews><EditorialReview><Content>")
                    .append(escape(book.description)).append("</Content></EditorialReview></EditorialReviews></Item>");
        }
        return xml.append("</Items></ItemSearchResponse>").toString();
    }

    // endregion

    // region Catalogue

    /**
     * Books whose title, authors and ISBN hold every word of each given criterion (any is the
     * three together). No criterion at all finds nothing.
     */
    private List<Book> find(String title, String author, String isbn, String any) {
        List<Book> found = new ArrayList<>();
        // With no criterion the services answer an empty result with status 200, while Google
        // Books rejects a request without q as an error.
        if (blank(title) && blank(author) && blank(isbn) && blank(any)) {
            return found;
        }
        for (Book book : catalogue) {
            if (hasWords(book.title, title) && hasWords(book.authorText(), author)
                    && (blank(isbn) || book.isbn.equals(isbn.replace("-", "").trim())) && hasWords(book.text(), any)) {
                found.add(book);
            }
        }
        return found;
    }

    private static boolean hasWords(String field, String words) {
        if (blank(words)) return true;
        String haystack = field.toLowerCase(Locale.ROOT);
        for (String word : words.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!haystack.contains(word)) return false;
        }
        return true;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static List<Book> page(List<Book> found, int from, int size) {
        return from < 0 || from >= found.size() ? new ArrayList<Book>() : found.subList(from, Math.min(found.size(), from + size));
    }

    private Book byIsbn(String isbn) {
        for (Book book : catalogue) {
            if (book.isbn.equals(isbn)) return book;
        }
        return null;
    }

    /** The book a cover link names, by the first number in it: its ISBN or its n. */
    private Book byToken(String link) {
        Matcher m = Pattern.compile("\\d+").matcher(link);
        if (!m.find()) return null;
        Book book = byIsbn(m.group());
        for (Book candidate : catalogue) {
            if (book == null && String.valueOf(candidate.n).equals(m.group())) book = candidate;
        }
        return book;
    }

    static byte[] cover(Book book) throws IOException {
        BufferedImage image = new BufferedImage(COVER_WIDTH, COVER_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int colour = COVER_COLOURS[(book.n - 1) % COVER_COLOURS.length];
        for (int y = 0; y < COVER_HEIGHT; y++) {
            for (int x = 0; x < COVER_WIDTH; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // endregion

    // region Formats

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static int number(Map<String, String> query, String name, int otherwise) {
        try {
            return Integer.parseInt(query.get(name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }

    private static String quote(String s) {
        return "\"" + escapeJson(s) + "\"";
    }

    private static String quote(List<String> list) {
        StringBuilder json = new StringBuilder("[");
        for (String s : list) {
            json.append(json.length() > 1 ? "," : "").append(quote(s));
        }
        return json.append("]").toString();
    }

    private static String escapeJson(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // endregion
}
