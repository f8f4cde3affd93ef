package com.pellalia.petzl.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the firmware update server, which can't be had here: the JDK's HTTP server on
 * 127.0.0.1 (a free port) serving the update catalogue (/catalogue.xml, in the format
 * ProductUpdateSAXXMLHandler reads) made from the image files it is given, and those files
 * (/files/name). Each offer's MD5 is computed from the file's bytes when the file is added; the
 * file is read again for each download.
 */
public class UpdateServer {

    private final HttpServer server;
    private final Map<String, File> files = new LinkedHashMap<>();
    private final StringBuilder products = new StringBuilder();
    private int downloads;

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /**
     * Offers the Intel HEX file as version ("major.minor") of the firmware id (the catalogue's
     * FirmID text).
     */
    public synchronized void addImage(String firmId, String version, boolean mandatory, File file) throws IOException {
        files.put(file.getName(), file);
        products.append("  <product>\n")
                .append("    <FirmID>").append(firmId).append("</FirmID>\n")
                .append("    <url>").append(getAddress()).append("/files/").append(file.getName()).append("</url>\n")
                .append("    <description>Firmware ").append(version).append("</description>\n")
                .append("    <updateMandatory>").append(mandatory ? "YES" : "NO").append("</updateMandatory>\n")
                .append("    <crypted>NO</crypted>\n")
                .append("    <version>").append(version).append("</version>\n")
                .append("    <checksum>").append(md5(Files.readAllBytes(file.toPath()))).append("</checksum>\n")
                .append("  </product>\n");
    }

    public String getCatalogueUrl() {
        return getAddress() + "/catalogue.xml";
    }

    /**
     * How many times an image file was served.
     */
    public synchronized int getDownloads() {
        return downloads;
    }

    public void stop() {
        server.stop(0);
    }

    private String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/catalogue.xml")) {
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<products>\n" + products + "</products>\n")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            body = Files.readAllBytes(files.get(path.substring(7)).toPath());
            downloads++;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream output = exchange.getResponseBody();
            output.write(body);
            output.close();
        }
        exchange.close();
    }

    private static String md5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
