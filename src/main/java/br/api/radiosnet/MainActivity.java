/*
 * Shows the radio site full screen in a WebView that loads it through ProxyLocal on the loopback.
 * onCreate starts the proxy with the embedded root certificate, gives the page the RadiosNet
 * JavascriptInterface whose estado hands the player's state on to ServicoAtivo, and starts that
 * service in the foreground. The static viva field links the static tecla entry point to the live
 * activity, so the notification buttons and the media keys reach the page's player.
 */
package br.api.radiosnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.InputStream;

/**
 * Tela única: a página do site em tela cheia, via proxy local.
 *
 * As teclas de mídia com o app em primeiro plano e os botões da
 * notificação chegam à página por {@link #tecla(String)}.
 */
public class MainActivity extends Activity {

    private static final String TAG = "RadiosNet";
    // tecla roda sempre na thread principal, em ordem com onCreate e onDestroy.
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());
    /** A atividade viva; null quando não há nenhuma. */
    private static MainActivity viva;
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viva = this;
        // Sem o proxy a página mostra o erro do WebView; o app segue aberto.
        try (InputStream raiz = getResources().openRawResource(R.raw.isrg_root_x1)) {
            ProxyLocal.iniciar(raiz);
        } catch (Exception e) {
            Log.e(TAG, "proxy local nao iniciou", e);
        }

        web = new WebView(this);
        final WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        // O player toca sem esperar um toque na tela (tecla de mídia, notificação).
        ws.setMediaPlaybackRequiresUserGesture(false);
        web.addJavascriptInterface(new Ponte(), "RadiosNet");
        web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(web);
        web.loadUrl("http://127.0.0.1:" + ProxyLocal.PORTA + "/");

        // Notificação de mídia + MediaSession; de O em diante só em primeiro plano.
        final Intent servico = new Intent(this, ServicoAtivo.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(servico);
        } else {
            startService(servico);
        }
    }

    /** Executa tecla('acao') no player da página, se houver atividade viva. */
    static void tecla(final String acao) {
        PRINCIPAL.post(() -> {
            final MainActivity a = viva;
            if (a != null) a.web.evaluateJavascript("tecla('" + acao + "')", null);
        });
    }

    /**
     * Tecla de mídia → ação do player, como os callbacks da MediaSession;
     * play/pause alterna pelo último estado que a página informou. null: não é nossa.
     */
    static String acaoDaTecla(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return "proxima";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return "anterior";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "tocar";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return "pausar";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return ServicoAtivo.tocando ? "pausar" : "tocar";
            default:
                return null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final String acao = acaoDaTecla(keyCode);
        if (acao == null) return super.onKeyDown(keyCode, event);
        // Uma vez por toque: as repetições de tecla segurada são consumidas.
        if (event.getRepeatCount() == 0) tecla(acao);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (viva == this) viva = null;
        web.destroy();
        super.onDestroy();
    }

    /** Chamada pela página como RadiosNet.estado(nome, musica, tocando). */
    static final class Ponte {
        @JavascriptInterface
        public void estado(String nome, String musica, boolean tocando) {
            ServicoAtivo.estado(nome, musica, tocando);
        }
    }
}
