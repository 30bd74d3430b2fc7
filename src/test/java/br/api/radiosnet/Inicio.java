package br.api.radiosnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * O início do app como o Android o faria, com o Robolectric de anfitrião (não é um teste: o
 * surefire só o roda com -Dtest=Inicio). O lançador abre a MainActivity, o ServicoAtivo sobe
 * pelo pedido que ela mandou, e sai o que o app mostra. O app fica no ar por radiosnet.duracao
 * segundos, para o proxy atender em 127.0.0.1:47821.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        final MainActivity tela = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        final WebView web =
                (WebView) ((ViewGroup) tela.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("pagina: " + shadowOf(web).getLastLoadedUrl());

        final Intent pedido = shadowOf(tela.getApplication()).getNextStartedService();
        Robolectric.buildService(ServicoAtivo.class, pedido).create().startCommand(0, 1);
        final Notification n = shadowOf(tela.getSystemService(NotificationManager.class))
                .getNotification(1);
        System.out.println("notificacao: " + n.extras.getString(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));

        final long duracao = Long.getLong("radiosnet.duracao", 0);
        System.out.println("no ar por " + duracao + " s: curl -i http://127.0.0.1:"
                + ProxyLocal.PORTA + "/");
        Thread.sleep(duracao * 1000);
    }
}
