package br.api.radiosnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Pedidos por um socket de verdade a 127.0.0.1:47821, depois que a MainActivity
 * iniciou o proxy. O site é um respondedor TLS em 127.0.0.1:443 (radiosnet.ip, no pom).
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyLocalTest {

    private ActivityController<MainActivity> tela;
    private SSLServerSocket site;

    @Before
    public void abrir() {
        // setup runs onCreate, which starts the proxy, so each test finds it listening.
        tela = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void fechar() throws Exception {
        // Closing the listener first frees port 443 for the next test's responder.
        if (site != null) site.close();
        tela.pause().stop().destroy();
    }

    /**
     * Escuta em 443 com a chave da loja dada, responde uma conexão com a resposta e só fecha
     * quando o proxy fecha (ou logo, se fecharLogo). Dá o pedido que chegou.
     */
    private CompletableFuture<String> site(String loja, String resposta, boolean fecharLogo)
            throws Exception {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        // Both the store and its key use the password radiosnet; only key managers are given, and
        // the responder does not ask the client for a certificate.
        try (InputStream in = new FileInputStream(loja)) {
            ks.load(in, "radiosnet".toCharArray());
        }
        final KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "radiosnet".toCharArray());
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        site = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        // Set before bind so 443 can be bound again while an earlier test's connection still
        // lingers in TIME_WAIT.
        site.setReuseAddress(true);
        site.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443));
        final CompletableFuture<String> pedido = new CompletableFuture<>();
        final Thread t = new Thread(() -> {
            try (Socket s = site.accept()) {
                // A proxy that stalls makes the read throw after 10 s, which fails the future
                // instead of hanging the test.
                s.setSoTimeout(10_000);
                final InputStream in = s.getInputStream();
                final ByteArrayOutputStream lido = new ByteArrayOutputStream();
                final byte[] buf = new byte[8192];
                // Cabeçalho e corpo do pedido: até a linha vazia e o Content-Length.
                while (true) {
                    final String ate = lido.toString("ISO-8859-1");
                    final int fim = ate.indexOf("\r\n\r\n");
                    if (fim >= 0) {
                        // The only body the tests send is the POST's five bytes a=1&b, so a
                        // Content-Length of 5 is all this looks for: with the blank line found at
                        // fim, reading stops once fim + 4 + 5 characters are in, and any other
                        // request stops at the blank line.
                        final int corpo = ate.toLowerCase().contains("content-length: 5") ? 5 : 0;
                        if (ate.length() >= fim + 4 + corpo) break;
                    }
                    final int n = in.read(buf);
                    // If the proxy closes early, the future gets the request as far as it arrived.
                    if (n < 0) break;
                    lido.write(buf, 0, n);
                }
                pedido.complete(lido.toString("ISO-8859-1"));
                final OutputStream out = s.getOutputStream();
                out.write(resposta.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // Keeping the connection open makes the proxy end the response from its own
                // framing (Content-Length or chunks); with fecharLogo the socket closes at once,
                // which is the only end a response without a length has.
                if (!fecharLogo) while (in.read(buf) >= 0) { /* espera o proxy fechar */ }
            } catch (Exception e) {
                pedido.completeExceptionally(e);
            }
        });
        // A daemon thread still blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return pedido;
    }

    /** Manda o pedido ao proxy e lê a resposta até ele fechar (5 s no máximo). */
    private static String proxy(String pedido) throws Exception {
        try (Socket s = new Socket("127.0.0.1", ProxyLocal.PORTA)) {
            // A proxy that never closes makes the read time out, failing the test after 5 s.
            s.setSoTimeout(5_000);
            s.getOutputStream().write(pedido.getBytes(StandardCharsets.ISO_8859_1));
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            final InputStream in = s.getInputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) b.write(buf, 0, n);
            // Decoded as UTF-8 because the 502 bodies contain "conexão".
            return b.toString("UTF-8");
        }
    }

    @Test
    public void pedidoChegaAoSiteReescrito() throws Exception {
        final CompletableFuture<String> chegou = site("stubs/servidor.p12",
                "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: keep-alive\r\n"
                        + "Keep-Alive: timeout=5\r\n\r\nok", false);
        // The request as the WebView would send it: loopback Host, Origin and Referer, hop-by-hop
        // headers, a custom header and a five-byte body.
        final String r = proxy("POST /api/estado HTTP/1.1\r\nHost: 127.0.0.1:47821\r\n"
                + "Origin: http://127.0.0.1:47821\r\nReferer: http://127.0.0.1:47821/radio\r\n"
                + "Connection: keep-alive\r\nProxy-Connection: keep-alive\r\nKeep-Alive: 300\r\n"
                + "X-Radio: 7\r\nContent-Length: 5\r\n\r\na=1&b");

        final String p = chegou.get(5, TimeUnit.SECONDS);
        assertTrue(p, p.startsWith("POST /api/estado HTTP/1.1\r\n"));
        // Host and Referer now point at the site, and the Referer keeps only the origin, dropping
        // /radio.
        assertTrue(p, p.contains("\r\nHost: servidor.example\r\n"));
        assertTrue(p, p.contains("\r\nReferer: https://servidor.example/\r\n"));
        assertTrue(p, p.contains("\r\nX-Radio: 7\r\n"));
        // Origin, Proxy-Connection and Keep-Alive are removed, and no loopback address is left
        // anywhere in the request.
        assertFalse(p, p.contains("Origin") || p.contains("Proxy-Connection")
                || p.contains("Keep-Alive") || p.contains("127.0.0.1"));
        assertTrue(p, p.endsWith("\r\n\r\na=1&b"));

        // The site's keep-alive headers are replaced by Connection: close; the two body bytes are
        // copied by Content-Length and the proxy closes even though the site keeps its connection
        // open.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok", r);
    }

    @Test
    public void respostaVoltaComSuaMoldura() throws Exception {
        final String chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5;x=y\r\nhello\r\n0\r\nX-Fim: 1\r\n\r\n";
        site("stubs/servidor.p12", chunked, false);
        // The chunked body, with its chunk extension and trailer, passes byte for byte with only
        // Connection: close added after the last header, so the proxy has to follow the chunks to
        // the final 0 chunk and trailer to find the end.
        assertEquals(chunked.replace("chunked\r\n\r\n", "chunked\r\nConnection: close\r\n\r\n"),
                proxy("GET /lista HTTP/1.1\r\n\r\n"));
        // Frees 443 before the next responder binds it.
        site.close();

        // O fluxo da rádio: sem tamanho, até o servidor fechar.
        site("stubs/servidor.p12", "HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n\r\nRIFF....", true);
        // An HTTP/1.0 response without a length ends when the site closes, which fecharLogo makes
        // it do.
        assertEquals("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n\r\nRIFF....",
                proxy("GET /fluxo/0 HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void headE204SemCorpo() throws Exception {
        site("stubs/servidor.p12", "HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n", false);
        // A response to HEAD announces 9 bytes but carries none; the proxy must close after the
        // header instead of waiting for them.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 9\r\nConnection: close\r\n\r\n",
                proxy("HEAD / HTTP/1.1\r\n\r\n"));
        site.close();

        site("stubs/servidor.p12", "HTTP/1.1 204 No Content\r\n\r\n", false);
        // A 204 likewise has no body, so only Connection: close is added.
        assertEquals("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n",
                proxy("GET /vazio HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void semSite502PaginaOuJson() throws Exception {
        // Nothing is bound to 443 in this test, so the connection to the site fails.
        final String pagina = proxy("GET / HTTP/1.1\r\n\r\n");
        assertTrue(pagina, pagina.startsWith("HTTP/1.1 502 Bad Gateway\r\n"));
        assertTrue(pagina, pagina.contains("Content-Type: text/html"));
        assertTrue(pagina, pagina.contains("Sem conexão com o servidor."));

        // The same failure for /api/radios comes back as JSON with the same message instead of
        // HTML.
        final String api = proxy("GET /api/radios HTTP/1.1\r\n\r\n");
        assertTrue(api, api.startsWith("HTTP/1.1 502 Bad Gateway\r\n"));
        assertTrue(api, api.endsWith("\r\n\r\n{\"erro\":\"Sem conexão com o servidor.\"}"));
    }

    @Test
    public void certificadoDeOutroHost502() throws Exception {
        // outro.example é confiável (confianca.p12), mas não é o site.
        site("src/test/resources/confianca.p12", "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok",
                false);
        // The certificate names another host, so the connection to the site is refused and a page
        // path gets the HTML 502.
        final String r = proxy("GET /index.html HTTP/1.1\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 502 Bad Gateway\r\n"));
        assertTrue(r, r.contains("Content-Type: text/html"));
    }
}
