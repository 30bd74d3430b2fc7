/*
 * Runs a plain-text HTTP forwarder on the loopback interface and sends every local request to one
 * fixed HTTPS host. iniciar builds the single instance once: it makes the TLS factory from the
 * supplied root certificate, then starts an accept thread that hands each socket to a cached
 * thread pool. For each connection, the request header is rewritten and sent over a TLS socket
 * from conectar, and the response is streamed back with its chunked or length-based framing kept.
 * The threads share the last working address and its expiry through volatile fields, and
 * candidatos uses them to order the addresses to try.
 */
package br.api.radiosnet;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Proxy HTTP de encaminhamento em TEXTO PURO, na loopback, 127.0.0.1:47821.
 *
 * <p>Cada requisição recebida é reescrita para o host oficial e repassada
 * ao servidor por TLS; a resposta volta ao cliente com
 * {@code Connection: close}.
 */
final class ProxyLocal {

    static final int PORTA = 47821;

    /**
     * Set only inside the synchronized iniciar, and only after escutar bound the port, so a failed
     * start leaves it null and a later call tries again.
     */
    private static ProxyLocal instancia;

    /**
     * Uses one thread per open client connection with no upper limit; idle threads are reused.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Built once in the constructor; conectar uses it to wrap each plain socket after the TCP
     * connect.
     */
    private final SSLSocketFactory tls;

    private static final String TAG = "RadiosNet";
    /** Host do site: SNI, Host, Referer e validação do certificado. */
    static final String HOST = "servidor.example";
    /** IP fixo, sempre tentado por último. */
    static final String IP_FIXO = "203.0.113.67";

    /** Último IP que funcionou — conexão quente nas próximas. */
    private volatile InetAddress ipBom;
    /**
     * Epoch milliseconds; candidatos ignores ipBom once the current time reaches this value.
     */
    private volatile long ipValidade; // quando ipBom expira

    /**
     * Synchronized so concurrent callers get the same instance and the port is bound only once;
     * errors from parsing the certificate or binding propagate and leave instancia null.
     */
    static synchronized ProxyLocal iniciar(InputStream raiz) throws Exception {
        if (instancia == null) {
            final ProxyLocal local = new ProxyLocal(raiz);
            local.escutar();
            instancia = local;
        }
        return instancia;
    }

    private ProxyLocal(InputStream raiz) throws Exception {
        this.tls = criarTls(raiz);
    }

    private void escutar() throws IOException {
        final ServerSocket server = new ServerSocket();
        // Must come before bind so a port still in TIME_WAIT from an earlier socket can be bound
        // again; the backlog is 50 pending connections.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORTA), 50);
        // The loop never exits: an accept failure is logged and accepting continues; the daemon
        // flag keeps this thread from holding the process open.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    final Socket cliente = server.accept();
                    pool.execute(() -> atender(cliente));
                } catch (IOException e) {
                    android.util.Log.w(TAG, "accept", e);
                }
            }
        }, "radiosnet-proxy");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Serves exactly one request per connection and closes both sockets in finally, whatever
     * happens.
     */
    private void atender(Socket cliente) {
        Socket servidor = null;
        try {
            // Limits how long reading the request header and body from the client may take; a
            // stalled client ends up in the IOException branch.
            cliente.setSoTimeout(30_000);
            final BufferedInputStream entra =
                    new BufferedInputStream(cliente.getInputStream());
            final OutputStream sai = cliente.getOutputStream();
            final byte[] bruto = lerCabecalho(entra);
            // Null means the client closed the connection before the blank line or sent more than
            // 64 KiB of header; returning closes the socket without a reply.
            if (bruto == null) return;
            final String[] linhas =
                    new String(bruto, StandardCharsets.ISO_8859_1).split("\r\n");
            // Reescreve o cabeçalho: Host oficial e Referer do site.
            final StringBuilder req = new StringBuilder(linhas[0]).append("\r\n");
            // Stays 0 when the header is missing or cannot be parsed, and then no request body is
            // forwarded.
            long contentLength = 0L;
            for (int i = 1; i < linhas.length; i++) {
                final String l = linhas[i];
                final int dois = l.indexOf(':');
                // Lines with no colon, or with the colon first, are dropped.
                if (dois <= 0) continue;
                final String nome = l.substring(0, dois).trim()
                        .toLowerCase(Locale.ROOT);
                // Host and Connection are added again after the loop, so they are dropped here to
                // avoid duplicates; Origin, Proxy-Connection and Keep-Alive are not sent on.
                if (nome.equals("host") || nome.equals("connection")
                        || nome.equals("proxy-connection")
                        || nome.equals("keep-alive") || nome.equals("origin")) {
                    continue; // Connection ao servidor é montada abaixo
                }
                if (nome.equals("content-length")) {
                    try {
                        contentLength = Long.parseLong(l.substring(dois + 1).trim());
                    } catch (NumberFormatException ignorado) {}
                }
                // Any Referer value is replaced with the site root; every other header line is
                // copied unchanged, keeping its original case.
                req.append(nome.equals("referer")
                        ? "Referer: https://" + HOST + "/" : l).append("\r\n");
            }
            req.append("Host: ").append(HOST)
                    .append("\r\nConnection: keep-alive\r\n\r\n");

            // Tenta os endereços em cascata (último que funcionou primeiro).
            try {
                servidor = conectar();
            } catch (IOException e) {
                android.util.Log.w(TAG, "sem conexao com o servidor", e);
                // When every address fails, the client gets a 502 whose body depends on the
                // request line.
                erro(sai, linhas[0]);
                return;
            }
            // conectar set a 15 s timeout for the handshake; it is cleared so that long or
            // continuous responses are not cut off.
            servidor.setSoTimeout(0); // sem limite de espera na resposta
            final OutputStream ts = servidor.getOutputStream();
            // Encoded as ISO-8859-1, the same charset used to decode it, so every byte goes out as
            // it came in.
            ts.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            // Corpo da requisição (POST), se houver, sem re-interpretar nada.
            copiar(entra, ts, contentLength);
            ts.flush();

            cliente.setSoTimeout(0);
            final BufferedInputStream rs =
                    new BufferedInputStream(servidor.getInputStream());
            // A HEAD response announces a body it never sends, so the flag stops repassarResposta
            // from waiting for one.
            repassarResposta(rs, sai, linhas[0].startsWith("HEAD "));
            sai.flush();
        } catch (IOException e) {
            android.util.Log.d(TAG, "conexao encerrada: " + e);
        } finally {
            fechar(servidor);
            fechar(cliente);
        }
    }

    /** Repassa a resposta HTTP ao cliente, trocando a conexão por Connection: close. */
    private static void repassarResposta(InputStream rs, OutputStream cliente,
            boolean semCorpo) throws IOException {
        // Null means the server closed the connection or sent more than 64 KiB before the blank
        // line; the exception makes atender close the client without a reply.
        final byte[] bruto = lerCabecalho(rs);
        if (bruto == null) throw new IOException("Resposta sem cabeçalho");
        final String[] linhas =
                new String(bruto, StandardCharsets.ISO_8859_1).split("\r\n");
        final StringBuilder saida = new StringBuilder(linhas[0]).append("\r\n");
        // -1 means the server sent no length, so the body is copied until the server closes.
        long contentLength = -1;
        boolean chunked = false;
        for (int i = 1; i < linhas.length; i++) {
            final String l = linhas[i];
            final int dois = l.indexOf(':');
            if (dois <= 0) continue;
            final String nome = l.substring(0, dois).trim().toLowerCase(Locale.ROOT);
            final String valor = l.substring(dois + 1).trim();
            // These are removed because Connection: close is added at the end; Content-Length and
            // Transfer-Encoding stay, so the client sees the same framing.
            if (nome.equals("connection") || nome.equals("keep-alive")) continue;
            if (nome.equals("content-length")) {
                try { contentLength = Long.parseLong(valor); }
                catch (NumberFormatException ignorado) {}
            }
            if (nome.equals("transfer-encoding")
                    && valor.toLowerCase(Locale.ROOT).contains("chunked")) {
                chunked = true;
            }
            saida.append(l).append("\r\n");
        }
        saida.append("Connection: close\r\n\r\n");
        cliente.write(saida.toString().getBytes(StandardCharsets.ISO_8859_1));
        cliente.flush();
        int status = 0;
        // The status is the second space-separated token, e.g. "HTTP/1.1 204 No Content" gives
        // 204; if the line cannot be parsed it stays 0 and the response is treated as having a
        // body.
        try { status = Integer.parseInt(linhas[0].split(" ")[1]); } catch (RuntimeException ignorado) {}
        // These responses have no body by HTTP rules, so waiting for one would hang until the
        // server closed.
        if (semCorpo || status == HttpURLConnection.HTTP_NO_CONTENT
                || status == HttpURLConnection.HTTP_NOT_MODIFIED
                || (status >= 100 && status < 200)) return;
        if (chunked) {
            repassarChunked(rs, cliente);
        } else {
            // Example: Content-Length 1000 copies exactly 1000 bytes and stops, leaving the server
            // connection for atender to close.
            copiar(rs, cliente, contentLength); // -1 = até o servidor fechar
        }
    }

    /** Repassa o corpo chunked bloco a bloco, sem desfazer a codificação. */
    private static void repassarChunked(InputStream rs, OutputStream cliente)
            throws IOException {
        // lerLinha drops the CR, so each size line is written back with a fresh CRLF before the
        // chunk is parsed.
        while (true) {
            final String tam = lerLinha(rs);
            cliente.write((tam + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            final int ponto = tam.indexOf(';');
            long n;
            try {
                // Chunk extensions after ';' are ignored for the size, e.g. "1a;x=y" parses as 26.
                n = Long.parseLong((ponto < 0 ? tam : tam.substring(0, ponto)).trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Bloco inválido: " + tam);
            }
            // A zero-size chunk ends the body; the trailer lines and the closing blank line still
            // have to be forwarded.
            if (n == 0) {
                // Trailers até a linha vazia, depois o final.
                String l;
                do {
                    l = lerLinha(rs);
                    cliente.write((l + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                } while (!l.isEmpty());
                cliente.flush();
                return;
            }
            // Example: size 26 copies 28 bytes. The trailing CRLF is forwarded without being
            // checked.
            copiar(rs, cliente, n + 2); // o dado + o CRLF final do bloco
            cliente.flush();
        }
    }

    /**
     * Reads one byte at a time so it never takes bytes past the line. CR bytes are dropped
     * anywhere in the line, more than 8192 kept bytes throws, and end of stream throws even if
     * part of a line was read.
     */
    private static String lerLinha(InputStream in) throws IOException {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
            if (b.size() > 8192) throw new IOException("Linha longa demais");
        }
        if (c == -1) throw new IOException("Conexão encerrada no meio da resposta");
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Lê até o fim dos cabeçalhos (CRLFCRLF); null se a conexão morreu. */
    private static byte[] lerCabecalho(InputStream in) throws IOException {
        // Reads byte by byte so the stream stops right after the header and any body stays in the
        // same stream for copiar; callers must keep reading from that same stream.
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        int seguidos = 0;
        while ((c = in.read()) != -1) {
            b.write(c);
            // Counts consecutive CR or LF bytes, so CRLFCRLF reaches 4 while the single CRLF after
            // each header line only reaches 2.
            seguidos = (c == '\r' || c == '\n') ? seguidos + 1 : 0;
            if (seguidos == 4) return b.toByteArray();
            // Header growth is capped at 65536 bytes.
            if (b.size() > 65536) return null; // cabeçalho abusivo
        }
        return null;
    }

    /** Copia n bytes (n<0: até o fim), repetindo até completar. */
    private static void copiar(InputStream in, OutputStream out, long n)
            throws IOException {
        final byte[] buf = new byte[16384];
        long falta = n;
        // With n below zero it copies until end of stream and flushes after every read, so
        // streamed audio reaches the client at once. Otherwise it reads at most the bytes still
        // owed; an early end of stream stops silently; n equal to 0 copies nothing.
        while (n < 0 || falta > 0) {
            final int lido = in.read(buf, 0, n < 0 ? buf.length
                    : (int) Math.min(buf.length, falta));
            if (lido < 0) break;
            out.write(buf, 0, lido);
            if (n < 0) out.flush(); else falta -= lido;
        }
    }

    /** Erro do PROXY (não do site) — texto curto e amigável, nunca o erro
     *  puro do Android. Para a página, cai NUM quadro de texto claro. */
    private static void erro(OutputStream sai, String requestLine) throws IOException {
        // Only "/" and "/index.html" get the HTML page; every other request, including assets and
        // API calls, gets a short JSON body.
        final boolean pagina = requestLine.startsWith("GET / ")
                || requestLine.startsWith("GET /index.html ");
        final String corpo = pagina
                ? "<!doctype html><meta charset=utf-8>"
                  + "<meta name=viewport content='width=device-width'>"
                  + "<body style='background:#061018;color:#e8eef5;"
                  + "font:18px sans-serif;display:grid;place-items:center;"
                  + "height:90vh;text-align:center'><div>"
                  + "<p style='font-size:22px'>📻 RadiosNet</p>"
                  + "<p>Sem conexão com o servidor.<br>"
                  + "Verifique a internet da multimídia.</p>"
                  + "<button onclick='location.reload()' style='font-size:18px;"
                  + "padding:12px 24px;margin-top:12px'>Tentar de novo</button>"
                  + "</div><script>setTimeout(()=>location.reload(),15000)"
                  + "</script>"
                : "{\"erro\":\"Sem conexão com o servidor.\"}";
        // Content-Length counts UTF-8 bytes, not characters, because the body has non-ASCII text.
        final byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
        sai.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Type: "
                + (pagina ? "text/html" : "application/json") + "; charset=utf-8\r\n"
                + "Content-Length: " + b.length + "\r\n"
                + "Cache-Control: no-store\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        sai.write(b);
        sai.flush();
    }

    /**
     * Tries the candidates in order and returns the first socket that completes the TLS handshake
     * and passes hostname verification; the caller owns it and must close it.
     */
    private Socket conectar() throws IOException {
        IOException ultimo = null;
        for (final InetAddress ip : candidatos()) {
            final Socket s = new Socket();
            try {
                // Always port 443, with an 8 s connect limit per address, so several dead
                // addresses add up before the 502.
                s.connect(new InetSocketAddress(ip, 443), 8000);
                s.setSoTimeout(15000); // 15s pro handshake + 1º cabeçalho
                // autoClose true makes closing the TLS socket also close s; HOST is passed so the
                // session is tied to the site name and not the IP.
                final SSLSocket ss = (SSLSocket) tls.createSocket(s,
                        HOST, 443, true);
                // Server names are set only on API 24 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final SSLParameters p = ss.getSSLParameters();
                    p.setServerNames(Collections.singletonList(
                            new SNIHostName(HOST)));
                    ss.setSSLParameters(p);
                }
                ss.startHandshake();
                // O certificado precisa valer para ESTE host.
                if (!HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify(HOST, ss.getSession())) {
                    fechar(ss);
                    throw new IOException("Certificado não é de " + HOST);
                }
                // Deu certo por este IP — grava quente por mais 30 min.
                ipBom = ip;
                ipValidade = System.currentTimeMillis() + 30 * 60_000;
                return ss;
            } catch (IOException e) {
                fechar(s);
                // Clearing the failed hot address keeps candidatos from putting it first again.
                if (ip.equals(ipBom)) ipBom = null; // IP quente falhou
                ultimo = e;
            }
        }
        // ultimo is null only when the list was empty, e.g. when even the fixed IP failed to
        // parse.
        throw ultimo != null ? ultimo
                : new IOException("Sem endereço para " + HOST);
    }

    /** Ordem: o que funcionou por último → DNS do sistema (IPs PÚBLICOS) →
     *  DoH, se o DNS não deu nada → IP fixo como último recurso. */
    private List<InetAddress> candidatos() throws IOException {
        // Ajuste radiosnet.ip (testes, site substituto): o único endereço tentado.
        final String ajuste = System.getProperty("radiosnet.ip");
        if (ajuste != null) return Collections.singletonList(InetAddress.getByName(ajuste));
        // LinkedHashSet keeps insertion order and drops duplicates, so an address returned both as
        // hot and by DNS is tried only once, in its first position.
        final Set<InetAddress> ips = new LinkedHashSet<>();
        if (ipBom != null && System.currentTimeMillis() < ipValidade) ips.add(ipBom);
        try {
            for (final InetAddress ip : InetAddress.getAllByName(HOST)) {
                if (publico(ip)) ips.add(ip);
            }
        } catch (IOException ignorado) {}
        // DNS-over-HTTPS is queried only when neither the hot address nor system DNS gave a usable
        // address, and the second service only if the first returned nothing.
        if (ips.isEmpty()) {
            ips.addAll(doh("https://1.1.1.1/dns-query?name=" + HOST + "&type=A"));
            if (ips.isEmpty()) {
                ips.addAll(doh("https://8.8.8.8/resolve?name=" + HOST + "&type=A"));
            }
        }
        // The fixed IP is always added; if it is already in the set, it keeps its earlier
        // position.
        try { ips.add(InetAddress.getByName(IP_FIXO)); } catch (IOException ignorado) {}
        return new ArrayList<>(ips);
    }

    /** DNS-over-HTTPS JSON (Cloudflare / Google), por IP fixo, sem DNS. */
    private static List<InetAddress> doh(String url) {
        final List<InetAddress> out = new ArrayList<>();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestProperty("Accept", "application/dns-json");
            // Any status other than 200 gives an empty list.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return out;
            final InputStream in = c.getInputStream();
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0 && b.size() < 65536) b.write(buf, 0, n);
            final JSONArray ans = new JSONObject(b.toString("UTF-8"))
                    .optJSONArray("Answer");
            for (int i = 0; ans != null && i < ans.length(); i++) {
                final JSONObject a = ans.getJSONObject(i);
                // Type 1 is the DNS A record; the data field is an IP literal, so getByName parses
                // it without a lookup.
                if (a.optInt("type") != 1) continue; // só A (v4)
                final InetAddress ip = InetAddress.getByName(a.getString("data"));
                if (publico(ip)) out.add(ip);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "DNS seguro falhou: " + url, e);
        } finally {
            if (c != null) c.disconnect();
        }
        return out;
    }

    private static boolean publico(InetAddress ip) {
        // Só IPv4 público: fora privados, loopback, link-local, curingas e
        // multicast.
        return ip instanceof Inet4Address
                && !ip.isLoopbackAddress() && !ip.isSiteLocalAddress()
                && !ip.isLinkLocalAddress() && !ip.isAnyLocalAddress()
                && !ip.isMulticastAddress();
    }

    /**
     * TLS que confia na loja do sistema e, se ela recusar a cadeia, no
     * certificado raiz ISRG Root X1 recebido em {@code raiz}.
     */
    private static SSLSocketFactory criarTls(InputStream raiz) throws Exception {
        final TrustManagerFactory dflt = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted roots.
        dflt.init((KeyStore) null);
        final X509TrustManager sistema = primeiro(dflt.getTrustManagers());

        final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        // raiz must hold one X.509 certificate; it is the only entry in this in-memory store.
        ks.setCertificateEntry("isrg-root-x1", CertificateFactory
                .getInstance("X.509").generateCertificate(raiz));
        final TrustManagerFactory extra = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        extra.init(ks);
        final X509TrustManager embutida = primeiro(extra.getTrustManagers());

        final X509TrustManager enlace = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a)
                    throws CertificateException {
                // Client chains are checked only against the system roots.
                sistema.checkClientTrusted(c, a);
            }

            // The chain is checked against the system roots first; only if they reject it is the
            // embedded root tried, and a second rejection's exception goes to the handshake.
            public void checkServerTrusted(X509Certificate[] c, String a)
                    throws CertificateException {
                try {
                    sistema.checkServerTrusted(c, a);
                } catch (CertificateException naSistema) {
                    embutida.checkServerTrusted(c, a); // raiz embutida
                }
            }

            /** Anuncia as raízes do sistema e a embutida. */
            public X509Certificate[] getAcceptedIssuers() {
                final X509Certificate[] a = sistema.getAcceptedIssuers();
                final X509Certificate[] b = embutida.getAcceptedIssuers();
                final X509Certificate[] r =
                        new X509Certificate[a.length + b.length];
                System.arraycopy(a, 0, r, 0, a.length);
                System.arraycopy(b, 0, r, a.length, b.length);
                return r;
            }
        };

        final SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null random source uses the
        // default one.
        ctx.init(null, new TrustManager[] {enlace}, null);
        return ctx.getSocketFactory();
    }

    /**
     * Returns the first X509TrustManager from the factory; throws if there is none.
     */
    private static X509TrustManager primeiro(TrustManager[] tms) {
        for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        throw new IllegalStateException("Sem X509TrustManager");
    }

    /**
     * Null is ignored and close errors are swallowed, so finally blocks can call this on any
     * socket.
     */
    private static void fechar(Socket s) {
        if (s != null) {
            try { s.close(); } catch (IOException ignorado) {}
        }
    }
}
