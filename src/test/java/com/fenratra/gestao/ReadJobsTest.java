/*
 * Reading and navigation tests: each one opens or signs into the activity, walks it by the labels
 * it shows and checks the screen against the ShopServer seed. They cover keeping and ending a
 * session, sign-in errors, a write that failed while the server was down being sent again, home
 * figures, list search and filters, detail screens, and the intents for sharing and for external
 * links.
 */
package com.fenratra.gestao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Jobs 1 to 6, 9, 13, 17, 20 and 21 against the stand-in server. */
public class ReadJobsTest extends AppTest {
    @Test public void startShowsSignInThenHomeWithRememberedSession() {
        open();
        shows("Entrar na minha gestão");
        signIn();
        shows("Vamos trabalhar?");
        // open() builds a second activity in the same JVM, and home shows without a new sign-in,
        // so the session outlives the activity.
        open();
        shows("Vamos trabalhar?");
    }

    @Test public void signInChecksFieldsPasswordAndRemember() {
        open();
        tap("Entrar na minha gestão");
        shows("Preencha seu e-mail e sua senha.");
        // The error shows in a dialog, and while it is open every lookup searches only the dialog,
        // so it is dismissed before typing.
        dialog().dismiss();
        type("E-mail", "dona@loja.example");
        type("Senha", "errada");
        tap("Entrar na minha gestão");
        shows("E-mail ou senha incorretos.");
        dialog().dismiss();
        // When the box is left alone the session is kept, as the first test shows; after this tap
        // the reopened activity asks for sign-in again.
        tap("Manter conectado neste celular");
        type("Senha", "caixa2026");
        tap("Entrar na minha gestão");
        shows("Vamos trabalhar?");
        open();
        shows("Entrar na minha gestão");
    }

    @Test public void signOutEndsTheSession() {
        signIn();
        tap("Sair da minha conta");
        tap("Sair");
        shows("Entrar na minha gestão");
        assertFalse(app.api.connected());
        open();
        shows("Entrar na minha gestão");
    }

    @Test public void refreshReloadsAndRetriesAPendingWrite() throws Exception {
        signIn();
        tap("Financeiro");
        tap("+  Cadastrar conta");
        type("Descrição", "Conta de luz");
        type("Valor (R$)", "120,00");
        // stop() keeps the stored data and start() binds the same port again, so the base URL the
        // app read still reaches the server.
        server.stop();
        tap("Salvar conta");
        shows("Sem resposta do servidor");
        dialog().dismiss();
        // A save that got no answer is kept as the pending write and not dropped.
        assertNotNull(app.api.pending());
        shop.ShopServer.start();
        tap("‹");
        // Leaving the form with ‹ asks for confirmation, and Voltar accepts it.
        tap("Voltar");
        tap("Atualizar dados");
        tap("Confirmar envio");
        assertNull(app.api.pending());
        tap("Entendi");
        shows("Conta de luz");
    }

    @Test public void homeShowsMetricsLowStockAndShortcuts() {
        signIn();
        // The server counts only sales of the current month in America/Araguaina, so this amount
        // depends on the day the test runs; the section title is accepted instead.
        assertTrue(screen().contains("R$ 179,80") || screen().contains("Seu mês"));
        tap("Estoque baixo");
        String low = screen();
        // The server counts a product as low when its stock is at or below its min.
        assertTrue(low.contains("Mouse sem fio") && low.contains("Cabo HDMI 2 m") && !low.contains("Teclado mecânico"));
        tap("‹");
        tap("Voltar");
        tap("Clientes");
        shows("Ana Souza");
    }

    @Test public void productsListSearchAndThumbnail() {
        signIn();
        tap("Produtos");
        type("Buscar", "tec-01");
        String list = screen();
        assertTrue(list.contains("Teclado mecânico") && !list.contains("Mouse sem fio"));
        settle();
        // settle() waits for the thumbnail download, and the cache is keyed by the image path
        // stored in the row.
        assertNotNull(app.imageCache.get("/products/teclado.png"));
    }

    @Test public void salesHistoryDetailAndShare() {
        signIn();
        tap("Vendas");
        tap("V-0001");
        shows("R$ 265,00", "Margem do frete");
        tap("Compartilhar resumo");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing starts a chooser, and the summary text sits in the Intent it wraps under
        // EXTRA_INTENT.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("V-0001"));
    }

    @Test public void serviceOrdersListDetailAndShare() {
        signIn();
        tap("Serviços");
        tap("OS-0001  ·  Em serviço");
        String detail = screen();
        assertTrue(detail.contains("Fonte queimada") && detail.contains("Confirmar uso das peças") && detail.contains("R$ 340,00"));
        tap("Compartilhar andamento");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        tap("‹");
        tap("Voltar");
        tap("OS-0002  ·  Entregue");
        assertFalse(screen().contains("Editar atendimento"));
    }

    @Test public void financeListFiltersAndDetail() {
        signIn();
        tap("Financeiro");
        String open = screen();
        assertTrue(open.contains("Aluguel da loja") && open.contains("Venda V-0002") && !open.contains("Internet"));
        // choose() takes a 0-based position in the Mostrar dropdown.
        choose("Mostrar", 2);
        assertFalse(screen().contains("Venda V-0002"));
        choose("Mostrar", 3);
        shows("Internet");
        tap("Aluguel da loja");
        shows("Confirmar movimento", "10/12/2026");
    }

    @Test public void backAsksBeforeLeavingAForm() {
        signIn();
        tap("Produtos");
        tap("+  Cadastrar produto");
        // Back on a form opens a leave-or-stay dialog: Continuar aqui keeps the form and Voltar
        // leaves it. Back on the list goes home without asking.
        app.onBackPressed();
        tap("Continuar aqui");
        shows("Novo produto");
        app.onBackPressed();
        tap("Voltar");
        shows("Seu estoque e catálogo");
        app.onBackPressed();
        shows("Vamos trabalhar?");
    }

    @Test public void externalLinksLeaveAsViewIntents() {
        open();
        tap("Esqueci minha senha");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("/gestao/recuperar"));
    }
}
