/*
 * SUBSTITUTO do site do rádio (ProxyLocal.HOST, servidor.example), que não se alcança daqui: um
 * servidor HTTPS pequeno em 127.0.0.1:443 (precisa de root), com o certificado de
 * servidor.example guardado em stubs/servidor.p12 (senha radiosnet, feito uma vez com keytool
 * -ext san=dns:servidor.example). Serve a página em "/" (duas rádios, cada uma com seu botão;
 * tecla(acao) para "anterior", "tocar", "pausar" e "proxima"; RadiosNet.estado a cada mudança) e
 * o fluxo de cada rádio em "/fluxo/N": áudio WAV gerado, sem Content-Length, até o cliente sair.
 *
 * Uso, da raiz do projeto: java stubs/SiteServidor.java
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Each TLS connection is answered on its own thread: the request header is read up to the blank
 * line or until it passes 65536 bytes, and the answer depends on the path. A path under /fluxo/
 * gets endless audio at 660 Hz if it ends in 1, otherwise 440 Hz. The paths / and /index.html get
 * the page, and any other path gets a 404. A HEAD request gets only the headers.
 */
public class SiteServidor {

    /** Tom de cada rádio, em Hz. */
    private static final int[] TONS = {440, 660};
    private static final int TAXA = 8000;

    private static final String PAGINA = "<!doctype html><meta charset=utf-8>"
            + "<meta name=viewport content='width=device-width'><title>Rádios</title>"
            + "<body style='background:#061018;color:#e8eef5;font:22px sans-serif'>"
            + "<h1>Rádios</h1>"
            + "<p><button onclick='tocarRadio(0)'>▶ Rádio Um</button> "
            + "<button onclick='tocarRadio(1)'>▶ Rádio Dois</button></p>"
            + "<p id=agora>Escolha uma rádio</p><audio id=player></audio>"
            + "<script>"
            + "var radios=[['Rádio Um','Tom de 440 Hz'],['Rádio Dois','Tom de 660 Hz']];"
            + "var atual=-1,p=document.getElementById('player');"
            + "function informar(){var r=radios[atual]||['',''];"
            + "document.getElementById('agora').textContent="
            + "atual<0?'Escolha uma rádio':r[0]+' — '+r[1]+(p.paused?' (pausada)':'');"
            + "if(window.RadiosNet)RadiosNet.estado(r[0],r[1],!p.paused);}"
            + "function tocarRadio(i){atual=i;p.src='/fluxo/'+i;p.play();}"
            + "function tecla(acao){var n=radios.length;"
            + "if(acao=='tocar'){if(atual<0)tocarRadio(0);else p.play();}"
            + "else if(acao=='pausar')p.pause();"
            + "else if(acao=='proxima')tocarRadio((atual+1)%n);"
            + "else if(acao=='anterior')tocarRadio((atual+n-1)%n);}"
            + "p.onplaying=informar;p.onpause=informar;informar();"
            + "</script>";

    public static void main(String[] args) throws Exception {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/servidor.p12")) {
            ks.load(in, "radiosnet".toCharArray());
        }
        final KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "radiosnet".toCharArray());
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("site substituto em https://127.0.0.1:443 (servidor.example)");
        while (true) {
            final Socket s = server.accept();
            new Thread(() -> atender(s)).start();
        }
    }

    private static void atender(Socket s) {
        try (Socket c = s) {
            final InputStream in = new BufferedInputStream(c.getInputStream());
            final String cab = cabecalho(in);
            final String primeira = cab.split("\r\n")[0];
            final String[] linha = primeira.split(" ");
            final boolean head = linha[0].equals("HEAD");
            final String caminho = linha.length > 1 ? linha[1] : "/";
            System.out.println(primeira);
            final OutputStream out = c.getOutputStream();
            if (caminho.startsWith("/fluxo/")) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\n"
                        + "Cache-Control: no-store\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!head) fluxo(out, caminho.endsWith("1") ? TONS[1] : TONS[0]);
                return;
            }
            final boolean pagina = caminho.equals("/") || caminho.equals("/index.html");
            final byte[] corpo = (pagina ? PAGINA : "não encontrado")
                    .getBytes(StandardCharsets.UTF_8);
            out.write(((pagina ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                    + "\r\nContent-Type: " + (pagina ? "text/html" : "text/plain")
                    + "; charset=utf-8\r\nContent-Length: " + corpo.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!head) out.write(corpo);
            out.flush();
        } catch (IOException e) {
            System.out.println("conexao encerrada: " + e);
        }
    }

    /** Lê o cabeçalho do pedido até a linha vazia. */
    private static String cabecalho(InputStream in) throws IOException {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            b.write(c);
            if (b.size() > 65536 || b.toString("ISO-8859-1").endsWith("\r\n\r\n")) break;
        }
        return b.toString("ISO-8859-1");
    }

    /** WAV de 16 bits mono, sem fim: um tom, em tempo real, até o cliente sair. */
    private static void fluxo(OutputStream out, int tom) throws IOException {
        final ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(TAXA).putInt(TAXA * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        out.write(wav.array());
        final ByteBuffer bloco = ByteBuffer.allocate(TAXA / 5).order(ByteOrder.LITTLE_ENDIAN);
        for (long n = 0; ; ) {
            bloco.clear();
            while (bloco.hasRemaining()) {
                bloco.putShort((short) (8000 * Math.sin(2 * Math.PI * tom * n++ / TAXA)));
            }
            out.write(bloco.array());
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
