/*
 * Runs a foreground service that mirrors the player's station name, current track and playing flag
 * into an ongoing media notification and a MediaSession, and sends every control back to
 * MainActivity.tecla as an action string such as "anterior", "tocar", "pausar" or "proxima".
 * Callers push state through the static estado method, which stores it in static fields and, while
 * an instance is alive, rebuilds both the session and the notification. Notification buttons
 * restart this service with an extra, so onStartCommand both dispatches the action and keeps the
 * service in the foreground. The static ativo field links the static entry point to the running
 * instance.
 */
package br.api.radiosnet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Servico em primeiro plano com notificacao de midia e MediaSession.
 *
 * Os botoes (anterior/play/pausar/proxima) da notificacao e as teclas
 * de midia entregam a acao para a MainActivity.
 */
public class ServicoAtivo extends Service {

    /**
     * Channel id, only registered and used on Android O and later.
     */
    private static final String CANAL = "radiosnet";
    private static final String EXTRA_ACAO = "acao";

    // Estado espelhado na notificacao/MediaSession.
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());
    /**
     * These are static so that state set before the service exists is still read when onCreate
     * calls atualizarSessao.
     */
    private static String nome = "";
    private static ServicoAtivo ativo;
    private static String musica = "";
    static boolean tocando;
    private MediaSession sessao;

    /** Atualiza nome/musica/tocando e refaz notificacao + controles de midia. */
    static void estado(String novoNome, String novaMusica, boolean novoTocando) {
        // Posting to the main looper runs this in order with onCreate and onDestroy, so ativo and
        // the session cannot change halfway through an update. Null inputs become "" so the later
        // isEmpty checks never fail.
        PRINCIPAL.post(() -> {
            nome = novoNome == null ? "" : novoNome;
            musica = novaMusica == null ? "" : novaMusica;
            tocando = novoTocando;
            // Local copy, because onDestroy may clear ativo.
            ServicoAtivo s = ativo;
            if (s != null) s.atualizar();
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ativo = this;
        // The channel must exist before startForeground posts a notification on O and later.
        // IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CANAL, "RadiosNet ativo",
                            NotificationManager.IMPORTANCE_LOW));
        }

        // MediaSession: teclas de midia e controles de transporte chegam aqui.
        sessao = new MediaSession(this, "RadiosNet");
        sessao.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ke != null) {
                    Log.i("RadiosNet", "tecla de midia (sessao) " + ke.getKeyCode()
                            + " acao " + ke.getAction());
                    String acao = MainActivity.acaoDaTecla(ke.getKeyCode());
                    if (acao != null) {
                        // Processa no ACTION_DOWN (sem repeat)
                        if (ke.getAction() == KeyEvent.ACTION_DOWN && ke.getRepeatCount() == 0) {
                            MainActivity.tecla(acao);
                        }
                        // Ignored up and repeat events are also consumed, so the default handling
                        // cannot turn them into a second onPlay or onPause call.
                        return true; // consumiu
                    }
                }
                // Unmapped keys go to the default handling, which may end up in the transport
                // callbacks below.
                return super.onMediaButtonEvent(intent);
            }

            @Override
            public void onSkipToNext() { MainActivity.tecla("proxima"); }

            @Override
            public void onSkipToPrevious() { MainActivity.tecla("anterior"); }

            // Fast-forward and rewind reuse next and previous, and stop below is treated as pause,
            // because a live station has no position to seek.
            @Override
            public void onFastForward() { MainActivity.tecla("proxima"); }

            @Override
            public void onRewind() { MainActivity.tecla("anterior"); }

            @Override
            public void onPlay() { MainActivity.tecla("tocar"); }

            @Override
            public void onPause() { MainActivity.tecla("pausar"); }

            @Override
            public void onStop() { MainActivity.tecla("pausar"); }
        });
        sessao.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        sessao.setActive(true);
        // Shows whatever estado stored before the service was created.
        atualizarSessao();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acao vinda de um botao da notificacao.
        String acao = intent == null ? null : intent.getStringExtra(EXTRA_ACAO);
        if (acao != null) {
            MainActivity.tecla(acao);
        }
        Notification n = notificacao();
        // From Q on, the media-playback foreground type is passed along with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1, n);
        }
        // If the system kills the service, it is not recreated. It only comes back through a new
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void atualizar() {
        atualizarSessao();
        // Reuses id 1, so the foreground notification is replaced rather than duplicated.
        getSystemService(NotificationManager.class).notify(1, notificacao());
    }

    private void atualizarSessao() {
        int ps = tocando ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        sessao.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_FAST_FORWARD)
                .setState(ps, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
        // Titulo: musica atual, ou o nome da radio quando ainda nao ha musica.
        final String titulo = !musica.isEmpty() ? musica : (!nome.isEmpty() ? nome : "RadiosNet");
        // Example: with musica "Song" and nome "Radio X", the title is "Song" and the artist is
        // "Radio X". With no musica, they are "Radio X" and "RadiosNet". With both empty, they are
        // "RadiosNet" and "Escolha uma rádio".
        final String artista = !musica.isEmpty() ? nome
                : (!nome.isEmpty() ? "RadiosNet" : "Escolha uma rádio");
        sessao.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, titulo)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artista)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "RadiosNet")
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, titulo)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, artista)
                .build());
    }

    private Notification notificacao() {
        Notification.Builder n = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL)
                : new Notification.Builder(this);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new one.
        Intent abrir = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Unlike the session, the notification title is always the station and the text is the
        // track.
        String titulo = nome.isEmpty() ? "RadiosNet" : nome;
        String sub = !musica.isEmpty() ? musica
                : (nome.isEmpty() ? "Toque para voltar às rádios" : "RadiosNet");
        return n.setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(titulo)
            .setContentText(sub)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(PendingIntent.getActivity(this, 0, abrir,
                    PendingIntent.FLAG_IMMUTABLE))
            .addAction(android.R.drawable.ic_media_previous, "Anterior", botao(1, "anterior"))
            .addAction(tocando ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                    tocando ? "Pausar" : "Tocar", botao(2, tocando ? "pausar" : "tocar"))
            .addAction(android.R.drawable.ic_media_next, "Próxima", botao(3, "proxima"))
            .setStyle(new Notification.MediaStyle()
                    .setMediaSession(sessao.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2))
            .build();
    }

    /** Botao pendente que reentrega a acao a este servico (toca/pausa/pula). */
    private PendingIntent botao(int code, String acao) {
        // Distinct request codes 1 to 3 keep the buttons apart, because their intents differ only
        // in extras. UPDATE_CURRENT refreshes the extra of an existing PendingIntent, which button
        // 2 needs as it alternates between tocar and pausar.
        return PendingIntent.getService(this, code,
                new Intent(this, ServicoAtivo.class).putExtra(EXTRA_ACAO, acao),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        // Cleared before release, so later estado posts skip the released session.
        ativo = null;
        sessao.setActive(false);
        sessao.release();
        super.onDestroy();
    }
}
