package com.fenratra.gestao;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start: opens MainActivity against the stand-in server, prints what the screen shows and
 * writes a PNG of it. -Dsteps="E-mail=dona@loja.example;Senha=caixa2026;Entrar na minha gestão"
 * types into the field under a label (label=value) or taps a label, printing the screen after each.
 */
public class Start extends AppTest {
    @Test public void start() throws Exception {
        open();
        print("Aberto");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            if (step.contains("=")) type(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            else tap(step);
            print(step);
        }
        View view = root();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("PNG of the screen: " + file);
    }

    void print(String step) { System.out.println("=== " + step + " ===\n" + screen()); }
}
