/*
 * Stand-in for the update service behind the config.xml preferences evvanix:updater_checkupdateurl
 * (/check) and evvanix:updater_downloadurl (/download), which can't be had here. It serves a folder
 * of packages laid out as VERSION/BUILD/www/... (with an optional VERSION/BUILD/info.json) and
 * signs each download with stubs/private_key.pem, the pair of PublicKeyData's key.
 *
 * Run by itself: java stubs/io/evvanix/stubs/UpdateServer.java stubs/packages 18473
 */
package io.evvanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    private final File packages;
    private final PrivateKey privateKey;
    private final HttpServer server;

    public UpdateServer(File packages, File privateKeyPem, int port) throws Exception {
        this.packages = packages;
        String pem = new String(Files.readAllBytes(privateKeyPem.toPath()), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/check", exchange -> {
            readForm(exchange);
            answer(exchange, 200, checkJson().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/download", exchange -> {
            Map<String, String> form = readForm(exchange);
            File www = new File(packages, form.get("app_version") + "/" + form.get("update_number") + "/www");
            try {
                answer(exchange, www.isDirectory() ? 200 : 404, www.isDirectory() ? zip(www) : new byte[0]);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** {"android": {VERSION: {BUILD: info, ...}, ...}} from the folders. */
    String checkJson() throws IOException {
        StringBuilder json = new StringBuilder("{\"android\": {");
        String versionSeparator = "";
        for (File version : sorted(packages)) {
            json.append(versionSeparator).append('"').append(version.getName()).append("\": {");
            String buildSeparator = "";
            for (File build : sorted(version)) {
                File info = new File(build, "info.json");
                json.append(buildSeparator).append('"').append(build.getName()).append("\": ")
                        .append(info.isFile() ? new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8).trim() : "{}");
                buildSeparator = ", ";
            }
            json.append('}');
            versionSeparator = ", ";
        }
        return json.append("}}").toString();
    }

    /** The build's www/ under "www/", with www/evvanix.signature as the plug-in's Verification checks it. */
    byte[] zip(File www) throws Exception {
        List<File> files = new ArrayList<>();
        listFiles(www, files);
        List<String> hashes = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                byte[] data = Files.readAllBytes(file.toPath());
                hashes.add(hex(MessageDigest.getInstance("SHA-1").digest(data)));
                zip.putNextEntry(new ZipEntry("www/" + www.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                zip.write(data);
            }
            Collections.sort(hashes);
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (String hash : hashes) {
                digest.update(hash.getBytes(StandardCharsets.US_ASCII));
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKey);
            signature.update(hex(digest.digest()).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("www/evvanix.signature"));
            zip.write(Base64.getEncoder().encode(signature.sign()));
        }
        return bytes.toByteArray();
    }

    private static void listFiles(File dir, List<File> files) {
        for (File file : sorted(dir)) {
            if (file.isDirectory()) {
                listFiles(file, files);
            } else {
                files.add(file);
            }
        }
    }

    private static List<File> sorted(File dir) {
        List<File> files = new ArrayList<>();
        File[] list = dir.listFiles();
        if (list != null) {
            Collections.addAll(files, list);
        }
        Collections.sort(files);
        return files;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(new File(args[0]), new File(args.length > 2 ? args[2] : "stubs/private_key.pem"), Integer.parseInt(args[1]));
        System.out.println("Update server on http://127.0.0.1:" + args[1] + "/check and /download, serving " + args[0]);
    }
}
