package com.fenratra.gestao;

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
        shows("Estoque: 4 + 3 = 7 un.");
        tap("Confirmar");
        type("Buscar", "fonte");
        shows("7 em estoque");
    }
}
