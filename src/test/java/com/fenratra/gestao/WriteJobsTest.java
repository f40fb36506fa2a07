/*
 * Write tests: each one signs in, fills a form by its labels, usually trips a validation message
 * first and closes it with Entendi, then confirms the write and checks the screen or the
 * activity's rows. The expected figures follow from ShopServer's rules applied to its seed.
 * reset() restores that seed before each test, so numbers such as V-0003 and OS-0003 repeat from
 * test to test. The last test keeps two activities open at once so that one of them writes with an
 * outdated version.
 */
package com.fenratra.gestao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/** Write jobs through the confirm actions against the stand-in server. */
public class WriteJobsTest extends AppTest {
    @Test public void restockAddsUnitsAndChecksQuantity() {
        signIn();
        tap("Produtos");
        type("Buscar", "fonte");
        tap("Repor estoque");
        type("Quantidade que chegou", "0");
        tap("Revisar reposição");
        shows("Informe entre 1 e 100.000 unidades.");
        tap("Entendi");
        type("Quantidade que chegou", "3");
        type("Repasse de cada unidade (R$)", "210,00");
        tap("Revisar reposição");
        // The seed holds 4 units of the Fonte 600 W, so 3 arriving gives 7.
        shows("Estoque: 4 + 3 = 7 un.");
        tap("Confirmar");
        type("Buscar", "fonte");
        shows("7 em estoque");
    }

    @Test public void productIsCreatedWithCategoryAndPhotoThenEdited() throws Exception {
        signIn();
        tap("Produtos");
        tap("+  Cadastrar produto");
        tap("Salvar produto");
        shows("Informe o nome do produto.");
        tap("Entendi");
        type("Nome do produto", "Webcam HD");
        type("Preço de venda (R$)", "149,90");
        type("Quantidade em estoque", "5");
        // The category is sent as a categoryId, and the server stores that category row's name,
        // which is what the assert reads.
        choose("Categoria", 2);
        tap("Escolher foto do produto");
        File picked = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        // The picked file comes back as the document result, and settle() waits out what that
        // result sets off before the save.
        shadowOf(app).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        tap("Salvar produto");
        JSONObject product = product("Webcam HD");
        assertEquals("Periféricos", product.getString("category"));
        assertNotNull(app.imageCache.get(product.getString("image")));
        type("Buscar", "webcam");
        shows("R$ 149,90  ·  5 em estoque");
        tap("Editar produto");
        type("Preço de venda (R$)", "139,90");
        tap("Salvar produto");
        type("Buscar", "webcam");
        shows("R$ 139,90  ·  5 em estoque");
        // Editing without a new photo keeps the product's image path.
        assertEquals(product.getString("image"), product("Webcam HD").getString("image"));
    }

    @Test public void catalogSaleGoesFromCartToCardCheckout() {
        signIn();
        tap("Vendas");
        tap("+  Venda do catálogo");
        tap("Revisar venda →");
        shows("Adicione ao menos um produto.");
        tap("Entendi");
        type("Buscar", "teclado");
        tap("Adicionar à venda");
        type("Quantidade (estoque: 8)", "2");
        tap("Adicionar");
        tap("Revisar venda →");
        // Before a payment method is picked, the cart shows 2 × R$ 250,00 = R$ 500,00.
        shows("2 × Teclado mecânico", "R$ 500,00");
        type("Frete cobrado do cliente (R$)", "15,00");
        type("Desconto nos produtos (R$)", "20,00");
        choose("Forma de pagamento", 2);
        choose("Parcelas (somente no cartão)", 2);
        choose("Cliente", 1);
        tap("Conferir e registrar");
        // The server raises each unit by the settings' card rate for 3x, here 6.5%, so 25,000
        // cents becomes 26,625. Two units give 53,250; less the 2,000 discount and plus the 1,500
        // freight, that is 52,750 (R$ 527,50). The fee of 3,250 equals what the rate added, and
        // the server refuses the sale unless the expected total and fee sent match these figures.
        shows("Confirmar venda de R$ 527,50?", "Taxa do cartão: R$ 32,50", "Ana Souza");
        tap("Registrar venda");
        shows("V-0003", "R$ 527,50", "PAGAMENTO RECEBIDO");
        tap("V-0003");
        shows("2 × Teclado mecânico", "R$ 532,50", "Cartão 3x · Recebido");
        // Stock drops from 8 to 6 once the sale is stored.
        assertEquals(6, product("Teclado mecânico").optInt("stock"));
    }

    @Test public void standaloneSaleNeedsDescriptionAndTakesCash() {
        signIn();
        tap("Vendas");
        tap("+  Venda avulsa");
        type("Total combinado com o cliente (inclui frete)", "80,00");
        choose("Forma de pagamento", 1);
        type("Valor entregue em dinheiro (opcional)", "100,00");
        tap("Conferir e registrar");
        shows("Descreva o produto vendido.");
        tap("Entendi");
        type("O que você vendeu?", "Pasta térmica");
        type("Custo do produto (R$)", "30,00");
        tap("Conferir e registrar");
        // Handing over R$ 100,00 for R$ 80,00 stores 2,000 cents of change on the sale.
        tap("Registrar venda");
        type("Buscar", "pasta");
        shows("V-0003", "R$ 80,00");
        tap("V-0003");
        // The margin is the total less freight less cost: 8,000 − 0 − 3,000 = 5,000 cents, or R$
        // 50,00.
        shows("Margem dos produtos", "R$ 50,00", "Dinheiro · Recebido");
    }

    @Test public void customersSearchCreateEditAndWhatsApp() {
        signIn();
        tap("Clientes");
        type("Buscar", "ana");
        assertFalse(screen().contains("Bruno Lima"));
        tap("Ana Souza");
        tap("Conversar pelo WhatsApp");
        assertEquals("https://wa.me/5563991234567", shadowOf(app).getNextStartedActivity().getDataString());
        tap("‹");
        tap("Voltar");
        tap("+  Novo cliente");
        tap("Salvar cliente");
        shows("Informe o nome do cliente.");
        tap("Entendi");
        type("Nome", "Carla Dias");
        type("Telefone / WhatsApp", "(63) 3215-0000");
        tap("Salvar cliente");
        tap("Clientes");
        type("Buscar", "carla");
        tap("Carla Dias");
        type("Telefone / WhatsApp", "(63) 98888-7777");
        tap("Salvar cliente");
        tap("Clientes");
        type("Buscar", "carla");
        shows("(63) 98888-7777");
    }

    @Test public void serviceOrderIsOpenedWithServiceAndPartThenEdited() {
        signIn();
        tap("Serviços");
        tap("+  Abrir ordem de serviço");
        type("Nome do cliente", "Bruno Lima");
        tap("Salvar ordem de serviço");
        shows("Preencha o cliente e o defeito relatado.");
        tap("Entendi");
        type("Equipamento / modelo", "Notebook");
        type("Defeito relatado", "Não liga");
        type("Serviço", "Troca de mouse");
        type("Preço unitário (R$)", "120,00");
        tap("+  Adicionar peça do estoque");
        tap("Mouse sem fio");
        tap("Salvar ordem de serviço");
        // OS-0003 follows the two seeded orders.
        tap("OS-0003  ·  Recebida");
        // R$ 209,90 is the service's R$ 120,00 plus one mouse at R$ 89,90. Parts start with
        // nothing used, so the consume action is offered.
        shows("Bruno Lima", "Não liga", "R$ 209,90", "Confirmar uso das peças");
        tap("Editar atendimento");
        // Position 4 matches Em serviço, the fifth server status, as the next tap shows.
        choose("Situação", 4);
        type("Diagnóstico", "Mouse com defeito");
        tap("Salvar ordem de serviço");
        tap("OS-0003  ·  Em serviço");
        shows("Mouse com defeito", "R$ 209,90");
    }

    @Test public void partsUseIsConfirmedOnlyAfterTheDialog() {
        signIn();
        tap("Serviços");
        tap("OS-0001  ·  Em serviço");
        tap("Confirmar uso das peças");
        // Cancelling sends nothing, so the Fonte 600 W keeps its 4 units.
        tap("Cancelar");
        assertEquals(4, product("Fonte 600 W").optInt("stock"));
        tap("Confirmar uso das peças");
        tap("Confirmar");
        // consume takes only quantity minus used from stock, here 1, then marks the part as fully
        // used, which hides the button.
        assertEquals(3, product("Fonte 600 W").optInt("stock"));
        tap("OS-0001  ·  Em serviço");
        assertFalse(screen().contains("Confirmar uso das peças"));
    }

    @Test public void servicePaymentChecksAmountAndLowersBalance() {
        signIn();
        tap("Serviços");
        tap("OS-0001  ·  Em serviço");
        tap("Registrar recebimento");
        type("Valor recebido (R$)", "340,01");
        tap("Confirmar recebimento");
        // One cent above the R$ 340,00 balance is refused.
        shows("Confira o valor recebido.");
        tap("Entendi");
        type("Valor recebido (R$)", "100,00");
        choose("Pagamento", 1);
        tap("Confirmar recebimento");
        tap("OS-0001  ·  Em serviço");
        // With R$ 100,00 already paid in the seed, the order shows 200 paid and 340 − 100 = 240
        // owed.
        shows("Já recebido", "R$ 200,00", "Saldo", "R$ 240,00");
    }

    @Test public void settleAccountChecksAmountAndLowersBalance() {
        signIn();
        tap("Financeiro");
        tap("Aluguel da loja");
        type("Quanto você pagou (R$)", "0");
        tap("Confirmar movimento");
        shows("Confira o valor do pagamento.");
        tap("Entendi");
        type("Quanto você pagou (R$)", "500,00");
        tap("Confirmar movimento");
        tap("Aluguel da loja");
        // R$ 500,00 off a balance of R$ 1.500,00 leaves R$ 1.000,00.
        shows("Pago / recebido", "R$ 500,00", "Saldo", "R$ 1.000,00");
    }

    @Test public void newAccountNeedsDescriptionAndValue() {
        signIn();
        tap("Financeiro");
        tap("+  Cadastrar conta");
        tap("Salvar conta");
        shows("Informe a descrição e um valor maior que zero.");
        tap("Entendi");
        choose("Tipo", 1);
        type("Descrição", "Conserto da vitrine");
        type("Valor (R$)", "80,00");
        tap("Salvar conta");
        shows("A RECEBER", "Conserto da vitrine", "R$ 80,00");
    }

    @Test public void staleWriteShowsTheServerRefusalAndIsDropped() throws Exception {
        MainActivity first = signIn();
        tap("Financeiro");
        tap("Aluguel da loja");
        // open() replaces app with a second activity while the first stays on the same account.
        open();
        tap("Financeiro");
        tap("Aluguel da loja");
        type("Quanto você pagou (R$)", "500,00");
        tap("Confirmar movimento");
        // Back on the first activity, which still holds the version from before the 500 payment.
        app = first;
        type("Quanto você pagou (R$)", "100,00");
        tap("Confirmar movimento");
        shows("Este registro foi alterado em outro lugar. Atualize e tente de novo.");
        // The server's 409 refusal is shown, and the write is not kept for a retry.
        assertNull(app.api.pending());
    }

    /**
     * Searches the rows the activity holds, and the first name match wins. A changed stock here
     * therefore means the app has taken in the server's update.
     */
    JSONObject product(String name) {
        for (JSONObject row : app.kind("product")) if (name.equals(row.optString("name"))) return row;
        throw new AssertionError("No product " + name);
    }
}
