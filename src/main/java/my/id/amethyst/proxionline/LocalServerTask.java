package my.id.amethyst.proxionline;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Mode 0 runs the loopback HTTP accept loop. Any other mode stops the service.
 */
public final class LocalServerTask implements Runnable {
    public final int mode;
    public final GarenaRuntimeService service;

    public LocalServerTask(GarenaRuntimeService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The flags are only rechecked between connections, since accept() blocks. The
                // loop ends after a successful login or a stop request.
                while (!service.stopRequested && !service.serverActive) {
                    try (Socket socket = service.serverSocket.accept()) {
                        // Non-loopback connections are closed without any reply.
                        if (socket.getInetAddress().isLoopbackAddress()) {
                            // A 3-second read timeout keeps a silent client from holding this
                            // single-threaded loop.
                            socket.setSoTimeout(3000);
                            InputStream inputStream = socket.getInputStream();
                            // The request line is read with a limit of 256 and each header with a
                            // limit of 1024.
                            String request = GarenaRuntimeService.readRequestLine(inputStream, 256);
                            int headerBytes = 0;
                            int headerCount = 0;
                            boolean hasLength = false;
                            int length = 0;
                            // Headers end at the first empty line. More than 24 headers, or more
                            // than 8192 header characters in total, aborts the connection.
                            while (true) {
                                String header = GarenaRuntimeService.readRequestLine(inputStream, 1024);
                                if (header.isEmpty()) {
                                    break;
                                }
                                headerBytes += header.length();
                                if (++headerCount > 24 || headerBytes > 8192) {
                                    throw new IOException("Header limit");
                                }
                                String name = header.split(":", 2)[0].trim();
                                // Chunked bodies are refused, so Content-Length is the only body
                                // framing.
                                if (name.equalsIgnoreCase("Transfer-Encoding")) {
                                    throw new IOException("Transfer encoding refused");
                                }
                                if (name.equalsIgnoreCase("Content-Length")) {
                                    // A second Content-Length is rejected, so two conflicting
                                    // lengths can never both be seen.
                                    if (hasLength) {
                                        throw new IOException("Duplicate length");
                                    }
                                    try {
                                        // The value is everything after the first colon,
                                        // trimmed; anything that is not an int aborts.
                                        length = Integer.parseInt(header.substring(header.indexOf(':') + 1).trim());
                                    } catch (Exception e) {
                                        throw new IOException("Invalid body length");
                                    }
                                    // Bodies may be 0 to 64 bytes.
                                    if (length < 0 || length > 64) {
                                        throw new IOException("Body limit");
                                    }
                                    hasLength = true;
                                }
                            }
                            String prefillLine = "GET /prefill/" + service.token + " HTTP/1.";
                            // Only an exact request line with the current token and HTTP/1.0 or
                            // HTTP/1.1 matches. Everything else falls through to the login check
                            // or a 404.
                            boolean isPrefill = request.equals(prefillLine + "0") || request.equals(prefillLine + "1");
                            // A prefill request must carry no body.
                            if (isPrefill && length == 0 && !service.launched) {
                                // The stored key is handed out only once per service run.
                                service.launched = true;
                                String key = new LicenseStore(service).loadLicense();
                                // Anything not in the DFM key format is sent as empty. The payload
                                // is then only the header line.
                                if (!key.matches("DFM(?:2H|4H|6H|1D|3D|7D|30D)[A-Z0-9]{8}")) {
                                    key = "";
                                }
                                byte[] payload = ("AMETHYST-PREFILL-1\n" + key).getBytes(StandardCharsets.US_ASCII);
                                try {
                                    GarenaRuntimeService.writeHttpResponse(socket, "200 OK", payload);
                                } finally {
                                    Arrays.fill(payload, (byte) 0);
                                }
                            } else {
                                String loginLine = "POST /login/" + service.token + " HTTP/1.";
                                boolean isLogin = request.equals(loginLine + "0") || request.equals(loginLine + "1");
                                // Login needs a declared, non-zero length. Without a
                                // Content-Length header the reply is 404.
                                if (isLogin && hasLength && length != 0) {
                                    byte[] body = new byte[length];
                                    int offset = 0;
                                    // read() may return fewer bytes than asked, so this loops
                                    // until the whole body is in.
                                    while (offset < length) {
                                        int read = inputStream.read(body, offset, length - offset);
                                        if (read < 0) {
                                            throw new EOFException();
                                        }
                                        offset += read;
                                    }
                                    byte[] response = null;
                                    try {
                                        try {
                                            String upperCase = new String(body, StandardCharsets.US_ASCII).trim().toUpperCase(Locale.ROOT);
                                            Arrays.fill(body, (byte) 0);
                                            response = service.fetchRuntimeModule(upperCase);
                                            GarenaRuntimeService.writeHttpResponse(socket, "200 OK", response);
                                            // Set only after the response was written. It ends the
                                            // accept loop and schedules mode 1, which stops the
                                            // service.
                                            service.serverActive = true;
                                        } catch (Exception e) {
                                            String text = "Online verification failed. Check your connection and try again.";
                                            String message = e.getMessage();
                                            // The stage is checked before the exception text, so a
                                            // key-format failure always gets the key-format
                                            // message.
                                            if ("key-format".equals(service.stage)) {
                                                text = "Invalid key. Enter your PROXI DFM key.";
                                            } else if ("Use the same license key as the installer.".equals(message)) {
                                                text = "Invalid key. Use the same license key as the installer.";
                                            } else if ("Invalid, disabled, or expired license.".equals(message)) {
                                                text = "Invalid, disabled, or expired key.";
                                            } else if ("Session expired or revoked. Log in again.".equals(message)) {
                                                text = "Session expired. Launch again from the installer.";
                                            } else if ("signed-runtime-download".equals(service.stage)
                                                    || "runtime-format".equals(service.stage)) {
                                                text = "Key verified, but the menu download failed. Launch again from the installer.";
                                            }
                                            GarenaRuntimeService.writeHttpResponse(socket, "403 Forbidden", ("AMETHYST-ERROR-1\n" + text).getBytes(StandardCharsets.US_ASCII));
                                        }
                                    } finally {
                                        Arrays.fill(body, (byte) 0);
                                        if (response != null) {
                                            Arrays.fill(response, (byte) 0);
                                        }
                                    }
                                    // The stop is posted to the handler rather than called from
                                    // this accept thread.
                                    if (service.serverActive) {
                                        service.handler.post(new LocalServerTask(service, 1));
                                    }
                                } else {
                                    GarenaRuntimeService.writeHttpResponse(socket, "404 Not Found", new byte[0]);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failed connection does not stop the server loop.
                    }
                }
                return;
            default:
                this.service.stopSelf();
                return;
        }
    }
}
