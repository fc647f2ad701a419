/*
 * Routes each HTTPS request by its Host header and path: the video list API, resized media images,
 * RSS feeds, home pages, then article pages matched by path, and otherwise 404, with any thrown
 * exception turned into a 500 whose body is the exception text. Every answer rereads and filters
 * the records folder, so records swapped in through setRecords take effect on the next request;
 * start must run before any request, and takePaths drains what was recorded.
 */
package org.un.mobile.news.stub;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for the news web site, its media host and the video list API, which cannot be reached
 * from here. It answers over HTTPS on 127.0.0.1:443 (stubs/hosts points the app's host names
 * there) and builds every answer from a folder of article records, one .properties file each:
 * title, path (the link's path), date (ISO instant), topic, region, language, kind (news or audio), image
 * (a file beside the records), enclosure (no: the feed leaves the image out, so the app finds it
 * on the page), video (a video id) and text.
 */
public class StandInSite {
    private static final String SITE = "https://news.un.org";
    private static final String MEDIA = "https://assets.host.example";
    private static final Pattern FEED = Pattern.compile("/feed/subscribe/(\\w+)/(news/all|news/(topic|region)/([\\w-]+)/feed|audio-product/all/audio)/rss.xml");
    private static final Pattern HOME = Pattern.compile("/(\\w+)/");
    private static final Pattern IMAGE = Pattern.compile("/sites/news.un.org/files/(.+)/image(\\d+)x(\\d+)cropped.jpg");
    private static final Pattern PLAYLIST = Pattern.compile("UN-NEWS-(\\w+)");

    private final MockWebServer server = new MockWebServer();
    private volatile File records;

    public StandInSite(File records) {
        this.records = records;
    }

    /** Points the site at another folder of records; answers follow it at once. */
    public void setRecords(File records) {
        this.records = records;
    }

    public StandInSite start() throws IOException {
        server.useHttps(certificates().sslSocketFactory(), false);
        // HTTP/1.1 only, so that every request names its host.
        server.setProtocols(java.util.Collections.singletonList(okhttp3.Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The paths asked for since the last call, oldest first. */
    public List<String> takePaths() throws InterruptedException {
        List<String> paths = new ArrayList<>();
        for (RecordedRequest r; (r = server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS)) != null; ) paths.add(r.getPath());
        return paths;
    }

    /**
     * The site's certificate names the app's hosts. It is made once and kept beside the trust
     * store that -Djavax.net.ssl.trustStore names, so that every run in a JVM trusts the same one.
     */
    private static HandshakeCertificates certificates() throws IOException {
        File trustStore = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub/truststore.p12"));
        File pem = new File(trustStore.getParentFile(), "site.pem");
        HeldCertificate certificate;
        if (pem.exists()) {
            certificate = HeldCertificate.decode(new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII));
        } else {
            certificate = new HeldCertificate.Builder()
                    .commonName("news.un.org")
                    .addSubjectAlternativeName("news.un.org")
                    .addSubjectAlternativeName("assets.host.example")
                    .addSubjectAlternativeName("www.googleapis.com")
                    .addSubjectAlternativeName("localhost")
                    .build();
            pem.getParentFile().mkdirs();
            Files.write(pem.toPath(), (certificate.certificatePem() + certificate.privateKeyPkcs8Pem()).getBytes(StandardCharsets.US_ASCII));
            try (OutputStream out = new FileOutputStream(trustStore)) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setCertificateEntry("stand-in", certificate.certificate());
                store.store(out, System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray());
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return new HandshakeCertificates.Builder().heldCertificate(certificate).build();
    }

    private MockResponse answer(RecordedRequest request) throws IOException {
        HttpUrl url = request.getRequestUrl();
        String host = request.getHeader("Host").replaceAll(":\\d+$", "");
        String path = url.encodedPath();
        Matcher m;
        if (host.equals("www.googleapis.com") && path.equals("/youtube/v3/playlistItems")) {
            return playlist(url.queryParameter("playlistId"));
        }
        if (host.equals("assets.host.example") && (m = IMAGE.matcher(path)).matches()) {
            return image(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
        if (!host.equals("news.un.org")) return notFound();
        if ((m = FEED.matcher(path)).matches()) {
            String lang = m.group(1), field = m.group(3), value = m.group(4);
            String kind = m.group(2).startsWith("audio") ? "audio" : "news";
            return rss(lang, r -> r.is("language", lang) && r.is("kind", kind) && (field == null || r.is(field, value)));
        }
        if ((m = HOME.matcher(path)).matches()) return home(m.group(1));
        for (Record r : records(x -> true)) {
            if (r.get("path").equals(path)) return article(r);
        }
        return notFound();
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setBody("Not found");
    }

    private static MockResponse ok(String type, String body) {
        return new MockResponse().setHeader("Content-Type", type).setBody(body);
    }

    private MockResponse rss(String lang, Predicate<Record> filter) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>UN News</title>\n<link>").append(SITE).append('/').append(lang).append("/</link>\n");
        for (Record r : records(filter)) {
            sb.append("<item>\n<title>").append(xml(r.get("title"))).append("</title>\n")
                    .append("<link>").append(r.link()).append("</link>\n")
                    .append("<description>").append(xml(r.get("text"))).append("</description>\n");
            if (r.is("kind", "audio")) {
                sb.append("<enclosure url=\"").append(SITE).append(r.get("path")).append(".mp3\" type=\"audio/mpeg\" length=\"0\"/>\n");
            } else if (r.has("image") && !r.is("enclosure", "no")) {
                sb.append("<enclosure url=\"").append(r.image(770, 420)).append("\" type=\"image/jpeg\" length=\"0\"/>\n");
            }
            sb.append("<pubDate>").append(rfc822.format(Date.from(r.date()))).append("</pubDate>\n</item>\n");
        }
        return ok("application/rss+xml; charset=utf-8", sb.append("</channel>\n</rss>\n").toString());
    }

    /** Article pages keep the lines that the app scans for the row image. */
    private MockResponse article(Record r) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><title>UN News - ")
                .append(xml(r.get("title"))).append("</title></head>\n<body>\n<div id=\"brand-bar\"></div>\n")
                .append("<h1>").append(xml(r.get("title"))).append("</h1>\n");
        if (r.is("kind", "audio")) {
            sb.append("<div id=\"player\"></div>\n<script>\nvar playerInstance = jwplayer(\"player\");\nplayerInstance.setup({\n")
                    .append("  file: \"").append(SITE).append(r.get("path")).append(".mp3\",\n");
            if (r.has("image")) sb.append("  image: \"").append(r.image(770, 420)).append("\",\n");
            sb.append("});\n</script>\n");
        } else if (r.has("image")) {
            sb.append("<div class=\"featured-media\"><img src=\"").append(r.image(770, 420)).append("\" alt=\"\"></div>\n");
        }
        sb.append("<p>").append(xml(r.get("text"))).append("</p>\n<footer>UN News</footer>\n</body>\n</html>\n");
        return ok("text/html; charset=utf-8", sb.toString());
    }

    /**
     * The home page: a head, a body tag, and an aside of the newest stories before the promo and
     * twitter blocks; a language without stories has no aside.
     */
    private MockResponse home(String lang) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html lang=\"").append(lang)
                .append("\">\n<head><meta charset=\"utf-8\"><title>UN News</title></head>\n<body class=\"front\">\n")
                .append("<main><h1>UN News</h1></main>\n");
        List<Record> latest = records(r -> r.is("language", lang));
        if (!latest.isEmpty()) {
            sb.append("<aside class=\"latest\">\n<ul>\n");
            for (Record r : latest) {
                sb.append("<li><a href=\"").append(r.link()).append("\">").append(xml(r.get("title"))).append("</a></li>\n");
            }
            sb.append("</ul>\n<div id=\"block-views-bottom-promo-banners-block\">Promotions</div>\n")
                    .append("<div class=\"twitter\">Follow us</div>\n</aside>\n");
        }
        return ok("text/html; charset=utf-8", sb.append("</body>\n</html>\n").toString());
    }

    /**
     * Only playlistId is read: key, part, maxResults and page tokens are ignored, so every
     * matching record comes back in one page with no nextPageToken or pageInfo and only a high
     * thumbnail, unlike the YouTube Data API, which rejects a request without a key or token,
     * returns at most 50 items per page (5 by default) and also lists default and medium
     * thumbnails.
     */
    private MockResponse playlist(String playlistId) {
        Matcher m = PLAYLIST.matcher(playlistId == null ? "" : playlistId);
        if (!m.matches()) {
            String message = "The playlist identified with the request's playlistId parameter cannot be found.";
            return ok("application/json", "{\"error\":{\"code\":404,\"message\":\"" + message + "\",\"errors\":[{\"domain\":\"youtube.playlistItem\","
                    + "\"reason\":\"playlistNotFound\",\"message\":\"" + message + "\",\"extendedHelp\":\"\"}]}}").setResponseCode(404);
        }
        String lang = m.group(1).toLowerCase(Locale.ROOT);
        String items = records(r -> r.is("language", lang) && r.has("video")).stream()
                .map(r -> "{\"snippet\":{\"title\":\"" + json(r.get("title")) + "\",\"resourceId\":{\"videoId\":\"" + json(r.get("video"))
                        + "\"},\"thumbnails\":{\"high\":{\"url\":\"" + r.image(480, 360) + "\"}}}}")
                .collect(Collectors.joining(","));
        return ok("application/json", "{\"items\":[" + items + "]}");
    }

    private MockResponse image(String name, int width, int height) throws IOException {
        File source = new File(records, new File(name).getName());
        if (!source.isFile()) return notFound();
        BufferedImage image = ImageIO.read(source);
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(out.toByteArray()));
    }

    /** The records that pass the filter, newest first. */
    private List<Record> records(Predicate<Record> filter) {
        File[] files = records.listFiles((dir, name) -> name.endsWith(".properties"));
        List<Record> list = new ArrayList<>();
        for (File file : files == null ? new File[0] : files) {
            Record r = new Record();
            try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                r.load(reader);
            } catch (IOException e) {
                continue;
            }
            if (filter.test(r)) list.add(r);
        }
        list.sort(Comparator.comparing(Record::date).reversed());
        return list;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @SuppressWarnings("serial")
    private static class Record extends Properties {
        String get(String key) {
            return getProperty(key, "");
        }

        boolean has(String key) {
            return !get(key).isEmpty();
        }

        boolean is(String key, String value) {
            return get(key).equals(value);
        }

        Instant date() {
            return Instant.parse(get("date"));
        }

        String link() {
            return SITE + get("path");
        }

        /** The image's URL on the media host, in the size variant that the app cuts down to 1170x530 or 100x100. */
        String image(int width, int height) {
            return MEDIA + "/sites/news.un.org/files/styles/large/public/" + get("image") + "/image" + width + "x" + height + "cropped.jpg";
        }
    }
}
