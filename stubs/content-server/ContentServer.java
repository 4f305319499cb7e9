// Stand-in for the game's content server, and the packer of its signed, encrypted content releases.
// Runs alone from the project's root (it signs with release-key.pem beside this file):
//   java stubs/content-server/ContentServer.java pack <folder> <revision> <out> [<bundle out> <bundled prefix>]
//   java stubs/content-server/ContentServer.java serve <port> <release> [<release> ...]
// A release is a folder that pack wrote; the last one served is the newest. Tests start it in process.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ContentServer {
    /** ContentManager.KEY as the shell combines its two halves. */
    static final byte[] KEY = new byte[32];
    static final Map<String, String> MIME = Map.of("html", "text/html", "js", "text/javascript", "css", "text/css",
            "json", "application/json", "txt", "text/plain", "png", "image/png", "ogg", "audio/ogg");

    public final HttpServer http;
    /** Release folders as pack writes them, oldest first. */
    public final List<Path> releases = new CopyOnWriteArrayList<>();

    public ContentServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/content/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public void stop() {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** latest.json is the newest release's envelope; objects come from any release; one "bytes=a-" range. */
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Path file = null;
            if (path.equals("/content/latest.json") && !releases.isEmpty()) {
                file = releases.get(releases.size() - 1).resolve("catalog.json");
            } else if (path.matches("/content/objects/[a-f0-9]{64}\\.nsp")) {
                for (Path release : releases) if (Files.exists(release.resolve(path.substring(9)))) file = release.resolve(path.substring(9));
            }
            if (file == null || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file);
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean partial = range != null && range.matches("bytes=\\d+-");
            int start = partial ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
            if (start >= data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            if (partial) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(partial ? 206 : 200, data.length - start);
            exchange.getResponseBody().write(data, start, data.length - start);
        }
    }

    /**
     * Writes out/catalog.json and out/objects/<hash>.nsp for every file under folder; with a bundle
     * folder, also the catalog and the objects of the files whose names start with bundled there.
     * Files under voice/<lang>/ form that language's pack.
     */
    public static void pack(Path folder, long revision, Path out, Path bundle, String bundled) throws Exception {
        for (Path dir : bundle == null ? List.of(out) : List.of(out, bundle)) Files.createDirectories(dir.resolve("objects"));
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) { paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        StringBuilder files = new StringBuilder();
        for (Path path : paths) {
            String name = folder.relativize(path).toString().replace('\\', '/');
            byte[] plain = Files.readAllBytes(path), deflated = deflate(plain);
            boolean shrinks = deflated.length < plain.length;
            byte[] stored = encrypt(shrinks ? deflated : plain);
            String hash = hex(MessageDigest.getInstance("SHA-256").digest(stored));
            Files.write(out.resolve("objects/" + hash + ".nsp"), stored);
            if (bundle != null && name.startsWith(bundled)) Files.write(bundle.resolve("objects/" + hash + ".nsp"), stored);
            String extension = name.substring(name.lastIndexOf('.') + 1);
            files.append(files.length() == 0 ? "" : ",").append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\":{\"hash\":\"").append(hash).append("\",\"size\":").append(stored.length)
                    .append(",\"decodedSize\":").append(plain.length).append(",\"encoding\":\"").append(shrinks ? "deflate" : "identity")
                    .append("\",\"mime\":\"").append(MIME.getOrDefault(extension, "application/octet-stream"))
                    .append("\",\"packs\":[\"").append(name.startsWith("voice/") ? name.split("/")[1] : "core").append("\"]}");
        }
        String catalog = "{\"format\":1,\"minShell\":1,\"revision\":" + revision + ",\"files\":{" + files + "}}";
        byte[] envelope = envelope(catalog.getBytes(StandardCharsets.UTF_8));
        Files.write(out.resolve("catalog.json"), envelope);
        if (bundle != null) Files.write(bundle.resolve("catalog.json"), envelope);
    }

    /** The signed envelope of a catalog: its raw-deflated, encrypted JSON, and a signature over that payload. */
    public static byte[] envelope(byte[] catalog) throws Exception {
        byte[] payload = encrypt(deflate(catalog));
        String pem = Files.readString(Path.of("stubs/content-server/release-key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        return ("{\"format\":1,\"payload\":\"" + Base64.getEncoder().encodeToString(payload) + "\",\"signature\":\""
                + Base64.getEncoder().encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream stream = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION, true))) { stream.write(data); }
        return out.toByteArray();
    }

    /** AES-GCM with a random 12-byte IV in front and the 16-byte tag at the end. */
    static byte[] encrypt(byte[] data) throws Exception {
        byte[] result = new byte[12 + data.length + 16];
        new SecureRandom().nextBytes(result);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, result, 0, 12));
        cipher.doFinal(data, 0, data.length, result, 12);
        return result;
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        if ((args.length == 4 || args.length == 6) && args[0].equals("pack")) {
            pack(Path.of(args[1]), Long.parseLong(args[2]), Path.of(args[3]), args.length > 4 ? Path.of(args[4]) : null, args.length > 4 ? args[5] : null);
        } else if (args.length >= 3 && args[0].equals("serve")) {
            ContentServer server = new ContentServer(Integer.parseInt(args[1]));
            for (int i = 2; i < args.length; i++) server.releases.add(Path.of(args[i]));
            System.out.println("Content server on http://127.0.0.1:" + server.http.getAddress().getPort());
        } else {
            System.err.println("usage: pack <folder> <revision> <out> [<bundle out> <bundled prefix>] | serve <port> <release> ...");
            System.exit(2);
        }
    }
}
