/*
 * Robolectric tests that build MainActivity, take the WebView it set as its content and start
 * ServicoAtivo from the very intent the activity sent, so both run as the app links them. The page
 * side is played by calling estado on the object registered as "RadiosNet" and is read back as the
 * last script the WebView evaluated. The service side is read from notification 1 and from the
 * calls the MediaSession makes on its binder, which iniciarServico swaps for a recorder that fills
 * sistema. notificacao, sessao and sistema need iniciarServico first, and fechar tears down
 * whatever each test left alive.
 */
package br.api.radiosnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** A MainActivity e o ServicoAtivo como o app os junta. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private ActivityController<MainActivity> tela;
    private WebView web;
    /** O pedido de início do serviço que a MainActivity mandou. */
    private Intent pedido;
    private ServiceController<ServicoAtivo> servico;
    /** O que a MediaSession mandou ao sistema: o binder do Robolectric descarta tudo. */
    private final Map<String, Object> sistema = new HashMap<>();

    @Before
    public void abrir() {
        tela = Robolectric.buildActivity(MainActivity.class).setup();
        // setContentView(web) makes the WebView the only child of the android.R.id.content frame,
        // hence index 0.
        web = (WebView) ((ViewGroup) tela.get().findViewById(android.R.id.content)).getChildAt(0);
        // The activity's onCreate asked for the service once, with startForegroundService or
        // startService, so this is that intent; the tests start the service from it themselves.
        pedido = shadowOf(tela.get().getApplication()).getNextStartedService();
    }

    private void iniciarServico() throws Exception {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1; the notification
        // buttons test later delivers start ids 2 to 4.
        servico = Robolectric.buildService(ServicoAtivo.class, pedido).create().startCommand(0, 1);
        // The binder is swapped only after create and startCommand, so what the service sent to
        // the session while starting is not in sistema; only later page states are recorded.
        final Field binder = MediaSession.class.getDeclaredField("mBinder");
        binder.setAccessible(true);
        // Every binder call that has arguments stores its first argument under the method name, so
        // sistema keeps the latest setMetadata and setPlaybackState; calls without arguments are
        // not stored, and each call returns null.
        binder.set(sessao(), Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[] {ISession.class}, (p, m, args) -> {
                    if (args != null) sistema.put(m.getName(), args[0]);
                    return null;
                }));
    }

    /**
     * Reads the service's private sessao field; servico must already have been built by
     * iniciarServico.
     */
    private MediaSession sessao() throws Exception {
        final Field f = ServicoAtivo.class.getDeclaredField("sessao");
        f.setAccessible(true);
        return (MediaSession) f.get(servico.get());
    }

    @After
    public void fechar() {
        // JUnit makes a fresh instance for each test, so servico is still null when a test never
        // started the service.
        if (servico != null) servico.destroy();
        // botoesDaNotificacaoChegamAoPlayer destroys the activity itself, so here it is torn down
        // only when still alive.
        if (!tela.get().isDestroyed()) tela.pause().stop().destroy();
    }

    /**
     * Runs what is queued on the main looper, such as the task MainActivity.tecla posts to
     * PRINCIPAL; until then no script has been evaluated.
     */
    private static void rodar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Id 1 is the one the service also uses for its foreground notification, as
     * iniciaProxyPaginaEServico checks.
     */
    private Notification notificacao() {
        return shadowOf(tela.get().getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * Goes through the same Ponte instance the activity registered, as the page's RadiosNet.estado
     * would, then idles the main looper so anything queued from there has run before the
     * assertions.
     */
    private void pagina(String nome, String musica, boolean tocando) {
        ((MainActivity.Ponte) shadowOf(web).getJavascriptInterface("RadiosNet"))
                .estado(nome, musica, tocando);
        rodar();
    }

    /**
     * Only the last script is kept, so an action that never reached the page leaves the previous
     * one in place; the tests use that to show that a key or button had no effect.
     */
    private String teclaNaPagina() {
        rodar();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void iniciaProxyPaginaEServico() throws Exception {
        // 47821 is the value of ProxyLocal.PORTA, which the activity puts into the URL.
        assertEquals("http://127.0.0.1:47821/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
        // The app's network security configuration must be the R.xml.rede resource.
        assertEquals(R.xml.rede, tela.get().getApplicationInfo().networkSecurityConfigRes);
        // Connecting throws if nothing listens, so this shows that onCreate really started the
        // proxy.
        new Socket("127.0.0.1", ProxyLocal.PORTA).close();

        assertEquals(ServicoAtivo.class.getName(), pedido.getComponent().getClassName());
        iniciarServico();
        assertEquals(1, shadowOf(servico.get()).getLastForegroundNotificationId());
    }

    @Test
    public void estadoDaPaginaVaiParaNotificacaoESessao() throws Exception {
        // Informado antes de o serviço existir: aparece quando ele nasce.
        pagina("Rádio Um", "Tom de 440 Hz", true);
        iniciarServico();
        Notification n = notificacao();
        assertEquals("Rádio Um", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tom de 440 Hz", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // actions[1] is the middle button: with tocando true it offers Pausar, with false Tocar.
        assertEquals("Pausar", n.actions[1].title.toString());

        pagina("Rádio Dois", "Tom de 660 Hz", false);
        n = notificacao();
        assertEquals("Rádio Dois", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tocar", n.actions[1].title.toString());
        // The session gets the song as its title and the radio as its artist, whereas the
        // notification puts the radio in its title.
        final MediaMetadata m = (MediaMetadata) sistema.get("setMetadata");
        assertEquals("Tom de 660 Hz", m.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Rádio Dois", m.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(PlaybackState.STATE_PAUSED,
                ((PlaybackState) sistema.get("setPlaybackState")).getState());
    }

    @Test
    public void titulosSemRadioOuSemMusica() throws Exception {
        iniciarServico();
        // With no radio and no song, the notification reads RadiosNet / Toque para voltar às
        // rádios and the session reads RadiosNet / Escolha uma rádio.
        pagina(null, null, false);
        Notification n = notificacao();
        assertEquals("RadiosNet", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Toque para voltar às rádios",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MediaMetadata m = (MediaMetadata) sistema.get("setMetadata");
        assertEquals("RadiosNet", m.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Escolha uma rádio", m.getString(MediaMetadata.METADATA_KEY_ARTIST));

        // For a radio with an empty song, the radio name becomes the title of both, and the
        // notification text and the session's artist fall back to RadiosNet.
        pagina("Rádio Um", "", true);
        n = notificacao();
        assertEquals("Rádio Um", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("RadiosNet", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        m = (MediaMetadata) sistema.get("setMetadata");
        assertEquals("Rádio Um", m.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("RadiosNet", m.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(PlaybackState.STATE_PLAYING,
                ((PlaybackState) sistema.get("setPlaybackState")).getState());
    }

    @Test
    public void botoesDaNotificacaoChegamAoPlayer() throws Exception {
        iniciarServico();
        pagina("Rádio Um", "Tom de 440 Hz", true);
        final Notification n = notificacao();
        // The buttons run anterior, play/pause, proxima; the middle one sends pausar because the
        // page last reported tocando true.
        final String[] acoes = {"anterior", "pausar", "proxima"};
        for (int i = 0; i < acoes.length; i++) {
            // Each button's saved intent is delivered to the service as a new start command with
            // ids 2, 3 and 4.
            servico.withIntent(shadowOf(n.actions[i].actionIntent).getSavedIntent())
                    .startCommand(0, 2 + i);
            assertEquals("tecla('" + acoes[i] + "')", teclaNaPagina());
        }

        // Sem atividade viva, o botão não tem a quem chegar.
        tela.pause().stop().destroy();
        // After onDestroy viva is null, so the posted task evaluates nothing and the page still
        // shows the last button's script, proxima.
        MainActivity.tecla("tocar");
        assertEquals("tecla('proxima')", teclaNaPagina());
    }

    @Test
    public void teclaDeMidiaComOAppNaFrente() throws Exception {
        iniciarServico();
        final MainActivity a = tela.get();
        // dispatchKeyEvent ends in onKeyDown, which maps MEDIA_NEXT to proxima.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("tecla('proxima')", teclaNaPagina());
        // Tecla segurada: só o primeiro toque conta.
        a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS), 1, 1));
        // A repeat count of 1 marks a held key, so onKeyDown consumes it and the page still has
        // proxima, not anterior.
        assertEquals("tecla('proxima')", teclaNaPagina());

        // Play/pause alterna pelo último estado da página.
        pagina("Rádio Um", "", true);
        // acaoDaTecla reads ServicoAtivo.tocando as set by the page's last estado: true gives
        // pausar, false gives tocar.
        assertEquals("pausar", MainActivity.acaoDaTecla(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        pagina("Rádio Um", "", false);
        assertEquals("tocar", MainActivity.acaoDaTecla(KeyEvent.KEYCODE_HEADSETHOOK));
        // Keys that are not media keys map to null, so onKeyDown passes them on to Activity.
        assertNull(MainActivity.acaoDaTecla(KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void sessaoLevaTeclasComOAppAoFundo() throws Exception {
        iniciarServico();
        // The activity is only stopped, not destroyed, so viva still points at it and the
        // session's actions can reach the page.
        tela.pause().stop();
        // The caller is given as the system, package android with uid 1000, as for a button
        // pressed while the app is in the background.
        final MediaSessionManager.RemoteUserInfo sistemaUi =
                new MediaSessionManager.RemoteUserInfo("android", 0, 1000);
        // dispatchMediaButton is a hidden MediaSession method, reached by reflection, that hands
        // the intent to the session's callback.
        final Method botao = MediaSession.class.getDeclaredMethod("dispatchMediaButton",
                MediaSessionManager.RemoteUserInfo.class, Intent.class);
        botao.setAccessible(true);
        botao.invoke(sessao(), sistemaUi, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        assertEquals("tecla('anterior')", teclaNaPagina());
        // O soltar da tecla é consumido sem repetir a ação.
        botao.invoke(sessao(), sistemaUi, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertEquals("tecla('anterior')", teclaNaPagina());

        // dispatchStop is also hidden; a stop reaches the page as pausar, the same action
        // acaoDaTecla gives MEDIA_STOP.
        final Method parar = MediaSession.class.getDeclaredMethod("dispatchStop",
                MediaSessionManager.RemoteUserInfo.class);
        parar.setAccessible(true);
        parar.invoke(sessao(), sistemaUi);
        assertEquals("tecla('pausar')", teclaNaPagina());
    }

    @Test
    public void tocarNaNotificacaoTrazATela() throws Exception {
        iniciarServico();
        tela.pause().stop();
        // contentIntent is what a tap on the body of the notification sends.
        notificacao().contentIntent.send();
        final Intent aberta = shadowOf(tela.get().getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), aberta.getComponent().getClassName());
        // FLAG_ACTIVITY_SINGLE_TOP lets a MainActivity already on top receive the intent instead
        // of a second copy being created over it.
        assertTrue((aberta.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }
}
